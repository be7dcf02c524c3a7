/*
 * Stand-in for the Web Start host's javax.jnlp.ServiceManager (javax.jnlp is not part of JDK 17).
 * Outside Web Start no JNLP service is available, so lookup always throws UnavailableServiceException.
 */
package javax.jnlp;

public final class ServiceManager {

    private ServiceManager() {
    }

    public static Object lookup(String name) throws UnavailableServiceException {
        throw new UnavailableServiceException(name + " is not available outside Web Start");
    }
}
