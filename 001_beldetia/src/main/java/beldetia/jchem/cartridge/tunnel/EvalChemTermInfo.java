/*
 * Carries the arguments of a table scan plus one extra string of evaluation options. Everything
 * else, including index names, session and predicate, is filled in by TableScanInfo and
 * TableOpInfo from the index descriptor.
 */
package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.search.PredicateInfo;

/**
 * Data object to transport JNB interface parameters
 */
public class EvalChemTermInfo extends TableScanInfo
{

    private String evalOptions = null;

    public EvalChemTermInfo(long scanId, JCartIndexDescriptor idesc, SessionInfo userInfo,
                            String userAssignedOpId, int threadCount,
                            PredicateInfo predicateInfo, String evalOptions,
                            String options)
    {
        // evalOptions is stored separately from the options string the superclass keeps, so the
        // two can hold different values.
        super(scanId, idesc, userInfo, userAssignedOpId, threadCount, predicateInfo, options);
        this.evalOptions = evalOptions;
    }

    public String getEvalOptions()
    {
        return evalOptions;
    }

    public void setEvalOptions(String evalOptions)
    {
        this.evalOptions = evalOptions;
    }

    @Override
    public String toString()
    {
        // Wraps the superclass text in the runtime class name, e.g.
        // "...EvalChemTermInfo[TableScanInfo[...], evalOptions=x]".
        return getClass().getName() + "[" + super.toString() +
               ", evalOptions=" + evalOptions + "]";
    }
}
