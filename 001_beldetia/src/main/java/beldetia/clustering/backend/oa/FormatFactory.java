package beldetia.clustering.backend.oa;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Knows the output actions by name and creates them from their parameter
 * text.
 */
public class FormatFactory {

    private final Map<String, Class<? extends OutputAction>> actions =
            new LinkedHashMap<String, Class<? extends OutputAction>>();

    public FormatFactory() {
        actions.put("wrclus", WriteClustersAction.class);
        actions.put("wrmols", WriteMoleculesAction.class);
        actions.put("wrstat", WriteStatisticsAction.class);
        actions.put("none", NoAction.class);
    }

    /**
     * Returns the class of the output action of a name.
     *
     * @throws OAException for an unknown name
     */
    public Class getAction(String name) throws OAException {
        Class c = actions.get(name);
        if (c == null) {
            throw new OAException("Unknown output action: " + name);
        }
        return c;
    }

    /**
     * Creates an output action from its parameter text (the part after the
     * first colon).
     *
     * @throws OAException if the parameters are invalid
     */
    public OutputAction createOutputAction(Class c, String param) throws OAException {
        try {
            return (OutputAction) c.getConstructor(String.class).newInstance(param);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof OAException) {
                throw (OAException) t;
            }
            throw new OAException("Cannot create output action: " + t.getMessage(), t);
        } catch (ReflectiveOperationException e) {
            throw new OAException("Cannot create output action " + c.getName(), e);
        }
    }
}
