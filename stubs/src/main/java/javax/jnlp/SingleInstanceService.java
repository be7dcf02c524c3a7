/*
 * Stand-in for the Web Start host's javax.jnlp.SingleInstanceService (javax.jnlp is not part of JDK 17).
 * No implementation exists: ServiceManager.lookup never hands one out.
 */
package javax.jnlp;

public interface SingleInstanceService {

    void addSingleInstanceListener(SingleInstanceListener listener);

    void removeSingleInstanceListener(SingleInstanceListener listener);
}
