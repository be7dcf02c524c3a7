package beldetia.sss.screen.util;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Loads services named in <code>META-INF/services</code>.
 */
public class ServiceUtil {

    private ServiceUtil() {
    }

    /**
     * Returns the first provider of a service.
     *
     * @throws IllegalStateException if there is none
     */
    public static <T> T loadService(Class<T> service) {
        Iterator<T> it = ServiceLoader.load(service, ServiceUtil.class.getClassLoader()).iterator();
        if (!it.hasNext()) {
            throw new IllegalStateException("No provider of " + service.getName());
        }
        return it.next();
    }
}
