/*
 * Adapts a Dreiding force field to ForceFieldInterface, so a caller can optimise a geometry and
 * query per-bond torsion and per-pair long-range terms. The constructor fixes the Dreiding
 * settings. init builds the force field for a molecule and caches its dihedral components.
 * setCoordinates loads a new geometry, and the energy and gradient queries then read the shared
 * Dreiding state. init must run before the dihedral queries, because they read the cached array.
 */
package beldetia.marvin.modelling.mm;

import beldetia.marvin.alignment.ForceFieldInterface;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Exposes a Dreiding force field through the ForceFieldInterface.
 *
 */
public class DreidingFFI implements ForceFieldInterface {

	/**
	 * The single force-field instance that every method reads and changes; init, setCoordinates
	 * and optimize all alter its coordinates or components.
	 */
	private Dreiding dreiding;
	/**
	 * Stays null until init runs, so calling dihedralEnergy or dihedralGradient first throws
	 * NullPointerException.
	 */
	private CXNForceField.FFDihedral[] dihedrals;

	public DreidingFFI() {
		System.err.println("MODIFIED FFI");
		dreiding = new Dreiding();
		// The same bound is passed to three of the angle-scale setters below.
		double limit = 2.6179938779914944;
		dreiding.setAngleTreatment(4);
		dreiding.setAngleScaleUpperInterval(limit);
		dreiding.setAngleScaleLowerInterval(0.5235987755982988);
		dreiding.setAngleScaleAtDihedralsLimit(limit);
		dreiding.setUseCorrectedInversionForm(true);
		dreiding.setAngleScaleAtInversionLimit(limit);
		dreiding.setCutOffForVDW(1.4);
		dreiding.setVdwType(2);
		dreiding.setCheckGradient(false);
		dreiding.setAromatize(false);
		dreiding.setVdwTopologySpeedUp(false);
	}

	@Override
	public void init(Molecule m) {
		dreiding.init(m);
		ArrayList<CXNForceField.FFDihedral> dihedralList = new ArrayList<CXNForceField.FFDihedral>();
		// Keeps only the components that are dihedrals; ffComp can also hold other kinds, and
		// those are skipped.
		for (Object component : dreiding.ffComp) {
			if (component instanceof CXNForceField.FFDihedral) {
				dihedralList.add((CXNForceField.FFDihedral) component);
			}

		}
		// Calling init again replaces this array, so the queries always use the molecule passed
		// most recently.
		dihedrals = dihedralList.toArray(new CXNForceField.FFDihedral[dihedralList.size()]);
	}

	@Override
	public double[][] optimize() {
		GradientOptimization optimizer = new GradientOptimization(dreiding);
		optimizer.setGradientRMSLimit(0.001);
		try {
			optimizer.run();
		} catch (GradientOptimization.GradientOptimizationException ex) {
			// The checked optimiser exception is wrapped, so the interface signature needs no
			// throws clause.
			throw new RuntimeException(ex);
		}
		// A run that did not converge is treated as a failure rather than returning the last
		// coordinates.
		if (!optimizer.isOptimizationConverged()) {
			throw new RuntimeException("Optimization was not converged");
		}
		return MolGeom.getCoordniates(dreiding.getMoleculeWithLastUsedCoordinates());
	}

	@Override
	public void setCoordinates(double[][] coords) {
		// Packs each atom as x, y, z in turn; for example, atom 2 fills indexes 6, 7 and 8. Every
		// row must have at least three entries.
		double[] flat = new double[3 * coords.length];
		for (int i = 0; i < coords.length; i++) {
			flat[3 * i] = coords[i][0];
			flat[3 * i + 1] = coords[i][1];
			flat[3 * i + 2] = coords[i][2];
		}
		dreiding.setCrd(flat);
		// Each coordinate update is followed by a full calc() on the force field.
		dreiding.calc();
	}

	@Override
	public double dihedralEnergy(int id1, int id2) {
		double energy = 0;
		for (int i = 0; i < dihedrals.length; i++) {
			// Matches on the two central atoms a2 and a3 in either order. Several torsions can
			// share one central bond, so their energies are summed; with no match the result is 0.
			if ((dihedrals[i].a2.getID() == id1 && dihedrals[i].a3.getID() == id2) || (dihedrals[i].a2.getID() == id2 && dihedrals[i].a3.getID() == id1)) {
				dihedrals[i].calcFF();
				energy += dihedrals[i].getE();
			}
		}
		return energy;
	}

	@Override
	public double longRangeEnergy(int id1, int id2) {
		// One shared vdw component is reset, given the atom pair, and recalculated for each query.
		CXNForceField.FFVector vdw = dreiding.vdw;
		CXNForceField.FFAtom[] atoms = dreiding.atoms;
		int[][] atomPairsForLongRange = dreiding.atomPairsForLongRange;
		for (int i = 0; i < atomPairsForLongRange.length; i++) {
			// Only the first matching pair is evaluated; a pair that is not in the long-range list
			// gives 0.
			if ((atomPairsForLongRange[i][0] == id1 && atomPairsForLongRange[i][1] == id2) || (atomPairsForLongRange[i][1] == id1 && atomPairsForLongRange[i][0] == id2)) {
				vdw.flush();
				vdw.setA1(atoms[atomPairsForLongRange[i][0]]);
				vdw.setA2(atoms[atomPairsForLongRange[i][1]]);
				vdw.calcFF();
				return vdw.getE();
			}
		}
		return 0;

	}

	@Override
	public double dihedralGradient(int id1, int id2) {
		double grad = 0;
		for (int i = 0; i < dihedrals.length; i++) {
			if ((dihedrals[i].a2.getID() == id1 && dihedrals[i].a3.getID() == id2) || (dihedrals[i].a2.getID() == id2 && dihedrals[i].a3.getID() == id1)) {
				// Unlike dihedralEnergy, this resets each dihedral before computing the energy and
				// its derivative.
				dihedrals[i].flush();
				dihedrals[i].calc_E_dE();
				grad += dihedrals[i].getDE();
			}
		}
		return grad;
	}

	@Override
	public double longRangeGradient(int id1, int id2) {
		CXNForceField.FFVector vdw = dreiding.vdw;
		CXNForceField.FFAtom[] atoms = dreiding.atoms;
		int[][] atomPairsForLongRange = dreiding.atomPairsForLongRange;
		for (int i = 0; i < atomPairsForLongRange.length; i++) {
			if ((atomPairsForLongRange[i][0] == id1 && atomPairsForLongRange[i][1] == id2) || (atomPairsForLongRange[i][1] == id1 && atomPairsForLongRange[i][0] == id2)) {
				vdw.flush();
				vdw.setA1(atoms[atomPairsForLongRange[i][0]]);
				vdw.setA2(atoms[atomPairsForLongRange[i][1]]);
				vdw.calcFF();
				// Identical to longRangeEnergy except that it returns the derivative instead of
				// the energy.
				return vdw.getDE();
			}
		}
		return 0;
	}

}
