package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.util.ShortestPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * ligand molecule class that takes the consequences of having rotatable bonds.
 * It operates as if all degrees of freedom can be varied independent on each other.
 */
class FlexibleMolecule extends AlignmentMolecule {
	/**
	 * A fixed seed makes random dihedral changes reproducible from run to run. The generator is
	 * shared by all instances.
	 */
	private static Random rand = new Random(50);
	/**
	 * ring constraints inside the ligand
	 */
	private List<MolecularConstraint> ringConstraints;
	/**
	 * ligand's internal molecular constraints
	 */
	private transient ArrayList<MolecularConstraint> wishes;
	/**
	 * dihedral angles rotatin the fragment rooted at atom B
	 */
	private List<Dihedral> dihedrals;
	/**
	 * enables proximity constraints inside the ligand to be taken into account
	 */
	private transient boolean proximity = true;
	/**
	 * gradient calculation and evaluation of the potential/constraint value
	 */
	private ProximityConstraint proximityConstraint;
	/**
	 * pairs of nodes for proximity constraints, 0 row for A an 1 row for D
	 */
	private Node[][] proximityEnabledNodes;
	/**
	 * proximity enabled nodes after molecule is selected
	 */
	private Node[][] proximityEnabledNodesSelected;
	/**
	 * that is if the a part of the ligand is selected and the rest is temporarily ignored
	 */
	private boolean selectedMode = false;
	/**
	 * the length of the path between any two atoms
	 */
	private transient ShortestPath sp;
	/**
	 * atom by atom table; each entry is the index of the dihedral around that bond, or negative if there is none
	 */
	private int btabForDihedrals[][];
	static final boolean CENTER_DISPLACEMENT = true;

	/**
	 * @param n nodes of the ligand
	 * @param dihedrals contains info on internal dihedrals for torsional chages
	 * @param ringConstraints any rings
	 * @param btabForDihedrals internal connecitivy + position of related dihedrals
	 */
	FlexibleMolecule(NodeList n, ArrayList<Dihedral> dihedrals, ArrayList<MolecularConstraint> ringConstraints,
			int[][] btabForDihedrals) throws AlignmentException, MolGeom.LinearBondAngleException {
		super(n);
		this.dihedrals = dihedrals;
		this.ringConstraints = ringConstraints;
		this.btabForDihedrals = btabForDihedrals;
	}

	public void setSelectedMode(boolean selectedMode) {
		this.selectedMode = selectedMode;
	}

	@Override
	public void initVariables(boolean enableTranslateAndRotate) {
		super.initVariables(enableTranslateAndRotate);
		// A flexible molecule needs at least one dihedral.
		if (dihedrals.isEmpty()) {
			throw new IllegalStateException("rigid molecule was found");
		} else {
			status.setDihedralCount(dihedrals.size());
			status.cleanRigidMol();
			//by default it is not rigid...
			status.cleanRigidPath();
		}
	}

	/**
	 * based on the values local to the molecular nodes the ShortestPath instance
	 * calculates always the same result even if new constraints or any other stuff applied
	 * or removed
	 */
	private ShortestPath getSP() {
		if (sp != null) {
			return sp;
		}

		storeOnly = getMoleculeOrig();
		sp = new ShortestPath();
		sp.calculate(storeOnly);
		return sp;
	}

	public void setProximityConstraint(ProximityConstraint p) {
		this.proximityConstraint = p;
	}

	public void setProximityEnabledNodes(Node[][] proximityEnabledNodes) {
		this.proximityEnabledNodes = proximityEnabledNodes;
	}

	public void setProximityEnabledNodesSelected(Node[][] proximityEnabledNodesSelected) {
		this.proximityEnabledNodesSelected = proximityEnabledNodesSelected;
	}

	public Node[][] getProximityEnabledNodes() {
		// In selected mode only the pairs inside the selected part count.
		if (selectedMode) {
			return proximityEnabledNodesSelected;
		} else {
			return proximityEnabledNodes;
		}
	}

