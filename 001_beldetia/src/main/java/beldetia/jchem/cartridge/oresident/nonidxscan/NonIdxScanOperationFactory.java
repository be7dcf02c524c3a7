/*
 * Maps an SQL operator name and an option string to a newly built non-index scan operation.
 * Options come first from the soft data cached in the scan context for the scan id, and are parsed
 * from the string only when none are cached; parse errors are rethrown as IllegalOptionException.
 * For EVALUATE the string is handed to the operation as a chemical term instead. Each branch
 * configures its operation, and the shared options are attached last. One lazily created instance
 * is reached through the synchronized instance method.
 */
package beldetia.jchem.cartridge.oresident.nonidxscan;

import beldetia.jchem.cartridge.oresident.ScanContext;
import beldetia.jchem.cartridge.oresident.util.CxOptions;
import beldetia.jchem.cartridge.rmi.IllegalOptionException;

public class NonIdxScanOperationFactory {

    /**
     * Created on the first call to instance(), under that method's class lock.
     */
    private static NonIdxScanOperationFactory instance;


    public NonIdxScanOperation get(
            long scanId, String sqlOperator, String options) throws Exception {
        NisOperationBase operation = null;
        CxOptions cxOptions = null;
        // For EVALUATE the string is not search options, so it is not parsed and cxOptions stays
        // null.
        if (!sqlOperator.equals("EVALUATE")) {
            try {
                ScanContext sc = ScanContext.getScanContext(scanId);
                if (sc != null) {
                    ScanContext.SoftData softData = sc.getSoftData();
                    if (softData != null) {
                        cxOptions = softData.getCxOptions();
                    }
                }
                // Cached options win; the string is parsed only when the scan context, its soft
                // data or its options are missing. A null string leaves cxOptions null.
                if (cxOptions == null) {
                    if (options != null) {
                        cxOptions = getParseDoSearchOptions(options);
                    }
                }
            } catch (IllegalArgumentException iae) {//to convert the exception
                // Only IllegalArgumentException is converted; other exceptions propagate
                // unchanged.
                throw new IllegalOptionException(iae.getMessage());
            }
        }

        // CONTAINS and MATCHCOUNT both use search type 2 and EQUALS uses 5; MATCHCOUNT also
        // switches the result to a count.
        if (sqlOperator.equals("CONTAINS")) {

            operation = new NisStructureSearch();
            setSearchType(operation, 2);
        } else if (sqlOperator.equals("EQUALS")) {

            operation = new NisStructureSearch();
            setSearchType(operation, 5);

        } else if (sqlOperator.equals("MATCHCOUNT")) {
            operation = new NisStructureSearch();
            setSearchType(operation, 2);
            ((NisStructureSearch) operation).setReportMatchCount(true);
        } else if (sqlOperator.equals("COMPARE")) {

            // the options determine the operator
            operation = getGeneric(cxOptions);
        } else if ((sqlOperator.equals("SIMILARITY"))
                || (sqlOperator.equals("TANIMOTO"))
                || (sqlOperator.equals("TVERSKY"))) {

            // SIMILARITY, TANIMOTO and TVERSKY build the same operation; only DISSIMILARITY sets
            // the diss flag.
            operation = getDissimilarity(cxOptions, false);

        } else if (sqlOperator.equals("DISSIMILARITY")) {
            operation = getDissimilarity(cxOptions, true);

        } else if (sqlOperator.equals("EVALUATE")) {
            operation = new NisEvaluate();
            ((NisEvaluate) operation).setChemTerm(options);

        } else if (sqlOperator.equals("EVALUATE_X")) {
            operation = new NisEvaluate();
            // Result types 1 and 2 tell EVALUATE_X from T_EVALUATE; plain EVALUATE keeps the
            // operation's own default.
            setResultType(operation, 1);

        } else if (sqlOperator.equals("T_EVALUATE")) {
            operation = new NisEvaluate();
            setResultType(operation, 2);

        } else {
            // Names are compared case-sensitively, so "contains" also ends up here.
            throw new IllegalArgumentException("Unexpected operation type: " + sqlOperator);
        }

        // Set after the branch so the operation built from the options still receives the same
        // object; for EVALUATE this sets null.
        operation.setCxOptions(cxOptions);
        return operation;
    }

    private void setResultType(NisOperationBase operation, int resultType) {
        ((NisEvaluate) operation).setResultType(resultType);
    }


