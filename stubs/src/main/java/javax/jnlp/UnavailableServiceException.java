/*
 * Stand-in for the Web Start host's javax.jnlp.UnavailableServiceException (javax.jnlp is not part of JDK 17).
 */
package javax.jnlp;

public class UnavailableServiceException extends Exception {

    public UnavailableServiceException(String message) {
        super(message);
    }
}
