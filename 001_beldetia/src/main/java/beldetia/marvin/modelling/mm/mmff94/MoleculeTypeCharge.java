/*
 * Deprecated holder of per-atom formal charges, atom types and a validity flag that starts true
 * until setIsValid changes it.
 */
package beldetia.marvin.modelling.mm.mmff94;

@Deprecated
public class MoleculeTypeCharge{
    private double[] molFormalCharges;
	private int[] molAtomTypes;
	public double[] getMolFormalCharges() {
		return molFormalCharges;
	}
	public void setMolFormalCharges(double[] molFormalCharges) {
		this.molFormalCharges = molFormalCharges;
	}
	public int[] getMolAtomTypes() {
		return molAtomTypes;
	}
	public void setMolAtomTypes(int[] molAtomTypes) {
		this.molAtomTypes = molAtomTypes;
    } 

	public boolean allTypeIsValid() {
		return allTypeisValid;
	}   
	public void setIsValid(boolean valid) {
		allTypeisValid = valid;
	}  

	 private boolean allTypeisValid = true;
}
