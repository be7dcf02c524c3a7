package beldetia.calculations.pka;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.calculator.CalculatorException;
import beldetia.calculator.CalculatorFormatter;
import beldetia.calculator.Command;
import beldetia.calculator.Parameter;
import beldetia.formats.MolExporter;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Calculates microspecies and microspecies distributions for a given molecule at a given pH.
 * <br>
 * Accepts the following command arguments:<br>
 * <table border="1">
 * <tr><th>Parameter name</th><th>Short name</th><th>Default value</th><th>Description</th></tr>
 * <tr><td>pH</td><td>H</td><td>NaN</td><td>microspecies will be calculated at this pH</td></tr>
 * <tr><td>format</td><td>f</td><td></td><td>output format</td></tr>
 * <tr><td>tag</td><td>t</td><td>DISTR[pH=...]</td><td>SDF/MRV tag to store the distribution value</td></tr>
 * </table>
 * Commands provided by this class:
 * <table border="1">
 * <tr><th>Command</th><th>Description</th></tr>
 * <tr><td>mscalculator</td><td>microspecies and microspecies distributions at a given pH</td></tr>
 * <tr><td>majormscalculator</td><td>major microspecies at a given pH</td></tr>
 * </table>
 *
 */
@Parameter(description = "Microspecies Calculator")
public class MicroSpeciesCalculator extends IonizationBasedCalculator {

    private static String PHNOTSET_ERROR_MSG = "Microspecies distribution is calculated only if pH is set.";
    private static String PHSET_ERROR_MSG = "Microspecies are calculated only if pH is not set.";

    /**
     * Set by setMolecule from the input's own bonds. It decides whether dearomIfNeed dearomatizes
     * results, so the output keeps the input's aromatic or Kekulé form.
     */
    private boolean isInputAromatic = false;


    /**
     * Return a new instance of {@link beldetia.calculator.CalculatorFormatter} that specifies the output format for
     * custom commands and methods.
     * @return The {@link beldetia.calculator.CalculatorFormatter} given to the plugin output values.
     */
    public CalculatorFormatter getFormatter() {
        return new CalculatorFormatter() {
            /**
             * Formats a molecule array: without an output format the molecules are fused
             * and converted by super.convert, otherwise they are kept in the given format.
             * @param o The object to convert to the corresponding format
             * @return The given object as a {@link beldetia.calculator.CalculatorFormatter.FormattedResult}.
             */
            public FormattedResult convert(Object o) {
                // An empty Molecule array falls through to the generic branch below, the same as
                // any non-molecule result.
                if (o instanceof Molecule[] && ((Molecule[]) o).length > 0) {
                    Molecule[] mols = (Molecule[]) o;
                    if (format == null) {
                        // Fusing works in place on mols[0]. After this, the first element of the
                        // array also holds the atoms of all the other molecules.
                        Molecule fused = mols[0];
                        for (int i = 1; i < mols.length; i++) {
                            fused.fuse(mols[i]);
                        }
                        return super.convert(fused);
                    } else {
                        return new FormattedResult(mols, format);
                    }
                } else {
                    // Sets the separator on this formatter instance, so it also applies to its
                    // later conversions.
                    this.SEPARATOR = "\n";
                    return super.convert(o);
                }
            }

            /**
             * Exports a molecule result to the output format (smiles by default).
             * If the export fails, the error is logged and an empty string is returned.
             * @param obj The calculation result
             * @return The formatted representation of an object
             */
            protected String convertSingle(Object obj) {
                // Without an output format, single molecules are exported as SMILES.
                String f = format == null ? "smiles" : format;
                if (obj instanceof Molecule) {
                    try {
                        return MolExporter.exportToFormat((Molecule) obj, f);
                    } catch (IOException e) {
                        getLogger().log(molecule, "", new String[]{"Result cannot converted to "
                                + format + " format"});
                        return "";
                    }
                } else {
                    return super.convertSingle(obj);
                }

            }

            @Override
            public boolean needHeader() {
                // A header is only written for fused output. Explicit formats such as sdf carry
                // values as molecule properties instead.
                return format == null;
            }

            @Override
            public String getHeader(String opname) {
                return super.getHeader(opname);
            }
        };
    }


