package beldetia.naming.n2s;

import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Converts element names ("iron", "chlorine") to a single atom when the options ask for it.
 */
public class ElementConverter implements NameConverter {

    /** The English names of the elements, by atomic number from 1. */
    static final String[] NAMES = ("hydrogen helium lithium beryllium boron carbon nitrogen oxygen fluorine neon "
            + "sodium magnesium aluminium silicon phosphorus sulfur chlorine argon potassium calcium "
            + "scandium titanium vanadium chromium manganese iron cobalt nickel copper zinc "
            + "gallium germanium arsenic selenium bromine krypton rubidium strontium yttrium zirconium "
            + "niobium molybdenum technetium ruthenium rhodium palladium silver cadmium indium tin "
            + "antimony tellurium iodine xenon caesium barium lanthanum cerium praseodymium neodymium "
            + "promethium samarium europium gadolinium terbium dysprosium holmium erbium thulium ytterbium "
            + "lutetium hafnium tantalum tungsten rhenium osmium iridium platinum gold mercury "
            + "thallium lead bismuth polonium astatine radon francium radium actinium thorium "
            + "protactinium uranium neptunium plutonium americium curium berkelium californium einsteinium fermium "
            + "mendelevium nobelium lawrencium rutherfordium dubnium seaborgium bohrium hassium meitnerium darmstadtium "
            + "roentgenium copernicium nihonium flerovium moscovium livermorium tennessine oganesson").split(" ");

    /**
     * The atomic number of an element name (also "aluminum", "sulphur", "cesium"), 0 if none.
     */
    static int atomicNumber(String name) {
        String n = name.equals("aluminum") ? "aluminium" : name.equals("sulphur") ? "sulfur"
                : name.equals("cesium") ? "caesium" : name;
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(n)) {
                return i + 1;
            }
        }
        return 0;
    }

    public Molecule convert(String name) throws NameFormatException {
        if (!N2S.getOptions().convertElements) {
            return null;
        }
        int atno = atomicNumber(name.trim().toLowerCase());
        if (atno == 0) {
            return null;
        }
        Molecule mol = Util.newMolecule();
        MolAtom a = new MolAtom(atno);
        a.setImplicitHcount(0);
        mol.add(a);
        N2S.getState().common = true;
        return mol;
    }

    public boolean setPrefixMode(boolean prefixMode) {
        return true;
    }
}
