package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.List;

/**
 * A group object of an skc file (a section of its own): the atoms, bonds and S-groups read in
 * it and its child groups. The whole file is read into one such group.
 */
public class Segment {
    private final List<MolAtom> molAtoms = new ArrayList<MolAtom>();
    private final List<MolBondInfo> molBondxes = new ArrayList<MolBondInfo>();
    private final List<Segment> children = new ArrayList<Segment>();
    private final List<SgroupInfo> sgroupInfoList = new ArrayList<SgroupInfo>();

    public List<MolAtom> getMolAtoms() {
        return molAtoms;
    }

    public void addMolAtom(MolAtom a) {
        molAtoms.add(a);
    }

    public List<MolBondInfo> getMolBondxes() {
        return molBondxes;
    }

    public void addMolBondx(MolBondInfo b) {
        molBondxes.add(b);
    }

    public List<Segment> getChildren() {
        return children;
    }

    public void addChildSegment(Segment s) {
        children.add(s);
    }

    public List<SgroupInfo> getSgroupInfoList() {
        return sgroupInfoList;
    }

    public void addSgroupInfo(SgroupInfo s) {
        sgroupInfoList.add(s);
    }
}
