package beldetia.struc;

import java.io.IOException;

import org.openscience.cdk.config.Elements;
import org.openscience.cdk.config.IsotopeFactory;
import org.openscience.cdk.config.Isotopes;
import org.openscience.cdk.interfaces.IIsotope;

/**
 * Element data by atomic number: symbols, masses, radii, rows and groups. The element tables
 * come from CDK's configuration; atomic numbers from 128 up are the special query and pseudo
 * atoms of {@link MolAtom}.
 */
public final class PeriodicSystem {

    /** Highest atomic number of a real element. */
    public static final int MAX_ATNO = 118;

    private static final String[] SPECIAL = {
        "L", "L", "LP", "A", "Q", "*", "R", "M", "Pol", "*", "_R", "X", "H*"
    };

    private static IsotopeFactory isotopes;

    private PeriodicSystem() {
    }

    private static synchronized IsotopeFactory isotopes() {
        if (isotopes == null) {
            try {
                isotopes = Isotopes.getInstance();
            } catch (IOException e) {
                throw new IllegalStateException("isotope table not available", e);
            }
        }
        return isotopes;
    }

    private static Elements element(int atno) {
        if (atno < 0 || atno > MAX_ATNO) {
            return Elements.Unknown;
        }
        return Elements.ofNumber(atno);
    }

    /**
     * Returns the element symbol, or the symbol of a special atom type (for example "R" for an
     * R-group atom, "A" for any atom).
     */
    public static String getSymbol(int atno) {
        if (atno >= MolAtom.LIST && atno - MolAtom.LIST < SPECIAL.length) {
            return SPECIAL[atno - MolAtom.LIST];
        }
        if (atno == 0) {
            return "*";
        }
        Elements e = element(atno);
        return e == Elements.Unknown ? "?" : e.symbol();
    }

    /**
     * Returns the atomic number of a symbol (case sensitive first, then case insensitive),
     * 0 if it is no element.
     */
    public static int getAtomicNumber(String symbol) {
        if (symbol == null || symbol.length() == 0) {
            return 0;
        }
        Elements e = Elements.ofString(symbol);
        if (e == Elements.Unknown && symbol.length() <= 3) {
            String s = symbol.substring(0, 1).toUpperCase() + symbol.substring(1).toLowerCase();
            e = Elements.ofString(s);
        }
        if (e == Elements.Unknown) {
            if ("D".equals(symbol) || "T".equals(symbol)) {
                return 1;
            }
            return 0;
        }
        return e.number();
    }

    /**
     * Returns the standard atomic weight (natural isotope mix), 0 for special atoms.
     */
    public static double getMass(int atno) {
        if (atno < 1 || atno > MAX_ATNO) {
            return 0;
        }
        double m = isotopes().getNaturalMass(atno);
        if (m <= 0) {
            IIsotope i = isotopes().getMajorIsotope(atno);
            return i == null || i.getMassNumber() == null ? 0 : i.getMassNumber();
        }
        return m;
    }

    /**
     * Returns the mass of a given isotope, or the standard atomic weight if massno is 0.
     */
    public static double getMass(int atno, int massno) {
        if (massno <= 0) {
            return getMass(atno);
        }
        double m = getIsotopeMass(atno, massno);
        return m > 0 ? m : massno;
    }

    /**
     * Returns the exact mass of the most abundant isotope.
     */
    public static double getMostFrequentNaturalIsotopeMass(int atno) {
        if (atno < 1 || atno > MAX_ATNO) {
            return 0;
        }
        IIsotope i = isotopes().getMajorIsotope(atno);
        return i == null || i.getExactMass() == null ? getMass(atno) : i.getExactMass();
    }

    /**
     * Returns the mass number of the most abundant isotope.
     */
    public static int getMostFrequentNaturalIsotope(int atno) {
        if (atno < 1 || atno > MAX_ATNO) {
            return 0;
        }
        IIsotope i = isotopes().getMajorIsotope(atno);
        return i == null || i.getMassNumber() == null ? (int) Math.round(getMass(atno)) : i.getMassNumber();
    }

    /**
     * Returns the exact mass of an isotope, 0 if unknown.
     */
    public static double getIsotopeMass(int atno, int massno) {
        if (atno < 1 || atno > MAX_ATNO) {
            return 0;
        }
        Double d = isotopes().getExactMass(atno, massno);
        return d == null ? 0 : d;
    }

    public static double getVanDerWaalsRadius(int atno) {
        Double r = element(atno).vdwRadius();
        return r == null ? 2.0 : r;
    }

    public static double getAtomicRadius(int atno) {
        Double r = element(atno).covalentRadius();
        return r == null ? 1.5 : r;
    }

    public static double getCovalentRadius(int atno) {
        return getAtomicRadius(atno);
    }

    public static double getElectronegativity(int atno) {
        Double d = element(atno).electronegativity();
        return d == null ? 0 : d;
    }

    /**
     * Returns the period (row) of an element, 0 for special atoms.
     */
    public static int getRow(int atno) {
        if (atno < 1 || atno > MAX_ATNO) {
            return 0;
        }
        return element(atno).period();
    }

    /**
     * Returns the IUPAC group (1-18), 0 for lanthanides, actinides and special atoms.
     */
    public static int getGroup(int atno) {
        if (atno < 1 || atno > MAX_ATNO) {
            return 0;
        }
        return element(atno).group();
    }

    /**
     * Returns the number of valence electrons in the main groups (group 1-2 and 13-18).
     */
    public static int getValenceElectrons(int atno) {
        int g = getGroup(atno);
        if (g >= 13) {
            return g - 10;
        }
        return g;
    }

    public static boolean isMetal(int atno) {
        return atno >= 1 && atno <= MAX_ATNO && Elements.isMetal(atno);
    }

    public static boolean isMetalloid(int atno) {
        return atno >= 1 && atno <= MAX_ATNO && Elements.isMetalloid(atno);
    }

    public static boolean isAlkaliMetal(int atno) {
        return atno != 1 && getGroup(atno) == 1;
    }

    public static boolean isAlkalineEarthMetal(int atno) {
        return getGroup(atno) == 2;
    }

    public static boolean isHalogen(int atno) {
        return getGroup(atno) == 17;
    }

    public static boolean isNobleGas(int atno) {
        return getGroup(atno) == 18;
    }

    public static boolean isTransitionMetal(int atno) {
        int g = getGroup(atno);
        return g >= 3 && g <= 12;
    }

    public static boolean isLanthanide(int atno) {
        return atno >= 57 && atno <= 71;
    }

    public static boolean isActinide(int atno) {
        return atno >= 89 && atno <= 103;
    }
}
