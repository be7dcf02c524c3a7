/*
 * Evaluates an expression against a query passed as database-encoded bytes, which
 * JFunctions.decodeDbString turns back into text before InteropEval.evaluate runs. The three entry
 * points differ in where the expression comes from and in the two boolean flags they pass:
 * evaluateToNumeric takes the expression directly with no output format, while evaluate and
 * evaluateToArray parse an options string. Any Throwable is reported through RmiExceptionHandler,
 * and the method then returns null.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.rmi.Evaluator;
import beldetia.jchem.interop.InteropEval;
import beldetia.jchem.cartridge.oresident.util.CxOptions;

import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EvaluatorImpl implements Evaluator {

    private static Log log = LogFactory.getLog(EvaluatorImpl.class);

    protected EvaluatorImpl() throws RemoteException {
    }

    @Override
    public String evaluateToNumeric(byte[] query, String standizerConfig,
            String expression)
            throws RemoteException {
    	try {
        // Passes a null output format with flags false and true, and casts the result to String.
        return (String) new InteropEval().evaluate(JFunctions.decodeDbString(query), standizerConfig,
                expression, null, false, true);
        } catch(Throwable tbl) {
        	RmiExceptionHandler.handleError(log, tbl);
        	return null;	
        }
    }

    @Override
    public String evaluate(byte[] query, String standizerConfig,
    		String options)
            throws RemoteException {
    	// Declared outside the try so the catch message can name it; it stays null if CxOptions
    	// fails before the "chemTerms" value is read.
    	String expression = null;
    	try {
       		// The options string supplies both the expression under "chemTerms" and the output
       		// format under "outFormat".
       		CxOptions opts = new CxOptions(options);
       		expression = opts.getStringValue("chemTerms");
    		String outFormat = opts.getStringValue("outFormat");
    		return (String) new InteropEval().evaluate(JFunctions.decodeDbString(query), standizerConfig,
    				expression, outFormat, false, false);
    	} catch(Throwable tbl) {
    		RmiExceptionHandler.handleError(log, "Error while applying '"+expression+"' to '"+queryText(query)+"'", tbl);
    		return null;	
    	}
	}

    @Override
    public String[] evaluateToArray(byte[] query, String standizerConfig,
    		String options)
            throws RemoteException {
        try {
         	CxOptions opts = new CxOptions(options);
        	String expression = opts.getStringValue("chemTerms");
        	String outFormat = opts.getStringValue("outFormat");
        	// Same as evaluate except that the first flag is true and the result is cast to
        	// String[].
        	return (String[]) new InteropEval().evaluate(JFunctions.decodeDbString(query),
        			standizerConfig, expression, outFormat, true, false);
        } catch(Throwable tbl) {
        	RmiExceptionHandler.handleError(log, tbl);
        	return null;	
        }
    }

    /**
     * Builds the query text only for error messages; if decoding fails again it falls back to the
     * raw bytes, e.g. "[65, 66]", so reporting the first error does not throw a second one.
     */
    private static String queryText(byte[] query) {
        try {
            return String.valueOf(JFunctions.decodeDbString(query));
        } catch (Throwable t) {
            return java.util.Arrays.toString(query);
        }
    }

}