    private void setSearchType(NisOperationBase operation, int substructure) {
        ((NisStructureSearch) operation).setSearchType(substructure);
    }

    private NisDissimilarity getDissimilarity(CxOptions cxOptions, boolean diss) {
        NisDissimilarity nisSimilarity = null;
        // A descriptorName option selects NisMdDissimilarity; otherwise the plain NisDissimilarity
        // is built.
        if ((cxOptions != null) && (cxOptions.getStringValue("descriptorName") != null)) {
            nisSimilarity = new NisMdDissimilarity();
            nisSimilarity.setDiss(diss);
        } else {
            nisSimilarity = new NisDissimilarity();
            nisSimilarity.setDiss(diss);
        }
        return nisSimilarity;
    }

    /**
     * The value of option t, in any case, decides: "r" throws, "t" builds a dissimilarity with a
     * threshold, and any other value or none gives a structure search whose search type stays -1.
     */
    private NisOperationBase getGeneric(CxOptions cxOptions) throws NonIdxScanException {
        NisOperationBase operation = new NisStructureSearch();
        String searchTypeOptionValue = (cxOptions == null) ? null : cxOptions.getStringValue("t");
        if (searchTypeOptionValue == null) {
            operation = new NisStructureSearch();
        } else {
            searchTypeOptionValue = searchTypeOptionValue.toLowerCase();
            if (searchTypeOptionValue.equals("r")) {
                operation = getSuperStructureSearchForGeneric(cxOptions);
            } else if (searchTypeOptionValue.equals("t")) {
                operation = getDissimilarityForGeneric(cxOptions);
            } else {
                operation = new NisStructureSearch();
            }
        }
        return operation;
    }


    /**
     * Always throws, so t:r cannot be used outside indexed search.
     */
    private NisOperationBase getSuperStructureSearchForGeneric(CxOptions cxOptions)
            throws NonIdxScanException {
        //we have to throw a user make understandable exception
        throw new NonIdxScanException(
                "The 't:r' option for superstructure search can be used only for " +
                        "search in indexed tables. "
                + "Use substructure search with inverted query and target arguments instead.");
    }

    private NisOperationBase getDissimilarityForGeneric(
            CxOptions cxOptions) {
        // The threshold is read first, so a missing threshold fails before any operation is built.
        double dissimThreshold = getDissimThreshold(cxOptions);
        NisDissimilarity operation = getDissimilarity(cxOptions, true);
        operation.setDissimThreshold(dissimThreshold);
        return operation;
    }

    /**
     * dissimilarityThreshold takes precedence; otherwise simThreshold is converted, e.g.
     * simThreshold:0.8 gives 1 - 0.8 = 0.2. Non-numeric text throws NumberFormatException.
     */
    private double getDissimThreshold(CxOptions cxOptions) {
        String dissimThresholdValue
                = cxOptions.getStringValue("dissimilarityThreshold");
        if (dissimThresholdValue == null) {
            String simThresholdValue
                    = cxOptions.getStringValue("simThreshold");
            if (simThresholdValue == null) {
                throw new IllegalArgumentException(
                        "'t:t' option requires either the 'simThreshold' " +
                                "or the 'dissimilarityThreshold' option");
            } else {
                return 1 - Double.parseDouble(simThresholdValue);
            }
        } else {
            return Double.parseDouble(dissimThresholdValue);
        }
    }

    //reuses the do_search options
    private CxOptions getParseDoSearchOptions(String options) {
        // Parsed with the space separator and ':' divider and no list of allowed names, so any
        // name:value is accepted; CTFILTER and QUERYFILTER are then rejected.
        CxOptions jcOptions =  new CxOptions(options);
        if (jcOptions.getStringValue("CTFILTER") != null) {
            throw new IllegalArgumentException(
                    "To use chemical terms filter in non-scan access mode, use jc_evaluate");
        }
        if (jcOptions.getStringValue("QUERYFILTER") != null) {
            throw new IllegalArgumentException(
                    "query filter cannot be used in non-scan access mode");
        }
        return jcOptions;
    }

    /**
     * Does nothing; get builds a new operation on each call.
     */
    public void release(NonIdxScanOperation nisOperation) {

    }

    public static synchronized NonIdxScanOperationFactory instance() {
        if (instance == null) {
            instance = new NonIdxScanOperationFactory();
        }
        return instance;
    }
}
