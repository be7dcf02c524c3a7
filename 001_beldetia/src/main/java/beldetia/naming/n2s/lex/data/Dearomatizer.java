package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Turns the aromatic bonds that a name structure may still have into a Kekulé form.
 */
public class Dearomatizer {

    /** Prints the molecules handled when set (debugging). */
    public static boolean dbg = false;

    private Dearomatizer() {
    }

    /**
     * Returns the molecule without aromatic bonds, or null if its aromatic part has no Kekulé
     * form (a partially aromatic system).
     */
    public static Molecule removePartialAromatization(Molecule m) {
        boolean aromatic = false;
        for (int i = 0; i < m.getBondCount() && !aromatic; i++) {
            aromatic = m.getBond(i).getType() == MolBond.AROMATIC;
        }
        if (!aromatic) {
            return m;
        }
        Molecule res = m.cloneMolecule();
        boolean ok = res.dearomatize();
        for (int i = 0; i < res.getBondCount() && ok; i++) {
            ok = res.getBond(i).getType() != MolBond.AROMATIC;
        }
        if (dbg) {
            System.out.println("dearomatize " + (ok ? "ok" : "failed"));
        }
        return ok ? res : null;
    }
}
