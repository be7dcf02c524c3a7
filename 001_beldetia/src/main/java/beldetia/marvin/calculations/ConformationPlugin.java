/*
 * Finds low-energy conformations of a single-fragment molecule. run() builds a molecular-dynamics
 * structure source from the plugin's settings and chooses a force field. It then drives a
 * ConformationMatch over either that source or structures loaded from a file, and caches the
 * matched conformations. getConformations and getResultMolecules call run() only when nothing is
 * cached, and setMol clears that cache. main is a command-line driver that starts a worker thread
 * on the plugin for each input molecule. It polls the volatile cm field that run() assigns and
 * writes partial results as SDF while the search is still going.
 */
package beldetia.marvin.calculations;

import beldetia.formats.MolExporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modelling.gui.MoleculeLoader;
import beldetia.marvin.modelling.gui.StructureStream;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.newmd.MD;
import beldetia.marvin.modelling.newmd.MDSettings;
import beldetia.marvin.modelling.struc.ConformationMatch;
import beldetia.marvin.modelling.struc.ConformationStream;
import beldetia.marvin.modelling.util.Canceller;
import beldetia.marvin.modelling.util.RunClass;
import beldetia.marvin.modelling.util.TimeoutCancellerImpl;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.Callable;

/**
 * Plugin class for ConformationMatch
 */

public class ConformationPlugin extends CalculatorPlugin implements Callable {

    /**
     * Input molecule; run() accepts null only when conformationInput is set.
     */
    private Molecule mol = null;

    /**
     * Passed to cm as its energy window; main replaces the default with positive infinity unless
     * -energywindow is given.
     */
    private double energyWindow = 5.0;

    private double lowestEnergy = 0.0;

    /**
     * Reference match limit for automatic mode: the count limit is scaled by
     * matchLimit/baseMatchLimit.
     */
    private final double baseMatchLimit = 0.4;

    /**
     * Passed to cm as its match limit; the usage text describes it as the RMS limit between
     * resulting conformations.
     */
    private double matchLimit = baseMatchLimit;

    /**
     * Starting count limit; in automatic mode with an input molecule, run() overwrites it with ten
     * times the atom count.
     */
    private int countLimit = 100;

    private boolean automatic = false;

    /**
     * Force field handed to cm; when still null at run time, it is chosen from ffNAme.
     */
    private ForceField ff = null;

    /**
     * "mmff94" selects MMFF94 and MD force field type 2; any other value selects Dreiding and type
     * 0.
     */
    private String ffNAme = "cxn";

    /**
     * run() overwrites this with a new MD on every call; in file mode cm reads its own
     * ConformationStream instead of this stream.
     */
    private StructureStream ss = null;

    /**
     * Cached result of the last run; null means not computed yet, and setMol resets it to null.
     */
    private Molecule[] conformations = null;

    private int conformationCount = 0;

	/**
	 * Written by run() on the worker thread and polled by main's thread; volatile makes the new
	 * reference visible to the poller.
	 */
	private volatile ConformationMatch cm = null;

    /**
     * Selects conformer mode (optimized structures); main rejects it together with raw.
     */
    private boolean opt = false;

	private boolean raw = false;

	/**
	 * Set by -ci and forwarded to cm; it lets main proceed without a positional input molecule.
	 */
	private boolean hasConformations = false;

	/**
	 * File name of pre-made structures; when set, run() matches those instead of MD output.
	 */
	private String conformationInput = null;

	/**
	 * Optional external canceller checked by run() before and after matching; null skips both
	 * checks.
	 */
	private Canceller canceller = null;

	/**
	 * Also pushed into a live cm by its setter, so the cap can change mid-run.
	 */
	private int maxNumberOfConformations = Integer.MAX_VALUE;

	/**
	 * Milliseconds: 15*60*1000 = 900000. setTimeLimit takes seconds, so main's setTimeLimit(900L)
	 * stores the same value.
	 */
	private long timeLimit = 15*60*1000;

