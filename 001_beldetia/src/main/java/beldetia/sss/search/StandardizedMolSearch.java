package beldetia.sss.search;

/**
 * Molecule search for queries and targets that a standardizer prepares
 * (see {@link #setStandardizer(beldetia.reaction.Standardizer, boolean, boolean)}), with hits
 * also given as groups: each query atom matches a group of target atoms, which is one atom
 * for ordinary query atoms.
 */
public class StandardizedMolSearch extends MolSearch {

    /**
     * Returns all hits as groups: for each hit, for each query atom, the target atoms it
     * matches; null if there is no hit.
     */
    public int[][][] findAllGroups() throws SearchException {
        int[][] hits = findAll();
        if (hits == null) {
            return null;
        }
        int[][][] groups = new int[hits.length][][];
        for (int h = 0; h < hits.length; h++) {
            groups[h] = new int[hits[h].length][];
            for (int i = 0; i < hits[h].length; i++) {
                groups[h][i] = hits[h][i] < 0 ? new int[0] : new int[]{hits[h][i]};
            }
        }
        return groups;
    }
}
