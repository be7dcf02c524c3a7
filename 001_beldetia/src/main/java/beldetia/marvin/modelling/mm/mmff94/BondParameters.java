/*
 * Holds one bond parameter record read from XML: bond type, the atom type pair, kb, r0, source and
 * SMILES. It turns that record into a BondComponent for a given coordinate. When several records
 * share a key, getComponent chooses among the sub-providers by SMILES match instead of using this
 * record's own values.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

public class BondParameters extends MultipleFFComponentProvider implements FFComponentProvider{

	private int bt;
	private int i;
	private int j;
	private double kb;
	private double r0;
	private String source;
	private String smiles;
	
	public int getBt() {
		return bt;
	}
	public void setBt(int bt) {
		this.bt = bt;
	}
	public int getI() {
		return i;
	}
	public void setI(int i) {
		this.i = i;
	}
	public int getJ() {
		return j;
	}
	public void setJ(int j) {
		this.j = j;
	}
	public double getKb() {
		return kb;
	}
	public void setKb(double kb) {
		this.kb = kb;
	}
	public double getR0() {
		return r0;
	}
	public void setR0(double r0) {
		this.r0 = r0;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public String getSmiles() {
		return smiles;
	}
	public void setSmiles(String smiles) {
		this.smiles = smiles;
	}
/**
	 * Gives back BondComponent of the internal coordinate <code>q</code>
	 * 
	 * @return BondComponent of this q
	 */
	@Override
	public MMFFComponent getComponent(InternalCoordinate q, MMFFMolecule mol){
		BondComponent bc = new BondComponent();
		
		if(!isMultipleFFComponentProvider()){
			bc.setKb(kb);
			bc.setR0(r0);
			bc.setInternalCoordinate(q);
			return bc;
		} else{
			for(int i = 0; i < this.size(); i++){
				String smiles = ((BondParameters) this.getFFComponentProvider(i)).getSmiles(); 
				// A record with an empty SMILES string is the default. The loop does not stop at a
				// hit, so the last applicable record in list order wins, and a default listed
				// later overrides an earlier SMILES match.
				if("".equals(smiles)){	//if it is the default component
					bc.setKb(((BondParameters) this.getFFComponentProvider(i)).getKb());
					bc.setR0(((BondParameters) this.getFFComponentProvider(i)).getR0());
					bc.setInternalCoordinate(q);
				} else if(Tools.isMatch(smiles, q.getAtomIndeces(), mol)){
					bc.setKb(((BondParameters) this.getFFComponentProvider(i)).getKb());
					bc.setR0(((BondParameters) this.getFFComponentProvider(i)).getR0());
					bc.setInternalCoordinate(q);
				}
			}
			// If no sub-provider applies, the component keeps kb and r0 at 0 and has no internal
			// coordinate set.
			return bc;
		}
	}
	@Override
	public double[] getOptimalValues(){
		// Returns only this record's r0; sub-providers are not consulted.
		double[] optVal = {r0};
		
		return optVal;
	}
}
