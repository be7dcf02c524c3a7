package beldetia.formats.recognizer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The formats still possible for some data, each with its recognizer.
 */
public class RecognizerList {

    private final Map<String, Recognizer> map = new LinkedHashMap<String, Recognizer>();

    public void add(String fmt, Recognizer r) {
        map.put(fmt, r);
    }

    /**
     * Removes a format: the data cannot be in it.
     */
    public void remove(String fmt) {
        map.remove(fmt);
    }

    public boolean contains(String fmt) {
        return map.containsKey(fmt);
    }

    public int size() {
        return map.size();
    }

    public String[] getFormats() {
        return map.keySet().toArray(new String[map.size()]);
    }

    public Recognizer get(String fmt) {
        return map.get(fmt);
    }

    /**
     * Creates a recognizer by class name with the format as constructor argument (or no
     * argument); null if the class cannot be loaded.
     */
    public static Recognizer create(String className, String fmt) {
        try {
            Class<?> c = Class.forName(className);
            try {
                return (Recognizer) c.getDeclaredConstructor(String.class).newInstance(fmt);
            } catch (NoSuchMethodException e) {
                return (Recognizer) c.getDeclaredConstructor().newInstance();
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            return null;
        }
    }
}
