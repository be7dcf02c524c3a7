/*
 * Gives the optimizer a cost factor for an operator, a cost type (index or func) and a resource
 * (cpu, io or net). It looks first in a static in-memory cache filled by
 * setVolatileCostEstimation, then in master properties under an index-specific key, then under the
 * cartridge owner's default key, and returns -1.0 when none is found. Every key uses the
 * operator's sloppy name, so different spellings of one operator share one entry. A factor that
 * was found is then scaled by the search options. storeDefaultCostFactors writes
 * defaultCostEstimations as the default properties.
 */
package beldetia.jchem.cartridge.costestim;

import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oresident.util.CxOptions;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides cost factors of the cartridge operators for the optimizer.
 */
public class JcOptCosts {
	/**
	 * Each constant below is an index into its array, and incoming strings must equal these
	 * entries exactly.
	 */
	public static final String[] COST_TYPE_STRINGS = {"index", "func"};
	public static final int COST_TYPE_INDEX = 0;
	public static final int COST_TYPE_FUNC = 1;
	
	public static final String[] RESOURCE_STRINGS = {"cpu", "io", "net"};
	public static final int RESOURCE_CPU = 0;
	public static final int RESOURCE_IO = 1;
	public static final int RESOURCE_NETWORK = 2;
	private static final JCartLogger logger = JCartLogger.getLogger(JcOptCosts.class);
	
	/**
	 * Holds only COMPARE, with index costs cpu 1.5E6, io 0.5, net -1.0 and func costs 1E7, 0, 0.
	 */
	public static final OperatorCostFactors[] defaultCostEstimations = new OperatorCostFactors[] {
		new OperatorCostFactors("COMPARE",
			new CostFactors(1E6 * 1.5, 0.5, -1.0),
			new CostFactors(1E7, 0.0, 0.0)
		)
	};
	
	/**
	 * Keyed by sloppy name; shown code only adds or replaces entries, so a later volatile estimate
	 * overrides an earlier one for the same operator.
	 */
	private static final Map costEstimationCache = new HashMap();
	
	// no instances
	private JcOptCosts() {}
	
	private static void cache(OperatorCostFactors ocf) {
		String opName = ocf.getOpName().getSloppyName();
		costEstimationCache.put(opName, ocf);
		if (logger.isDebugEnabled()) {
			logger.debug("costEstimation set for " + opName);
		}
	}
	
	public static void setVolatileCostEstimation(String opName,
				double idxCpuCost, double idxIoCost, double idxNetCost,
				double funcCpuCost, double funcIoCost, double funcNetCost) {
		if (logger.isDebugEnabled()) {
			logger.debug("setVolatileCostEstimation(opName=" + opName + ", " +
					idxCpuCost + ", " + idxIoCost + ", " + idxNetCost +
					", " + funcCpuCost + ", " + funcIoCost + ", " +
					funcNetCost + ")");
		}
		OperatorCostFactors ocf = new OperatorCostFactors(
			opName,
			new CostFactors(idxCpuCost, idxIoCost, idxNetCost),
			new CostFactors(funcCpuCost, funcIoCost, funcNetCost)
		);
		cache(ocf);
	}
	
	/**
	 * The check is case-sensitive; any other resource string throws IllegalArgumentException.
	 */
	private static double getCostFactor(CostFactors c, String resource) {
		if (resource.equals(RESOURCE_STRINGS[RESOURCE_CPU])) {
			return c.getCpuCost();
		} else if (resource.equals(RESOURCE_STRINGS[RESOURCE_IO])) {
			return c.getIoCost();
		} else if (resource.equals(RESOURCE_STRINGS[RESOURCE_NETWORK])) {
			return c.getNetworkCost();
		} else {
			throw new IllegalArgumentException(
				"Unknown resource type: " + resource);	
		}
	}