	/**
	 * Values above zero print diagnostics to standard error; each -v adds one.
	 */
	private int verboseLevel = 0;

	/**
	 * coolinternals and naturals are copied into MDSettings by run().
	 */
	private boolean coolinternals = true;

	private boolean naturals = true;

	private double temperature = 900; // in Kelvins

	private double timestep = 0.5; // in femtoseconds

	private int termostat = 1;

    @Override
	public String getProductName() {
        return "ConformationPlugin";
    }

    /**
     * Routes through setMol, so any cached conformations are dropped.
     */
    @Override
    protected void setInputMolecule(Molecule mol) throws PluginException {
        setMol(mol);
    }

    /**
     * Builds the MD source, validates the input, configures cm and runs it on the calling thread.
     * It returns false when cancelled early or when no conformations were found.
     */
    @Override
    public boolean run() throws PluginException {

		// Create MD as the structure source

		MDSettings mdsettings = new MDSettings();
        // The numeric type code must agree with the force field object chosen below from the same
        // name.
        if ("mmff94".equals(ffNAme))
            mdsettings.setForceFieldType(2);
        else
            mdsettings.setForceFieldType(0);

        mdsettings.setNaturals(isNaturals());
        mdsettings.setCoolInternals(isCoolinternals());

        mdsettings.setStepSize(getTimestep());
		mdsettings.setTemperature(getTemperature());
		// The thermostat time constant is fixed here and is not taken from a field.
		mdsettings.setThermostatTimeConstant(10.0);
		mdsettings.setCoolInternals(coolinternals);
        mdsettings.setNaturals(naturals);

        MD md = new MD(mdsettings,mol);
		// Nested ifs: the method returns early only when the MD has a canceller and it is already
		// cancelled.
		if (md.getCanceller() != null)
		if (md.getCanceller().isCancelled())
			return false;
		// Replaces any stream set before run(), including the one main builds for -ci.
		setStructureStream(md);

		if (isAutomatic() && mol != null) {
            // Ten structures per atom, so 25 atoms give 250. In automatic mode with an input
            // molecule this replaces any value given with -countlimit.
            setCountlimit(mol.getAtomCount() * 10);
        }
		// Braceless nesting: the else pairs with the inner if, so a force field is only created
		// when none is set.
		if (ff == null)
		if (ffNAme.equals("mmff94"))
			setFf(new MMFF94());
		else
			setFf(new Dreiding());

		if (ss == null)
			throw new PluginException(
					"Structure source (like MD) is not given for ConformationPlugin.");
		// Throws only when both the molecule and the conformation file are missing.
		if (mol == null)
		if (conformationInput == null)
			throw new PluginException(
					"Input molecule is not given for ConformationPlugin.");

        // A molecule reporting more than one fragment is rejected before matching starts.
        if (mol != null)
            if (mol.getFragCount(0) > 1)
                throw new PluginException(
				"Conformation plugin works only for single fragment molecules.");

        // In file mode the structures come from a new ConformationStream over the file; otherwise
        // cm reads the MD. mol may be null in file mode.
        if (getConformationInput() != null)
			cm = new ConformationMatch(new ConformationStream(new MoleculeLoader(conformationInput)),mol);
		else
			cm = new ConformationMatch(ss,mol);
		cm.setFf(getFf());

		// A local canceller shadows the field; it enforces getTimeLimit() milliseconds and is
		// reset so the clock starts now.
		Canceller canceller = new TimeoutCancellerImpl(getTimeLimit());
		canceller.reset();
		if (getVerboseLevel()>0)
			System.err.println("Set canceller with time limit: "+getTimeLimit());

		cm.setHasConformations(hasConformations);

		if (getVerboseLevel()>0) {
			// verbose
			System.err.println("Forcefield is: "+ffNAme);
			if (getFf() != null) System.err.println("Forcefield class is: "+ff.getClass().getName());
			System.err.println("Energy window: "+energyWindow);
			if (isOpt()) {
				System.err.println("Conformations will be optimized, conformer mode.");
			} else {
				System.err.println("Conformations won't be optimized, conformation mode.");
			}
			if (automatic)
				System.err.println("Count limit will be set automatically.");
			else
				System.err.println("Maximum count limit is: "+getCountlimit());
			System.err.println("Maximum number of conformations is "+getMaxNumberOfConformations());
		}

		// Same fallback as above, repeated after the verbose output; it only acts if ff is still
		// null.
		if (getFf() == null)
		if ("mmff94".equals(ffNAme))
			setFf(new MMFF94());
		else
			setFf(new Dreiding());

        cm.setFf(getFf());

		cm.setEnergyWindow(getEnergyWindow());
		cm.setOpt(isOpt());
		cm.setHasConformations(hasConformations);
		cm.setAutomatic(automatic);
		// The field canceller is handed to cm first; the timeout canceller is handed over after
		// it.
		cm.setCanceller(getCanceller());
		cm.setMaxNumberOfConformations(maxNumberOfConformations);
		cm.setCanceller(canceller);

		// Example: 25 atoms give countLimit 250; with matchLimit 0.8 the limit becomes
		// round(250*0.8/0.4) = 500, and with 0.4 it stays 250.
		if (automatic) {
			System.err.println("Use automatic count stop criteria.");
			long limit = Math.round(getCountlimit()*(matchLimit/baseMatchLimit));
			cm.setCountLimit(limit);
		} else {
			cm.setCountLimit(getCountlimit());
		}

        cm.setMatchLimit(getMatchLimit());

		// Checks the field canceller, not the local timeout one; null skips the check.
		if (getCanceller() != null)
		if (getCanceller().isCancelled())
			return false;

        // Blocks until matching ends; meanwhile main's thread drains partial results through
        // cm.getRemainingConformations().
        cm.run();
		System.err.println("CM finished.");
        conformations = cm.getConformations();
		// Cancellation is only logged here; whatever cm collected is still returned below.
		if (getCanceller() != null)
		if (getCanceller().isCancelled())
			System.err.println("Run cancelled.");

        // Null or empty results make run() return false; a null left in conformations makes the
        // next getConformations call run again.
        if (conformations == null || conformations.length <1) {
			System.err.println("There are no available conformations.");
            return false;
        }
        if (conformations != null)
			System.err.println("Run finished, # of conformations is "+conformations.length);
        return true;
    }