	@Override
	public String toString() {
		String s = super.toString();
		s += "Dihedrals:\n";
		for (Dihedral d : dihedrals) {
			s += d.toString() + "\n";
		}
		s += "Ring Constraints:\n";
		for (MolecularConstraint m : ringConstraints) {
			s += m.toString() + "\n";
		}
		s += "Proximity Constraints:\n";
		for (Node[] m : proximityEnabledNodes) {
			s += (m[0].getFirstAtomSeq() + " " + m[1].getFirstAtomSeq()) + "\n";
		}
		return s;
	}

	@Override
	void createDFIterator() {
		// With a translate part there are two leading degrees of freedom. Without it, only
		// dihedrals are iterated.
		int maxDF = 0;
		if (translate != null) {
			maxDF = 2;
		}
		if (!isRigidPath()) {
			maxDF += dihedrals.size();
		}
		final int maxDF2 = maxDF;
		// The order must match the layout that getVariables and setVariables use: translate,
		// rotate, then one slot per dihedral. The dihedral slots appear only when the path is not
		// rigid.
		dfIterator = new Iterator<DegreeOfFeedom>() {
			public boolean hasNext() {
				return iteratorPos < maxDF2;
			}

			public DegreeOfFeedom next() {
				if (translate != null) {
					if (iteratorPos == 0) {
						iteratorPos++;
						return translate;
					} else if (iteratorPos == 1) {
						iteratorPos++;
						return rotate;
					}
					iteratorPos++;
					// After the increment iteratorPos is at least 3, so the first dihedral is
					// reached at iteratorPos 3, giving index 0. Slots 0 and 1 belong to translate
					// and rotate.
					return dihedrals.get(iteratorPos - 3);
				} else {
					return dihedrals.get(iteratorPos++);
				}
			}

			public void remove() {
				throw new IllegalStateException("Not supported yet.");
			}
		};
	}

	@Override
	int getDFCount() {
		int ret = super.getDFCount();
		if (!isRigidPath()) {
			ret += dihedrals.size();
		}
		return ret;
	}

	public void freezeFlexibleBond(int atom2, int atom3, boolean freeze) {
		// A bond needs two distinct atoms. Only a dihedral whose two central atoms are exactly
		// this pair is changed.
		if (atom3 == atom2) {
			throw new IllegalStateException();
		}
		for (Dihedral d : dihedrals) {
			if (d.isCentralAtom(atom2) && d.isCentralAtom(atom3)) {
				d.setEnabled(!freeze);
			}
		}
	}

	public List<MolecularConstraint> getRingConstraints() {
		return ringConstraints;
	}

	public void freezeAllBonds(boolean freeze) {
		for (Dihedral d : dihedrals) {
			d.setEnabled(!freeze);
		}
	}

	public void fillWarningInfo() {
		//do nothing
	}

	public void removeAllIntraMolConstr() {
		if (wishes != null) {
			wishes.clear();
		}
	}

	public void addIntraMolConstr(MolecularConstraint intra) throws AlignmentException {
		if (intra.getNode1() == null || intra.getNode2() == null) {
			throw new AlignmentException("Intra molecular distance constraint was not mapped");
		}
		// Constraints that belong to another molecule are ignored silently.
		if (intra.getMolID() != this.molID) {
			//it should not happen
			return;
		}
		// The list is created lazily, so wishes stays null until the first constraint is added.
		if (wishes == null) {
			wishes = new ArrayList<MolecularConstraint>();
		}
		wishes.add(intra);
	}

	/**
	 * The energy sums the intra-molecular wishes, the ring constraints and the proximity pairs.
	 * Dihedral force-field terms are added only when the proximity constraint is the force-field
	 * kind.
	 */
	public double functionValue() {
		double ret = 0;
		if (wishes != null) {
			for (int i = 0; i < wishes.size(); i++) {
				ret += wishes.get(i).getEnergy();
			}
		}
		for (int i = 0; i < ringConstraints.size(); i++) {
			ret += ringConstraints.get(i).getEnergy();
		}
		if (proximity) {
			Node[][] p = getProximityEnabledNodes();
			if (p != null) {
				for (int i = 0; i < p.length; i++) {
					// One proximityConstraint object is reused for every pair. The nodes must be
					// set and the distance recalculated before each energy read.
					proximityConstraint.setNode1(p[i][0]);
					proximityConstraint.setNode2(p[i][1]);
					proximityConstraint.calcDist();
					ret += proximityConstraint.getEnergy();
				}
			}
		}
		if (proximityConstraint instanceof ProximityConstraintFF) {
			for (Dihedral dihedral : dihedrals) {
				ret += dihedral.getForceFieldEnergy();
			}
		}
		return ret;
	}

