/*
 * Checked exception; the Throwable constructor copies only the message, so the original stack
 * trace is not kept as a cause.
 */
package beldetia.jchem.cartridge.oresident;

public class OracleResidentException extends Exception {

    public OracleResidentException() {
        super();
    }

    public OracleResidentException(String message) {
        super(message);
    }

    public OracleResidentException(Throwable throwable) {
        super(throwable.getMessage());
    }
}
