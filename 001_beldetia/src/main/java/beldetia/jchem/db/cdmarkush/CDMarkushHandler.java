package beldetia.jchem.db.cdmarkush;

import beldetia.struc.Molecule;

/**
 * Stores Markush structures in CD_MARKUSH records and reads them back. The
 * implementations are found with {@link java.util.ServiceLoader}; each
 * recognizes its own records by their magic prefix.
 */
public interface CDMarkushHandler {

    /**
     * Whether the record was written by this handler.
     *
     * @param data a CD_MARKUSH record
     */
    boolean isCompatible(byte[] data);

    /**
     * Prepares a Markush structure for storing.
     *
     * @param markush the Markush structure
     */
    CDMarkushToDB createData(Molecule markush);

    /**
     * Reads a record written by this handler.
     *
     * @param data a CD_MARKUSH record
     * @throws IllegalArgumentException if the record is not compatible
     */
    CDMarkushFromDB parse(byte[] data) throws IllegalArgumentException;
}