	public double ownVoumeToChange() {
		double ret = 0;
		if (nodes instanceof GaussianSum) {
			GaussianSum gs = (GaussianSum) nodes;
			// The nodes between the atoms and the multicenter tail are the pairwise overlap
			// products, and only these are summed.
			for (int i = getAtomCount(), stop = gs.size() - gs.getMulticenterNodeCount(); i < stop; i++) {
				MolecularGaussianProduct inter = (MolecularGaussianProduct) nodes.get(i);
				ret += inter.getEnergy();
			}
		}
		return ret;
	}

	public void setOneSideRotationForAllDihedrals(boolean oneSide) {
		for (Dihedral d : dihedrals) {
			d.setOneSideRotation(oneSide);
		}
	}

	/**
	 * finds atoms that participate in constraint and associated to this molecule,
	 * then keeps atom2 fix in case of dihedral rotation so then when an a specific atom(whose part of desired distance constraint)
	 * is involved in the fragment to be rotated there its distace to be kept relative to its neighbours
	 */
	public void setOneSideRotation(ArrayList<AlignmentConstraint> constr) {
		if (constr == null || constr.size() <= 0) {
			return;
		}
		//collect atom seq where constraints are effect the conformation
		BitSet selectedAtoms = new BitSet();
		BitSet tmp = new BitSet();
		for (AlignmentConstraint e : constr) {
			Node n = e.getNode1();
			// Either end of a constraint may belong to this molecule, so both ends are checked.
			if (n.getMolID() != molID) {
				n = e.getNode2();
			}
			if (n.getMolID() != molID) {
				continue;
			}
			n.markAtoms(tmp);
			selectedAtoms.or(tmp);
		}
		// Throws if no constraint touches this molecule.
		if (selectedAtoms.cardinality() == 0) {
			throw new IllegalStateException();
		}
		for (Dihedral d : dihedrals) {
			if (d.canTweakTheseAtoms(selectedAtoms)) {
			} else {
				// selectedAtoms.length() - 1 is the highest selected atom index.
				d.setAtomsToKeepFixed(selectedAtoms.length() - 1);
			}
		}
	}

	public boolean isThereFlexiblePathBetween(int a1, int a2) {
		for (Node[] m : proximityEnabledNodes) {
			int n1 = m[0].getFirstAtomSeq();
			int n2 = m[1].getFirstAtomSeq();
			if (a1 == n1 && a2 == n2) {
				return true;
			} else if (a2 == n1 && a1 == n2) {
				return true;
			}
		}
		for (Node[] m : proximityEnabledNodesSelected) {
			int n1 = m[0].getFirstAtomSeq();
			int n2 = m[1].getFirstAtomSeq();
			if (a1 == n1 && a2 == n2) {
				return true;
			} else if (a2 == n1 && a1 == n2) {
				return true;
			}
		}
		return false;
	}

	public void setRigidPath(boolean r) {
		if (r) {
			status.setStatus(128);
		} else {
			status.cleanRigidPath();
		}
		// The iterator depends on the rigid-path flag, so it has to be rebuilt after every change.
		createDFIterator();
	}

	public void setRigidMol() {
		status.setStatus(64);
		status.setStatus(128);
		createDFIterator();
	}

