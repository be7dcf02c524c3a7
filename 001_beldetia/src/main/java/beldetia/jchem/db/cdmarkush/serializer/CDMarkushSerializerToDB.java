package beldetia.jchem.db.cdmarkush.serializer;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolExporter;
import beldetia.jchem.db.cdmarkush.CDMarkushToDB;
import beldetia.jchem.db.cdmarkush.CDMarkushToDBUtil;
import beldetia.jchem.db.cdmarkush.CDMarkushUtil;
import beldetia.sss.screen.CombinedFingerprint;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * An object created from a Markush structure, which can supply data and
 * fingerprints for inserting into the DB.
 */
public class CDMarkushSerializerToDB implements CDMarkushToDB {

    private static final Logger logger = Logger.getLogger(CDMarkushSerializerToDB.class.getName());

    private final CDMarkushSerializer.Compression compression;
    private final CDMarkushSerializer.Serialization serialization;
    private final CDMarkushSerializer.SupergraphSaving supergraphSaving;
    private final Molecule structure;
    private final byte[] magic;
    private final CDMarkushUtil.MarkushCode code;
    private byte[] data = null;
    private int[][] fingerprints = null;
    private Supergraph supergraph = null;
    
    /**
     * A Markush source object useful for inserting Markush structure
     * into DB in various stages.
     *
     * @param structure the Markush structure
     * @param magic prefix of the data record to indicate how the binary data was constructed
     * @param compression compression method used to store the data
     * @param serialization serialization method used to store the data
     * @param supergraphSaving if YES then a Supergraph is stored with the Markush
     */
    public CDMarkushSerializerToDB(Molecule structure, byte[] magic,
            CDMarkushSerializer.Compression compression, CDMarkushSerializer.Serialization serialization,
            CDMarkushSerializer.SupergraphSaving supergraphSaving) {
        this.structure = structure;
        this.magic = magic;
        this.compression = compression;
        this.serialization = serialization;
        this.supergraphSaving = supergraphSaving;
        code = CDMarkushUtil.calcMarkushCode(structure);
    }

    private boolean isSearchable() {
        return code != CDMarkushUtil.MarkushCode.UNSEARCHABLE;
    }

    /**
     * Get the data stored in the CD_MARKUSH table.
     * 
     * @return data 
     * @throws IllegalArgumentException thrown when data could not be packed 
     *                                  to binary, typically unable to write 
     *                                  the Markush to ObjectOutputStream.
     */
    @Override
    public final byte[] getData() throws IllegalArgumentException {

        if (data == null) {

            byte[] d;

            if (isSearchable()) {
                if (supergraph == null && supergraphSaving == CDMarkushSerializer.SupergraphSaving.YES) {
                    supergraph = createSupergraph(structure);
                }

                Molecule m = null;
                if (supergraphSaving == CDMarkushSerializer.SupergraphSaving.YES) {
                    try {
                        m = supergraph.saveStructure();
                    } catch (SupergraphException exc) {
                        throw new IllegalArgumentException("Error: could not save data in Markush structure.", exc);
                    }
                } else {
                    m = structure;
                }

                if (serialization == CDMarkushSerializer.Serialization.MRV
                        || serialization == CDMarkushSerializer.Serialization.OLDMRV) {
                    try {
                        d = MolExporter.exportToBinFormat(m, "mrv");
                    } catch (IOException e) {
                        throw new IllegalArgumentException("Error: could not save Markush structure in MRV format.", e);
                    }
                } else {
                    d = CDMarkushToDBUtil.serialize(m);
                }

                if (compression == CDMarkushSerializer.Compression.GZIP) {
                    d = CDMarkushToDBUtil.compress(d);
                }

            } else {
                logger.warning("Unsearchable structure: " + structure.getName());
                d = new byte[0];
            }

            //Cache data.
            data = d;
        }

        //return package data by magic and code header.
        return CDMarkushUtil.prependMagicBytes(data, magic, code);
    }
    
    /**
     * Calculates combined fingerprints of a Markush structure.
     * 
     * @param cfp the CombinedFingerprint object to calculate the 
     *            fingerprints with
     * @return int[ ][ ] array consisting of fingerprints of the 
     *                   given Markush structure
     * @throws IllegalArgumentException thrown when error occurs in 
     *                                  fingerprint calculation
     */
    @Override
    public int[][] calcFingerprints(CombinedFingerprint cfp) throws IllegalArgumentException{
        
        if (fingerprints == null) {
            if (isSearchable()) {
                if (supergraph == null) {
                    supergraph = createSupergraph(structure);
                }
                fingerprints = cfp.getCombinedFingerprints(supergraph, null, false,
                    false, true, false);
            } else {
                fingerprints = cfp.getBlackFingerprints();
            }
        }
        return fingerprints;
    }

    /**
     * Internal helper method to create a Supergraph from a Markush Molecule.
     *
     * @param mol Markush structure
     * @return Supergraph created from the Markush structure
     * @throws IllegalArgumentException in case the Markush structure is invalid
     */
    private static Supergraph createSupergraph(Molecule mol) 
            throws IllegalArgumentException {        
        Supergraph sg;
        try {
            sg = new Supergraph(mol);              
        } catch (SupergraphException exc) {
            throw new IllegalArgumentException("Error: could create Supergraph.", exc);
        } 
        return sg;
    }
    
    
}