    /**
     * Returns the mol.
     * @return Molecule
     */
    public Molecule getMol() {
        return mol;
    }

    /**
     * Sets the mol.
     * @param mol The mol to set
     */
    public void setMol(Molecule mol) {
        // Clearing the cache forces the next getConformations call to recompute for the new
        // molecule.
        this.mol = mol;
        conformations = null;
    }

    /**
     * Returns the energyWindow.
     * @return double
     */
    public double getEnergyWindow() {
        return energyWindow;
    }

    /**
     * Sets the energyWindow.
     * @param energyWindow The energyWindow to set
     */
    public void setEnergyWindow(double energyWindow) {
        this.energyWindow = energyWindow;
    }

    /**
     * Returns the lowest energy of a conformation for the energy window.
     * @return double
     */
    public double getLowestEnergy() {
        return lowestEnergy;
    }

    /**
     * Sets the lowest energy of a conformation for the energy window.
     * @param lowestEnergy The lowest energy to set
     */
    public void setLowestEnergy(double lowestEnergy) {
        this.lowestEnergy = lowestEnergy;
    }

    /**
     * Reads the same field as getCountLimit.
     */
    public int getCountlimit() {
        return countLimit;
    }

    /**
     * Sets the countlimit.
     * @param countlimit The countlimit to set
     */
    public void setCountlimit(int countlimit) {
        this.countLimit = countlimit;
    }

    /**
     * Returns the automatic.
     * @return boolean
     */
    public boolean isAutomatic() {
        return automatic;
    }

    /**
     * Sets the automatic.
     * @param automatic The automatic to set
     */
    public void setAutomatic(boolean automatic) {
        this.automatic = automatic;
    }