	/**
	 * The molecule is marked rigid-path unless some pair of real-atom constraint endpoints on this
	 * molecule is linked by a proximity pair. With fewer than two constraints the loop never runs,
	 * so the path becomes rigid.
	 */
	void calcRigidPath(List<AlignmentConstraint> al) {
		// A path already marked rigid is never cleared here, only by setRigidPath(false).
		if (status.isRigidPath()) {
			return;
		}
		status.cleanRigidPath();

		for (int i = 0; i < al.size() - 1; i++) {
			AlignmentConstraint a1 = al.get(i);
			Node n1 = a1.getNode1();
			if (n1.getMolID() != getMolID()) {
				n1 = a1.getNode2();
			}
			if (n1.getMolID() == molID) {
				if (n1.isRealAtom()) {
					for (int j = i + 1; j < al.size(); j++) {
						AlignmentConstraint a2 = al.get(j);
						Node n2 = a2.getNode1();
						if (n2.getMolID() != getMolID()) {
							n2 = a2.getNode2();
						}
						if (n2.getMolID() == molID) {
							if (n2.isRealAtom()) {
								// One flexible link between any two constrained atoms is enough to
								// keep the dihedrals active.
								if (isThereFlexiblePathBetween(n1.getFirstAtomSeq(), n2.getFirstAtomSeq())) {
									return;
								}
							}
						}
					}
				}
			}
		}
		// setRigidPath also rebuilds the iterator, so the degrees of freedom shrink immediately.
		setRigidPath(true);
	}

	/**
	 * returns the dihedral around the a1-a2 bond, or null if there is none or it may not be randomized
	 */
	private Dihedral getRandomizableDihedral(int a1, int a2) {
		int dPos = btabForDihedrals[a1][a2];
		if (dPos >= 0) {
			if (dihedrals.get(dPos).isDisableForRandomize()) {
				return null;
			}
			return dihedrals.get(dPos);
		}
		return null;
	}

	/**
	 * Returns whichever central atom of neigh lies farther along the bond graph from base's B
	 * atom. On a tie it returns nC.
	 */
	private Node getFurtherNode(Dihedral base, Dihedral neigh) {
		int a = base.nB.getFirstAtomSeq();
		int tmp[] = new int[getAtomCount()];
		ShortestPath spLocal = getSP();
		int lengthB = spLocal.getPath(a, neigh.nB.getFirstAtomSeq(), tmp);
		int lengthC = spLocal.getPath(a, neigh.nC.getFirstAtomSeq(), tmp);
		if (lengthC < lengthB) {
			return neigh.nB;
		} else {
			return neigh.nC;
		}
	}

	/**
	 * When a node is multicenter, the member atom with the shortest path to the other side is used
	 * as the endpoint. Returns null unless both nodes are real atoms.
	 */
	private int[] getPathBetween(Node n1, Node n2) {
		if (n1.isRealAtom() && n2.isRealAtom()) {
			ShortestPath spLocal = getSP();
			int path[] = new int[getAtomCount()];
			int atom1, atom2;
			atom1 = n1.getFirstAtomSeq();
			atom2 = n2.getFirstAtomSeq();
			if ((n1 instanceof MultiCenterGaussian) && (n2 instanceof AtomicGaussian)) {
				AtomicGaussian arr[] = ((MultiCenterGaussian) n1).getMembers();
				int pathLen = -1;
				atom2 = n2.getFirstAtomSeq();
				for (int k = 0; k < arr.length; k++) {
					int curr = sp.getPath(arr[k].getFirstAtomSeq(), atom2, path);
					if (pathLen == -1 || curr < pathLen) {
						pathLen = curr;
						atom1 = arr[k].getFirstAtomSeq();
					}
				}
			} else if ((n1 instanceof AtomicGaussian) && (n2 instanceof MultiCenterGaussian)) {
				AtomicGaussian arr[] = ((MultiCenterGaussian) n2).getMembers();
				int pathLen = -1;
				atom1 = n1.getFirstAtomSeq();
				for (int k = 0; k < arr.length; k++) {
					int curr = sp.getPath(arr[k].getFirstAtomSeq(), atom1, path);
					if (pathLen == -1 || curr < pathLen) {
						pathLen = curr;
						atom2 = arr[k].getFirstAtomSeq();
					}
				}
			} else if ((n1 instanceof MultiCenterGaussian) && (n2 instanceof MultiCenterGaussian)) {
				AtomicGaussian arr1[] = ((MultiCenterGaussian) n1).getMembers();
				AtomicGaussian arr2[] = ((MultiCenterGaussian) n2).getMembers();
				int pathLen = -1;
				for (int k1 = 0; k1 < arr1.length; k1++) {
					AtomicGaussian atomicGaussian1 = arr1[k1];
					for (int k2 = 0; k2 < arr2.length; k2++) {
						AtomicGaussian atomicGaussian2 = arr2[k2];
						int curr = sp.getPath(atomicGaussian1.getFirstAtomSeq(), atomicGaussian2.getFirstAtomSeq(), path);
						if (pathLen == -1 || curr < pathLen) {
							pathLen = curr;
							atom1 = atomicGaussian1.getFirstAtomSeq();
							atom2 = atomicGaussian2.getFirstAtomSeq();
						}
					}
				}
			}
			int length = spLocal.getPath(atom1, atom2, path);
			// getPath fills the buffer and returns its used length, so the copy keeps only the
			// path atoms.
			return Arrays.copyOf(path, length);
		}
		return null;
	}

