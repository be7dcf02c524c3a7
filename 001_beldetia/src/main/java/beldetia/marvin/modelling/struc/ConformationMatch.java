package beldetia.marvin.modelling.struc;

import beldetia.formats.MolExporter;
import beldetia.marvin.alignment.AlignRigidEasy;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.gui.StructureStream;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Vector;

/**
 * Cumulates conformations based on their difference to each other
 *
 */

public class ConformationMatch implements Runnable {
	/**
	 * RMSD below this value marks two conformations as the same.
	 */
	public static final double DEFAULT_MATCH_LIMIT = 0.5;
	private double matchLimit = DEFAULT_MATCH_LIMIT;
	private Molecule mol = null;
	private int[] frozenmatch = null;
	private StructureStream strSource = null;
	private Substructure3DSearch sss = new Substructure3DSearch();
	private Vector<Molecule> conformations = new Vector<Molecule>();
	private int[] grinv = null;
	private boolean automatic = false;

	private ForceField ff = null;
	private String energyPropertyKey = null;
	private int countLimit = 1000;
	/**
	 * Conformations are kept only if their energy is below lowestEnergy plus this value.
	 */
	private double energyWindow = 5.0;
	private int count = 0;
	private double lowestEnergy = 0.0;
	private int[][] matchlist = null;
	private JQuatFit qfit = null;
	private int takenConformations = 0;
	private boolean setCount = true;
	private int ccounter = 0;
	private boolean opt = false;
	private boolean raw = false;
	private boolean hasConformations = false;
	private SimpleCanceller canceller = null;
	
	// This is for debugging.
	private boolean debugTrajectory = true;
	private String trajectoryName = "debugTrajectory";
	private boolean rawTrajectory = false;
	private MolExporter trajExporter = null;
	
	private ForceField off = null;
	private GradientOptimization o = null;
	private int maxNumberOfConformations = Integer.MAX_VALUE;
	private AlignRigidEasy align = null;
	private int speedLevel = 0;

	
	/**
	 * ConformationMatch ctor
	 * 
	 * @param strSource the source of conformations based on a prototype molecule
	 * @param mol the prototype molecule
	 */
	public ConformationMatch(StructureStream strSource, Molecule mol) {
		this.strSource = strSource;

		// init runs before hasConformations is set, so an empty molecule throws here.
		if(mol != null){
			setMolecule(mol);
			setHasConformations(true);
		}

	}

	private void init() {
		if (!hasConformations && (mol == null || mol.isEmpty())) 
			throw new UnsupportedOperationException("ConformationMatch cannot run with null or empty molecule.");

		// Multi-fragment molecules are accepted only in raw mode.
		if (mol != null && mol.getFragCount(0) > 1 && !isRaw())
			throw new UnsupportedOperationException("ConformationMatch is not yet implemented for molecules containing more than one fragment. Sorry.");

		// Raw mode skips all matching setup, so grinv and frozenmatch stay unset and
		// multi-fragment molecules are allowed.
		if (isRaw()) 
			return;
		
		grinv = new int[mol.getAtomCount()];
		mol.getGrinv(grinv, 2);

		int[] tmpatoms = null;
		HashMap multi = new HashMap();
		BitSet multiAtoms = new BitSet();
		// Groups atom indices by grinv value, so atoms with equal values end up in one array.
		for (int i = 0; i < grinv.length; ++i) {
			int[] atoms = (int[]) multi.get(grinv[i]);
			if (atoms != null) {
				tmpatoms = new int[atoms.length + 1];
				tmpatoms[atoms.length] = i;
				for (int j = 0; j < tmpatoms.length - 1; ++j) 
					tmpatoms[j] = atoms[j];
				multi.put(grinv[i], tmpatoms);
			} else {
				tmpatoms = new int[1];
				tmpatoms[0] = i;
				multi.put(grinv[i], tmpatoms);
			}
		}
		for (int i = 0; i < grinv.length; ++i) {
			int[] atoms = (int[]) multi.get(grinv[i]);
			if (atoms != null && atoms.length > 1) 
				multiAtoms.set(i);
		}

		// Atoms whose grinv value occurs only once are pinned to themselves; atoms sharing a value
		// get -1 so the search may permute them. Example: grinv {3,5,3} gives frozenmatch
		// {-1,1,-1}.
		frozenmatch = new int[mol.getAtomCount()];
		int k = 0;
		for (int i = 0; i < mol.getAtomCount(); ++i) {
			if (multiAtoms.get(i)) 
				frozenmatch[i] = -1;
			else 
				frozenmatch[i] = i;
		}

		if (!isRaw()) {
			sss.setTarget(mol);
			ErrPrint.errPrint("Frozen match:", frozenmatch);
			ErrPrint.errPrint("GrInv", grinv);
			sss.setFrozenMatch(frozenmatch);
			sss.setIgnoreGeometryMatching(false, getMatchLimit());
			sss.setIgnoreExactMatching(false);
		}

		ccounter = 0;

		// Without automatic mode a count limit of 0 means no limit.
		if (!automatic && countLimit == 0)
			setCountLimit(Integer.MAX_VALUE);
	}

