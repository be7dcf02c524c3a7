package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * An R-group definition of an skc file: its number, its member atoms and bonds (collected in
 * one molecule) and its logic (occurrence range, rest-H, if-then R-group).
 */
public class RgroupInfo {
    private int rgroupId;
    private Molecule rmol = new Molecule();
    private final List<MolBondInfo> molBondxes = new ArrayList<MolBondInfo>();
    private String thenRstr;
    private String restHstr;
    private String range;

    public int getRgroupId() {
        return rgroupId;
    }

    public void setRgroupId(int id) {
        rgroupId = id;
    }

    /**
     * Returns the molecule holding the members' atoms and bonds.
     */
    public Molecule getRmol() {
        return rmol;
    }

    public void setRmol(Molecule m) {
        rmol = m;
    }

    public void addMolAtom(MolAtom a) {
        if (!rmol.contains(a)) {
            rmol.add(a);
        }
    }

    /**
     * Adds a bond to the members; null (a bond whose atoms are gone) is left out.
     */
    public void addMolBond(MolBond b) {
        if (b != null && !rmol.contains(b)) {
            rmol.add(b);
        }
    }

    /**
     * Returns the bonds read for the members, whose atoms are resolved later.
     */
    public List<MolBondInfo> getMolBondxes() {
        return molBondxes;
    }

    public void addMolBondx(MolBondInfo b) {
        molBondxes.add(b);
    }

    public String getThenRstr() {
        return thenRstr;
    }

    public void setThenRstr(String s) {
        thenRstr = s;
    }

    public String getRestHstr() {
        return restHstr;
    }

    public void setRestHstr(String s) {
        restHstr = s;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String s) {
        range = s;
    }
}
