package beldetia.marvin.plugin;

import beldetia.license.Licensable;
import beldetia.license.LicenseHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Properties;

/**
 * Base of the calculator plugins. A calculation is set up with setParameters and setMolecule,
 * started with run, and read through the result types: getResult gives a value,
 * getResultAsString its text, getResultMolecule the molecule with the results attached.
 * <p>
 * setMolecule checks the molecule, keeps it for display and hands a standardized clone to the
 * plugin through setInputMolecule. Results of the atom domain are indexed by the atoms of the
 * display molecule.
 */
public abstract class CalculatorPlugin implements Licensable {

    /**
     * Result domain of values that belong to single atoms.
     */
    public static final int ATOM = 1;

    /**
     * Result domain of values that belong to the whole molecule.
     */
    public static final int MOLECULE = 2;

    private Molecule displayMolecule = null;
    private Molecule inputMolecule = null;
    /**
     * For each display atom its index in the standardized input molecule, or -1 if
     * standardization removed it.
     */
    private int[] atomIndexMap = new int[0];
    private int doublePrecision = 2;
    private DecimalFormat decimalFormat = createFormat(2);
    protected String licenseEnvironment = "";

    /**
     * The product name under which the license of the plugin is checked.
     */
    public abstract String getProductName();

    /**
     * Takes the standardized molecule to calculate with.
     */
    protected abstract void setInputMolecule(Molecule mol) throws PluginException;

    /**
     * Runs the calculation.
     *
     * @return true on success; getErrorMessage tells what failed otherwise
     */
    public abstract boolean run() throws PluginException;

    /**
     * Reads the plugin's parameters; the base takes the precision only.
     */
    public void setParameters(Properties params) throws PluginException {
        setDoublePrecision(params.getProperty("precision"));
    }

    /**
     * Checks the molecule, keeps it for display and passes a standardized clone on.
     */
    public void setMolecule(Molecule mol) throws PluginException {
        checkMolecule(mol);
        displayMolecule = mol;
        inputMolecule = mol.cloneMolecule();
        MolAtom[] atoms = inputMolecule.getAtomArray();
        standardize(inputMolecule);
        atomIndexMap = new int[atoms.length];
        for (int i = 0; i < atoms.length; i++) {
            atomIndexMap[i] = inputMolecule.indexOf(atoms[i]);
        }
        setInputMolecule(inputMolecule);
    }

    /**
     * Throws for a missing or empty molecule.
     */
    public void checkMolecule(Molecule mol) throws PluginException {
        if (mol == null) {
            throw new PluginException("No input molecule.");
        }
        if (mol.getAtomCount() == 0) {
            throw new PluginException("Empty input molecule.");
        }
    }

    /**
     * Standardizes the clone of the input molecule in place before the calculation; the base
     * changes nothing.
     */
    public void standardize(Molecule mol) {
    }

    public Object[] getResultTypes() {
        return new Object[0];
    }

    public Object getResult(Object type, int index) throws PluginException {
        throw new PluginException("Unknown type: " + type);
    }

    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        if (result instanceof Double) {
            return format((Double) result);
        }
        return String.valueOf(result);
    }

    /**
     * The molecule with the results attached; the base gives the display molecule.
     */
    public Molecule getResultMolecule() throws PluginException {
        return getDisplayMolecule();
    }

    public Molecule[] getResultMolecules() throws PluginException {
        return new Molecule[] {getResultMolecule()};
    }

    public String getErrorMessage() {
        return "";
    }

    public String getTypeString(Object type) {
        return type.toString();
    }

    /**
     * ATOM or MOLECULE.
     */
    public int getResultDomain(Object type) {
        return MOLECULE;
    }

    public int getResultCount(Object type) {
        return getResultDomain(type) == ATOM ? getAtomCount() : 1;
    }

    /**
     * Checks the product license in the license environment set.
     *
     * @throws beldetia.license.LicenseException if it is not licensed
     */
    protected void checkLicense() {
        LicenseHandler.getInstance().checkLicense(getProductName(), licenseEnvironment);
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed(getProductName(), licenseEnvironment);
    }

    public void setLicenseEnvironment(String environment) {
        licenseEnvironment = environment;
    }

    /**
     * Sets the number of decimals of format; null keeps the current value.
     */
    protected void setDoublePrecision(String precision) throws PluginException {
        if (precision == null) {
            return;
        }
        try {
            setDoublePrecision(Integer.parseInt(precision.trim()));
        } catch (NumberFormatException e) {
            throw new PluginException("Invalid precision: " + precision);
        }
    }

    protected void setDoublePrecision(int precision) {
        doublePrecision = Math.max(0, precision);
        decimalFormat = createFormat(doublePrecision);
    }

    public int getDoublePrecision() {
        return doublePrecision;
    }

    private static DecimalFormat createFormat(int precision) {
        StringBuilder pattern = new StringBuilder("0");
        if (precision > 0) {
            pattern.append('.');
            for (int i = 0; i < precision; i++) {
                pattern.append('0');
            }
        }
        return new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    }

    /**
     * Formats a value with the precision set; NaN gives "NaN".
     */
    public String format(double x) {
        if (Double.isNaN(x) || Double.isInfinite(x)) {
            return Double.toString(x);
        }
        return decimalFormat.format(x);
    }

    /**
     * Throws unless type is one of the names in range (case ignored).
     */
    protected void checkType(String type, String[] range) throws PluginException {
        for (String r : range) {
            if (r.equalsIgnoreCase(type)) {
                return;
            }
        }
        throw new PluginException("Invalid result type: " + type);
    }

    /**
     * Atom count of the display molecule.
     */
    protected int getAtomCount() {
        return displayMolecule == null ? 0 : displayMolecule.getAtomCount();
    }

    /**
     * Index in the calculated molecule of the given display atom, or -1 when it has none.
     */
    protected int getAtomIndex(int index) {
        if (index < 0 || index >= atomIndexMap.length) {
            return -1;
        }
        return atomIndexMap[index];
    }

    /**
     * A clone of the molecule given to setMolecule, for attaching results.
     */
    protected Molecule getDisplayMolecule() {
        return displayMolecule == null ? null : displayMolecule.cloneMolecule();
    }

    protected boolean isRgrouped(Molecule mol) {
        return mol instanceof RgMolecule && ((RgMolecule) mol).getRgroupCount() > 0;
    }
}
