/*
 * Indexes the expandable features of a standardized Markush structure. Each expandable
 * repeating-unit Sgroup and each link node atom becomes a MarkushFeature keyed by its type and
 * index. That feature is mapped to the substructure it covers, and every atom of that substructure
 * is mapped back to the features containing it. The indices are positions in the Sgroup list and
 * in the graph union, which is what getRange in the property assembler reads back.
 */
package beldetia.markush.graph;

import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.markush.MarkushFeature;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

public class ExpansionData
{
    ////////////////////////////////////////////////////////////////////////////////
    // CLASS FIELD
    ////////////////////////////////////////////////////////////////////////////////

    /** Storage of global parameters. */
    ExpansionGraphParameters params = null;

    /** Canonized Markush structure. */
    RgMolecule markush = null;

    /** Mapping between markush feature and the corresponding feature node. */
    Hashtable<MarkushFeature, FeatureNode> feature2node = new Hashtable<MarkushFeature, FeatureNode>();

    /** Mapping between markush feature and the feature structure. */
    Hashtable<MarkushFeature, MoleculeGraph> feature2part = new Hashtable<MarkushFeature, MoleculeGraph>();

    /** Mapping between markush atoms and markush features. */
    Hashtable<MolAtom, HashSet<MarkushFeature>> atom2features = new Hashtable<MolAtom, HashSet<MarkushFeature>>();

    ////////////////////////////////////////////////////////////////////////////////
    // CLASS METHOD
    ////////////////////////////////////////////////////////////////////////////////

    ExpansionData(RgMolecule markush, ExpansionGraphParameters params)
    {
        this.params = params;
        this.markush = markush;

        // repeating units
        int count = markush.getSgroupCount();
        for (int i = 0; i < count; i++)
        {
            final Sgroup sgroup = markush.getSgroup(i);
            if (isExpandableRepeatingUnit(sgroup))
            {
                // The feature data is the Sgroup's position i, so it stays meaningful only while
                // the Sgroup order is unchanged.
                store(new MarkushFeature(MarkushFeature.REPUNIT, i), sgroup.getSgroupGraph());
            }
        }

        // linknodes
        MoleculeGraph union = markush.getGraphUnion();
        count = union.getAtomCount();
        for (int i = 0; i < count; i++)
        {
            final MolAtom atom = union.getAtom(i);
            if (atom.isLinkNode())
            {
                // Link nodes use their index in the graph union, and their part is the fragment
                // left after cutting the outer bonds.
                store(new MarkushFeature(MarkushFeature.LINKNODE, i), getLinkPart(atom));
            }
        }
    }

    private void store(MarkushFeature feature, MoleculeGraph part)
    {
        for (int i = part.getAtomCount() - 1; i >= 0; i--)
        {
            store(feature, part.getAtom(i));
        }
        // Every atom is registered before the part itself; the part for a feature replaces any
        // earlier one with equal type and data.
        feature2part.put(feature, part);
    }

    private void store(MarkushFeature feature, MolAtom atom)
    {
        HashSet<MarkushFeature> features = atom2features.get(atom);
        if (features == null)
        {
            features = new HashSet<MarkushFeature>();
            atom2features.put(atom, features);
        }
        features.add(feature);
    }

    @Override
    public String toString()
    {
        StringBuffer b = new StringBuffer();

        // MARKUSH FEATURES
        Enumeration<MarkushFeature> keys = feature2part.keys();
        while (keys.hasMoreElements())
        {
            final MarkushFeature key = keys.nextElement();
            final MoleculeGraph part = feature2part.get(key);
            b.append(key + " -> " + part + " : atomCount = " + part.getAtomCount() + "\n");
        }

        return new String(b);
    }

    private static MoleculeGraph getLinkPart(MolAtom atom)
    {
        MoleculeGraph parent = atom.getParent();
        SelectionMolecule m = new SelectionMolecule();
        m.fuse(parent);

        final int idx0 = atom.getLinkNodeOuterAtom(0);
        final int idx1 = atom.getLinkNodeOuterAtom(1);

        // An outer index of -1 means that side has no bond to cut.
        MolBond bond0 = idx0 != -1 ? atom.getBond(idx0) : null;
        MolBond bond1 = idx1 != -1 ? atom.getBond(idx1) : null;

        // cut the outer bonds of the linknode
        if (bond0 != null)
        {
            // Bonds are removed from the selection m rather than from the parent, so findFrag
            // returns the fragment holding the link node without the atoms beyond its outer bonds.
            m.removeBond(bond0);
        }
        if (bond1 != null)
        {
            m.removeBond(bond1);
        }

        // get fragment
        SelectionMolecule part = new SelectionMolecule();
        m.findFrag(m.indexOf(atom), part);
        return part;
    }

    /**
     * Accepts only repeating-unit Sgroups that are not polymer Sgroups and have one to four
     * crossing bonds; with exactly one, the assembler later fixes the count at one.
     */
    public static boolean isExpandableRepeatingUnit(Sgroup sgroup)
    {
        if (sgroup instanceof RepeatingUnitSgroup)
        {
            int x = sgroup.findCrossingBonds().length;
            return !PolymerUtil.isPolymerSgroup(sgroup) && x > 0 && x <= 4;
        }
        return false;
    }
}
