package beldetia.naming.n2s;

import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Converts names of monatomic ions when the options ask for it: "sodium ion", "iron(3+)",
 * "iron(III)", and the anions "chloride", "oxide"... An element ion without a charge takes the
 * charge of its group (+1, +2, +3 for the first groups, -1, -2 for halogens and chalcogens).
 */
public class IonConverter implements NameConverter {

    private static final String[][] ANIONS = {
        {"fluoride", "9", "-1"}, {"chloride", "17", "-1"}, {"bromide", "35", "-1"}, {"iodide", "53", "-1"},
        {"oxide", "8", "-2"}, {"sulfide", "16", "-2"}, {"hydride", "1", "-1"}, {"nitride", "7", "-3"},
    };

    private static final String[] ROMAN = {"i", "ii", "iii", "iv", "v", "vi", "vii", "viii"};

    public Molecule convert(String name) throws NameFormatException {
        if (!N2S.getOptions().convertIons) {
            return null;
        }
        String n = name.trim().toLowerCase();
        for (String[] anion : ANIONS) {
            if (n.equals(anion[0]) || n.equals(anion[0] + " ion")) {
                return ion(Integer.parseInt(anion[1]), Integer.parseInt(anion[2]));
            }
        }
        int charge = 0;
        String element = n;
        if (n.endsWith(" ion")) {
            element = n.substring(0, n.length() - 4).trim();
        }
        int open = element.indexOf('(');
        if (open > 0 && element.endsWith(")")) {
            String c = element.substring(open + 1, element.length() - 1);
            element = element.substring(0, open).trim();
            charge = parseCharge(c);
            if (charge == 0) {
                return null;
            }
        } else if (element.equals(n)) {
            return null;
        }
        int atno = ElementConverter.atomicNumber(element);
        if (atno == 0) {
            return null;
        }
        if (charge == 0) {
            charge = defaultCharge(atno);
            if (charge == 0) {
                throw new NameFormatException("Charge of " + element + " ion unknown");
            }
        }
        return ion(atno, charge);
    }

    private static int parseCharge(String c) {
        for (int i = 0; i < ROMAN.length; i++) {
            if (ROMAN[i].equals(c)) {
                return i + 1;
            }
        }
        if (c.matches("\\d*[+-]")) {
            int n = c.length() == 1 ? 1 : Integer.parseInt(c.substring(0, c.length() - 1));
            return c.endsWith("-") ? -n : n;
        }
        return 0;
    }

    private static int defaultCharge(int atno) {
        switch (atno) {
            case 1: case 3: case 11: case 19: case 37: case 55: case 47:
                return 1;
            case 4: case 12: case 20: case 38: case 56: case 30:
                return 2;
            case 13:
                return 3;
            case 9: case 17: case 35: case 53:
                return -1;
            case 8: case 16:
                return -2;
            default:
                return 0;
        }
    }

    private static Molecule ion(int atno, int charge) {
        Molecule mol = Util.newMolecule();
        MolAtom a = new MolAtom(atno);
        a.setCharge(charge);
        a.setImplicitHcount(0);
        mol.add(a);
        N2S.getState().common = true;
        return mol;
    }

    public boolean setPrefixMode(boolean prefixMode) {
        return true;
    }
}
