package beldetia.jchem.cartridge.costestim;

import java.util.StringTokenizer;

/**
 * Stores a sloppy operator name and for this operator the index maintenance and query costs (each given as multiple factors).
 */
public class OperatorCostFactors {

	/** Separates cost factor elements. */
	public static final String ELEMENT_SEPARATOR = ";";

	private SloppyOperatorName opName;
	private CostFactors indexCosts;
	private CostFactors funcCosts;

	/**
	 * The CostFactors objects are kept as given, so later changes to them show through here.
	 */
	public OperatorCostFactors(String opName, CostFactors indexCosts, CostFactors funcCosts) {
		this.opName = new SloppyOperatorName(opName);
		this.indexCosts = indexCosts;
		this.funcCosts = funcCosts;
	}
	
	/**
	 * Constructs from a string containing all cost factors like this, using ; as separator:
	 * CPUcost, IOcost, NetCost (for IndexCosts), then same for function costs
	 */
	public OperatorCostFactors(String opName, String costFactorsStr) {
		this.opName = new SloppyOperatorName(opName);
		
		// Expects exactly six numbers: CPU, IO and network for index costs, then the same three
		// for function costs, e.g. "1.0;2.0;3.0;4.0;5.0;6.0". Fewer tokens throw
		// NoSuchElementException and extra ones are ignored. Empty fields are skipped, so "1;;2"
		// yields two tokens.
		StringTokenizer t = new StringTokenizer(costFactorsStr, ELEMENT_SEPARATOR);
		double cpuCost = Double.parseDouble(t.nextToken());
		double ioCost = Double.parseDouble(t.nextToken());
		double netCost = Double.parseDouble(t.nextToken());
		indexCosts = new CostFactors(cpuCost, ioCost, netCost);
		cpuCost = Double.parseDouble(t.nextToken());
		ioCost = Double.parseDouble(t.nextToken());
		netCost = Double.parseDouble(t.nextToken());
		funcCosts = new CostFactors(cpuCost, ioCost, netCost);
	}

	/**
	 * Gets the function execution costs.
	 * @return the costFactors
	 */
	public CostFactors getFuncCosts() {
		return funcCosts;
	}

	/**
	 * @param funcCosts the cost factors to set
	 */
	public void setFuncCosts(CostFactors funcCosts) {
		this.funcCosts = funcCosts;
	}

	/**
	 * Gets the index maintenance costs.
	 * @return the indexCosts
	 */
	public CostFactors getIndexCosts() {
		return indexCosts;
	}

	/**
	 * @param indexCosts the indexCosts to set
	 */
	public void setIndexCosts(CostFactors indexCosts) {
		this.indexCosts = indexCosts;
	}

	/**
	 * Gets the operator name.
	 * @return the opName
	 */
	public SloppyOperatorName getOpName() {
		return opName;
	}
	
	@Override
	public String toString() {
		// Produces the six-number form the string constructor parses. The operator name is not
		// included.
		return indexCosts.getCpuCost() + ELEMENT_SEPARATOR +
		indexCosts.getIoCost() + ELEMENT_SEPARATOR +
		indexCosts.getNetworkCost() + ELEMENT_SEPARATOR +
		funcCosts.getCpuCost() + ELEMENT_SEPARATOR +
		funcCosts.getIoCost() + ELEMENT_SEPARATOR +
		funcCosts.getNetworkCost();
	}

}
