package beldetia.jchem.db.cdmarkush.serializer;

import beldetia.jchem.db.cdmarkush.CDMarkushFromDB;
import beldetia.jchem.db.cdmarkush.CDMarkushHandlerDefault;
import beldetia.jchem.db.cdmarkush.CDMarkushToDB;
import beldetia.jchem.db.cdmarkush.CDMarkushUtil;
import beldetia.struc.Molecule;

import java.nio.charset.StandardCharsets;

/**
 * The default Markush handler: stores the Markush structure as GZip
 * compressed MRV behind its magic prefix, and builds the supergraph when the
 * record is read.
 */
public class CDMarkushSerializer implements CDMarkushHandlerDefault {

    /** Compression of the stored data. */
    public enum Compression {
        NONE,
        GZIP
    }

    /** Serialization of the Markush structure. */
    public enum Serialization {
        /** Java object serialization. */
        JAVA,
        /** MRV, read with the MRV importer. */
        MRV,
        /** MRV, read with the general importer. */
        OLDMRV
    }

    /** Whether the supergraph is stored with the structure. */
    public enum SupergraphSaving {
        YES,
        NO
    }

    /** Prefix of the records of this handler; ends with a zero byte. */
    static final byte[] MAGIC = "CDMARKUSH MRV GZ\0".getBytes(StandardCharsets.US_ASCII);

    private final Compression compression = Compression.GZIP;
    private final Serialization serialization = Serialization.MRV;
    private final SupergraphSaving supergraphSaving = SupergraphSaving.NO;

    public CDMarkushSerializer() {
    }

    @Override
    public boolean isCompatible(byte[] data) {
        return CDMarkushUtil.checkMagicBytes(data, MAGIC);
    }

    @Override
    public CDMarkushToDB createData(Molecule markush) {
        return new CDMarkushSerializerToDB(markush, MAGIC, compression, serialization,
                supergraphSaving);
    }

    @Override
    public CDMarkushFromDB parse(byte[] data) throws IllegalArgumentException {
        return new CDMarkushSerializerFromDB(data, MAGIC, compression, serialization,
                supergraphSaving);
    }
}
