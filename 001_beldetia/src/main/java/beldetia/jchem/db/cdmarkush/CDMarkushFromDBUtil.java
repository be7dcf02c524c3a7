package beldetia.jchem.db.cdmarkush;

import beldetia.struc.Molecule;
import beldetia.util.Compression;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * A collection of static methods and constants helpful when extending the {@link CDMarkushFromDB} interface.
 */
public class CDMarkushFromDBUtil {

    /**
     * Load a pre-serialized Java Molecule from data.
     *
     * @param data the data source
     * @param pos the starting index in the source
     * @return the loaded Molecule
     * @throws IllegalArgumentException in case of errors (passed as chained exc)
     */
    public static Molecule deserialize(byte[] data, int pos) throws IllegalArgumentException {
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data, pos, data.length - pos));
            Molecule result = (Molecule) ois.readObject();
            ois.close();
            return result;
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Corrupted data.", e);
        } catch (IOException e) {
            throw new IllegalArgumentException("Markush molecule could be read.", e);
        }
    }

    /**
     * Unpack GZip compressed data.
     *
     * @param data the source data
     * @param pos the start index in the source
     * @return the decompressed data
     * @throws IllegalArgumentException in case of errors (passed as chained exceptions)
     */
    public static byte[] decompress(byte[] data, int pos) throws IllegalArgumentException {
        return Compression.decompress(data, pos, data.length - pos);
    }
    
}