	/**it tries to rotate the molecule in a way that the distance between the n1, n2
	 * nodes come maximized this is why freezing of setRotatable is important
	 * around atom1 and atom2
	 */
	public void extend() throws AlignmentException {
		// Exactly one user constraint is accepted, because the extension is defined along a single
		// path.
		if (wishes == null || wishes.size() != 1) {
			throw new AlignmentException("Add only a single user defined constraint");
		}
		Constraint c = wishes.get(0);
		int path[] = getPathBetween(c.getNode1(), c.getNode2());
		int length = path.length;
		// At least four path atoms are needed for an inner bond to exist. For example, length 5
		// gives i = 1 and 2, so the bonds 1-2 and 2-3 are tried and both terminal bonds are
		// skipped.
		if (length > 3) {
			try {
				// try to maximize the chain extension
				List<Dihedral> dihs = new ArrayList<Dihedral>();
				for (int i = 1; i < length - 2; i++) {
					Dihedral d = getRandomizableDihedral(path[i], path[i + 1]);
					if (d != null) {
						dihs.add(d);
					}
				}
				for (int j = 0; j < dihs.size(); j++) {
					Dihedral d = dihs.get(j);
					Node aa, dd;
					// The first and last dihedrals measure from the constrained end atoms. Inner
					// ones measure from the far atom of the neighbouring dihedral.
					if (j == 0) {
						aa = nodes.get(path[0]);
					} else {
						aa = getFurtherNode(d, dihs.get(j - 1));
					}
					if (j == dihs.size() - 1) {
						dd = nodes.get(path[length - 1]);
					} else {
						dd = getFurtherNode(d, dihs.get(j + 1));
					}
					d.maximizeDistance(aa, dd);
				}
			} catch (MolGeom.LinearBondAngleException l) {
				throw new AlignmentException(l);
			}
		}
	}

	private void randomizeThisDihedral(Dihedral rot) {
		if (!rot.isDisableForRandomize()) {
			// Draws a uniform angle in [-π, π).
			double rd = (rand.nextDouble() - 0.5) * 2.0 * Math.PI;
			rot.rotateBy(rd);
			checkCoordinates();
		}
	}

	public void randomizeDihedrals() {
		for (Dihedral rotr : dihedrals) {
			randomizeThisDihedral(rotr);
			checkCoordinates();
		}
	}

	public static void updateConstraints(List<? extends Interaction> c) {
		for (Interaction constraint : c) {
			constraint.update();
		}
	}

	public void updateConstraints() {
		updateConstraints(ringConstraints);
		if (wishes != null) {
			updateConstraints(wishes);
		}
	}

	public void updateDihedrals() {
		try {
			for (Dihedral dihedral : dihedrals) {
				dihedral.recalcAngle();
			}
		} catch (MolGeom.LinearBondAngleException l) {
			// Turns the checked exception into an unchecked one, because callers here cannot
			// recover from a linear bond angle.
			throw new IllegalStateException(l);
		}
	}

	public void resetProximities() {
		for (Dihedral dihedral : dihedrals) {
			dihedral.resetMyProximities();
		}
	}

