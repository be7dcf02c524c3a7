/*
 * Holds one molecule's MMFF94 state: a cloned structure, atom types, charges, the internal
 * coordinate system, all and used components, and the cached energy and gradient with a
 * changed-coordinates flag. The constructor first validates and types the molecule and builds the
 * Charges and VanDerWaals terms in init, then creates the coordinate system, so init runs before
 * ics exists. MMFF94 then sets the component lists and reads and writes E, grad and the flag
 * directly.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinateSystem;
import beldetia.marvin.modelling.mm.mmff94.extra.ExtraBondParameters;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.Molecule;

import java.util.Collections;
import java.util.Vector;

public class MMFFMolecule {

	private Molecule mol;
	private int[] atomTypes;
	private double[] formalCharges;
	private double[] partAtomCharges;
	private Charges q;
	private VanDerWaals vdw;
	private InternalCoordinateSystem ics;
	private Vector<MMFFComponent> allComponents;
	/**
	 * Subset of allComponents whose types are enabled; this is the list that energy sums iterate.
	 */
	Vector <MMFFComponent> usedComponents = new Vector<>();
	/**
	 * Written directly by MMFF94.calc as well as by calc here.
	 */
	protected double E;
	protected double[] grad;
	private boolean crdChanged;
	private boolean dummy = false;

	public Molecule getMolecule() {
		return mol;
	}

	public int[] getAtomTypes() {
		return atomTypes;
	}


	public void setAtomTypes(int[] atomTypes) {
		this.atomTypes = atomTypes;
	}

	public double getFormalCharge(int idx) {
		return formalCharges[idx];
	}

	public void setFormalCharges(double[] formalCharges) {
		this.formalCharges = formalCharges;
	}

	public double[] getPartialAtomCharges() {
		return partAtomCharges;
	}


	public InternalCoordinateSystem getIntCoordSystem() {
		return ics;
	}

	public double[] getCoordinates() {
		return ics.getCartesianCoordinates();
	}

	public void setAllComponents(Vector<MMFFComponent> allComponents) {
		this.allComponents = allComponents;
	}
	public  void setUsedComponents(){
		usedComponents.clear();
		// With all seven bits set the whole list is copied. setSize is needed first because
		// Collections.copy requires a destination at least as long as the source.
		if(MMFF94.getEnabledComponent().cardinality() == 7){
			usedComponents.setSize(allComponents.size());
			Collections.copy(usedComponents, allComponents);
		}
		else{
		for(int i = 0; i < allComponents.size(); i++){
			MMFFComponent c = allComponents.get(i);
			if (MMFF94.isEnabled(c.getType())){
				usedComponents.add(c);
			}
		}
		}

	}

	public Vector<MMFFComponent> getUsedComponents(){
		return usedComponents;
	}

	/**
	 * The coordinate system is set up from the caller's molecule, while getMolecule returns the
	 * clone made in init.
	 */
	public MMFFMolecule(Molecule mol) throws MMFF94Exception {
		init(mol);


		ics = new InternalCoordinateSystem();
		ics.setCosAngleEnabled(true);
		ics.setM(mol);
		// Cosine angles are enabled and the linear bond-angle limit is set to π.
		ics.setLinearBondAngleLimit(Math.PI);

	}


	private void init(Molecule mol) throws MMFF94Exception {
		// A null molecule leaves a one-entry NaN gradient and throws.
		if (mol == null) {
			grad = new double[1];
			fillNaN();
			setCrdChanged(false);
			throw new MMFF94Exception("Molecule is null!");
		}

		this.mol = mol.cloneMolecule();
		// An empty molecule gets energy negative infinity and a NaN gradient of 3·atomCount
		// entries. With the flag cleared, calc never overwrites these, and no types or charges are
		// assigned.
		if (mol.isEmpty()) {
			grad = new double[3 * mol.getAtomCount()];
			fillNaN();
			E = Double.NEGATIVE_INFINITY;
			setCrdChanged(false);
			return;
		}

		grad = new double[3 * mol.getAtomCount()];
		setCrdChanged(true);
		// Assigns atom types and related properties onto this object; a false result means at
		// least one atom has no type, and construction then fails.
		boolean allTypeisValid = Parameters.getMMFFParameters().
				getFFAtomTypeArray().setMoleculeProp(this);

		if (allTypeisValid) {

			q = new Charges();
			q.init(this);
			// Partial charges are taken from the Charges term before the van der Waals term is
			// built.
			partAtomCharges = q.getPartialAtomCharges();

			vdw = new VanDerWaals();
			vdw.init(this);


		}else {
			fillNaN();
			setCrdChanged(false);
			throw new MMFF94Exception("Missing atomtype!");
		}


	}


	private void fillNaN(){
		E = Double.NaN;
		for (int i = 0; i < grad.length; i++) {
			grad[i] = Double.NaN;
		}
	}

	protected boolean isCrdChanged() {
		return crdChanged;
	}

	protected void setCrdChanged(boolean crdChanged) {
		this.crdChanged = crdChanged;
	}


	/**
	 * Same summation as MMFF94.calc but over this object's fields: zero, add each used component's
	 * energy and gradient, and turn everything to NaN if U.isDoubleOK rejects the result.
	 */
	protected void calc() {
		if (isCrdChanged()) {
			E = 0.0;

			for (int i = 0; i < grad.length; i++) {
				grad[i] = 0.0;
			}
			for (int i = 0; i < usedComponents.size(); i++) {
				MMFFComponent comp = usedComponents.get(i);

				E += comp.getEnergy();

				comp.addGradient(grad);
			}
			if (!U.isDoubleOK(E) || !U.isDoubleOK(grad)) {
				E = Double.NaN;
				for (int i = 0; i < grad.length; i++) {
					grad[i] = Double.NaN;
				}
			}

			setCrdChanged(false);
		}
	}

	public Vector<MMFFComponent> getMMFFComponents(int type){
		Vector<MMFFComponent> cs = new Vector<MMFFComponent>();
		for(int i = 0; i < allComponents.size(); i++){
			MMFFComponent c = allComponents.get(i);
			if(c.getType() == type){
				cs.add(c);
			}


		}
		return cs;
	}

	public String getLabelOfAtom(int idx){
		return Parameters.getMMFFParameters().getAtomTypeProp().getLabel(atomTypes[idx]);
	}

	/**
	 * Extra bond parameters give R0 directly. Otherwise the result is R0, or the first optimal
	 * value when the parameters provide several components.
	 */
	public double getEqBondLength(int atomIdx1, int atomIdx2){
		int[] atomIndeces = new int[]{atomIdx1,atomIdx2};
		FFComponentProvider bpx =
				Parameters.getMMFFParameters().getBondHashMap().getParams(atomIndeces,this);
		if (bpx instanceof ExtraBondParameters) {
			return ((ExtraBondParameters)bpx).getR0();
		}
		BondParameters bp = (BondParameters) Parameters.getMMFFParameters().
				getBondHashMap().getParams(atomIndeces, this);
		if (!bp.isMultipleFFComponentProvider()) {
			return bp.getR0();
		} else {
			return bp.getOptimalValues()[0];
		}
	}

		public Charges getCharges(){
			return q;
		}
 
		public VanDerWaals getVanDerWaals(){
			return vdw;
		}

                public double getElectr_E(int a1,int a2){
			return q.getE(a1, a2);
		}

		public double getElectr_dE(int a1,int a2){
			return q.getdE(a1, a2);
		}

		public double getVDW_E(int a1,int a2){
			return vdw.getE(a1, a2);
		}

		public double getVDW_dE(int a1,int a2){
			return vdw.getdE(a1, a2);
		}


		/**
		 * Checked by MMFF94 after creation, which prints a warning for dummy parameters.
		 */
		public void setDummy(){
			dummy = true;
		}



	public boolean isDummy(){
		return dummy;
	}



}
