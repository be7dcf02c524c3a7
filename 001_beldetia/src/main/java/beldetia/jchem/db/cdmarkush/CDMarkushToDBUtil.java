package beldetia.jchem.db.cdmarkush;

import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A collection of static methods helpful when implementing the
 * {@link CDMarkushToDB} interface; the counterpart of
 * {@link CDMarkushFromDBUtil}.
 */
public class CDMarkushToDBUtil {

    /**
     * Serializes a Molecule with Java serialization.
     *
     * @param mol the molecule
     * @return the bytes
     * @throws IllegalArgumentException if the molecule cannot be written
     */
    public static byte[] serialize(Molecule mol) throws IllegalArgumentException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(mol);
            oos.close();
            return bos.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException("Markush molecule could not be written.", e);
        }
    }

    /**
     * GZip compresses data.
     *
     * @param data the data
     * @return the compressed data
     * @throws IllegalArgumentException in case of errors
     */
    public static byte[] compress(byte[] data) throws IllegalArgumentException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(bos);
            gz.write(data);
            gz.close();
            return bos.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException("Data could not be compressed.", e);
        }
    }
}