	public void updateForceFieldPotential() {
		if (proximityConstraint instanceof ProximityConstraintFF) {
			ProximityConstraintFF pp = (ProximityConstraintFF) proximityConstraint;
			pp.getFfi().setCoordinates(getMolCrd());
		}
	}

	public void addForceFieldPotentialToDihedrals() {
		if (proximityConstraint instanceof ProximityConstraintFF) {
			ProximityConstraintFF pp = (ProximityConstraintFF) proximityConstraint;
			for (Dihedral dihedral : dihedrals) {
				dihedral.setFfi(pp.getFfi());
			}
		}
	}

	String ownConstraintsToString() {
		String s = "";
		for (MolecularConstraint r : ringConstraints) {
			s += ("Ring " + r.getNode1().getFirstAtomSeq() + " " + r.getNode2().getFirstAtomSeq()) + "\n";
		}
		for (Node[] p : proximityEnabledNodes) {
			s += ("Prox " + p[0].getFirstAtomSeq() + " " + p[1].getFirstAtomSeq() + "\n");
		}
		return s;
	}

	@Override
	double[] gradient(double[] g, List<? extends AlignmentConstraint> constr) {
		//the parents gradient must be calculated anyway
		super.gradient(g, constr);
		if (isRigidPath()) {
			return g;
		}
		for (Dihedral df : dihedrals) {
			// Frozen dihedrals contribute no gradient.
			if (!df.isEnabled()) {
				continue;
			}
			if (wishes != null) {
				for (MolecularConstraint mc : wishes) {
					g = df.gradient(g, mc);
				}
			}
			for (MolecularConstraint mc : ringConstraints) {
				g = df.gradient(g, mc);
			}
			if (proximity && getProximityEnabledNodes() != null) {
				g = df.proximityGradients(g, proximityConstraint, getProximityEnabledNodes());
			}
			if (constr != null) {
				for (AlignmentConstraint mc : constr) {
					g = df.gradient(g, mc);
				}
			}
			//based on the add it is either done or not
			if (proximityConstraint instanceof ProximityConstraintFF) {
				df.ffGradient(g);
			}
		}
		return g;
	}

	double[] ownVolumeGradient(double[] g) {
		for (Dihedral df : dihedrals) {
			if (nodes instanceof GaussianSum) {
				GaussianSum gs = (GaussianSum) nodes;
				for (int i = getAtomCount(), stop = gs.size() - gs.getMulticenterNodeCount(); i < stop; i++) {
					MolecularGaussianProduct vol = ((MolecularGaussianProduct) nodes.get(i));
					df.gradient(g, vol);
				}
			}
		}
		return g;
	}

	@Override
	void setVariables(double[] variables) {
		super.setVariables(variables);
		// Under a rigid path the dihedral slots are not part of the variable vector.
		if (isRigidPath()) {
			return;
		}
		//propagate process
		for (Dihedral df : dihedrals) {
			df.setVariable(variables);
		}
	}

	@Override
	void setVariableValueOnly(double[] variables) {
		super.setVariableValueOnly(variables);
		if (isRigidPath()) {
			return;
		}
		//propagate process
		for (Dihedral df : dihedrals) {
			df.setVariableValueOnly(variables);
		}
	}

	@Override
	double[] getVariables(double[] variables) {
		variables = super.getVariables(variables);
		if (isRigidPath()) {
			return variables;
		}
		for (Dihedral df : dihedrals) {
			variables = df.getVariable(variables);
		}
		return variables;
	}

	public List<Dihedral> getDihedrals() {
		return dihedrals;
	}

	@Override
	public int getRotBondCount() {
		return dihedrals.size();
	}

	public List<MolecularConstraint> getWishes() {
		return wishes;
	}

	public void setVolumeSign(double volumeSign) {
		int stop = nodes instanceof GaussianSum
				? nodes.size() - ((GaussianSum) nodes).getMulticenterNodeCount() : nodes.size();
		for (int i = getAtomCount(); i < stop; i++) {
			MolecularGaussianProduct mp = (MolecularGaussianProduct) nodes.get(i);
			mp.setMmsign(volumeSign);
		}
	}

	public void setProximity(boolean proximity) {
		this.proximity = proximity;
	}
}
