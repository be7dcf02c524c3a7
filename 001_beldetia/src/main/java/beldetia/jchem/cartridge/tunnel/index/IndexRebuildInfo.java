/*
 * Holds the options for rebuilding an index identified by a JCartIndexDescriptor: tablespace,
 * storage, stdConfig, and whether recalculation and compound-property autocalculation are skipped.
 * The common settings go through IndexingInfo's descriptor-based constructor.
 */
package beldetia.jchem.cartridge.tunnel.index;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.SessionInfo;

public class IndexRebuildInfo extends IndexingInfo {

    private String tableSpace;
    private String storage;
    private String stdConfig;
    private boolean skipRecalculation;

    
    public IndexRebuildInfo(
            JCartIndexDescriptor idesc,
            SessionInfo userInfo,
            String userAssignedOpId,
            int threadCount,
            String haltOnBadFormat,
            String subtype,
            int insertSessionCount,
            String tableSpace,
            String storage,
            String stdConfig,
            boolean skipRecalculation,
            boolean skipAutoCalcCt) {
        // The descriptor-based constructor leaves tablePartition null, duplicate filtering and
        // refreshPeriod at 0, and does not check insertSessionCount.
        super(
                idesc,
                userInfo,
                userAssignedOpId,
                threadCount,
                haltOnBadFormat,
                subtype,
                insertSessionCount);
        this.tableSpace = tableSpace;
        this.storage = storage;
        this.stdConfig = stdConfig;
        this.skipRecalculation = skipRecalculation;
        // There is no skipAutoCalcCt field in this class; the value goes into the protected field
        // inherited from IndexingInfo, which isSkipAutoCalcCt reads.
        this.skipAutoCalcCt = skipAutoCalcCt;
    }

    public String getTableSpace() {
        return tableSpace;
    }

    public String getStorage() {
        return storage;
    }

    public String getStdConfig() {
        return stdConfig;
    }

    /**
     * Returns whether the recalculation of the whole index is 
     * to be skipped.
     */
    public boolean isSkipRecalculation() {
        return skipRecalculation;
    }
    
    @Override
    public String toString() {
        // skipAutoCalcCt is not listed here because super.toString already prints it.
        return 
            "IndexRebuildInfo[" +
                super.toString() + 
                ", tableSpace=" + tableSpace + 
                ", storage=" + storage + 
                ", stdConfig=" + stdConfig + 
                ", skipRecalculation=" + skipRecalculation + 
            "]";
    }
}
