package beldetia.util;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import beldetia.reaction.Standardizer;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Makes display copies of search hits: each hit is a copy of the target (as searched, after
 * standardization) with the matched atoms and bonds in the hit color and the others in the
 * non-hit color (atom and bond sets of the document), optionally rotated so that the matched
 * atoms lie as the query's do. Markush hits are shown on the target structure.
 */
public class HitDisplayTool {

    private static final int NON_HIT_SET = 1;
    private static final int HIT_SET = 2;

    private final HitColoringAndAlignmentOptions options;
    private final MolSearchOptions searchOptions;
    private final Standardizer standardizer;
    private final Molecule query;
    private Molecule target;

    /**
     * @param options how hits are shown
     * @param searchOptions the options of the search that found the targets
     * @param standardizer the standardizer of the search, or null
     * @param query the query (not standardized), or null when hits are shown as they are
     */
    public HitDisplayTool(HitColoringAndAlignmentOptions options, MolSearchOptions searchOptions,
            Standardizer standardizer, Molecule query) {
        this.options = options;
        this.searchOptions = searchOptions;
        this.standardizer = standardizer;
        this.query = query;
    }

    /**
     * Sets the target of {@link #getHits(int)}. The Markush source of a Markush target is not
     * needed to show the hit on the target.
     */
    public void setMoleculeMarkushSourceTarget(Molecule target, byte[] markushSource) {
        this.target = target;
    }

    /**
     * The hits on the target set by {@link #setMoleculeMarkushSourceTarget}.
     *
     * @param maxCount the most hits returned; 0 or less for all
     */
    public Molecule[] getHits(int maxCount) throws SearchException {
        return getHits(target, (Molecule) null, maxCount);
    }

    /**
     * The first hit on the target, or null if the query does not match it.
     */
    public Molecule getHit(Molecule target) throws SearchException {
        Molecule[] hits = getHits(target, (Molecule) null, 1);
        return hits == null || hits.length == 0 ? null : hits[0];
    }

    /**
     * The hits on the target: without a query, or when neither coloring nor alignment is asked
     * for, the target itself.
     *
     * @param target the target
     * @param markushTarget the Markush structure the target stands for, or null
     * @param maxCount the most hits returned; 0 or less for all
     * @return the hits, empty if the query does not match
     */
    public Molecule[] getHits(Molecule target, Molecule markushTarget, int maxCount) throws SearchException {
        if (target == null) {
            return new Molecule[0];
        }
        if (query == null || (!options.coloring && options.alignmentMode == 0)) {
            return new Molecule[] {target};
        }
        Molecule searched = target.cloneMolecule();
        MolSearch ms = new MolSearch();
        ms.setSearchOptions(searchOptions);
        if (standardizer != null) {
            ms.setStandardizer(standardizer, true, true);
        }
        ms.setQuery(query);
        ms.setTarget(searched);
        int[][] hits = ms.findAll();
        if (hits == null) {
            return new Molecule[0];
        }
        int n = maxCount > 0 ? Math.min(maxCount, hits.length) : hits.length;
        List<Molecule> result = new ArrayList<Molecule>(n);
        for (int i = 0; i < n; i++) {
            result.add(display(searched, hits[i]));
        }
        return result.toArray(new Molecule[result.size()]);
    }

    /** For each target atom, the matching query atom, or -1. */
    private int[] targetToQuery(int[] hit, int targetAtomCount) {
        int[] t2q = new int[targetAtomCount];
        java.util.Arrays.fill(t2q, -1);
        for (int i = 0; i < hit.length; i++) {
            if (searchOptions.isSuperstructureSearch()) {
                // the array is indexed by target atom and gives query atoms
                if (hit[i] >= 0 && i < targetAtomCount) {
                    t2q[i] = hit[i];
                }
            } else if (hit[i] >= 0 && hit[i] < targetAtomCount) {
                t2q[hit[i]] = i;
            }
        }
        return t2q;
    }

    private Molecule display(Molecule searched, int[] hit) {
        Molecule m = searched.cloneMolecule();
        int[] t2q = targetToQuery(hit, m.getAtomCount());
        BitSet hitAtoms = new BitSet();
        for (int i = 0; i < t2q.length; i++) {
            if (t2q[i] >= 0) {
                hitAtoms.set(i);
            }
        }
        if (options.coloring) {
            MDocument doc = new MDocument(m);
            doc.setAtomSetColorMode(NON_HIT_SET, MDocument.COLOR_SPECIFIED);
            doc.setAtomSetRGB(NON_HIT_SET, options.nonHitColor.getRGB());
            doc.setAtomSetColorMode(HIT_SET, MDocument.COLOR_SPECIFIED);
            doc.setAtomSetRGB(HIT_SET, options.hitColor.getRGB());
            doc.setBondSetColorMode(NON_HIT_SET, MDocument.COLOR_SPECIFIED);
            doc.setBondSetRGB(NON_HIT_SET, options.nonHitColor.getRGB());
            doc.setBondSetColorMode(HIT_SET, MDocument.COLOR_SPECIFIED);
            doc.setBondSetRGB(HIT_SET, options.hitColor.getRGB());
            for (int i = 0; i < m.getAtomCount(); i++) {
                m.getAtom(i).setSetSeq(hitAtoms.get(i) ? HIT_SET : NON_HIT_SET);
            }
            for (int i = 0; i < m.getBondCount(); i++) {
                MolBond b = m.getBond(i);
                boolean inHit = hitAtoms.get(m.indexOf(b.getAtom1())) && hitAtoms.get(m.indexOf(b.getAtom2()));
                b.setSetSeq(inHit ? HIT_SET : NON_HIT_SET);
            }
        }
        if (options.alignmentMode != 0) {
            align(m, t2q);
        }
        return m;
    }

    /**
     * Rotates and moves the hit in the plane so that its matched atoms lie closest to the
     * matching query atoms (least squares). A query without coordinates is cleaned in 2D first.
     */
    private void align(Molecule m, int[] t2q) {
        Molecule q = query;
        if (q.getDim() == 0) {
            q = q.cloneMolecule();
            q.clean(2, null);
        }
        double tx = 0, ty = 0, qx = 0, qy = 0;
        int count = 0;
        for (int i = 0; i < t2q.length; i++) {
            if (t2q[i] >= 0 && t2q[i] < q.getAtomCount()) {
                MolAtom ta = m.getAtom(i);
                MolAtom qa = q.getAtom(t2q[i]);
                tx += ta.getX();
                ty += ta.getY();
                qx += qa.getX();
                qy += qa.getY();
                count++;
            }
        }
        if (count == 0) {
            return;
        }
        tx /= count;
        ty /= count;
        qx /= count;
        qy /= count;
        // the rotation angle that minimizes the squared distances
        double sxx = 0, sxy = 0;
        for (int i = 0; i < t2q.length; i++) {
            if (t2q[i] >= 0 && t2q[i] < q.getAtomCount()) {
                double ax = m.getAtom(i).getX() - tx;
                double ay = m.getAtom(i).getY() - ty;
                double bx = q.getAtom(t2q[i]).getX() - qx;
                double by = q.getAtom(t2q[i]).getY() - qy;
                sxx += ax * bx + ay * by;
                sxy += ax * by - ay * bx;
            }
        }
        double angle = Math.atan2(sxy, sxx);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            double x = a.getX() - tx;
            double y = a.getY() - ty;
            a.setXY(qx + cos * x - sin * y, qy + sin * x + cos * y);
        }
    }
}
