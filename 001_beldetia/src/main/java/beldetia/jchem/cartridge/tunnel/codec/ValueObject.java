package beldetia.jchem.cartridge.tunnel.codec;

import java.io.Serializable;

/**
 * Data object that travels between the database and the JChem Server.
 */
public interface ValueObject extends Serializable {
}
