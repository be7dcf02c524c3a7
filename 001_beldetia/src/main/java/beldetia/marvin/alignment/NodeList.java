package beldetia.marvin.alignment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

/**
 * Nodes keep insertion order. Bit i of assigned refers to the node at list position i.
 */
class NodeList<T extends Node> implements Iterable<T>, Serializable {
    List<T> sum;
    BitSet assigned;
    NodeColor color;

    public NodeList(NodeColor nc) {
        sum = new ArrayList<T>();
        assigned = new BitSet();
        this.color = nc;
    }

    /**
     * Counts first, then fills, so the array has exactly the matching length. getRealAtomCount
     * equals size, so every node is scanned.
     */
    Node[] getShapeNodes() {
        int count = 0;
        for (int i = 0; i < getRealAtomCount(); i++) {
            Node n = sum.get(i);
            if (color.isShapeLabelled(n.getType())) {
                count++;
            }
        }
        Node[] selected = new Node[count];
        count = 0;

        for (int i = 0; i < getRealAtomCount(); i++) {
            Node n = sum.get(i);
            if (color.isShapeLabelled(n.getType())) {
                selected[count++] = n;
            }
        }
        return selected;
    }

    Node[] getSelectedNodes() {
        int count = 0;
        for (int i = 0; i < size(); i++) {
            Node n = sum.get(i);
            if (n.isSelected()) {
                count++;
            }
        }
        Node[] selected = new Node[count];
        count = 0;
        for (int i = 0; i < size(); i++) {
            Node n = sum.get(i);
            if (n.isSelected()) {
                selected[count++] = n;
            }
        }
        return selected;
    }

    public void initSelectionAndTypes() {

    }

    /**
     * Returns the minimum or maximum values of a given type for one
     * coordinate component.
     *
     * @param i    coordinate component index
     * @param max  If true maximum value is searched, minimum if false.
     * @param t    Node type.
     * @return Minimum or maximum coordinate values.
     */
    double getMinMax(int i, boolean max, int t) {
        // Returns NEGATIVE_INFINITY when no real node has type t. The first match seeds val, so
        // minimum searches also work.
        double val = Double.NEGATIVE_INFINITY;
        boolean first = true;
        for (T a : sum) {
            if (a.isRealAtom() && color.isSameType(t, a.getType())) {
                double c = a.getCrd()[i];
                if (first) {
                    val = c;
                    first = false;
                }
                if (max) {
                    if (c > val) val = c;
                } else if (c < val) val = c;
            }
        }
        return val;
    }

    /**
     * Assigns one element of the <CODE>assigned</CODE> bit set with a boolean value.
     *
     * @param i Rank of array element.
     * @param b Assignment value.
     */
    public void setAssigned(int i, boolean b) {
        // i is a list position, not an atom sequence number.
        assigned.set(i, b);
    }

    /**
     * Returns an iterator over the elements of the list.
     *
     * @return an <tt>Iterator</tt>.
     */
    public Iterator<T> iterator() {
        return sum.iterator();
    }

    /**
     * Adds a new node to the list.
     *
     * @param t new node.
     */
    public void add(T t) {
        sum.add(t);
    }

    public T get(int index) {
        return sum.get(index);
    }


    /**
     * Returns the size of the list:
     *
     * @return The number of nodes in the list.
     */
    public int size() {
        return sum.size();
    }

    /**
     * Returns the number of real nodes in the list.
     *
     * @return The number of real nodes.
     */
    public int getRealAtomCount() {
        return size();
    }

    /**
     * Returns the assignment value of an indexed element of the
     * <CODE>assigned</CODE> bit set.
     *
     * @param i rank of component.
     * @return Assignment value.
     */
    boolean isAssigned(int i) {
        return assigned.get(i);
    }

    /**
     * Clears out the <CODE>assigned</CODE> bit set.
     */
    public void clearAssigned() {
        assigned.clear();
    }

    /**
     * Returns the node corresponding to a given bitset representing
     * a group of atoms on a molecule. The bitset is compared with
     * the marked atoms of all nodes.
     *
     * @param b bitset for marking atoms.
     * @return Node with marked atoms the same as <CODE>b</CODE> or null if none found.
     */
    public T get(BitSet b) {
        // markAtoms clears tmp on each call, so one bitset serves every node. Returns the first
        // node whose atom set equals b exactly; a superset does not match.
        BitSet tmp = new BitSet();
        for (T node : sum) {
            tmp = node.markAtoms(tmp);
            if (b.equals(tmp)) {
                return node;
            }
        }
        return null;
    }
}
