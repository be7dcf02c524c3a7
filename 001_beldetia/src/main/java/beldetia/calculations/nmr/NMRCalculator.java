package beldetia.calculations.nmr;

import beldetia.calculations.Geometry;
import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.calculations.nmr.NMRCoefficient.ErrorClassification;
import beldetia.calculations.nmr.NMRSpectrum.Nucleus;
import beldetia.calculations.nmr.NMRSpectrum.Unit;
import beldetia.calculations.nmr.io.NMRExporter;
import beldetia.calculator.Calculator;
import beldetia.calculator.CalculatorFormatter;
import beldetia.calculator.CalculatorLogger;
import beldetia.calculator.Command;
import beldetia.calculator.Parameter;
import beldetia.formats.MolExporter;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.alignment.DihedralRotator;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Returns a spectrum of NMR shifts.
 * 
 */

@Parameter(description="NMR Calculator")
public class NMRCalculator implements Calculator, Licensable {

    /**
     * Atomic number of carbon
     */
    private static final int CAtNo = 6;
    
    /**
     * Atomic number of hydrogen
     */
    private static final int HAtNo = 1;
    
    
    /**
     * Below this dihedral value J coupling is considered to be constant,
     * the dihedral value is mapped to 0 degrees 
     */
    private static final double DIHEDRAL_THRESHOLD1 = 1.0;
    
    /**
     * Above this dihedral value J coupling is considered to be constant,
     * the dihedral value is mapped to 180 degrees 
     */
    private static final double DIHEDRAL_THRESHOLD2 = 179.0;
	
    /**
     * Spectrum is a cache for calculate(): null means the next call rebuilds it from molecule and
     * the current settings, and non-null is returned as is.
     */
    private Molecule molecule;
    private NMRSpectrum spectrum;

    @Parameter(name="nucleus", shortName="n", description="nucleus type")
    private Nucleus nucleus = Nucleus.C13;
    
    @Parameter(name="unit", shortName="u", description="measurement unit")
    private Unit unit = Unit.ppm;
    
    @Parameter(name="format", shortName="f", description="output format. 'jcamp' for JCampDX, or any molecule format (eg. sdf)")
    private String format = "jcamp";
   
    /**
     * If this parameter is true, then multiplet computation also considers 
     * spin-spin coupling. If it is false, only the peak positions are 
     * computed (one peak per multiplet).
     */
 	@Parameter(name="coupled", shortName="c", description="consider J-coupling during 1H NMR spectrum prediction")
    private boolean coupled = true;
 	
 	/**
 	 * Measurement frequency in MHZ. 
 	 */
 	@Parameter(name="frequency", shortName="r", description="measurement frequency in MHz")
    private double frequency = 500;
 	
    /**
     * Approximate half width of narrow peaks in Hz as a function of nucleus.
     */
    private final double DEFAULT_C13_HW = 2.0;
    private final double DEFAULT_H1_HW = 1.0;
	
	/**
	 * The progress percentage.
	 */
	private float progress;	
	
	private CalculatorLogger logger;
	
	/**
	 * Default constructor.
	 */
	public NMRCalculator() {
	}
	
	/**
	 * The spectrum is kept as the cache, so calculate() returns this spectrum unchanged until a
	 * setter calls invalidate().
	 */
	public NMRCalculator(NMRSpectrum spectrum) {
		this.spectrum = spectrum;

		coupled = spectrum.getCouplingNeeded();
		frequency = spectrum.getFrequency();
		molecule = spectrum.getMolecule();
		nucleus = spectrum.getNucleusType();
		unit = spectrum.getUnit();
	}
    
	/* (non-Javadoc)
	 * @see beldetia.calculator.Calculator#setMolecule(beldetia.struc.Molecule)
	 */
	public boolean setMolecule(Molecule mol) {
		// Clone so that calculate(), which expands S-groups and adds hydrogens, never alters the
		// caller's molecule.
		molecule = mol.cloneMolecule();
		invalidate();
		return true;
	}
    
