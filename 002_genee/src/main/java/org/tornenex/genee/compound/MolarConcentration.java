package org.tornenex.genee.compound;

import org.tornenex.genee.io.util.ParserHelper;

/**
 * A concentration in mol/L, read from text such as "10 uM", "2.5nM" or "0.1" (molar when no unit is
 * given), and shown again in the unit it was read with.
 */
public class MolarConcentration implements Comparable<MolarConcentration> {

    private static final String[] UNITS = {"M", "mM", "uM", "nM", "pM", "fM"};

    private static final double[] FACTORS = {1, 1e-3, 1e-6, 1e-9, 1e-12, 1e-15};

    private final float concentration;

    private final float value;

    private final String unit;

    public MolarConcentration(float value, String unit) {
        this.value = value;
        this.unit = unit;
        this.concentration = (float) (value * FACTORS[unitIndex(unit)]);
    }

    private static int unitIndex(String unit) {
        for (int i = 0; i < UNITS.length; i++) {
            if (UNITS[i].equalsIgnoreCase(unit) || (UNITS[i].substring(0, UNITS[i].length() - 1) + "mol").equalsIgnoreCase(unit)) {
                return i;
            }
        }
        if ("\u00b5M".equals(unit) || "\u03bcM".equals(unit)) {
            return 2;
        }
        throw new IllegalArgumentException("Unknown unit " + unit);
    }

    /**
     * Parses a number followed by an optional unit (M, mM, uM, nM, pM, fM).
     */
    public static MolarConcentration parse(String s) {
        s = s.trim();
        int end = s.length();
        while (end > 0 && Character.isLetter(s.charAt(end - 1)) || end > 0 && (s.charAt(end - 1) == '\u00b5' || s.charAt(end - 1) == '\u03bc')) {
            end--;
        }
        String unit = s.substring(end).trim();
        String number = s.substring(0, end).trim();
        if (number.length() == 0) {
            throw new NumberFormatException("No number in " + s);
        }
        float value = ParserHelper.parseFloatNaN(number);
        if (Float.isNaN(value)) {
            throw new NumberFormatException(s + " is not a concentration");
        }
        return new MolarConcentration(value, unit.length() == 0 ? "M" : UNITS[unitIndex(unit)]);
    }

    /**
     * The concentration in mol/L.
     */
    public float getConcentration() {
        return concentration;
    }

    @Override
    public int compareTo(MolarConcentration o) {
        return Float.compare(concentration, o.concentration);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MolarConcentration && ((MolarConcentration) obj).concentration == concentration;
    }

    @Override
    public int hashCode() {
        return Float.floatToIntBits(concentration);
    }

    @Override
    public String toString() {
        String v = value == (int) value ? String.valueOf((int) value) : String.valueOf(value);
        return v + " " + unit;
    }
}
