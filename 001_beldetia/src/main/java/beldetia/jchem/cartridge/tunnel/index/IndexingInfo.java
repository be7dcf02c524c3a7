/*
 * Extends the table-operation settings with the options shared by the index operation types built
 * on it. These are an error-handling mode normalized from user input, table type and partition, a
 * duplicate-filtering bit mask, insert session count and refresh period. The full constructor
 * fills every field and rejects an insert session count outside 0..1. The descriptor-based
 * constructor sets only the error mode, table type and session count and leaves the rest at Java
 * defaults. The boolean duplicate-filtering queries each test bits of the same int.
 */
package beldetia.jchem.cartridge.tunnel.index;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.SessionInfo;
import beldetia.jchem.cartridge.tunnel.TableOpInfo;

/**
 * Struct for index creation and alteration.
 */
public class IndexingInfo extends TableOpInfo {

    /**
     * The filtering constants are bit flags combined with bitwise OR into duplicateFiltering; NONE
     * is the empty mask.
     */
    public static final int DUPLICATE_FILTERING_NONE = 0;
    
    public static final int DUPLICATE_FILTERING_ON = 1;
    
    public static final int DUPLICATE_FILTERING_EXCLUSIVE = 2;
    
    public static final int DUPLICATE_FILTERING_TAUTOMER = 4;
    
    /**
     * These three strings are the only values parseErrorHandlingOption returns, and so the only
     * values errorHandlingMode can hold after construction.
     */
    public static final String ON_ERROR_FAIL_IMMEDIATELY = "true";
    
    public static final String ON_ERROR_FAIL_AT_COMPLETION = "false";
    
    public static final String ON_ERROR_FAIL_NEVER = "never";
            
    private String errorHandlingMode;
    
    public static final String ERRMSG_INVALID_INSERT_SESSION_COUNT = "Currently the only valid value for insSessCnt is 1";
    
    private String tableType;
    
    private String tablePartition;
    
    /**
     * Duplicate filtering mode.
     * 
     * Defaults to {@link #DUPLICATE_FILTERING_NONE}.
     */
    private int duplicateFiltering;
    
    private boolean switchOffAllProtectionsTdf;
    
    private int insertSessionCount;
    
    private int refreshPeriod;
    
    /**
     * Whether we skip the autocalculation of compound properties
     * during the process.
     */
    protected boolean skipAutoCalcCt;

    public IndexingInfo(
            String baseSchemaName,
            String baseTableName,
            String indexSchemaName,
            String indexName,
            String indexPartion,
            String indexTblName,
            int idxSubType,
            String jcpropTableName,
            SessionInfo userInfo,
            String userAssignedId,
            int threadCount,
            String indexedColumnName,
            String tablePartition,
            String haltOnBadFormat,
            String subtype,
            int duplicateFiltering,
            boolean switchOffAllProtectionsTdf,
            int insertSessionCount,
		    int refreshPeriod) {
        super(
                baseSchemaName,
                baseTableName,
                indexSchemaName,
                indexName,
                indexPartion,
                indexedColumnName,
                indexTblName,
                idxSubType,
                jcpropTableName,
                userInfo,
                userAssignedId,
                threadCount);
        // Parsing runs before the session count check, so a bad haltOnBadFormat value throws first
        // even if insertSessionCount is also invalid.
        errorHandlingMode = parseErrorHandlingOption(haltOnBadFormat);
        this.tablePartition = tablePartition;
        this.tableType = subtype;
        this.duplicateFiltering = duplicateFiltering;
        this.switchOffAllProtectionsTdf = switchOffAllProtectionsTdf;
        this.insertSessionCount = insertSessionCount;
        this.refreshPeriod = refreshPeriod;
        // Only 0 and 1 pass; for example, 2 fails with the message ending in "(was 2)". Because
        // the exception is thrown from the constructor, no partly filled object reaches the
        // caller.
        if(insertSessionCount > 1 || insertSessionCount < 0) {
            throw new IllegalArgumentException(
                    ERRMSG_INVALID_INSERT_SESSION_COUNT + 
                    " (was " + insertSessionCount + ")");
        }
    }
    