    public Nucleus getNucleus() {
		return nucleus;
	}

	public void setNucleus(Nucleus nucleus) {
		this.nucleus = nucleus;
	    invalidate();
	}

	public Unit getUnit() {
		return unit;
	}

	/**
	 * Unlike setNucleus, this updates the cached spectrum in place instead of dropping it, so
	 * stored shifts are not recomputed.
	 */
	public void setUnit(Unit unit) {
		this.unit = unit;
		if (spectrum != null) {
			spectrum.setUnit(unit);
		}
	}

	private String getFormat() {
		return format;
	}

	private void setFormat(String format) {
		this.format = format;
	    invalidate();
	}

	public boolean isCoupled() {
		return coupled;
	}

	public void setCoupled(boolean coupled) {
		this.coupled = coupled;
		if (spectrum != null) {
			spectrum.setCouplingNeeded(coupled);
		}
	}

	public double getFrequency() {
		return frequency;
	}

	public void setFrequency(double frequency) {
		this.frequency = frequency;
		if (spectrum != null) {
			spectrum.setFrequency(frequency);
		}
	}

	private void invalidate() {
		spectrum = null;
    }
    
	/**
	 * Simulates NMR spectra (13C or 1H) for the given molecule.
	 * @return the simulated spectrum
	 * @throws LicenseException if no valid license found
	 * @see NMRSpectrum
	 * @see NMRExporter
	 */
    @Command(name = {"nmr", "cnmr", "hnmr"},
		description = {
			"Calculates NMR spectrum for the given molecule.",
			"Calculates 13C NMR spectrum for the given molecule.",
			"Calculates 1H NMR spectrum for the given molecule."
		},
		options = {"", "n=13C c=false", "n=1H"},
		example = "--unit Hz test.mol",
		group = Command.Group.NMR
    ) 
	public NMRSpectrum calculate() throws LicenseException {
        // The license is checked on every call, even when the cached spectrum is returned.
        checkLicense();
        progress = 0f;

        if(spectrum==null) {


            spectrum = new NMRSpectrum(nucleus);
            // Expand before counting atoms and adding hydrogens, so atom indices and array sizes
            // include the expanded fragments.
            molecule.expandSgroups(); //like this the molecule can contain fragment alias as well
            
            if(nucleus==Nucleus.H1) {
                // 1H shifts and couplings are computed only for atoms with atomic number 1, so
                // hydrogens must be explicit atoms.
                Hydrogenize.addHAtoms(molecule);
            }

            spectrum.setMolecule(molecule);
	        spectrum.setUnit(unit);
	        spectrum.setCouplingNeeded(coupled);
	        spectrum.setFrequency(frequency);
	        
	        // Determine how many atoms can have NMR shifts
	        // Also set a default peak half-width.
	        NMRShiftPredictor shiftPredictor = NMRShiftPredictorFactory.createNMRShiftPredictor();
	        shiftPredictor.setNucleus(nucleus);
	        
	        int atNo;
	        switch(nucleus) {
	            // Any nucleus other than H1 is handled as 13C.
	            default:
	            case C13:
	            	atNo = CAtNo;
	                shiftPredictor.setTrainingResults(NMRCoefficient.C13);
	                if (unit == Unit.ppm) {
	                    // Dividing a half-width in Hz by the frequency in MHz gives ppm, e.g. 2.0
	                    // / 500 = 0.004 ppm.
	                    spectrum.setHalfWidth(DEFAULT_C13_HW / frequency);
	                } else {
	                    spectrum.setHalfWidth(DEFAULT_C13_HW);
	                }
	                break;
	                
	            case H1:
	            	atNo = HAtNo;
	                shiftPredictor.setTrainingResults(NMRCoefficient.H1);
	                if (unit == Unit.ppm) {
	                    spectrum.setHalfWidth(DEFAULT_H1_HW / frequency);
	                } else {
	                    spectrum.setHalfWidth(DEFAULT_H1_HW);
	                }
	                break;
	        }
	
	        
	        // Determine the number of NMR active nuclei
	        MolAtom[] atoms = molecule.getAtomArray();
	        int atomCount = atoms.length;
	        int numberOfNMRActiveNuclei = 0;
	        for (MolAtom atom : atoms) {
	            // Only atoms of the observed element get shifts; this count sizes the shifts
	            // array.
	            if (atom.getAtno() == atNo) {
	                numberOfNMRActiveNuclei++;
	            }
	        }
	        spectrum.setNumberOfNMRActiveNuclei(numberOfNMRActiveNuclei);
	
	
	        // Create an array for storing shifts
	        Shift[] shifts = new Shift[numberOfNMRActiveNuclei];
	
	        // Create a triangular array for storing coupling constant values
	        // in Hz.
	        double[][] couplingConstants = null;
	        if (atomCount > 0) {
	            // Lower-triangular storage: the pair (a, b) with a > b is at [a-1][b]. Row r has
	            // r+1 entries and there are atomCount-1 rows, so one atom gives zero rows.
	            couplingConstants = new double[atomCount - 1][];
	            for (int i = 0; i < couplingConstants.length; i++) {
	                couplingConstants[i] = new double[i + 1];
	            }
	        } else {
	            couplingConstants = new double[0][];
	        }
	        
	        progress = 0.1f;
	
	        
	        // Filling the shifts array with atoms and predicted shifts
	        int count = 0;
	        for (int i = 0; i < atomCount; i++) {
	            MolAtom atom = molecule.getAtom(i);
	            if (atom.getAtno() == atNo) {
	                // The atom index i is kept in the Shift, because count only indexes the shifts
	                // array.
	                double shift = shiftPredictor.predict(new MoleculeWithFocusAtom(molecule, i));
	                shifts[count] = new Shift(i, shift);
	                shifts[count].setShiftError(shiftPredictor.getShiftError());
	                shifts[count].setClassification(shiftPredictor.getClassification());
	                
	                // A hydrogen whose single neighbor is not carbon is always classed as poor,
	                // overriding the predictor's class.
	                if (atom.getAtno() == 1) {
	                    MolAtom[] neighbor = atom.getLigands();
	                    if (neighbor.length == 1 && neighbor[0].getAtno() != 6) {
	                        shifts[count].setClassification(ErrorClassification.poor);
	                    }
	                }
	                
	                count++;
	            }
	        }
	        
	        // Scale shifts to the given frequency
	        if (unit == Unit.Hz) {
	            for (int i = 0; i < shifts.length; i++) {
	                shifts[i].scaleShift(frequency);
	            }
	        }
	        spectrum.setShifts(shifts);
	
	        
	        progress = 0.3f;
	        
	        
	        // Estimate the coupling constants
	        switch (nucleus) {
	            case C13:
	                // do nothing, C13 C13 1bond coupling constants are large.
	                break;
	            
	            case H1:
	                // Couplings are estimated in Hz; for 13C every entry stays 0.
	                estimateVicinalJs(couplingConstants);
	                break;
	        }
	        
	        if (unit == Unit.ppm) {
	            for (int i = 0; i < couplingConstants.length; i++) {
	                for (int j = 0; j < couplingConstants[i].length; j++) {
	                    // Hz divided by MHz gives ppm, e.g. 7 Hz / 500 = 0.014 ppm.
	                    couplingConstants[i][j] = couplingConstants[i][j]/frequency;    
	                }
	            }
	        }
	        spectrum.setCouplingConstants(couplingConstants);
	
	        
	        
	        progress = 0.8f;
	        
	        // Get the calculated average half-width for peaks
	        double halfWidth = spectrum.getHalfWidth();
	
	        
	        // Create the multiplets
	        ArrayList<Multiplet> ms = new ArrayList<Multiplet>();
	        
	        // Flags for memorizing that the atom has been already
	        // examined as part of a multiplet. At init time, they
	        // are all false.
	        boolean[] atomsExamined = new boolean[numberOfNMRActiveNuclei];
	        
	        // Shifts whose difference is below Double.MIN_VALUE, that is exactly equal, share one
	        // multiplet. The first atom's shift, error and classification stand for the group.
	        for (int i = 0; i < shifts.length; i++) {
	            if (!atomsExamined[i]) {
	                Multiplet m = new Multiplet(coupled);
	                m.addAtom(shifts[i].getAtomIndex());
	                // Also set exact shift
	                m.setShift(shifts[i].getShift());
	                m.setShiftError(shifts[i].getShiftError());
	                m.setShiftErrorClassification(shifts[i].getShiftErrorClassification());
	                atomsExamined[i] = true;
	                
	                // Find equivalent atoms (which have the same shift)
	                for (int j = i + 1; j < shifts.length; j++) {
	                    if (!atomsExamined[j] &&
	                                      Math.abs(shifts[i].getShift() - shifts[j].getShift()) < Double.MIN_VALUE ) {
	                        // shifts are equal, add these atoms to one multiplet
	                        m.addAtom(shifts[j].getAtomIndex());
	                        atomsExamined[j] = true;
	                    }
	                }
	                
	                // Set coupling constants in this multiplet. Only complete
	                // structures are added, so dimensions of arrays should be
	                // consistent.
	                int[] indices = m.getAtomIndices();
	                for (int ind : indices) {
	                    // Rebuild the full coupling row of atom ind from the triangular array. The
	                    // diagonal entry stays 0.
	                    double[] coupling = new double[molecule.getAtomCount()];
	                    for (int j = 0; j < coupling.length; j++) {
	                        if (ind > j) {
	                            coupling[j] = couplingConstants[ind-1][j];
	                        } else if (ind < j) {
	                            coupling[j] = couplingConstants[j-1][ind];
	                        }
	                    }
	                    // Filter out the active atoms
	                    for (int ind2: indices) {
	                        // Couplings between atoms of the same multiplet are zeroed so that
	                        // equivalent nuclei do not split each other.
	                        coupling[ind2] = 0.0;
	                    }
	                    
	                    m.addCouplingConstants(coupling);
	                }
	                
	                m.setHalfWidth(halfWidth);
	                m.generateMultiplet();
	                ms.add(m);
	            }
	        }
	        
	        // Sort multiplets according to their starting domain
	        Collections.sort(ms, new MultipletComparator());
	        Multiplet[] multiplets = new Multiplet[ms.size()];
	        for (int i = 0; i < multiplets.length; i++) {
	            multiplets[i] = ms.get(i);
	        }
	        spectrum.setMultiplets(multiplets);
	
	        
	        progress = 0.9f;
	        
	        // Set domain min. and max.
	        double domainMin = 0.0;
	        double domainMax = 0.0;
	        
	        // With no atoms or no multiplets the range falls back to 0..200 (13C) or 0..10 (1H).
	        if (molecule.getAtomCount() > 0 && multiplets.length > 0) {
	            // Pad by 10 half-widths, e.g. 10 * 0.002 ppm = 0.02 ppm for 1H at 500 MHz.
	            domainMin = multiplets[0].getDomainMin() - 10*halfWidth;
	            // must start at 0.0 (even if all shifts are large) - unless the user
	            // sets it otherwise, of course.
	            if (domainMin > 0.0) {
	                domainMin = 0.0;
	            }
	            domainMax = multiplets[multiplets.length - 1].getDomainMax() + 10*halfWidth;
	            
	            // must end at least at 200 (13C) or 10 (1H), even if all shifts
	            // are lower - unless the user sets it otherwise, of course.
	            switch(nucleus) {
	                default:
	                case C13:
	                    if (domainMax < 200.0) {
	                        domainMax = 200.0;
	                    }
	                    break;
	                
	                case H1:
	                    if (domainMax < 10.0) {
	                        domainMax = 10.0;
	                    }
	                    break;
	            }
	            
	        } else {
	            domainMin = 0.0;
	            
	            switch(nucleus) {
	                default:
	                case C13:
	                    domainMax = 200.0;
	                    break;
	                
	                case H1:
	                    domainMax = 10.0;
	                    break;
	            }
	        }
	        
	/* Set the domain, even though the spectrum panel might change it later.
	 * TODO: handle domains and peak clipping in a smarter way.
	 */
	        spectrum.setDomainMin(domainMin);
	        spectrum.setDomainMax(domainMax);
	        
	/* Computing functions at init time to avoid extra transient artifacts after rendering, caused by MI rounding.
	 * Useful for creating the final spectrum, that will be used for rendering only.
	 */
	        spectrum.computeFunctionScale();
        } // spectrum==null

        // Progress also reaches 1 when the cached spectrum is returned without work.
        progress = 1f;
        return spectrum;
    }
	
