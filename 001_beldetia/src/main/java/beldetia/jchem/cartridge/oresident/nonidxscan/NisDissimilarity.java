/*
 * Computes fingerprint-based dissimilarity between a query and a target by calling the
 * "MiscellaniousServer" RMI service. It works either from raw target bytes or from an
 * IdxBasedTarget whose fingerprints are read from the index table. The raw value is then shaped by
 * getReturnValue. That method returns either the dissimilarity or the similarity, or a 0/1 flag
 * when a threshold is set. The diss flag and the threshold are per-use state that reset clears.
 */
package beldetia.jchem.cartridge.oresident.nonidxscan;

import beldetia.jchem.cartridge.Indexing;
import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.oresident.util.CxOptions;
import beldetia.jchem.cartridge.rmi.Miscellanious;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.structs.JChemProperties;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.jchem.interop.InteropOptions;

public class NisDissimilarity extends NisOperationBase {
    private static final JCartLogger logger = JCartLogger.getLogger(NisDissimilarity.class);
    /**
     * -1 means no threshold, so the numeric value itself is returned.
     */
    protected double dissimThreshold = -1;
    /** if true, the target molecule dissimilarity is returned,
     * otherwise the similarity.
     */
    private boolean diss;

    /**
     * Example: dissim 0.3 with diss false gives similarity 0.7. With threshold 0.8 the result is
     * "1", because 0.7 <= 0.8. Without a threshold the result is "0.7". The threshold is compared
     * with whichever of the two values is returned.
     */
    protected String getReturnValue(double dissim) throws Exception {
    	String retval;
    	
        if (dissimThreshold == -1) {
        	retval = String.valueOf(diss ? dissim : 1-dissim);
        } else {
        	retval = String.valueOf((diss ? dissim : 1-dissim) <= dissimThreshold ? 1: 0);
        }
        if (logger.isDebugEnabled())
            logger.debug("getReturnValue: diss="+diss+", dissimThreshold="+dissimThreshold+", dissim="+dissim+
                    ", retval="+retval);
        return retval;
    }

    @Override
    public Object execute(
            JChemProperties jcp, byte[] target, byte[] query) throws Exception {
		int structureType = -1;
		int[] fpProps = null;
		int[] targetFp = null;
		String standardizerConfig = jcp.getStandardizerConfig();
		// The index subtype comes from the options here, because no index descriptor is available
		// on this path.
		int idxSubType = Indexing.getIdxSubType(cxOptions);
		if (idxSubType == Indexing.IDX_SUBTYPE_FINGERPRINT) {
			structureType = 10000;
		} else {
			structureType = getStructureType(cxOptions,false);
			fpProps = jcp.getFingerPrintProps();
			if (fpProps == null) {
				// A missing fingerprint setting is passed on as three -1 values instead of null.
				fpProps = new int[]{-1,-1,-1};
			}
		}
        Miscellanious m = (Miscellanious)RmiDirectory.instance().getServer("MiscellaniousServer");
        // The raw target bytes are passed with the flag true and no stored fingerprint. This
        // contrasts with the index-based overload below.
        double dissim = m.getChemFpDissimilarity(
            structureType, targetFp, target,
            true, query,
            fpProps,
            standardizerConfig,
            cxOptions.getStringValue("dissimilarityMetric")
            );
        Object obj = getReturnValue(dissim);
        if (logger.isDebugEnabled())
			logger.debug("getSimilarityValue returning "+obj);
        return obj;
    }
    
    @Override
    public Object execute(IdxBasedTarget target, byte[] query) throws Exception {
		int structureType = -1;
		byte[] origTarget = null;
		int[] fpProps = null;
		int[] targetFp = null;
		String standardizerConfig = null;
		int idxSubType = target.getJccIdxDesc().getIdxSubType();
		if (idxSubType == Indexing.IDX_SUBTYPE_FINGERPRINT) {
			structureType = 10000;
			origTarget = target.getOriginalTarget();
			// On the fingerprint subtype the supplied target is the only input, so a null target
			// yields a null result without calling the server.
			if(origTarget==null) return null;
		} else {
			structureType = target.getJccIdxDesc().getTableType();
			fpProps = target.getJccIdxDesc().getFingerPrintProps();
			// On other subtypes the fingerprint stored for the row is used. origTarget stays null
			// and is passed with the flag false.
			targetFp = target.getFingerprintsFromTable();
			standardizerConfig = target.getJccIdxDesc().getStandardizerConfig();
		}
        Miscellanious m = (Miscellanious)RmiDirectory.instance().getServer("MiscellaniousServer");
        if (logger.isDebugEnabled()) logger.debug("m="+m+", query="+JFunctions.decodeDbString(query)+
                ", target="+JFunctions.decodeDbString(origTarget)+
                ", cxOptions="+cxOptions);
        double dissim = m.getChemFpDissimilarity(
        	    structureType, targetFp, origTarget,
                false, query,
                fpProps,
                standardizerConfig,
                cxOptions.getStringValue("dissimilarityMetric")
                );
        Object obj = getReturnValue(dissim);
        if (logger.isDebugEnabled())
			logger.debug("getSimilarityValue returning "+obj);
        return obj;
    }

    public double getDissimThreshold() {
        return dissimThreshold;
    }
    public void setDissimThreshold(double dissimThreshold) {
    	this.dissimThreshold = dissimThreshold;
    }

	/**
	 * Clears per-use settings so the instance can be reused for another operation.
	 */
	@Override
	public void reset() {
		dissimThreshold = -1;
		diss=false;
	}
	public void setDiss(boolean diss) {
		this.diss = diss;
	}
    /**
     * Returns 0 when there are no options or no structureType option. Otherwise it converts the
     * string through InteropOptions. With remove true, the option is also deleted from cxOptions.
     */
    static public int getStructureType(CxOptions cxOptions,boolean remove) {
		if(cxOptions==null) return 0;
		String tableTypeString = cxOptions.getStringValue("structureType");
		if(tableTypeString==null) return 0;
		if(remove) cxOptions.removeOption("structureType");
		return InteropOptions.tableTypeStringToInt(tableTypeString);
	}
}
