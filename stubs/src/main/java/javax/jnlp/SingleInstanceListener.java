/*
 * Stand-in for the Web Start host's javax.jnlp.SingleInstanceListener (javax.jnlp is not part of JDK 17).
 */
package javax.jnlp;

public interface SingleInstanceListener {

    void newActivation(String[] args);
}