	/**
	 * Estimates vicinal coupling constants trough rotatable single bonds.
	 * @param couplingConstants triangular array that receives the estimated coupling constants
	 */
	private void estimateVicinalJs(double[][] couplingConstants) {
	    // angle of a rotation step (3 conformations of a C2H bond, if barrier is low)
	    final double ROT_ANGLE = Math.toRadians(120.0);
	    // R*T in J/mol
	    final double RT = 2494.2;
	    final double KCAL_TO_JOULE = 4184;
	    
	    // Cleaning and rotation move coordinates, so they run on a clone. Atom indices from the
	    // clone are written straight into couplingConstants, which is sized from molecule.
	    Molecule molClone = molecule.cloneMolecule();
	    // Rings and bonds are taken before cleaning and used for all bonds below.
	    int[][] rings = molClone.getCSSR();
	    MolBond[] bonds = molClone.getBondArray();
	    
	    // If 3D cleaning fails, no coupling is set and all entries stay 0.
	    boolean isCleaned = Cleaner.clean(molClone, 3, "c30");
	    if (!isCleaned) {
	        return;
	    }
	
	    Geometry geom = new Geometry();
	    geom.setMolecule(molClone);
	    
	    DihedralRotator rotator = new DihedralRotator(molClone);
	    
	    for (MolBond bond : bonds) {
	        MolAtom atom1 = bond.getAtom1();
	        MolAtom atom2 = bond.getAtom2();
	        int ind1 = molClone.indexOf(atom1); 
	        int ind2 = molClone.indexOf(atom2);
	        int atNo1 = atom1.getAtno();
	        int atNo2 = atom2.getAtno();
	        // Number of H-H pairs across the bond, e.g. CH3-CH2 gives 3 * 2 = 6.
	        int countJ = atom1.getExplicitHcount() * atom2.getExplicitHcount();
	        
	        // TODO: heteroatoms, noncarbon H...
	        if (atNo1 == CAtNo && atNo2 == CAtNo && countJ > 0) {
	            
	            // The arrays are sized by explicit H count but filled from hydrogen ligands, so
	            // the two counts must agree.
	            int[] indexH1 = new int[atom1.getExplicitHcount()];
	            int[] indexH2 = new int[atom2.getExplicitHcount()];
	            int count = 0;
	                        
	            MolAtom[] ligands1 = atom1.getLigands();
	            for (MolAtom ligand : ligands1) {
	                if (ligand.getAtno() == 1) {
	                    indexH1[count] = molClone.indexOf(ligand);
	                    count++;
	                }
	            }
	            count = 0;
	            MolAtom[] ligands2 = atom2.getLigands();
	            for (MolAtom ligand :ligands2) {
	                if (ligand.getAtno() == 1) {
	                    indexH2[count] = molClone.indexOf(ligand);
	                    count++;
	                }
	            }
	            
	            // Estimation requires rotatability.
	            if (isRotatableBond(molClone,bond,rings)) {
	                double partFunc = 0.0;
	                double[][] individualJs = new double[indexH1.length][indexH2.length];
	                double refEnergy = Double.POSITIVE_INFINITY;
	                // full 360 degree rotation in three 120 degree steps
	                for (int i = 0; i < 360/120; i++) {
	                    geom.setMolecule(molClone);
	                    geom.calculateDreidingEnergy();
	                    double energy = geom.dreidingEnergy();
	                    if (energy < refEnergy) {
	                        // Rescale the sums so they stay relative to the lowest energy so far.
	                        double scale = Math.exp(-(refEnergy - energy)*KCAL_TO_JOULE/RT);
	                        partFunc *= scale;
	                        for (double[] row : individualJs) {
	                            for (int k = 0; k < row.length; k++) {
	                                row[k] *= scale;
	                            }
	                        }
	                        refEnergy = energy;
	                    }
	                    // The Dreiding energy above the lowest one so far, in kcal/mol, is turned
	                    // into J/mol and divided by RT, e.g. 1 kcal/mol gives exp(-1.678), about 0.19.
	                    double boltzmannFactor = Math.exp(-(energy - refEnergy)*KCAL_TO_JOULE/RT);
	                    partFunc += boltzmannFactor;
	                    for (int j = 0; j < individualJs.length; j++) {
	                        for (int k = 0; k < individualJs[j].length; k++) {
	                            double dihedral = geom.dihedral(indexH1[j],ind1,ind2,indexH2[k]);
	                            individualJs[j][k] += karplus(dihedral)*boltzmannFactor;
	                        }
	                    }
	                    // The first hydrogen on each side defines the dihedral that is rotated;
	                    // the other hydrogens move with it.
	                    rotator.rotateBy(ROT_ANGLE,indexH1[0],ind1,ind2,indexH2[0]);    
	                }
	                // Sum Js at averaged conformations and divide by the number of Js. Now only if
	                // that number is constant. Otherwise, there should be some more weighting: 
	                // e.g. half of a CH3-CH group.
	                
	                // Averaging at equilibrium conformation would be more precise, but because of the
	                // approximated boltzman factor (just one estimated dihedral energy for all Js) 
	                // this would have just a nominal effect on the estimated coupling constant.
	                double J = 0.0;
	                // Dividing by the partition function gives Boltzmann-averaged Js. Their mean
	                // over countJ pairs is then given to every H pair across the bond.
	                for (int i = 0; i < individualJs.length; i++) {
	                    for (int j = 0; j < individualJs[i].length; j++) {
	                        individualJs[i][j] /= partFunc;
	                        J += individualJs[i][j]; 
	                    }
	                }
	                J /= countJ;
	                
	                for (int i = 0; i < indexH1.length; i++) {
	                    for (int j = 0; j < indexH2.length; j++) {
	                        // Store each pair at [larger-1][smaller] to match the triangular
	                        // layout.
	                        if (indexH1[i] < indexH2[j]) {
	                            couplingConstants[indexH2[j]-1][indexH1[i]] = J;
	                        } else if (indexH1[i] > indexH2[j]) {
	                            couplingConstants[indexH1[i]-1][indexH2[j]] = J;
	                        }
	                    }
	                }
	            } else {
	                // a non-rotatable bond. 
	                for (int i = 0; i < indexH1.length; i++) {
	                    for (int j = 0; j < indexH2.length; j++) {
	                        double dihedral = geom.dihedral(indexH1[i],ind1,ind2,indexH2[j]);
	                        // Snap nearly eclipsed or antiperiplanar angles to exact values, e.g.
	                        // karplus(0) = 8.06 Hz and karplus(180) = 10.26 Hz.
	                        if (Math.abs(dihedral) < DIHEDRAL_THRESHOLD1) {
	                            dihedral = 0;
	                        }
	                        if (Math.abs(dihedral) > DIHEDRAL_THRESHOLD2) {
	                            if (dihedral > 0) {
	                                dihedral = 180;
	                            } else {
	                                dihedral = -180;
	                            }
	                        }
	                        
	                        double J = karplus(dihedral);
	                        if (indexH1[i] < indexH2[j]) {
	                            couplingConstants[indexH2[j]-1][indexH1[i]] = J;
	                        } else if (indexH1[i] > indexH2[j]) {
	                            couplingConstants[indexH1[i]-1][indexH2[j]] = J;
	                        }
	                    }
	                }
	            }
	        }
	    }
	}
	
