package beldetia.calculations.pka;

import beldetia.calculator.CalculatorException;
import beldetia.calculator.CalculatorFormatter;
import beldetia.calculator.Command;
import beldetia.calculator.Parameter;
import beldetia.marvin.calculations.TautomerizationPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Calculates pka values for a given molecule.
 * The acidic and basic macro pka values of the input molecule are returned.
 * The index of the corresponding atom for each pka value is also returned.
 * See beldetia.calculator.CalculatorFormatter class to see the output format.
 * <br>
 * Accepts all the arguments described {@link #getFormatter here}
 * as well as the following command arguments:<br>
 * <table border="1">
 * <tr><th>Parameter name</th><th>Short name</th><th>Default value</th><th>Description</th></tr>
 * <tr><td>na</td><td>a</td><td>2</td><td>number of acidic pKa values displayed</td></tr>
 * <tr><td>nb</td><td>b</td><td>2</td><td>number of basic pKa values displayed</td></tr>
 * </table>
 * Commands provided by this class:
 * <table border="1">
 * <tr><th>Command</th><th>Description</th></tr>
 * <tr><td>pkacalculator</td><td>pka calculation</td></tr>
 * </table>
 *
 *
 */
@Parameter(description = "pKa Calculator")
public class PKaCalculator extends IonizationBasedCalculator {

    /**
     * Also selects the sort direction in getMacropKaValues: ACIDIC keeps the sign and BASIC
     * negates it.
     */
    public static final int ACIDIC = -1;
    public static final int BASIC = 1;

    private static final String NO_IONIZABLE_ATOMS_FOUND = "No ionizable atoms found.";
    private static final String INVALID_ATOM_INDEX = "Invalid atom index ";

    private static class PKaResult {
        /**
         * -1 means no atom. The formatter leaves such entries out of the atom list.
         */
        int index;
        double value;

        PKaResult(int index, double value) {
            this.index = index;
            this.value = value;
        }
    }

    @Parameter(name = "na", shortName = "a", description = "number of acidic pKa values displayed")
    protected int acidicResultCount = 2;

    @Parameter(name = "nb", shortName = "b", description = "number of basic pKa values displayed")
    protected int basicResultCount = 2;

    @Parameter(name = "type", shortName = "t", description = "")
    protected CalculationType type = CalculationType.PKA;

    /**
     * Return a new instance of {@link beldetia.calculator.CalculatorFormatter} that specifies the output format for
     * custom commands and methods.
     * @return The {@link beldetia.calculator.CalculatorFormatter} given to the plugin output values.
     */
    public CalculatorFormatter getFormatter() {
        return new CalculatorFormatter() {
            public FormattedResult convert(Object o) {
                // Output is all pKa values, then SEPARATOR, then 1-based atom indexes joined by
                // commas. For example, atoms 3 and 7 give "4,8". Entries with index -1 are
                // skipped, so the atom list can be shorter than the value list.
                PKaResult[] result = (PKaResult[]) o;
                List<Double> list = new ArrayList<Double>();
                for (int i = 0; i < result.length; i++) {
                    list.add(result[i].value);
                }
                StringBuffer pkaValues = new StringBuffer(super.convert(list).getResult());
                pkaValues.append(SEPARATOR);
                boolean hasIndex = false;
                for (int i = 0; i < result.length; i++) {
                    if (result[i].index != -1) {
                        pkaValues.append(convertSingle(result[i].index + 1)).append(",");
                        hasIndex = true;
                    }
                }
                if (hasIndex) {
                    // Removes the trailing comma, which exists only when at least one index was
                    // written.
                    pkaValues.delete(pkaValues.length() - 1, pkaValues.length());
                }
                return new FormattedResult(pkaValues.toString());
            }

            public String getHeader(String opname) {
                if ("pkacalculator".equalsIgnoreCase(opname)) {
                    StringBuffer header = new StringBuffer();
                    // With na=2 and nb=2 the header is apKa1, apKa2, bpKa1, bpKa2, atoms, joined
                    // by SEPARATOR. This matches the acidic-then-basic order of getpKa.
                    for (int i = 0; i < getAcidicResultCount(); i++) {
                        header.append("apKa").append(i + 1).append(SEPARATOR);
                    }
                    for (int i = 0; i < getBasicResultCount(); i++) {
                        header.append("bpKa").append(i + 1).append(SEPARATOR);
                    }
                    header.append("atoms");
                    return header.toString();
                }
                return super.getHeader(opname);
            }
        };
    }

    protected int getAcidicResultCount() {
        return acidicResultCount;
    }

    protected void setAcidicResultCount(int acidicResultCount) {
        // Ignored while type is BASIC, so the zero set by setType is kept.
        if (!CalculationType.BASIC.equals(type)) {
            this.acidicResultCount = acidicResultCount;
        }
    }

    protected int getBasicResultCount() {
        return basicResultCount;
    }

    protected void setBasicResultCount(int basicResultCount) {
        if (!CalculationType.ACIDIC.equals(type)) {
            this.basicResultCount = basicResultCount;
        }
    }


    public CalculationType getType() {
        return type;
    }

    public void setType(CalculationType type) {
        // A null type throws NullPointerException from the switch. Types other than ACIDIC and
        // BASIC leave both counts unchanged.
        switch (type) {
            case ACIDIC:
                setBasicResultCount(0);
                break;
            case BASIC:
                setAcidicResultCount(0);
                break;
        }
        // Assigned after the counts are set, so the count setters check the previous type.
        this.type = type;
    }

    @Command(
            name = "pkacalculator",
            description = "pka calculation",
            example = "-i -15 -x 25 -a 3 -b 3 -d large test.mol",
            group = Command.Group.PROTONATION,
            options = ""
    )
    protected PKaResult[] getpKa() throws CalculatorException {

        // Returns an empty array whenever this.result already holds entries.
        if (!this.result.isEmpty()) {
            return new PKaResult[0];
        }

        double[] acidicValues = new double[acidicResultCount];
        int[] acidicIndexes = new int[acidicResultCount];
        getMacropKaValues(ACIDIC, acidicValues, acidicIndexes);

        double[] basicValues = new double[basicResultCount];
        int[] basicIndexes = new int[basicResultCount];
        getMacropKaValues(BASIC, basicValues, basicIndexes);

        boolean hasIonizableGroup = false;        
        // Acidic results fill the first slots and basic results follow, matching the header
        // columns.
        PKaResult[] result = new PKaResult[acidicResultCount + basicResultCount];
        for (int i = 0; i < acidicResultCount; i++) {
            result[i] = new PKaResult(acidicIndexes[i], acidicValues[i]);
            hasIonizableGroup |= (acidicIndexes[i] != -1);
        }
        for (int i = 0; i < basicResultCount; i++) {
            result[i + acidicResultCount] = new PKaResult(basicIndexes[i], basicValues[i]);
            hasIonizableGroup |= (basicIndexes[i] != -1);
        }
        // Only logs. The result is still returned, filled with NaN values and -1 indexes.
        if (!hasIonizableGroup) {
            getLogger().log(molecule, "pkacalculator", new String[]{NO_IONIZABLE_ATOMS_FOUND});
        }

        return result;
    }

    /**
     * Calculates the macro pKa for atom with the given index.
     *
     * @param index Index of the atom.
     * @return The pKa or NaN if the atom index is invalid.
     * @throws CalculatorException Throws CalculatorException if the calculation fails.
     */
    public double getpKa(int index) throws CalculatorException {
        // Standardizes first, then maps the index onto the standardized molecule. -1 means the
        // atom has no counterpart there.
        getStandardizer().calculate(getStandardizationPlugin(), true);
        index = getStandardizer().getModifiedIndex(index);
        if (index == -1) {
        	getLogger().log(molecule, "getpKa", new String[]{INVALID_ATOM_INDEX + index});
            return Double.NaN;
        }
        return isOverflowCalculation() ? getLargeModel().getMacropKa(index) : getIonizer().getpKa(index);
    }

    /**
     * Calculates the macro pKa values for atom with the given index and affiliation.
     *
     * @param index Index of the atom.
     * @param type  Affiliation to follow.
     * @return The macro pKa values for atom with the given index and affiliation.
     * @throws CalculatorException Throws CalculatorException if the calculation fails.
     */
    public double[] getpKaValues(int index, int type) throws CalculatorException {
        getStandardizer().calculate(getStandardizationPlugin(), true);
        index = getStandardizer().getModifiedIndex(index);
        if (index == -1) {
        	getLogger().log(molecule, "getpKaValues", new String[]{INVALID_ATOM_INDEX + index});
            return new double[0];
        }
        double[] values =  isOverflowCalculation() ? getLargeModel().getpKaSet(index, type) :
                getIonizer().getpKaSet(index, type);
        // A null value set from the model is reported as an empty array.
        return values == null ? new double[0] : values;
    }

    /**
     * Calculates the affiliation of the atom with the given index.
     *
     * @param index Index of the atom.
     * @return The affiliation of the atom with the given index.
     * @throws CalculatorException Throws CalculatorException if the calculation fails.
     */
    public int getpKaType(Integer index) throws CalculatorException {
        getStandardizer().calculate(getStandardizationPlugin(), true);
        index = getStandardizer().getModifiedIndex(index);
        if (index == -1) {
        	getLogger().log(molecule, "getpKaType", new String[]{INVALID_ATOM_INDEX + index});
            return 0;
        }
        int type = isOverflowCalculation() ? getLargeModel().getMacropKaType(index) :
                getIonizer().getpKaType(index);
        if (type == Ionizer.NONE) { // reported as no affiliation
            type = 0;
        }
        return type;
    }

    /**
     * Returns the sampling pH-values for pka calculation.
     *
     * @return The sampling pH-values for pka calculation.
     */
    public double[] getpHs() throws CalculatorException {
        return isOverflowCalculation() ? getLargeModel().getpHPoints() :
                getIonizer().getpH();
    }

    /**
     * Returns the macro pKa values and their corresponding atoms' indexes.
     *
     * @param pkatype Affiliation to use.
     * @param values  The array to fill up with the values.
     * @param indexes The array to fill up with the indexes. If given as null, no indexes are assigned.
     * @throws CalculatorException
     */
    public void getMacropKaValues(int pkatype, double[] values, int[] indexes) throws CalculatorException {
        inputCheck();

        // Slots without a value stay NaN, and their indexes stay -1.
        Arrays.fill(values, Double.NaN);

        ArrayList<Double> vals = new ArrayList<Double>();
        ArrayList<Integer> inds = null;
        if (indexes != null) {
            Arrays.fill(indexes, -1);
            inds = new ArrayList<Integer>();
        }

        // Negating basic values lets one ascending sort rank both types. Acidic pKa come out
        // lowest first and basic highest first. For example, basic 9.1 and 4.2 become -9.1 and
        // -4.2, which sort to 9.1 first.
        double sign = pkatype == ACIDIC ? 1 : -1;

        for (int i = 0; i < getCalcMolecule().getAtomCount(); i++) {
            // An atom may contribute several values. Each one is paired with that atom's index.
            double[] v = getpKaValues(i, pkatype);
            if (v != null) {
                for (int j = 0; j < v.length; j++) {
                    if (!Double.isNaN(v[j])) {
                        v[j] *= sign;
                        vals.add(v[j]);
                        if (indexes != null) {
                            inds.add(i);
                        }
                    }
                }
            }
        }

        ArrayList<Double> sortVals = new ArrayList<Double>();
        sortVals.addAll(vals);
        Collections.sort(sortVals);
        for (int i = 0; i < sortVals.size() && i < values.length; i++) {
            values[i] = sortVals.get(i);
            if (indexes != null && i < indexes.length) {
                // indexOf finds the first equal value. Removing the used pair makes duplicate
                // values map to successive atoms rather than the same one.
                int indexInList = vals.indexOf(sortVals.get(i));
                indexes[i] = inds.get(indexInList);
                vals.remove(indexInList);
                inds.remove(indexInList);
            }
        }

        // Filled slots are contiguous, so the loop can stop at the first NaN padding slot when
        // restoring signs.
        for (int i = 0; i < values.length && !Double.isNaN(values[i]); i++) {
            values[i] *= sign;
        }
    }

    protected TautomerizationPlugin getStandardizationPlugin() {
        if (!considerTautomerization) {
            return null;
        } else {
            TautomerizationPlugin tplugin = new TautomerizationPlugin();
            tplugin.setLicenseEnvironment("LicenseEnvironmentForPartitioningPluginGroup");
            // The standardizing tautomer uses the canonical form with wiggly bonds hidden.
            tplugin.setWigglyBondVisibility(false);
            tplugin.setTakeCanonicalForm(true);
            return tplugin;
        }
    }

}