    /* PARAMETERS */

    @Parameter(name = "pH", shortName = "H", description = "microspecies will be calculated at this pH")
    private double pH = Double.NaN;
    /**
     * Used by mscalculator when pH is NaN, then the NaN is restored afterwards.
     */
    private static final double defaultPH = 7.4;

    @Parameter(name = "format", shortName = "f", description = "output format")
    private String format = null;

    @Parameter(name = "tag", shortName = "t", description = "SDF/MRV tag to store the distribution value")
    private String tag = "DISTR[pH=...]";

    private Ionizer simpleIonizer;


    /**
     * Default sampling range for distributions: pH 0 to 14 in steps of 0.2. setProperties passes
     * it to the Ionizer and the PKaLargeModel.
     */
    private double pHUpper = 14;
    private double pHLower = 0;
    private double pHStep = 0.2;

    public double getPH() {
        return pH;
    }

    /**
     * Set the pH at which microspecies distribution collected
     * @param pH The pH value.
     */
    public void setPH(double pH) {
        // invalidate must run before the assignment because it compares the old value with the new
        // one. A change also drops the cached simpleIonizer.
        invalidate(this.pH, pH);
        this.pH = pH;
    }


    protected String getFormat() {
        return format;
    }

    protected void setFormat(String format) {
        this.format = format;
    }

    protected String getTag() {
        // Only the untouched default tag gets the pH substituted, rendered by getFormatter(). A
        // user-supplied tag is returned as is, and so is the default while pH is NaN.
        if (tag.equals("DISTR[pH=...]") && !Double.isNaN(getPH())) {
            return tag.replace("...", getFormatter().format(getPH()).toString());
        } else {
            return tag;
        }
    }

    protected void setTag(String tag) {
        this.tag = tag;
    }

    public double getpHUpper() {
        return pHUpper;
    }

    public void setpHUpper(double pHU) {
        // Each range setter calls setMscalc(true) and then the change check, before storing the
        // new value.
        setMscalc(true);
        invalidate(this.pHUpper, pHU);
        this.pHUpper = pHU;
    }

    public double getpHLower() {
        return pHLower;
    }

    public void setpHLower(double pHL) {
        setMscalc(true);
        invalidate(this.pHLower, pHL);
        this.pHLower = pHL;
    }

    public double getpHStep() {
        return pHStep;
    }

    public void setpHStep(double pHS) {
        setMscalc(true);
        invalidate(this.pHStep, pHS);
        this.pHStep = pHS;
    }


    @Override
    public boolean setMolecule(Molecule molecule) {
        isInputAromatic = false;
        // The loop stops at the first aromatic bond. The flag is computed before super.setMolecule
        // so it reflects the input as given.
        for (int i = 0; i < molecule.getBondCount() && !isInputAromatic; i++) {
            if (molecule.getBond(i).getType() == MolBond.AROMATIC) {
                isInputAromatic = true;
            }
        }

        return super.setMolecule(molecule);
    }

    /**
     * Removes the hydrogen atoms when the calculation molecule is first created.
     * @return The molecule to work on.
     */
    @Override
    protected Molecule getCalcMolecule() {
        // Explicit hydrogens are stripped only when calcMolecule has not been created yet, so
        // later calls do not strip again.
        if (calcMolecule == null) {
            Hydrogenize.removeHAtoms(super.getCalcMolecule());
        }
        return super.getCalcMolecule();
    }

    public int getMsCount() throws CalculatorException {
        // In an overflow calculation the large model's macrospecies take the place of
        // microspecies. The count and distributions then refer to macrospecies.
        return isOverflowCalculation() ? getLargeModel().getMacroSpeciesCount() :
                getIonizer().getMicroSpeciesCount();
    }

    public Molecule getMsMolecule(int msIndex) throws CalculatorException {
        // There is no molecule for an index in the overflow case, so this returns null.
        return isOverflowCalculation() ? null : getIonizer().getMspHMolecule(msIndex);
    }

    public double getSingleMsDistribution(int msIndex) throws CalculatorException {
        // Returns only the first element of the species' distribution array.
        return isOverflowCalculation() ? getLargeModel().getMacroSpeciesDistribution(msIndex)[0] :
                getIonizer().getMspH(msIndex)[0];
    }