	/**
	 * @param costType "index" or "func"
	 * @param opName jchem cartridge operator name
	 * @param options options String (may be null)
	 * @param resource "cpu", "io" or "net"
	 * @param idxSchema
	 * @param idxName
	 * @return cost factor or -1.0 in case none is found.
	 * @throws Exception
	 */
	public static double getCostFactor(String costType, String opName, String options,
							String resource, String idxSchema, String idxName) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("getCostFactor(costType=" + costType + ", opName=" +
					opName + ", options=" + options + ", resource=" + resource +
					", idxSchema=" + idxSchema + ", idxName=" + idxName + ")");
		}
		
		String sloppy = SloppyOperatorName.getMatchingSloppy(opName);
		// EQUALS operators are costed as JC_COMPARE with options "t:p", which throws away the
		// caller's options and always applies the path search discount below.
		if (sloppy.equals("EQUALS")) {
			opName = "JC_COMPARE";
			options = "t:p";
		}
		
		double cf = -1.0;
		// A cached estimate takes precedence over any stored property.
		OperatorCostFactors ocf = getCostFactorsFromCache(opName);
		if (ocf == null) {
			ocf = getStoredCostFactorFrom(opName, idxSchema, idxName);
		} else if (logger.isDebugEnabled()) {
			logger.debug("Found cached cost factors");
		}
		if (ocf == null) {
			cf = -1.0;
		} else {
			if (costType.equals(COST_TYPE_STRINGS[COST_TYPE_INDEX])) {
				cf = getCostFactor(ocf.getIndexCosts(), resource);
			} else if (costType.equals(COST_TYPE_STRINGS[COST_TYPE_FUNC])) {
				cf = getCostFactor(ocf.getFuncCosts(), resource);
			} else {
				String errMsg = "Uknown cost type: " + costType;
				if (logger.isErrorEnabled()) {
					logger.error(errMsg);
				}
				throw new IllegalArgumentException(errMsg);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Found persistent cost factor: " + cf);
			}
		}
		// Options are applied only to a factor that was found; a stored factor that is exactly
		// -1.0, such as COMPARE's index network cost, is also left as it is.
		if (cf != -1.0 && options != null) {
		    CxOptions jcOptions = new CxOptions(options);
		    
		    if (costType.equals("index")) {
        		String searchType =
        		    jcOptions.getStringValue("t");
        		if ("p".equalsIgnoreCase(searchType)) {
        			// For example, an index cpu factor of 1.5E6 with option t:p becomes 1.125E6.
        			cf = 0.75 * cf;
        		}
		    }
		    
    		// The key is "indexCost" or "funcCost", and its value multiplies the factor, so
    		// indexCost:2 doubles it; a value that is not a number throws NumberFormatException.
    		String costOptString = 
    		    jcOptions.getStringValue(costType + "Cost");
    		if (costOptString != null) {
    		    double costOption = Double.parseDouble(costOptString);
    			cf *= costOption;
    		}
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("getCostFactor(...) returning " + cf + "...");
		}
		return cf;
	}

	private static OperatorCostFactors getCostFactorsFromCache(String opName) {
		String sloppy = SloppyOperatorName.getMatchingSloppy(opName);
		return (OperatorCostFactors)costEstimationCache.get(sloppy);
	}
	
	private static OperatorCostFactors getStoredCostFactorFrom(String opName,
			String idxSchema, String idxName) throws Exception {
		// The index-specific key "cost.factors.<sloppy>.<schema>.<index>" is read under idxSchema,
		// and only when it is missing is "cost.factors.<sloppy>.default" read under the cartridge
		// owner.
		String keyRoot = getKeyRoot(opName);
		String idxSpecKey = keyRoot + "." + idxSchema + "." + idxName;
		String costFactorsStr = 
			JcMetaDataFunctions.getJspInstance().getMasterProperty(
				idxSchema, idxSpecKey);
		if (costFactorsStr == null) {
			String defaultKey = keyRoot + ".default";
			costFactorsStr = JcMetaDataFunctions.getJspInstance()
				.getMasterProperty(JavaStoredProcSession.instance().getJccOwner(),
						defaultKey);
		}
		if (costFactorsStr == null) {
			if (logger.isInfoEnabled()) {
				logger.info("No cost factor at all for " +
						keyRoot);
			}
			return null;
		}
		return new OperatorCostFactors(opName, costFactorsStr);
	}
	
	/**
	 * Writes or overwrites only the default keys under the cartridge owner, each value being the
	 * entry's toString(); index-specific keys stay as they are.
	 */
	public static void storeDefaultCostFactors() throws Exception {
		for (int i = 0; i < defaultCostEstimations.length; i++) {
			OperatorCostFactors ocf = defaultCostEstimations[i];
			String key = getKeyRoot(ocf.getOpName().getSloppyName()) +
				".default";
			String value = ocf.toString();
			JcMetaDataFunctions.getJspInstance().setMasterProperty(
				JavaStoredProcSession.instance().getJccOwner(),
				key,
				value
			);
		}
	}

	private static String getKeyRoot(String opName) {
		return "cost.factors." + SloppyOperatorName.getMatchingSloppy(opName);
	}
	
	public static void main(String[] args) {
	    // Prints 10000.0.
	    System.out.println(Double.parseDouble("1.0E7")/1000);
	}
}
