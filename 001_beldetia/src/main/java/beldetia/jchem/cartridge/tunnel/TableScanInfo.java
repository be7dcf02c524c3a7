/*
 * Extends the table-operation description with a scan id, a search predicate and an options
 * string, all set by the full constructor. The scan id has no setter, so it keeps its constructed
 * value, while predicate and options can be replaced later.
 */
package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.search.PredicateInfo;

/**
 * Data object to transport jcartridge interface parameters
 */
public class TableScanInfo extends TableOpInfo
{
    private long scanId;

    private PredicateInfo predicateInfo;

    private String options;


    /**
     * Leaves scanId at 0 and the predicate, options and all inherited fields at their defaults.
     */
    public TableScanInfo(){}

    public TableScanInfo(long scanId, JCartIndexDescriptor idesc, SessionInfo sessionInfo,
                         String userAssignedOpId, int threadCount,
                         PredicateInfo predicateInfo, String options)
    {
        // Fills the inherited fields from the descriptor before assigning the scan-specific ones.
        super(idesc, sessionInfo, userAssignedOpId, threadCount);
        this.scanId = scanId;
        this.predicateInfo = predicateInfo;
        this.options = options;
    }

    public String toString()
    {
        // The scan id is not part of this text, and the inherited part appears after "super=".
        return "TableScanInfo["
                    + "super=" + super.toString()
                    + ", "
                    + " predicateInfo=" + predicateInfo
                    + ", options=" + options
                    + "]";
    }

    /**
     * @return scan ID
     */
    public long getScanId()
    {
        return scanId;
    }

    /**
     * @return the predicateInfo
     */
    public PredicateInfo getPredicateInfo()
    {
        return predicateInfo;
    }

    /**
     * @param predicateInfo the predicateInfo to set
     */
    public void setPredicateInfo(PredicateInfo predicateInfo)
    {
        this.predicateInfo = predicateInfo;
    }

    /**
     * @return the options
     */
    public String getOptions()
    {
        return options;
    }

    /**
     * @param options the options to set
     */
    public void setOptions(String options)
    {
        this.options = options;
    }

}
