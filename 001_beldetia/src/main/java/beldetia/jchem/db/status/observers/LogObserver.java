package beldetia.jchem.db.status.observers;

import beldetia.jchem.db.status.IncidentsObserver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.apache.commons.logging.Log;

/**
 * Writes every reported incident to a log as an error, and keeps nothing.
 * The incident set is built for any incident set interface whose methods
 * return incident interfaces.
 *
 * @param <T> the incident set interface
 */
public class LogObserver<T> implements IncidentsObserver<T> {

    private final Log log;
    private final T incidents;

    public LogObserver(Log log, Class<T> incidentSetClass) {
        this.log = log;
        this.incidents = incidentSetClass.cast(Proxy.newProxyInstance(
                incidentSetClass.getClassLoader(), new Class<?>[] {incidentSetClass},
                new SetHandler()));
    }

    @Override
    public T getIncidentsSet() {
        return incidents;
    }

    private class SetHandler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getDeclaringClass() == Object.class) {
                return objectMethod(proxy, method, args);
            }
            final String name = method.getName().replaceFirst("^get", "");
            Class<?> type = method.getReturnType();
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object p, Method m, Object[] a) {
                            if (m.getDeclaringClass() == Object.class) {
                                return objectMethod(p, m, a);
                            }
                            Throwable t = null;
                            StringBuilder sb = new StringBuilder(name).append(':');
                            for (Object o : (a == null ? new Object[0] : a)) {
                                if (o instanceof Throwable) {
                                    t = (Throwable) o;
                                } else {
                                    sb.append(' ').append(o);
                                }
                            }
                            log.error(sb.toString(), t);
                            return null;
                        }
                    });
        }
    }

    private static Object objectMethod(Object proxy, Method m, Object[] a) {
        if (m.getName().equals("equals")) {
            return proxy == a[0];
        } else if (m.getName().equals("hashCode")) {
            return System.identityHashCode(proxy);
        }
        return "LogObserver incident " + Arrays.toString(proxy.getClass().getInterfaces());
    }
}
