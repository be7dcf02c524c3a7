package beldetia.jchem.db.cdmarkush.serializer;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.db.cdmarkush.CDMarkushFromDB;
import beldetia.jchem.db.cdmarkush.CDMarkushFromDBUtil;
import beldetia.jchem.db.cdmarkush.CDMarkushUtil;
import beldetia.marvin.io.formats.MoleculeImporter;
import beldetia.marvin.io.formats.MoleculeImporterIface;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * An object representing a Markush stored in a CD_MARKUSH record using
 * {@link beldetia.jchem.db.cdmarkush.serializer.CDMarkushSerializerToDB} as CDMarkushToDB implementation.
 */
public class CDMarkushSerializerFromDB implements CDMarkushFromDB {

    private static final Logger logger = Logger.getLogger(CDMarkushSerializerFromDB.class.getName());

    private final CDMarkushSerializer.Compression compression;
    private final CDMarkushSerializer.Serialization serialization;
    private final CDMarkushSerializer.SupergraphSaving supergraphSaving;
    private final byte[] magic;
    private final CDMarkushUtil.MarkushCode code;
    private final byte[] data;
    private Molecule markush = null;
    private Supergraph supergraph = null;

    /**
     * A Markush read from the DB.
     *
     * @param data stored in the DB - structure plus code byte
     * @param magic prefix of the data to indicate the type of the record
     * @param compression compression method used when storing the data
     * @param serialization serialization method used when storing the data
     * @param supergraphSaving whether the supergraph was saved in the field
     *                         during the build.
     * @throws IllegalArgumentException in case the data or magic seems to be
     *                                  corrupted
     */
    public CDMarkushSerializerFromDB(
            byte[] data,
            byte[] magic,
            CDMarkushSerializer.Compression compression,
            CDMarkushSerializer.Serialization serialization,
            CDMarkushSerializer.SupergraphSaving supergraphSaving) throws IllegalArgumentException {

        if (!CDMarkushUtil.checkMagicBytes(data, magic)) {
            throw new IllegalArgumentException("Incompatible data, prefix is: "
                    + CDMarkushUtil.toString(data, magic.length)
                    + " instead of: "
                    + CDMarkushUtil.toString(magic));
        }

        this.data = data;
        this.magic = magic;
        this.code = CDMarkushUtil.MarkushCode.valueOf(data[magic.length]);
        this.compression = compression;
        this.serialization = serialization;
        this.supergraphSaving = supergraphSaving;
    }

    /**
     * Check searchability of the Markush object.
     *
     * @return true iff the Markush is searchable.
     */
    @Override
    public boolean isSearchable() {
        return code != CDMarkushUtil.MarkushCode.UNSEARCHABLE;
    }
    
    /**
     * Get the Markush as stored in the DB.
     *
     * @return the Markush 
     * @throws IllegalArgumentException in case the data is corrupted
     */
    @Override
    public Molecule getMarkush() throws IllegalArgumentException {
        if (markush == null) {
			if (!isSearchable()) {
		        logger.severe("Unsearchable Markush is not stored in cd_markush.");
		        throw new IllegalArgumentException("Unsearchable Markush is not stored in cd_markush.");
		    }
            markush = createMarkush(data);
        }
        return markush;
    }
    
    /**
     * Get the Supergraph representing the Markush as stored in the DB.
     * 
     * @return Supergraph for Markush structure 
     * @throws IllegalArgumentException in case the data is corrupted
     */
    @Override
    public Supergraph getSupergraph() throws IllegalArgumentException {
        if (supergraph == null) {
			if (!isSearchable()) {
		        logger.severe("Supergraph cannot be created for unsearchable Markush.");
		        throw new IllegalArgumentException("Supergraph cannot be created for unsearchable Markush.");
		    }
            supergraph = createSupergraph(getMarkush());
        }
        return supergraph;
    }

    /**
     * Internal method used to construct the Markush Molecule.
     *
     * @param source data stored in the DB
     * @return the deserialized Markush Molecule
     * @throws IllegalArgumentException in case the data is corrupted
     */
    private Molecule createMarkush(byte[] source) throws IllegalArgumentException {
        Molecule result;
        int pos = magic.length + 1;
        byte[] data = source;
        if (compression == CDMarkushSerializer.Compression.GZIP) {
            data = CDMarkushFromDBUtil.decompress(source, pos);
            pos = 0;
        }
        if (serialization == CDMarkushSerializer.Serialization.MRV
                || serialization == CDMarkushSerializer.Serialization.OLDMRV) {
            MoleculeImporterIface mi = null;
            try {
                if (serialization == CDMarkushSerializer.Serialization.MRV) {
                    mi = new MoleculeImporter(new ByteArrayInputStream(data, pos, data.length - pos));
                } else {
                    mi = new MolImporter(new ByteArrayInputStream(data, pos, data.length - pos));
                }
                result = mi.read();
            } catch (MolFormatException e) {
                throw new IllegalArgumentException("Could not read Markush.", e);
            } catch (IOException e) {
                throw new IllegalArgumentException("Could not read Markush.", e);
            } finally {
                if (mi != null) {
                    try {
                        mi.close();
                    } catch (IOException e) {
                        throw new IllegalArgumentException("Could not read Markush.", e);
                    }
                }
            }
        } else {
            result = CDMarkushFromDBUtil.deserialize(data, pos);
        }
        return result;
    }
    
    /**
     * Internal method used to construct the Supergraph from the Markush Molecule.
     *
     * @param mol Markush structure read from the DB
     * @return Supergraph loaded from the saved structure or built from the Markush
     * @throws IllegalArgumentException in case the Markush structure is invalid
     */
    private Supergraph createSupergraph(Molecule mol) throws IllegalArgumentException {
        Supergraph sg;
        try {
            if (supergraphSaving == CDMarkushSerializer.SupergraphSaving.YES) {
                sg = new Supergraph();
                sg.loadStructure(mol);
            } else {
                sg = new Supergraph(mol);
            }
        } catch (SupergraphException exc) {
            throw new IllegalArgumentException("Could not create Supergraph.", exc);
        }
        return sg;
    }
}
