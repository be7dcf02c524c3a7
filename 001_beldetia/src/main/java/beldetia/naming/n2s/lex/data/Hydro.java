package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.parse.Modifier;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * Hydrogen given by locants: indicated hydrogen ("2H") and hydro prefixes (type 0) or dehydro
 * prefixes (type 1). Applied to a structure, each located atom gains (or loses) hydrogen by
 * saturating (or making) a double bond to a neighbour.
 */
public class Hydro extends Token implements Modifier<Str> {

    private LocantList locants;
    private final int type;

    public Hydro(LocantList locants) {
        this(locants, 0);
    }

    public Hydro(LocantList locants, int type) {
        super("H");
        this.locants = locants;
        this.type = type;
    }

    public LocantList getLocants() {
        return locants;
    }

    public void setLocants(LocantList locants) {
        this.locants = locants;
    }

    @Override
    public String getValue() {
        return (locants == null ? "" : locants.toString()) + "H";
    }

    /**
     * 0 for added hydrogen, 1 for removed hydrogen (dehydro).
     */
    @Override
    public int getType() {
        return type;
    }

    /**
     * Hydrogen is placed after the substituents and suffixes that need the double bonds.
     */
    public int priority() {
        return 100;
    }

    /**
     * Changes the bonds at the located atoms; without locants nothing is applied here.
     */
    public boolean apply(Str parent) {
        if (locants == null || !locants.hasLocant()) {
            return false;
        }
        for (MolAtom a : parent.getAtoms(locants)) {
            if (a == null) {
                return false;
            }
            for (int i = 0; i < a.getBondCount(); i++) {
                MolBond b = a.getBond(i);
                if (type == 0 && (b.getType() == MolBond.DOUBLE || b.getType() == MolBond.AROMATIC)) {
                    b.setType(MolBond.SINGLE);
                    break;
                }
                if (type == 1 && b.getType() == MolBond.SINGLE && b.getOtherAtom(a).getImplicitHcount() > 0
                        && a.getImplicitHcount() > 0) {
                    b.setType(MolBond.DOUBLE);
                    break;
                }
            }
        }
        return true;
    }
}