    /**
     * Returns the ff.
     * @return ForceField
     */
    public ForceField getFf() {
        return ff;
    }

    /*
	 * Sets the force field.
	 *
	 * @param ff
	 *            ForceField
	 */
    public void setFf(ForceField ff) {
		// A null argument throws NullPointerException at this log line, before anything is
		// assigned.
		System.err.println("Set ff to: "+ff.getClass().getName());
        this.ff = ff;
    }

	/*
	 * Sets the force field name.
	 *
	 * @param ffName
	 *            ForceField name
	 */
	public void setFf(String ffName) {
		System.err.println("Set ffName to: "+ffName);
		// Only the name changes; a force field object already set stays in use, because run()
		// consults the name only when ff is null.
		ffNAme = ffName;
	}

    /**
     * Returns the ss.
     * @return StructureStream
     */
    public StructureStream getStructueStream() {
        return ss;
    }

    /**
     * Sets the ss.
     * @param ss The ss to set
     */
    public void setStructureStream(StructureStream ss) {
        this.ss = ss;
    }

    /**
     * Parses options into a plugin, then handles one molecule per pass. Each pass starts a worker
     * thread and streams new conformations about every two seconds. Once the thread ends it writes
     * the leftovers and closes or flushes the output.
     */
    public static void main(String[] args) throws PluginException {

		// Handed to cm via setSpeedLevel once cm exists.
		int speedLevel = 0;

        ConformationPlugin cp = new ConformationPlugin();

		String usage = "Usage:\n"+
			"ConformationPlugin [options] <input_molecule>\n"+
			"\toptions are:\n"+
			" General options:\n"+
			"\t-v               \t:\tincrease verbose level\n"+
			"\t-help           \t:\tPrint this help message\n"+
			"\t-o <filename>\t\t:\toutput file in SDF format\n"+
			"\t-ci <filename>\t\t:\tthe structures are taken from file \"filename\", no simulation\n"+
			"\t-mc <num>       \t:\tmaximum number of conformations\n"+
			"\t-timelimit <num>\t:\ttime limit in seconds\n"+
			" Selection options:\n"+
			"\t-raw        \t\t:\tno selection, results trajectory\n"+
			"\t-matchlimit <num>\t:\tthe RMS limit between resulting conformations is num\n"+
			"                           If -raw is set use simple pairwise fit\n"+
			"\t-energywindow <num>\t:\tSet the energy window for allowed conformations or conformers\n"+
			"\t-opt\t    \t\t:\toptimize, results conformers\n"+
			"\t-countlimit <num>\t:\tSet the starting limit of the number of structures to evaluate\n"+
			"\t-auto           \t:\tAdjust count limit automatically\n"+
			" Simulation options\n"+
			"\t-dt              \t:\tStep size in femtoseconds\n"+
			"\t-T <num>          \t:\tSimulation temperature in Kelvin is num\n"+
			"\t-dc             \t:\tdisable cooling, the default is enable intenal coordinate cooling\n"+
			"\t-ric\t\t       \t:\tUee redundant internal coordinates for cooling instead of non-redundant natural internals\n"+
			"\t-ff [mmff94|cxn]\t:\tForcefield: use MMFF94 or BeldeTia version of the DREIDING forcefield";

		String outname = null;

        // Command-line defaults: an unlimited energy window and a 900 second limit, stored as
        // 900000 ms.
        cp.setEnergyWindow(Double.POSITIVE_INFINITY);
		cp.setMatchLimit(cp.matchLimit);
		cp.setCountlimit(cp.countLimit);
		cp.setTimeLimit(900L);

		Vector<String> argV = new Vector<String>();

        // Options with a value advance i past it; anything unrecognised is kept as an input file
        // name.
        for (int i=0;i<args.length;i++) {
			String arg = args[i];
			if (arg.equals("-matchlimit")) {
				i++;
				cp.setMatchLimit(Double.parseDouble(args[i]));
			} else if (arg.equals("-mc")) {
				i++;
				cp.setMaxNumberOfConformations(Integer.parseInt(args[i]));
			} else if (arg.equals("-v")) {
				cp.verboseLevel++;
			} else if (arg.equals("-dc")) {
				cp.setCoolinternals(false);
			} else if (arg.equals("-ric")) {
				cp.setNaturals(false);
			} else if (arg.equals("-help")) {
					System.err.println(usage);
					System.exit(0);
			} else if (arg.equals("-auto")) {
				cp.setAutomatic(true);
			} else if (arg.equals("-countlimit")) {
				i++;
				cp.setCountlimit(Integer.parseInt(args[i]));
			} else if (arg.equals("-T")) {
				i++;
                cp.setTemperature(Double.parseDouble(args[i]));
            } else if (arg.equals("-dt")) {
                i++;
                cp.setTimestep(Double.parseDouble(args[i]));
            } else if (arg.equals("-energywindow")) {
				i++;
				cp.setEnergyWindow(Double.parseDouble(args[i]));
			} else if (arg.equals("-opt")) {
				// -raw and -opt exclude each other: whichever comes second throws.
				if (cp.isRaw()) {
						System.err.println("Ambigous options -raw and -opt.");
						throw new PluginException("Ambigous options.");
				}
				cp.setOpt(true);
			} else if (arg.equals("-raw")) {
				if (cp.isOpt()) {
						System.err.println("Ambigous options -raw and -opt.");
						throw new PluginException("Ambigous options.");
				}
                cp.setRaw(true);
			} else if (arg.equals("-o")) {
                i++;
                outname = args[i];
            } else if (arg.equals("-ci")) {
				i++;
				// Written directly to the fields; hasConformations lets the run proceed without a
				// positional input.
				cp.conformationInput = args[i];
				cp.hasConformations = true;
			} else if (arg.equals("-timelimit")) {
				i++;
				long timeLimit = Long.parseLong(args[i]);
				cp.setTimeLimit(timeLimit);
			} else if (arg.equals("-speed")) {
				i++;
				speedLevel = Integer.parseInt(args[i]);
			} else if (arg.equals("-ff")) {
				i++;
				String ff = args[i];
				// Only "mmff94" (any case) changes the name; any other value keeps the current
				// name, "cxn" by default.
				if (ff.equalsIgnoreCase("mmff94"))
					cp.ffNAme = "mmff94";
				System.err.println("FF is: "+cp.ffNAme);
			} else {
				argV.addElement(args[i]);
			}
		}

		args = new String[argV.size()];
        args = argV.toArray(args);

		// Needs either an input file or -ci; otherwise the usage text is printed and main returns.
		if ( (args.length == 0) && (! cp.hasConformations()) ) {
			System.err.println(usage);
			return;
		}

        ConformationStream css = null;
		if (cp.getConformationInput() != null) {
			css = new ConformationStream(
							new MoleculeLoader(cp.getConformationInput()));
			try {
				ForceField ff;
				if (cp.ffNAme.equals("mmff94"))
					ff = new MMFF94();
				else
					ff = new Dreiding();

				// Choosing the force field up front in file mode means the per-molecule fallback
				// below finds it already set.
				cp.setFf(ff);
			} catch(Exception e1){e1.printStackTrace();}
		 }

		MoleculeLoader ml = null;

		// ml stays null without positional arguments, and then the loop below runs exactly once
		// with mol null.
		if (args != null)
		if (args.length > 0)
			ml = new MoleculeLoader(args);

		int count = 0;
		// count == 0 forces the first pass; later passes continue while the loader has more
		// molecules.
		while ((count == 0 || (ml != null && ml.hasNext()))) {

			count++;
			Molecule mol = null;

			if (ml != null) {
				mol = ml.next();
				cp.setInputMolecule(mol);
			}

			try {
			if (cp.getFf() == null)
			if ("mmff94".equals(cp.ffNAme))
				cp.setFf(new MMFF94());
			else
				cp.setFf(new Dreiding());

			} catch (Exception e1){e1.printStackTrace();}

			if (css != null) {
				cp.setStructureStream(css);
			}

			cp.setMatchLimit(cp.matchLimit);

			if (cp.getVerboseLevel()>0) {
				System.err.println("Set match limit to "+cp.matchLimit);
				System.err.println("Set count limit to "+cp.countLimit);
				System.err.println("Set speed level to "+speedLevel);
				System.err.println("Forcefield class is:"+cp.getFf().getClass().getName());
			}

			// The calculation runs on its own thread while this thread polls cm and streams
			// partial results. The previous molecule's cm is dropped, so the wait below is for
			// this molecule's.
			cp.cm = null;
			// cm was cleared just above, so the wait below only ends on the cm created for this
			// molecule or on the thread dying.
			Thread cpThread = new Thread(new RunClass(cp));
			cpThread.start();
			System.err.println("ConformationPlugin thread has been started.");
			MolExporter me = null;

			if (outname == null) {
				// output to standard output
				try {
					me = new MolExporter(System.out,"sdf");
				} catch (MolExportException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				try {
					// One file per molecule: with -o out, the second molecule goes to out_2.sdf.
					me = new MolExporter(new FileOutputStream(outname+"_"+count+".sdf"),"sdf");
				} catch (MolExportException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (cp.getVerboseLevel() > 0) {
				if (outname == null)
					System.err.println("Output results to standard output.");
				else
					System.err.println("Output results to "+outname+"_"+count+".sdf");
			}

			// check if ConformationPlugin thread is started yet
			while (cpThread.getState() == Thread.State.NEW) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {e.printStackTrace();}
				if (! cpThread.isAlive()) {
					throw new UnsupportedOperationException("Unconditional deadlock. Thread exit.");
				}
				System.exit(-1);
			}

			// wait for initialization of ConformationMatch
			System.err.println("Entering main \"getRemainingConformations\" loop.");
			// cm is assigned by run() on the worker thread. Until then there is nothing to poll.
			// A run() that fails before assigning it ends the thread, and this molecule is skipped.
			while(cp.cm == null && cpThread.isAlive()){
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {e.printStackTrace();}
			}
			// No cm means run() ended before creating it; the exporter is released and the next
			// molecule starts.
			if (cp.cm == null) {
				System.err.println("# "+count+"\tConformation plugin thread failed.");
				try {
					// Standard output is only flushed, so later molecules can still write to it.
					me.close(outname == null ? MolExporter.C_FLUSH : MolExporter.C_CLOSE_STREAM);
				} catch (IOException e) {
					e.printStackTrace();
				}
				continue;
			}

			// set delay between molecules taken from the internal pool
			if (cp.cm != null) {
				System.err.println("Call cp.cm.setSpeedLevel("+speedLevel+").");
				cp.cm.setSpeedLevel(speedLevel);
			}

			// main loop
			System.err.println("Entering main \"getRemainingConformations\" loop.");

			// Each pass sleeps 1000 ms before fetching and 990 ms after, so results appear roughly
			// every two seconds while the worker lives.
			while(cpThread.isAlive()) {

				System.err.println("We are in main \"getRemainingConformations\" loop.");

				if (cp.cm != null) {
					System.err.println("Call getRemainingConformations()");

					// wait for a second before retrieving
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {e1.printStackTrace();}

					// get, output and delete actual results
					Molecule[] confs = cp.cm.getRemainingConformations();

					if (confs.length > 0)
						System.err.println("Number of new conformations is "+confs.length);

					for (int i=0;i<confs.length;i++) {
						System.err.print(".");
						try {
							Molecule m = confs[i];
							me.write(m);
						} catch (MolExportException e) {
							e.printStackTrace();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} else {
					System.err.print("cm is null!");
				}

				// wait before the next poll
				System.err.print("!");
				try {
				    Thread.sleep(990);
				} catch (InterruptedException e) { e.printStackTrace(); }
			}

			// Thread is dead, output last results
			System.err.println("Conformation plugin thread is dead.");
			// Collects what the worker produced between the last poll and its end.
			Molecule[] confs = cp.cm.getRemainingConformations();
			try {
				String mName = "Null";
				if (mol != null) mName = mol.getName();
				// getConformationCount goes through getConformations, which reruns run() on this
				// thread if the worker left conformations null. mol is null in -ci mode, so the
				// name prints as "Null".
				System.err.println("# "+count+"\tConformations: "+cp.getConformationCount()+"\t Name: "+mName);
				for (int i = 0; i < confs.length; i++) {
					Molecule m = confs[i];
					me.write(m);
				}
				// the molecule's own file is closed, standard output only flushed
				me.close(outname == null ? MolExporter.C_FLUSH : MolExporter.C_CLOSE_STREAM);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (MolExportException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} // all the loops are done
    }

    /**
     * Lazy accessor: run()'s boolean is ignored, and the result can still be null when cm returned
     * none.
     */
    public Molecule[] getConformations() throws PluginException {

		if (conformations == null)
			run();

        return conformations;
    }

    /**
     * Caches the length of the array from getConformations, which may trigger a full run.
     */
    public int getConformationCount() throws PluginException {
        conformationCount = getConformations().length;
        return conformationCount;
    }

    public void setMatchLimit(double matchLimit) {
        this.matchLimit = matchLimit;
    }

    public double getMatchLimit() {
        return matchLimit;
    }

    @Override
	public Molecule[] getResultMolecules() throws PluginException {
        return getConformations();
    }

	@Override
	public Object call() throws Exception {
		// Returns run()'s boolean boxed, so the plugin can be submitted as a Callable.
		return run();
	}

	public void setOpt(boolean opt) {
		this.opt = opt;
	}

	public boolean isOpt() {
		return opt;
	}

	public void setHasconformations(boolean hasconformations) {
		this.hasConformations = hasconformations;
	}

	public boolean hasConformations() {
		return hasConformations;
	}

	public void setConformationInput(String conformationInput) {
		this.conformationInput = conformationInput;
	}

	public String getConformationInput() {
		return this.conformationInput;
	}

	public void setCanceller(Canceller canceller) {
		this.canceller = canceller;
	}

	public Canceller getCanceller() {
		return canceller;
	}

	public void setMaxNumberOfConformations(int maxNumberOfConformations) {
		this.maxNumberOfConformations = maxNumberOfConformations;
		// Forwarding to a live cm lets another thread change the cap while matching runs.
		if (cm != null)
			cm.setMaxNumberOfConformations(maxNumberOfConformations);
	}

	public int getMaxNumberOfConformations() {
		return maxNumberOfConformations;
	}

	public void setTimeLimit(long timeLimit) {
		// Converts seconds to milliseconds: 900 becomes 900000.
		this.timeLimit = timeLimit*1000L;
	}

	public long getTimeLimit() {
		return timeLimit;
	}

	public boolean isRaw() {
		return raw;
	}

	public void setRaw(boolean raw) {
		this.raw = raw;
	}

	public boolean isCoolinternals() {
		return coolinternals;
	}

	public void setCoolinternals(boolean coolinternals) {
		this.coolinternals = coolinternals;
	}

	public int getVerboseLevel() {
		return verboseLevel;
	}

	public void setVerboseLevel(int verboseLevel) {
		this.verboseLevel = verboseLevel;
	}

	public boolean isNaturals() {
		return naturals;
	}

	public void setNaturals(boolean naturals) {
		this.naturals = naturals;
	}

	public int getCountLimit() {
		return countLimit;
	}

	public void setCountLimit(int countLimit) {
		this.countLimit = countLimit;
	}

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public double getTimestep() {
        return timestep;
    }

    public void setTimestep(double timestep) {
        this.timestep = timestep;
    }

    public int getTermostat() {
        return termostat;
    }

    public void setTermostat(int termostat) {
        this.termostat = termostat;
    }
}
