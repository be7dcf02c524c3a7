package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An S-group while an skc file is read: the file's group type, its atoms and bonds as they are
 * found, and the values (attachments, brackets, multiplier...) carried until the group is
 * built. The type numbers are those the reader builds from: 0 abbreviation, 1 multiple, 1000
 * link node, otherwise the type numbers of {@link Sgroup}.
 */
public class SgroupInfo extends Sgroup {
    private static final long serialVersionUID = 1L;

    private int sgroupType;
    private String sgroupTypeStr;
    private String sgroupConnectivity;
    private String superAtomSgroupText;
    private boolean expandedFlag;
    private final List<MolAtom> molAtoms = new ArrayList<MolAtom>();
    private final List<MolBondInfo> molBondInfoes = new ArrayList<MolBondInfo>();
    private final Map<String, Object> carrier = new HashMap<String, Object>();

    public SgroupInfo(Molecule parent, int type) {
        super(parent, type);
        sgroupType = type;
    }

    public int getSgroupType() {
        return sgroupType;
    }

    public void setSgroupType(int t) {
        sgroupType = t;
    }

    public String getSgroupTypeStr() {
        return sgroupTypeStr;
    }

    public void setSgroupTypeStr(String s) {
        sgroupTypeStr = s;
    }

    public String getSgroupConnectivity() {
        return sgroupConnectivity;
    }

    public void setSgroupConnectivity(String s) {
        sgroupConnectivity = s;
    }

    public String getSuperAtomSgroupText() {
        return superAtomSgroupText;
    }

    public void setSuperAtomSgroupText(String s) {
        superAtomSgroupText = s;
    }

    public boolean isExpandedFlag() {
        return expandedFlag;
    }

    public void setExpandedFlag(boolean b) {
        expandedFlag = b;
    }

    /**
     * Returns the atoms found so far (the list itself).
     */
    public List<MolAtom> getMolAtoms() {
        return molAtoms;
    }

    public void addMolAtomToSgroup(MolAtom a) {
        if (!molAtoms.contains(a)) {
            molAtoms.add(a);
        }
    }

    public void addMolAtomsToSgroup(List<MolAtom> atoms) {
        for (MolAtom a : atoms) {
            addMolAtomToSgroup(a);
        }
    }

    /**
     * Returns the bonds found so far (the list itself).
     */
    public List<MolBondInfo> getMolBondInfoes() {
        return molBondInfoes;
    }

    public void addMolBondInfoToSgroupInfo(MolBondInfo b) {
        if (!molBondInfoes.contains(b)) {
            molBondInfoes.add(b);
        }
    }

    public void addPropertyToCarrier(String key, Object value) {
        carrier.put(key, value);
    }

    public Object getPropertyFromCarrier(String key) {
        return carrier.get(key);
    }
}