    public double[] getMsDistribution(int msIndex)  throws CalculatorException {
        return isOverflowCalculation() ? getLargeModel().getMacroSpeciesDistribution(msIndex) :
                getIonizer().getMspH(msIndex);
    }

    public double[][] getMsDistributions() throws CalculatorException {
        int count = getMsCount();
        // With a count of 0 this yields an empty outer array.
        double[][] distributions = new double[count][];
        for (int i = 0; i < count; i++) {
            distributions[i] = getMsDistribution(i);
        }
        return distributions;
    }

    @Command(
            name = {"mscalculator", "microspeciesdistributioncalculator"},
            description = "Microspecies list with distributions at given pH.",
            example = "test.mol",
            group = Command.Group.PROTONATION,
            exclude = {"d", "m", "P", "i", "x", "L", "T"},
            defaults = "format=sdf:-a pH=7.4"
            )
    public Molecule[] getMsDistribution() {
        // Keeps the caller's pH so it can be restored. A NaN pH is temporarily replaced by 7.4
        // because sorted microspecies need a set pH.
        double ph = getPH();
        if (Double.isNaN(ph)) {
            setPH(defaultPH);
        }
        if (format == null) {
            setFormat("sdf:-a");
        }

        // Entries whose calculation throws stay null in the returned array.
        Molecule[] mols = new Molecule[getMicrospeciesCount()];
        for (int i = 0; i < mols.length; i++) {
            try {
                mols[i] = getSortedMicrospecies(i);
                double distr = getSortedMsDistribution(i);
                mols[i].setProperty(getTag(), getFormatter().format(distr).toString());
            } catch (CalculatorException e) {
                setPH(ph);
                getLogger().log(molecule, "mscalculator", e);
            }
        }
        // Restoring NaN counts as a change under invalidate, so the cached ionizer is rebuilt on
        // the next call.
        setPH(ph);
        return mols;
    }

    @Command(
            name = "majormscalculator",
            description = "Major microspecies at given pH.",
            example = "-H 3.5 -f mol test.mol",
            group = Command.Group.PROTONATION,
            exclude = {"d", "m", "P", "i", "x", "L", "T", "t"})
    public Molecule[] getMicrospecies() {
        // With NaN pH, all microspecies are listed. Otherwise only the single major microspecies
        // at that pH is returned.
        if (Double.isNaN(getPH())) {
            Molecule[] mols = new Molecule[getMicrospeciesCount()];
            for (int i = 0; i < mols.length; i++) {
                try {
                    mols[i] = getMicrospecies(i);
                } catch (CalculatorException e) {
                    getLogger().log(molecule, "majormscalculator", e);
                }
            }
            return mols;
        } else {

            return new Molecule[]{dearomIfNeed(getMajorMicroSpecies(getCalcMolecule(), getPH()))};
        }
    }

    protected TautomerizationPlugin getStandardizationPlugin() {
        // Returns null when tautomerization is not considered. Otherwise the plugin is set for
        // dominant-tautomer distribution.
        if (!considerTautomerization) {
            return null;
        } else {
            TautomerizationPlugin tplugin = new TautomerizationPlugin();
            tplugin.setLicenseEnvironment("LicenseEnvironmentForPartitioningPluginGroup");
            tplugin.setDominantTautomerDistributionCalculation(true);
            return tplugin;
        }
    }

    /**
     * Built lazily and cached until invalidate clears it. The distribution is only computed when a
     * pH is set.
     */
    private Ionizer getSimpleIonizer() {
        if (simpleIonizer == null) {
            simpleIonizer = new Ionizer();
            simpleIonizer.setMolecule(getCalcMolecule());
            simpleIonizer.calcMicroSpecies();
            if (!Double.isNaN(getPH())) {
                simpleIonizer.calcMsDistribution(getPH());
            }
        }
        return simpleIonizer;
    }

    protected void setProperties(Ionizer ionizer) {
        // The base properties go first, then this calculator's pH range.
        super.setProperties(ionizer);
        ionizer.setpHS(pHStep);
        ionizer.setpHL(pHLower);
        ionizer.setpHU(pHUpper);
    }

