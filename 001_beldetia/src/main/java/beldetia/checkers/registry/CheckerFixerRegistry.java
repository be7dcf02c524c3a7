package beldetia.checkers.registry;

import beldetia.checkers.CheckerInfo;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.registry.configuration.reader.DefaultConfigurationReader;
import beldetia.fixers.FixerInfo;
import beldetia.fixers.StructureFixer;

import java.util.ArrayList;
import java.util.List;

/**
 * Knows the checker and fixer classes, finds them by class name or action string token, and
 * tells which fixers are offered for an error type.
 */
public class CheckerFixerRegistry {

    private final List<Class<? extends StructureChecker>> checkerClasses;
    private final List<Class<? extends StructureFixer>> fixerClasses;

    public CheckerFixerRegistry(DefaultConfigurationReader reader) {
        checkerClasses = reader.getCheckerClasses();
        fixerClasses = reader.getFixerClasses();
    }

    public List<Class<? extends StructureChecker>> getCheckerClasses() {
        return new ArrayList<Class<? extends StructureChecker>>(checkerClasses);
    }

    public List<Class<? extends StructureFixer>> getFixerClasses() {
        return new ArrayList<Class<? extends StructureFixer>>(fixerClasses);
    }

    /**
     * Returns the checker class with the given class name or action string token (case is
     * ignored for tokens), or null.
     */
    public Class<? extends StructureChecker> getCheckerClass(String id) {
        for (Class<? extends StructureChecker> cls : checkerClasses) {
            CheckerInfo info = cls.getAnnotation(CheckerInfo.class);
            if (cls.getName().equals(id) || (info != null && info.actionStringToken().equalsIgnoreCase(id))) {
                return cls;
            }
        }
        return null;
    }

    /**
     * Returns the fixer class with the given class name or action string token (case is ignored
     * for tokens), or null.
     */
    public Class<? extends StructureFixer> getFixerClass(String id) {
        for (Class<? extends StructureFixer> cls : fixerClasses) {
            FixerInfo info = cls.getAnnotation(FixerInfo.class);
            if (cls.getName().equals(id) || (info != null && info.actionStringToken().equalsIgnoreCase(id))) {
                return cls;
            }
        }
        return null;
    }

    /**
     * Returns new instances of the fixers offered for an error type, the default one first.
     */
    public List<StructureFixer> getFixer(StructureCheckerErrorType errorType) {
        List<StructureFixer> result = new ArrayList<StructureFixer>();
        for (Class<? extends StructureFixer> cls : fixerClasses) {
            FixerInfo info = cls.getAnnotation(FixerInfo.class);
            if (info != null) {
                for (StructureCheckerErrorType type : info.errorTypes()) {
                    if (type == errorType) {
                        result.add(newFixer(cls));
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Creates a fixer with its no-argument constructor.
     */
    public static StructureFixer newFixer(Class<? extends StructureFixer> cls) {
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create fixer " + cls.getName(), e);
        }
    }
}
