package beldetia.jchem.cartridge.rmi;

/**
 * Thrown when an administration command is given with a wrong password.
 */
public class WrongPassword extends Exception {
	public WrongPassword() {
		super("Wrong password");
	}
}
