package beldetia.checkers;

import beldetia.checkers.registry.CheckerFixerRegistry;
import beldetia.checkers.registry.configuration.reader.DefaultConfigurationReader;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Creates structure checkers: by class name or action string token, and the list of checkers a
 * user can choose from, read from a checker configuration resource and an optional file of
 * user-defined checkers.
 */
public class StructureCheckerFactory {

    /**
     * The checker configuration resource listing the checkers offered by default.
     */
    public static final String DEFAULT_CONFIGURATION_PATH = "/beldetia/checkers/resource/defaultcheckerconfig.xml";

    private static final CheckerFixerRegistry REGISTRY = new CheckerFixerRegistry(new DefaultConfigurationReader());

    private final String configurationPath;
    private final String externalConfigurationPath;

    public StructureCheckerFactory() {
        this(DEFAULT_CONFIGURATION_PATH, null);
    }

    /**
     * @param configurationPath class path resource of the offered checkers
     * @param externalConfigurationPath file of user-defined checkers, may be null or missing
     */
    public StructureCheckerFactory(String configurationPath, String externalConfigurationPath) {
        this.configurationPath = configurationPath;
        this.externalConfigurationPath = externalConfigurationPath;
    }

    /**
     * Returns new instances of the offered checkers: those of the configuration resource, then
     * the user-defined ones.
     */
    public List<StructureChecker> getAvailableCheckers() throws FileNotFoundException {
        List<StructureChecker> checkers = new ArrayList<StructureChecker>();
        if (configurationPath != null) {
            InputStream in = StructureCheckerFactory.class.getResourceAsStream(configurationPath);
            if (in == null) {
                File file = new File(configurationPath);
                if (!file.exists()) {
                    throw new FileNotFoundException(configurationPath);
                }
                in = new FileInputStream(file);
            }
            checkers.addAll(new XMLBasedConfigurationReader(in).getCheckerList());
        }
        if (externalConfigurationPath != null && new File(externalConfigurationPath).isFile()) {
            checkers.addAll(new XMLBasedConfigurationReader(
                    new FileInputStream(externalConfigurationPath)).getCheckerList());
        }
        return checkers;
    }

    /**
     * Creates a checker named by its class name or action string token.
     *
     * @param id the class name or token
     * @param params settings of the checker, may be null
     * @return the checker, or null if the id names none
     */
    public StructureChecker getChecker(String id, Map<String, String> params) {
        Class<? extends StructureChecker> cls = REGISTRY.getCheckerClass(id);
        if (cls == null) {
            try {
                cls = Class.forName(id).asSubclass(StructureChecker.class);
            } catch (ClassNotFoundException | ClassCastException | NullPointerException e) {
                return null;
            }
        }
        return createChecker(cls, params);
    }

    /**
     * Creates a checker. Without settings the no-argument constructor is used; with settings the
     * constructor taking a map if there is one, otherwise the {@link Persistent} fields named by
     * the keys are set.
     */
    public static StructureChecker createChecker(Class<? extends StructureChecker> cls, Map<String, String> params) {
        try {
            if (params != null && !params.isEmpty()) {
                try {
                    Constructor<? extends StructureChecker> c = cls.getConstructor(Map.class);
                    return c.newInstance(params);
                } catch (NoSuchMethodException e) {
                    StructureChecker checker = cls.getDeclaredConstructor().newInstance();
                    setPersistentValues(checker, params);
                    return checker;
                }
            }
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create checker " + cls.getName(), e);
        }
    }

    /**
     * Sets the {@link Persistent} fields of a checker whose names are keys of the map.
     */
    public static void setPersistentValues(StructureChecker checker, Map<String, String> values) {
        for (Field field : AbstractStructureChecker.getPersistentFields(checker.getClass())) {
            String value = values.get(AbstractStructureChecker.getPersistentName(field));
            if (value == null) {
                continue;
            }
            try {
                field.set(checker, parse(field.getType(), value));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object parse(Class<?> type, String value) {
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.parseBoolean(value);
        } else if (type == int.class || type == Integer.class) {
            return Integer.parseInt(value);
        } else if (type == double.class || type == Double.class) {
            return Double.parseDouble(value);
        } else if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, value);
        }
        return value;
    }
}