    protected void setProperties(PKaLargeModel proteinIonization) {
        super.setProperties(proteinIonization);
        proteinIonization.setpHS(pHStep);
        proteinIonization.setpHL(pHLower);
        proteinIonization.setpHU(pHUpper);
    }

    @Override
    protected <T> boolean invalidate(T oldValue, T newValue) {
        // Any change reported by the base class also discards the cached simpleIonizer, so it is
        // rebuilt with the new settings.
        if (super.invalidate(oldValue, newValue)) {
            simpleIonizer = null;
            return true;
        }
        return false;
    }

    /**
     * Returns the i-th (0-based index) microspecies.
     * The microspecies are given in decreasing order of their distribution at the given pH.
     * @param index Index of the microspecies to return.
     * @return The i-th microspecies.
     * @throws CalculatorException Thrown if pH is not set.
     */
    public Molecule getSortedMicrospecies(int index) throws CalculatorException {
        if (Double.isNaN(getPH())) {
            throw new CalculatorException(PHNOTSET_ERROR_MSG);
        } else {
            // The sorted order depends on the distribution at the current pH, so this index is
            // only meaningful for that pH.
            return dearomIfNeed(getSimpleIonizer().getSortedMicroSpecies(index));
        }
    }

    /**
     * Returns the distribution of the i-th sorted microspecies at the given pH.
     *
     * @see #setPH(double)
     * @param index Index of the microspecies.
     * @return The distribution of the microspecies.
     * @throws CalculatorException Thrown if pH is not set.
     */
    public double getSortedMsDistribution(int index) throws CalculatorException {
        if (Double.isNaN(getPH())) {
            throw new CalculatorException(PHNOTSET_ERROR_MSG);
        } else {
            return getSimpleIonizer().getSortedMsDistribution(index);
        }
    }

    /**
     * Returns the microspecies count.
     *
     * @return The microspecies count.
     */
    public int getMicrospeciesCount() {
        return getSimpleIonizer().getMicroSpeciesCount();
    }

    /**
     * Returns the i-th microspecies. Only available if pH is not set.
     *
     * @param index Index of the microspecies.
     * @return The microspecies.
     * @throws CalculatorException Thrown if pH is set.
     */
    public Molecule getMicrospecies(int index) throws CalculatorException {
        // Unsorted access is the opposite case: it needs NaN pH and throws once a pH is set.
        if (!Double.isNaN(getPH())) {
            throw new CalculatorException(PHSET_ERROR_MSG);
        } else {
            return dearomIfNeed(getSimpleIonizer().getMicroSpecies(index));
        }
    }

    /**
     * Returns the major microspecies at the given pH.
     *
     * @return The major microspecies.
     * @throws CalculatorException Thrown if pH is not set.
     * @see #setPH(double)
     */
    public Molecule getMajorMicrospecies() throws CalculatorException {
        if (Double.isNaN(getPH())) {
            throw new CalculatorException(PHNOTSET_ERROR_MSG);
        } else {
            return dearomIfNeed(getMajorMicroSpecies(getCalcMolecule(), getPH()));
        }
    }

    protected Molecule getMajorMicroSpecies(Molecule standardizedMolecule, double pH) {
        Molecule mol = getSimpleIonizer().getMajorMicroSpecies(pH, standardizedMolecule);
        // When the ionizer reports an ion overflow, its result is passed through PKaLargeModel at
        // the same pH.
        if (getSimpleIonizer().getIonOverflowStatus()) {
            mol = new PKaLargeModel().getMajorMicroSpecies(pH, mol);
        }
        return mol;
    }

    protected Molecule dearomIfNeed(Molecule mol) {
        // Dearomatizes in place, and only when the input had no aromatic bonds.
        if (!isInputAromatic) {
            mol.dearomatize();
        }
        return mol;
    }

    /**
     * Returns the charge of the ith macrospecies.
     *
     * @return The charge of the ith macrospecies.
     */
    public int getMacroSpeciesCharge(int msIndex) throws CalculatorException {
        // Always uses the large model, whether or not the calculation overflowed.
        return getLargeModel().getMacroSpeciesCharge(msIndex);
    }

}