    public IndexingInfo(
            JCartIndexDescriptor idesc,
            SessionInfo userInfo,
            String userAssignedId,
            int threadCount,
            String haltOnBadFormat,
            String subtype,
            int insertSessionCount) {
        // No insertSessionCount validation on this path; duplicateFiltering stays 0 (NONE),
        // tablePartition null, switchOffAllProtectionsTdf false and refreshPeriod 0.
        super(idesc, userInfo, userAssignedId, threadCount);
        this.errorHandlingMode = parseErrorHandlingOption(haltOnBadFormat);
        this.tableType = subtype;
        this.insertSessionCount = insertSessionCount;
    }

    /**
     * Maps user input case-insensitively to one of the ON_ERROR constants, and null defaults to
     * failing immediately. For example, "Y" gives "true", "C" gives "false" and "NEVER" gives
     * "never", while "no" or an empty string throws IllegalArgumentException.
     */
    public static String parseErrorHandlingOption(String haltOnBadFormat) {
        if(haltOnBadFormat == null) {
            return ON_ERROR_FAIL_IMMEDIATELY;
        }
        String userInputLc = haltOnBadFormat.toLowerCase();
        if(
                userInputLc.equals("y") || 
                userInputLc.equals("true") || 
                userInputLc.equals("i")) {
            return ON_ERROR_FAIL_IMMEDIATELY;
        } else if(
                userInputLc.equals("n") || 
                userInputLc.equals("false") || 
                userInputLc.equals("c")) {
            // "completion"
            return ON_ERROR_FAIL_AT_COMPLETION;
        } else if(
                userInputLc.equals("nf") || 
                userInputLc.equals(ON_ERROR_FAIL_NEVER)) {
            return ON_ERROR_FAIL_NEVER;
        } else {
            throw new IllegalArgumentException(
                    "Invalid option for haltOnBadFormat/haltOnError: " + 
                    haltOnBadFormat);
        }
    }

    public String getTablePartition() {
        return tablePartition;
    }

    public String getErrorHandlingMode() {
        return errorHandlingMode;
    }

    public String getTableType() {
        return tableType;
    }

    /**
     * Returns the duplicate filtering mode.
     */
    public int getDuplicateFiltering() {
        return duplicateFiltering;
    }
    
    /**
     * Returns whether duplicate filtering is on or off.
     */
    public boolean isDuplicateFiltering() {
        // Tests only bit 1, so modes 1, 3, 5 and 7 all report true.
        return 
            (duplicateFiltering & DUPLICATE_FILTERING_ON) == 
            DUPLICATE_FILTERING_ON;
    }
    
    /**
     * Returns whether tautomer duplicate filtering is on or off.
     */
    public boolean isTautomerDuplicateFiltering() {
        // Independent of the ON bit: mode 4 alone returns true here while isDuplicateFiltering
        // returns false.
        return (duplicateFiltering & DUPLICATE_FILTERING_TAUTOMER) == DUPLICATE_FILTERING_TAUTOMER;
    }

    /**
     * Returns whether all protections are to be switched off
     * during the session.
     */
    public boolean isSwitchOffAllProtectionsTdf() {
        return switchOffAllProtectionsTdf;
    }

    /**
     * Returns whether unique-like duplicate filtering is on or off.
     */
    public boolean isUniqueLikeDuplicateFiltering() {
        // Needs both the ON and EXCLUSIVE bits: mode 2 alone returns false, mode 3 returns true.
        if(isDuplicateFiltering()) {
            return 
                (duplicateFiltering & DUPLICATE_FILTERING_EXCLUSIVE) ==
                DUPLICATE_FILTERING_EXCLUSIVE;
        }
        return false;        
    }

    /**
     * False unless a subclass assigns the protected field, as IndexRebuildInfo does.
     */
    public boolean isSkipAutoCalcCt() {
        return skipAutoCalcCt;
    }

    public int getInsertSessionCount() {
        return insertSessionCount;
    }

    @Override
    public String toString() {
        // switchOffAllProtectionsTdf is not included in this description.
        return 
            "IndexingInfo[" +
                super.toString() + 
                ",tablePartition=" + tablePartition + 
                ",errorHandlingMode=" + errorHandlingMode + 
                ", tableType=" + tableType + 
                ", duplicateFiltering=" + duplicateFiltering + 
                ", insertSessionCount=" + insertSessionCount + 
                ", skipAutoCalcCt=" + skipAutoCalcCt + 
                ",refreshPeriod=" + refreshPeriod +
            "]";
    }

	public int getRefreshPeriod() {
		// refreshPeriod is set only by the full constructor and has no setter.
		return refreshPeriod;
	}
}
