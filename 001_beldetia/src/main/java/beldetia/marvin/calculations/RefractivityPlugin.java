/*
 * Calculates refractivity through a Refractivity object, giving one value for the whole molecule,
 * a per-atom increment ("increments") and a per-atom hydrogen increment ("inch"). setParameters
 * parses a comma-separated type list and the display options, setInputMolecule passes the molecule
 * to Refractivity, and run computes the atomic contributions that every getter then reads. run
 * reports failure through the calculation's critical error flag. getResultMolecule stores
 * molecule-level results as properties and per-atom results as atom extra labels on the display
 * molecule.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.Refractivity;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

public class RefractivityPlugin extends CalculatorPlugin {
    /**
     * Each token of the "type" parameter is passed to checkType together with this list before it
     * is stored.
     */
    private static String[] TYPE_RANGE = new String[]{"refractivity", "increments", "inch"};
    private Object[] types;
    private Refractivity refractivity;
    private boolean inch;

    public RefractivityPlugin() {
        // This is the type list used when setParameters is never called.
        this.types = new Object[]{"refractivity"};
        this.refractivity = null;
        this.inch = false;
        this.refractivity = new Refractivity();
    }

    public String getProductName() {
        return "Refractivity Plugin";
    }

    public void setParameters(Properties params) throws PluginException {
        String chtypes = params.getProperty("type");
        if (chtypes == null) {
            chtypes = "refractivity";
        }

        chtypes = chtypes.toLowerCase();
        StringTokenizer st = new StringTokenizer(chtypes, ",");
        // The array is sized from the token count; for example, "refractivity,increments" gives
        // two slots that are filled in order.
        this.types = new String[st.countTokens()];
        int i = 0;

        while(st.hasMoreTokens()) {
            String token = st.nextToken().toLowerCase();
            this.checkType(token, TYPE_RANGE);
            this.types[i++] = token;
        }

        // When either "inch" or "implh" is "true", an atom's hydrogen increment is appended in
        // parentheses to its "increments" label.
        this.inch = "true".equalsIgnoreCase(params.getProperty("inch")) || "true".equalsIgnoreCase(params.getProperty("implh"));
        String pr = params.getProperty("precision");
        this.setDoublePrecision(pr);
    }

    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);
        // The base class checks run first, and then reactions and molecules with R-groups are
        // rejected.
        if (mol.isReaction()) {
            throw new PluginException("Calculation is not defined for reactions.");
        } else if (this.isRgrouped(mol)) {
            throw new PluginException("Calculation is not defined for molecules with R-groups.");
        }
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        this.refractivity.setMolecule(mol);
    }

    public boolean run() throws PluginException {
        this.checkLicense();
        this.refractivity.calcAtomicRefrac();
        // Success is the negation of the critical error flag, which getErrorMessage also reads.
        return !this.refractivity.getCriticalErrorFlag();
    }

    public String getErrorMessage() {
        return this.refractivity.getCriticalErrorFlag() ? "Inconsistent molecular structure." : "";
    }

    public double getRefractivity() {
        return this.refractivity.getRefractivity();
    }

    public double getRefractivityIncrement(int index) {
        // The displayed atom index is mapped to the calculation's index, and -1 (no counterpart)
        // yields NaN.
        index = this.getAtomIndex(index);
        // Element 1 of the increment array is the atom's own increment, and element 2, read by the
        // next method, is its hydrogen increment.
        return index == -1 ? Double.NaN : this.refractivity.getAtomRefracIncrement(index)[1];
    }

    public double getRefractivityHIncrement(int index) {
        index = this.getAtomIndex(index);
        return index == -1 ? Double.NaN : this.refractivity.getAtomRefracIncrement(index)[2];
    }

    public Object[] getResultTypes() {
        return this.types;
    }

    public String getTypeString(Object type) {
        String typestr = type.toString();
        return typestr.equalsIgnoreCase("refractivity") ? "Refractivity" : typestr;
    }

    public int getResultDomain(Object type) {
        String typestr = type.toString().toLowerCase();
        // Domain 2 marks a single molecule-level value and 1 marks a per-atom value, and
        // getResultMolecule branches on this.
        return typestr.equals("refractivity") ? 2 : 1;
    }

    public int getResultCount(Object type) {
        String typestr = type.toString().toLowerCase();
        // Per-atom types produce one result for each atom, while the molecule-level type produces
        // exactly one.
        return typestr.equals("refractivity") ? 1 : this.getAtomCount();
    }

    public Object getResult(Object type, int index) throws PluginException {
        String typestr = type.toString().toLowerCase();
        if (typestr.equals("refractivity")) {
            return new Double(this.getRefractivity());
        } else if (typestr.equals("increments")) {
            return new Double(this.getRefractivityIncrement(index));
        } else if (!typestr.equals("inch") && !typestr.equals("implh")) {
            throw new PluginException("Unknown type: " + typestr);
        } else {
            return new Double(this.getRefractivityHIncrement(index));
        }
    }

    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        String typestr = type.toString().toLowerCase();
        if (typestr.equalsIgnoreCase("increments")) {
            index = this.getAtomIndex(index);
            if (index == -1) {
                return "";
            } else {
                double[] x = this.refractivity.getAtomRefracIncrement(index);
                // The parenthesized hydrogen part is added only when inch display is on and that
                // increment is nonzero and not NaN; otherwise only the atom's increment is
                // printed.
                return this.inch && x[2] != 0.0 && !Double.isNaN(x[2]) ? this.format(x[1]) + " (" + this.format(x[2]) + ")" : this.format(x[1]);
            }
        } else if (!(result instanceof Double)) {
            throw new PluginException("Result is not a Double object: " + result);
        } else {
            double x = (Double)result;
            // For "inch" and "implh", a value of zero or NaN prints as empty, while every other
            // type is always formatted, NaN included.
            return x != 0.0 && !Double.isNaN(x) || !typestr.equalsIgnoreCase("inch") && !typestr.equals("implh") ? this.format(x) : "";
        }
    }

    public Molecule getResultMolecule() throws PluginException {
        Molecule mol = this.getDisplayMolecule();

        for(int t = 0; t < this.types.length; ++t) {
            Object type = this.types[t];
            if (this.getResultDomain(type) == 1) {
                // Every atom of the display molecule gets a label, and atoms with no calculation
                // counterpart get an empty one.
                for(int i = mol.getAtomCount() - 1; i >= 0; --i) {
                    Object result = this.getResult(type, i);
                    String label = this.getResultAsString(type, i, result);
                    mol.getAtom(i).setExtraLabel(label);
                }
            } else {
                Object result = this.getResult(type, 0);
                mol.setProperty(type.toString(), this.getResultAsString(type, 0, result));
            }
        }

        return mol;
    }

    public void standardize(Molecule mol) {
        mol.ungroupSgroups();
        // S-groups are expanded and hydrogens made implicit before the base standardization runs.
        mol.implicitizeHydrogens(2047);
        super.standardize(mol);
    }
}
