package beldetia.marvin.alignment;

import java.io.Serializable;
import java.util.BitSet;

/**
 * A point of an alignment molecule: an atom, a group of atoms (ring center, Gaussian product) or
 * another point with a type. The coordinate array is the node's own and is moved in place.
 */
interface Node extends Serializable {

    double[] getCrd();

    double getDistSQ(Node n);

    int getMolID();

    void setMolID(int molID);

    boolean equals(Node n);

    /**
     * Whether the node stands for atoms of the molecule (a product of Gaussians does not).
     */
    boolean isRealAtom();

    /**
     * Index of the node's first atom; getNextAtomSeq walks the rest and gives -1 at the end.
     */
    int getFirstAtomSeq();

    int getNextAtomSeq();

    int getType();

    void setType(int t);

    boolean hasCommonMember(Node n);

    boolean isSelected();

    /**
     * Clears b, sets the bits of the node's atoms and returns b.
     */
    BitSet markAtoms(BitSet b);

    int getOriginalAtomType();

    void setCenteringMember(boolean centeringMember);

    boolean isCenteringMembers();
}