	/**
	 * run Generate all conformations which can be matched onto each
	 * other. It is best to run this on a different thread.
	 */
	public void run() {
		// ff must be set before run is called.
		System.err.println("ConformationMatch.run() called with ForceField " + ff.getClass().getName());
		strSource.setMolecule(mol);
		ff.init(mol);
		strSource.setVisible(true);

		try{
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Waits, polling every 10 ms, until the source is no longer visible before any structure
		// is read from it.
		while(strSource.isVisible()){
			try{
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
				strSource.exit();
				return;
			}			
		}
			
		while (strSource.hasNext()) {
			if (getCanceller() != null && getCanceller().isCancelled()) {
				System.err.println("Cancel.");
				closeTrajExporter();
				strSource.exit();
				return;
			}
			// A file named STOP in the working directory ends the run; it is checked on every
			// iteration.
			File stopFile = new File("STOP");
			if (stopFile.exists()) {
				System.err.println("File STOP was found, exit.");
				closeTrajExporter();
				strSource.exit();
				return;
			}

			// In automatic mode the limit grows to three times the count, but only if a
			// conformation was accepted since the last growth. Example: count 1001 gives limit
			// 3003. Otherwise the run ends.
			if (count > countLimit) {
				if (automatic && setCount && ccounter > 0) {
					setCountLimit(count * 3);
					ccounter = 0;
				} else {
					if (automatic) 
						System.err.println("Automatic count limit " + countLimit
								+ " reached.");
					else 
						System.err.println("Count limit " + countLimit
								+ " reached.");
					closeTrajExporter();
					strSource.exit();
					return;
				}
			}

			Molecule qmol = strSource.next();
			if (isRaw() || (debugTrajectory && !hasConformations())) {
				if (trajExporter == null) {
					try {
						if (isRaw())
							trajExporter = new MolExporter(getTrajectoryName(), "sdf");
						else
							trajExporter = new MolExporter("debugTrajctory.sdf", "sdf");
					} catch (MolExportException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				try {
					if (trajExporter != null)
						trajExporter.write(qmol);
				} catch (MolExportException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// The prototype's grinv values and each structure's must differ by one constant
			// offset, taken from atom 0. Prototype {2,4,2} with query {5,7,5} gives offset 3 and
			// is accepted; query {5,8,5} throws.
			if (mol != null && grinv != null && qmol.getAtomCount() == mol.getAtomCount()) {
				int[] qgrinv = new int[qmol.getAtomCount()];
				qmol.getGrinv(qgrinv, 2);
				int shft = 0;
				for (int i = 0; i < qgrinv.length; ++i) {
					if (qgrinv[i] != grinv[i] + shft) {
						if (i == 0)
							shft = qgrinv[i] - grinv[i];
						else
							throw new UnsupportedOperationException("ConformationMatch can only be applied to conformations of the SAME molecule.");
					}
				}
			} else if (mol != null && grinv != null)
				throw new UnsupportedOperationException("ConformationMatch can only be applied to conformations of the SAME molecule.");
			if (add(qmol)) {
				qfit = new JQuatFit(ConformerEquivalenceUtils.getMolCoordinates(qmol));
				++ccounter;
			}
			// Stops once the store holds maxNumberOfConformations.
			synchronized (conformations) {
				if (conformations.size() >= maxNumberOfConformations) {
					closeTrajExporter();
					strSource.exit();
					return;
				}
			}
			++count;
		}
		closeTrajExporter();
		strSource.exit();
	}

	private void closeTrajExporter() {
		if (trajExporter != null) {
			try {
				trajExporter.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			trajExporter = null;
		}
	}

	/**
	 * get the energy of a conformation.
	 * It returns the parsed contents of the property with the energyPropertyKey
	 * or if that key is not set, calculates the energy using the ForceField
	 * and stores it in the "Conformation_Energy" property of the molecule.
	 * 
	 * @param m the molecule to check
	 * @return the energy of the conformation
	 */
	public double getEnergy(Molecule m) {
		double energy = 0.0;
		if (getEnergyPropertyKey() != null) {
			// The property must hold a String that parses as a double; otherwise this throws.
			energy = Double.parseDouble((String) m.getPropertyObject(getEnergyPropertyKey()));
			System.err.println("Energy from property is " + energy);
		} else {
			if (getFf() != null) {
				// The force field is initialized once, from the first molecule it sees.
				if (!getFf().isInit()) {
					getFf().init(m);
				}
				ff.setCrd(getCoords(m));
				energy = ff.getEnergy();
				System.err.println("Calculated energy is " + energy);
				m.setProperty("Conformation_Energy", Double.toString(energy));
			} else
				throw new UnsupportedOperationException("No way to get the energy of the conformation in ConformationMatch, set the proper property key or forcefield.");
		}
		return energy;
	}

	/**
	 * add Add a Molecule to the list if there is no other
	 * conformation, which can be matched onto it.
	 * @param qmol the molecule to be added
	 * @return whether the addition was successful.
	 */
	public boolean add(Molecule qmol) {
		// The first molecule ever passed in becomes the alignment reference.
		if (align == null) {
			align = new AlignRigidEasy();
			align.setReference(qmol);
		}
		int size = 0;
		synchronized (conformations) {
			size = conformations.size();
			if (conformations == null) {
				conformations = new Vector<Molecule>();
			}
		}
		boolean clone = true;
		if (size > 0) {
			if (matchlist == null) {
				matchlist = new int[2][qmol.getAtomCount()];
				for (int i = 0; i < matchlist[0].length; ++i) {
					matchlist[0][i] = i;
					matchlist[1][i] = i;
				}
			}
			align.setRotatable(qmol);
			align.align();
			
			double dev = align.rmsd();
			if(Double.isNaN(dev)){
				System.err.println("Alignement failed due to NaN.");
			}

			// Compares only against the current reference, not all stored conformations. A NaN
			// deviation fails this test, so the molecule goes on as new.
			if (dev < getMatchLimit())
				return false;
			// The accepted molecule becomes the reference for the next call.
			align.setReference(qmol);
		}
		off = null;
		double[] saveVariables = null;
		if (isOpt()) {
			off = getFf();
			if (off == null) {
				off = new MMFF94();
				off.init(qmol);
				off.setCrd(getMolCoordinates(qmol));
			} else {
				if (!off.isInit()) 
					off.init(qmol);
				
				// The supplied force field's variables are saved here and restored after
				// optimization, so its state is left as it was.
				saveVariables = JLinAlg.VectCopy(off.getVariables());
				off.setCrd(getMolCoordinates(qmol));
			}
			if(o == null || getFf() == null){
				o = new GradientOptimization(off);
			}
			
			try {
				o.setVerboseLevel(1);
				o.setGradientRMSLimit(0.00001);
				System.err.print("+");
				// A failed optimization rejects the molecule.
				if(!o.run()) {
					if(saveVariables != null)
						off.setCrd(saveVariables);
					return false;
				}
			} catch (GradientOptimization.GradientOptimizationException e) {
				e.printStackTrace();
				if(saveVariables != null)
					off.setCrd(saveVariables);
				return false;
			}
			qmol = off.getMoleculeWithLastUsedCoordinates();
			// Sets the key only if none is set, which changes getEnergy to read this property from
			// then on.
			if (getEnergyPropertyKey() == null)
				setEnergyPropertyKey("MMFF94_Energy");
			qmol.setProperty(getEnergyPropertyKey(), Double.toString(off.getEnergy()));
			
			if(saveVariables != null){
				off.setCrd(saveVariables);
			}
			clone = true;
		}
		boolean found = false;

		// Full search against every stored conformation, newest first, stopping at the first
		// match. It runs only with optimization on or speed level below 1.
		if (size > 0 && (isOpt() || getSpeedLevel() < 1)) {
			if (qmol != mol && !clone) {
				sss.setQuery(qmol);
			} else {
				clone = true;
				sss.setQuery(qmol.cloneMolecule());
			}
			sss.setQueryCoordinates(ConformerEquivalenceUtils.getMolCoordinates(qmol));
			int nConf = conformations.size();
			found = false;
			double tcoords[][] = null;
			double[][] mtcoords = null;
			for (int i = nConf - 1; i >= 0; --i) {
				sss.setTarget(conformations.elementAt(i));
				tcoords = ConformerEquivalenceUtils.getMolCoordinates(conformations.elementAt(i));
				sss.setTargetCoordinates(ConformerEquivalenceUtils.getMolCoordinates(conformations.elementAt(i)));
				sss.setIgnoreGeometryMatching(false, getMatchLimit());
				sss.setIgnoreExactMatching(false);
				sss.setFrozenMatch(frozenmatch);
				found = found || sss.findFirst();
				if (found) {
					int[] res = sss.getResult();
					int[] orig = new int[qmol.getAtomCount()];
					for (int j = 0; j < orig.length; ++j) 
						orig[j] = j;
					int[][] matches = new int[2][];
					matches[1] = orig;
					matches[0] = res;
					mtcoords = tcoords;
					JQuatFit q = new JQuatFit(mtcoords);
					q.quatfit(ConformerEquivalenceUtils.getMolCoordinates(qmol), matches);
				}
				if (found) 
					break;
			}
		}
		if (found) 
			return !found;
		
		// Energy is 0 when there is no initialized force field and hasConformations is true.
		double energy = 0.0;
		if (getFf() != null && getFf().isInit()) {
			getFf().setCrd(getMolCoordinates(qmol));
			energy = getFf().getEnergy();
		} else if (!hasConformations())
			energy = getEnergy(qmol);
			
		// The first conformation that gets this far sets the base of the window, and a lower
		// energy moves it down. Base 10.0 with window 5.0 keeps energies below 15.0; an infinite
		// window keeps all.
		if (conformations.size() == 0 || energy < lowestEnergy)
			setLowestEnergy(energy);
		if (!found
				&& (Double.isInfinite(energyWindow) || energy < lowestEnergy
						+ energyWindow)) {
			System.err.println("Energy of the new conformation is: " + energy);
			synchronized (conformations) {
				if (clone)
					conformations.addElement(qmol.cloneMolecule());
				else
					conformations.addElement(qmol);
				System.err.println("Storage size is " + conformations.size()
						+ " at " + count);
			}
			// Late acceptances extend the automatic limit. Example: count 400 with limit 1000
			// becomes 1200.
			if (automatic && count * 3 > countLimit) {
				setCountLimit(count * 3);
				setCount = true;
				ccounter = 0;
			}
			// The conformation is stored but reported as not added once the maximum is exceeded.
			if (conformations.size() > maxNumberOfConformations)
				return false;
		}

		return !found;
	}

	private double[] getCoords(Molecule mol) {
		double coord[][] = ConformerEquivalenceUtils.getMolCoordinates(mol);
		// Flattens to the same x,y,z per-atom layout that the force field takes.
		double crd[] = new double[coord.length * 3];
		for (int i = 0; i < coord.length; ++i) {
			crd[i * 3] = coord[i][0];
			crd[i * 3 + 1] = coord[i][1];
			crd[i * 3 + 2] = coord[i][2];
		}
		return crd;
	}

	/**
	 * getConformations get the conformations as array of Molecule objects.
	 * 
	 * @return the conformations
	 */
	public Molecule[] getConformations() {
		// If the store grows between the size read and toArray, Vector returns a larger new array.
		Molecule[] confs = new Molecule[getConformationCount()];
		return conformations.toArray(confs);
	}

	/**
	 * getRemainingConformations returns the conformations so far collected so
	 * that when called again it would return only the newly added ones.
	 * @return the remaining, not-returned conformations
	 */
	public Molecule[] getRemainingConformations() {
		Molecule[] confs = null;
		synchronized (conformations) {
			// takenConformations marks how many were already handed out, so each call returns only
			// the later additions.
			confs = new Molecule[conformations.size() - takenConformations];
			for (int i = 0; i < confs.length; ++i) 
				confs[i] = conformations.elementAt(i + takenConformations);
			takenConformations = conformations.size();
		}
		return confs;
	}

	/**
	 * getConformationCount The best to check how much is already generated.
	 * @return the number of conformations so far
	 */
	public int getConformationCount() {
		synchronized (conformations) {
			return conformations.size();
		}
	}

	/**
	 * setMatchLimit Set the match limit used for matching conformations.
	 * @param matchLimit the match limit to be set.
	 */
	public void setMatchLimit(double matchLimit) {
		this.matchLimit = matchLimit;
		// Passed on to the search immediately; init and add also reapply it.
		sss.setIgnoreGeometryMatching(false, matchLimit);
	}

	/**
	 * getMatchLimit gets the match limit used.
	 * @return the match limit which is used.
	 */
	public double getMatchLimit() {
		return matchLimit;
	}

	/**
	 * setMolecule Set the prototype molecule which will be used as seed to
	 * generate conformers.
	 * @param mol the prototype molecule
	 */
	public void setMolecule(Molecule mol) {
		this.mol = mol;
		// Runs init, which throws for an empty or multi-fragment molecule unless hasConformations
		// or raw is set.
		init();
	}

	/**
	 * getMol getter method for mol.
	 * @return the prototype molecule.
	 */
	public Molecule getMol() {
		return mol;
	}

	/**
	 * setStrSource Set the StructureStream which will be used to source 3D
	 * structures.
	 * @param strSource the StructureStream to be used as source of
	 * conformations.
	 */
	public void setStrSource(StructureStream strSource) {
		this.strSource = strSource;
		// init still needs a molecule here unless hasConformations or raw is set.
		init();
	}

	/**
	 * getStrSource getter method for strSource.
	 * @return the source of the conformations.
	 */
	public StructureStream getStrSource() {
		return strSource;
	}

	/**
	 * setAutomatic whether the conformation match should optimize for automatic
	 * conformation generation
	 * @param automata true if the object will decide na when it had enough
	 * conformers.
	 */
	public void setAutomatic(boolean automata) {
		this.automatic = automata;
	}

	/**
	 * isAutomatic
	 * @return true if the object will decide na when it had enough conformers.
	 */
	public boolean isAutomatic() {
		return automatic;
	}

	/**
	 * getFf getter method for ff.
	 * @return the force field used on the conformations for energy calculation.
	 */
	public ForceField getFf() {
		return ff;
	}

	/**
	 * setFf setter method for ff.
	 * @param ff the force field to be used for to calculate the energy of new
	 * conformations.
	 */
	public void setFf(ForceField ff) {
		System.err.println("Set CM FF to " + ff.getClass().getName());
		this.ff = ff;
	}

	/**
	 * get the property key to access the energy of the conformation. If any
	 * additional code would want to settle the energy of a conformation, this
	 * property key should be set by it.
	 * @return the energyPropertyKey is returned.
	 */
	public String getEnergyPropertyKey() {
		return energyPropertyKey;
	}

	/**
	 * setEnergyPropertyKey Sets the key which will be used to access the energy
	 * of a conformation.
	 * @param eneergyPropertyKey the key to be used
	 */
	public void setEnergyPropertyKey(String eneergyPropertyKey) {
		this.energyPropertyKey = eneergyPropertyKey;
	}

	/**
	 * getCountLimit getter method for countLimit.
	 * @return limit for the iteration count.
	 */
	public int getCountLimit() {
		return countLimit;
	}

	/**
	 * setCountLimit setter method for countLimit.
	 * @param countLimit the disered limit for iteration count. In automatic
	 * mode, it just sets the original size of the iteration it is.
	 */
	public void setCountLimit(int countLimit) {
		System.err.println("Set count limit to " + countLimit);
		this.countLimit = countLimit;
	}

	/**
	 * setCountLimit setter method for countLimit.
	 * @param countLimit the disered limit for iteration count. In automatic
	 * mode, it just sets the original size of the iteration it is.
	 */
	public void setCountLimit(long countLimit) {
		System.err.println("Set count limit to " + countLimit);
		this.countLimit = Math.round(countLimit);
	}

	/**
	 * getEnergyWindow
	 * @return size of the energy winodw to be kept.
	 */
	public double getEnergyWindow() {
		return energyWindow;
	}

	/**
	 * setEnergyWindow sets the size of the energy window to be kept.
	 * @param energyWindow the energy difference above the lowest energy
	 * within which new conformations are kept.
	 */
	public void setEnergyWindow(double energyWindow) {
		this.energyWindow = energyWindow;
	}

	/**
	 * Method setConformations. Sets the already built conformer list.
	 * No copying involved, the array will be used without any modification.
	 * 
	 * @param conformations The array of conformations to be set.
	 */
	public void setConformations(Vector<Molecule> conformations) {
		// The given Vector also becomes the lock for every synchronized block here, so outside
		// code should lock the same object.
		this.conformations = conformations;
	}

	/**
	 * Method setLowestEnergy. Sets the lowest energy which is the base of
	 * the energy window.
	 * 
	 * @param lowestEnergy The lowest energy to be set.
	 */
	public void setLowestEnergy(double lowestEnergy) {
		this.lowestEnergy = lowestEnergy;
	}

	/**
	 * Method getLowestEnergy.
	 * 
	 * @return the lowest energy already found.
	 */
	public double getLowestEnergy() {
		return lowestEnergy;
	}

	public void setOpt(boolean opt) {
		this.opt = opt;
	}

	public boolean isOpt() {
		return opt;
	}

	public void setHasConformations(boolean hasConformations) {
		this.hasConformations = hasConformations;
	}

	public boolean hasConformations() {
		return hasConformations;
	}

	public void setCanceller(SimpleCanceller canceller) {
		this.canceller = canceller;
	}

	public SimpleCanceller getCanceller() {
		return canceller;
	}

	/**
	 *  Get coordinates from molecule directly
	 *
	 * @param  m  the molecule
	 * @return    the coordinate
	 */
	public static double[] getMolCoordinates(Molecule m) {
		MolAtom a;
		// Flat layout x0,y0,z0,x1,...; length is three times the atom count.
		double[] coord = new double[3 * m.getAtomCount()];
		
		for (int i = 0; i < m.getAtomCount(); ++i) {
			a = m.getAtom(i);
			int ij = 3 * i;
			coord[ij] = a.getX();
			++ij;
			coord[ij] = a.getY();
			++ij;
			coord[ij] = a.getZ();
		}
		return coord;
	}

	/**
	 *  Set coordinates to molecule directly
	 *
	 * @param  coord  the coordinate[]
	 * @param  m      the molecule
	 */
	public static void setMolCoordinates(double[] coord, Molecule m) {
		MolAtom a;
		// coord must hold at least three values per atom, in the same flat layout.
		for (int i = 0; i < m.getAtomCount(); ++i) {
			a = m.getAtom(i);
			int ij = 3 * i;
			a.setX(coord[ij]);
			++ij;
			a.setY(coord[ij]);
			++ij;
			a.setZ(coord[ij]);
		}
	}

	public void setMaxNumberOfConformations(int maxNumberOfConformations) {
		this.maxNumberOfConformations = maxNumberOfConformations;
	}

	public int getMaxNumberOfConformations() {
		return maxNumberOfConformations;
	}

	public void setSpeedLevel(int speedLevel) {
		this.speedLevel = speedLevel;
	}

	public int getSpeedLevel() {
		return speedLevel;
	}

	public boolean isRaw() {
		return raw;
	}

	public void setRaw(boolean raw) {
		this.raw = raw;
	}

	public String getTrajectoryName() {
		return trajectoryName;
	}

	public void setTrajectoryName(String trajectoryName) {
		this.trajectoryName = trajectoryName;
	}
}
