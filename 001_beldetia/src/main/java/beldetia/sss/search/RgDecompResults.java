package beldetia.sss.search;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * R-group decomposition of hits: the root of the query is matched in each target (its R atoms
 * matching any atom), and the target atoms that each R atom matches, with the atoms beyond them
 * outside the root, form the ligand of that R atom.
 */
public class RgDecompResults {

    /** Ligands without attachment point atoms. */
    public static final int ATTACHMENT_NONE = 0;
    /** Ligands with an attachment point atom where they are bonded to the root. */
    public static final int ATTACHMENT_POINT = 1;

    private final Molecule query;
    private final Molecule[] targets;
    private final SearchOptions options;
    private final int attachmentType;
    private final int[] ids;
    private Molecule[][] ligands;

    /**
     * @param query          the R-group query
     * @param targets        the hits
     * @param options        the search options
     * @param attachmentType {@link #ATTACHMENT_NONE} or {@link #ATTACHMENT_POINT}
     * @param ids            the ids of the hits
     */
    public RgDecompResults(Molecule query, Molecule[] targets, SearchOptions options, int attachmentType,
                           int[] ids) {
        this.query = query;
        this.targets = targets;
        this.options = options;
        this.attachmentType = attachmentType;
        this.ids = ids;
    }

    /**
     * Decomposes the targets.
     *
     * @throws SearchException if a search fails
     */
    public void run() throws SearchException {
        Molecule root = query instanceof RgMolecule ? ((RgMolecule) query).getRoot() : query;
        List<Integer> rAtoms = new ArrayList<Integer>();
        for (int i = 0; i < root.getAtomCount(); i++) {
            if (root.getAtom(i).getAtno() == MolAtom.RGROUP) {
                rAtoms.add(i);
            }
        }
        MolSearch ms = new MolSearch();
        MolSearchOptions mso = new MolSearchOptions(SearchOptions.SUBSTRUCTURE);
        options.clonecopy(mso);
        mso.setSearchType(SearchOptions.SUBSTRUCTURE);
        ms.setSearchOptions(mso);
        ms.setQuery(root);
        ligands = new Molecule[targets.length][];
        for (int t = 0; t < targets.length; t++) {
            Molecule target = targets[t];
            if (target == null) {
                continue;
            }
            ms.setTarget(target);
            int[] hit = ms.findFirst();
            if (hit == null) {
                continue;
            }
            boolean[] root2 = new boolean[target.getAtomCount()];
            for (int i = 0; i < hit.length; i++) {
                if (hit[i] >= 0 && root.getAtom(i).getAtno() != MolAtom.RGROUP) {
                    root2[hit[i]] = true;
                }
            }
            ligands[t] = new Molecule[rAtoms.size()];
            for (int k = 0; k < rAtoms.size(); k++) {
                int start = hit[rAtoms.get(k)];
                if (start >= 0) {
                    ligands[t][k] = ligand(target, start, root2);
                }
            }
        }
    }

    /**
     * The atoms reachable from an atom without passing the root, as a molecule.
     */
    private Molecule ligand(Molecule target, int start, boolean[] root) {
        boolean[] in = new boolean[target.getAtomCount()];
        ArrayDeque<Integer> q = new ArrayDeque<Integer>();
        in[start] = true;
        q.add(start);
        List<Integer> atoms = new ArrayList<Integer>();
        int rootNeighbour = -1;
        while (!q.isEmpty()) {
            int i = q.poll();
            atoms.add(i);
            MolAtom a = target.getAtom(i);
            for (int b = 0; b < a.getBondCount(); b++) {
                int o = target.indexOf(a.getLigand(b));
                if (root[o]) {
                    if (i == start) {
                        rootNeighbour = o;
                    }
                } else if (!in[o]) {
                    in[o] = true;
                    q.add(o);
                }
            }
        }
        int[] idx = new int[atoms.size()];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = atoms.get(i);
        }
        Molecule m = new Molecule();
        target.clonecopy(idx, m);
        if (attachmentType == ATTACHMENT_POINT && rootNeighbour >= 0) {
            m.getAtom(0).addRgroupAttachmentPoint(1, beldetia.struc.MolBond.SINGLE);
        }
        return m;
    }

    /**
     * Returns the ligands of the R atoms (in root order) of a target, or null if the root did
     * not match it.
     */
    public Molecule[] getLigands(int target) {
        return ligands[target];
    }

    /**
     * Returns the ids of the targets.
     */
    public int[] getIds() {
        return ids;
    }
}
