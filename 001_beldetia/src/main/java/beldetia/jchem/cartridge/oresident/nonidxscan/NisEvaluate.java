/*
 * Evaluates chemical terms for a target through the "EvaluatorServer" RMI service, returning a
 * number, a string or an array depending on resultType. For an index-based target, a term that has
 * its own column in the index table is read from that column instead of being computed. Any
 * failure is logged and wrapped in a NonIdxScanException.
 */
package beldetia.jchem.cartridge.oresident.nonidxscan;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.rmi.Evaluator;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.structs.JChemProperties;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.sql.SQLException;

public class NisEvaluate extends NisOperationBase {
    private static final JCartLogger logger = JCartLogger.getLogger(NisEvaluate.class);

    public static final int RESULT_TYPE_NUMERIC = 0;
    public static final int RESULT_TYPE_STRING = 1;
	public static final int RESULT_TYPE_ARRAY = 2;

	/**
	 * Selects the evaluator call and the shape of the result. reset returns it to numeric.
	 */
	private int resultType = RESULT_TYPE_NUMERIC;
	private String plainChemTerms;

    private Object execute(byte[] target, String chemTerms, String standardizerConfig) throws Exception {
        if (logger.isDebugEnabled()) logger.debug("execute(non-idx-based): chemTerms="+chemTerms+
        		", standardizerConfig="+standardizerConfig+", resultType="+resultType);

        Evaluator evaluator = (Evaluator)RmiDirectory.instance().getServer("EvaluatorServer");

        switch (resultType) {
            case RESULT_TYPE_NUMERIC:
                return evaluator.evaluateToNumeric(
                    target,
                    standardizerConfig,
                    chemTerms);

            case RESULT_TYPE_STRING:
                // The string and array modes send the whole option string instead of the chemTerms
                // argument.
                return evaluator.evaluate(target,standardizerConfig,cxOptions.toString());

            case RESULT_TYPE_ARRAY:
                return evaluator.evaluateToArray(target,standardizerConfig,cxOptions.toString());

        }

        throw new IllegalArgumentException("Unexpected result type: "+resultType);
    }

	/**
	 * A term set through setChemTerm takes precedence over the "chemTerms" option.
	 */
	private String getChemTerms() {
		if(plainChemTerms==null)
		{
			return cxOptions.getStringValue("chemTerms");
		}
		else
		{
			return plainChemTerms;
		}
	}

	@Override
	public Object execute(JChemProperties jcp, byte[] target, byte[] query)
		throws NonIdxScanException,SQLException {
		String chemTerms;
		try {
			chemTerms = getChemTerms();
	        String standardizerConfig = jcp.getStandardizerConfig();
			return execute(target, chemTerms, standardizerConfig);
		} catch(Exception e) {
				logger.error(e);
			throw new NonIdxScanException(e);
		}
	}
    
	@Override
	public Object execute(IdxBasedTarget target, byte[] query) throws NonIdxScanException, SQLException {
		String chemTerms;
		String ctColName;
		try {
			chemTerms = getChemTerms();
			// Null means the term has no column of its own, so it must be evaluated on the
			// resolved target.
			ctColName = target.getJccIdxDesc().getChemTermColumn(chemTerms); // also used as a flag to determine if the chemterm is indexed 
			// if the requested chemical term has not been indexed
			if(ctColName==null) {
				return execute(target.getTarget(), chemTerms, target.getJccIdxDesc().getStandardizerConfig());
			} else {
				switch(resultType) {
				case RESULT_TYPE_NUMERIC:
					// In numeric mode the stored column value is returned as read, with no
					// conversion.
					return target.getChemTermValue(ctColName);
				case RESULT_TYPE_STRING:
					String value = target.getChemTermValue(ctColName);
					String outFormat = cxOptions.getStringValue("outFormat");
					if(outFormat==null) return value;
					// The stored value is converted to the requested "outFormat" as ASCII bytes.
					// Without that option it is returned unchanged.
					return new String(JFunctions.molconvertToBytes(value.getBytes("US-ASCII"), null, outFormat, null), "US-ASCII");
				case RESULT_TYPE_ARRAY:
					// Array results are available only by evaluation, not from an indexed column.
					throw new IllegalArgumentException("Auto calculated fields cannot currently be used with table functions");
				}
				throw new IllegalArgumentException("Unexpected result type: "+resultType);
			}
		} catch(Exception e) {
				logger.error(e);
			throw new NonIdxScanException(e);
		}
	}

    @Override
    public void reset() {
		resultType = RESULT_TYPE_NUMERIC;
		plainChemTerms=null;
	}
    public void setResultType(int resultType) {
		this.resultType = resultType;
	}
	public void setChemTerm(String chemTerm) {
		this.plainChemTerms = chemTerm;
	}
}
