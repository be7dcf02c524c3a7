package beldetia.jchem.cartridge.costestim;

/**
 * CPU, I/O and network cost of an operation, as reported to the optimizer.
 */
public class CostFactors {

	private double cpuCost;
	private double ioCost;
	private double networkCost;

	public CostFactors(double cpuCost, double ioCost, double networkCost) {
		this.cpuCost = cpuCost;
		this.ioCost = ioCost;
		this.networkCost = networkCost;
	}

	public double getCpuCost() {
		return cpuCost;
	}

	public double getIoCost() {
		return ioCost;
	}

	public double getNetworkCost() {
		return networkCost;
	}

	public String toString() {
		return cpuCost + " " + ioCost + " " + networkCost;
	}
}
