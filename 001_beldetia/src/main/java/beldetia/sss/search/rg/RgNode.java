package beldetia.sss.search.rg;

import java.util.ArrayList;

/**
 * An R atom (R-node) of a query: its R-group, atom index and ID, and its connections (slot 0 and
 * 1: the ID of the neighbour and the bond type) with the cis/trans information around them.
 */
public class RgNode {

    public final int group;
    public int idx;
    public int map;
    public int connections;
    /** For each slot: the neighbour ID and the bond type. */
    public final int[][] connection = new int[2][2];
    /** For each slot: cis/trans entries whose far atom is another R-node. */
    @SuppressWarnings("unchecked")
    public final ArrayList<int[]>[] rNodeCT = new ArrayList[]{new ArrayList<int[]>(), new ArrayList<int[]>()};
    /** For each slot: cis/trans entries whose far atom is in the root. */
    @SuppressWarnings("unchecked")
    public final ArrayList<int[]>[] rootCT = new ArrayList[]{new ArrayList<int[]>(), new ArrayList<int[]>()};

    public RgNode(int group) {
        this.group = group;
    }

    public void setConnection(int slot, int neighbourId, int bondType) {
        connection[slot][0] = neighbourId;
        connection[slot][1] = bondType;
    }
}