	/**
	 * Returns true if the given bond can be rotated at ordinary temperatures.
	 * @param mol the molecule
	 * @param bond the bond to examine
	 * @param rings rings of the molecule
	 * @return true if the given bond can be rotated at ordinary temperatures
	 */
	private boolean isRotatableBond(Molecule mol, MolBond bond, int[][] rings) {
	    int ind1 = mol.indexOf(bond.getAtom1());
	    int ind2 = mol.indexOf(bond.getAtom2());
	    // at the moment only single bonds
	    if (bond.getType() == MolBond.SINGLE) {
	        for (int i = 0; i < rings.length; i++) {
	            boolean isRingAtom1 = false;
	            boolean isRingAtom2 = false;
	            for (int j = 0; j < rings[i].length; j++) {
	                if (rings[i][j] == ind1) {
	                    isRingAtom1 = true;
	                }
	                if (rings[i][j] == ind2) {
	                    isRingAtom2 = true;
	                }
	            }
	            if (isRingAtom1 && isRingAtom2) {
	                return false;
	            }
	        }
	        return true;
	    } else {
	        return false;
	    }   
	}
	
	/**
	 * Returns the J coupling constant by a dihedral angle.
	 * @param dihedral the dihedral angle in degrees
	 * @return the J coupling constant
	 */
	private double karplus(double dihedral) {
	    final double A = 7.76;
	    final double B = -1.10;
	    final double C = 1.40;
	
	    double cosDihedral = Math.cos(Math.toRadians(dihedral));
	    // Karplus relation J = A cos^2 + B cos + C in Hz, e.g. 90 degrees gives C = 1.40 Hz.
	    double J = A * Math.pow(cosDihedral,2.0) + B*cosDihedral + C;
	
	    return J;
	}

