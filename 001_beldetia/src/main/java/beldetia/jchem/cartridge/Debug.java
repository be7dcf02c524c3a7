package beldetia.jchem.cartridge;

/**
 * Marker of the classes whose behaviour can be traced in debug sessions.
 */
public interface Debug {
}
