package beldetia.calculations;

import beldetia.struc.Molecule;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Elemental analysis of a molecule: its formula, its formula in a form that
 * sorts by element counts, and its mass.
 */
public class ElementalAnalyser {

    private static final Pattern ELEMENT = Pattern.compile("([A-Z][a-z]?)(\\d*)");

    private Molecule molecule;

    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    /**
     * The formula in Hill order, e.g. C2H6O.
     */
    public String formula() {
        return molecule.getFormula();
    }

    /**
     * The formula with every count written with at least the given number of
     * digits (zeros in front, count 1 included), so that formulas sort by
     * their counts, e.g. C00002H00006O00001 for 5 digits.
     *
     * @param minDigits the number of digits of the counts
     */
    public String formula(int minDigits) {
        StringBuilder sb = new StringBuilder();
        Matcher m = ELEMENT.matcher(formula());
        while (m.find()) {
            String count = m.group(2).length() == 0 ? "1" : m.group(2);
            sb.append(m.group(1));
            for (int i = count.length(); i < minDigits; i++) {
                sb.append('0');
            }
            sb.append(count);
        }
        return sb.toString();
    }

    /**
     * The molecular mass (average atomic masses).
     */
    public double mass() {
        return molecule.getMass();
    }
}