	@Override
	public boolean isLicensed() {
		return LicenseHandler.getInstance().isLicensed("NMR Predictor", null);
	}
	
	private void checkLicense() throws LicenseException {
		LicenseHandler.getInstance().checkLicense("NMR Predictor", null);
	}

	// NMR Predictor iface
	public void setLicenseEnvironment(String environment) {}
	
	public float getProgress() {
		return progress;
	}
	
	public CalculatorFormatter getFormatter() {
    	return new CalculatorFormatter() {
	        @Override
            protected String convertSingle(Object t) {
	        	return getAsString(t);
	        }
	        @Override
	        public boolean needHeader() {
	        	return false;
	        }
	        private String getAsString(Object t) {
        		if (t instanceof NMRSpectrum) {
			        try {
			            // "jcamp" in any case gives JCAMP-DX text; any other value is used as a
			            // molecule export format.
			            if (format.equalsIgnoreCase("jcamp")) {
				            return NMRExporter.exportToJcampDX((NMRSpectrum)t);
				        } else {
				        	return MolExporter.exportToFormat(NMRExporter.exportToMol((NMRSpectrum)t),format);
				        }
				    } catch (IOException e) {
					    // On an export error the spectrum's toString() is returned instead of
					    // throwing.
					    return t.toString();
				    }
        		}
        		return t.toString();
	        }
	    };
	}
	
	@Override
	public void setLogger(CalculatorLogger logger) {
	    this.logger = logger;
	}

}
