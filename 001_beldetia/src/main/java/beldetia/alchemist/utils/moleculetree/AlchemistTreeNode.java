package beldetia.alchemist.utils.moleculetree;

import beldetia.struc.Molecule;

import java.util.HashMap;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of a molecule tree: a molecule with an id, the id of its parent node and text properties.
 * Data providers return nodes as flat arrays; the tree places each node under the node with its
 * parent id. A node whose id starts with "virtual" is a placeholder child that makes its parent
 * expandable before the parent's children are loaded.
 */
public class AlchemistTreeNode extends DefaultMutableTreeNode {

    private static final long serialVersionUID = 1L;

    /**
     * The prefix of the ids of placeholder nodes.
     */
    public static final String VIRTUAL_PREFIX = "virtual";

    /** The text properties of the node. */
    protected final Map<String, String> properties = new HashMap<String, String>();

    private String uniqueID;
    private String parentID;
    private Molecule molecule = null;
    private int childrenDepth = 0;
    private boolean excluded = false;
    private boolean tagged = false;
    private boolean childrenLoaded = false;
    private boolean loading = false;
    private int loadPercentage = 0;

    public AlchemistTreeNode() {
        super();
    }

    public AlchemistTreeNode(String uniqueID) {
        super();
        this.uniqueID = uniqueID;
    }

    public Molecule getMolecule() {
        return molecule;
    }

    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    public String getUniqueID() {
        return uniqueID;
    }

    public void setUniqueID(String uniqueID) {
        this.uniqueID = uniqueID;
    }

    /**
     * @return the id of the parent node, or null for a node under the root
     */
    public String getParentID() {
        return parentID;
    }

    public void setParentID(String parentID) {
        this.parentID = parentID;
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    /**
     * @return the depth of the node's subtree
     */
    public int getChildrenDepth() {
        return childrenDepth;
    }

    public void setChildrenDepth(int depth) {
        childrenDepth = depth;
    }

    /**
     * @return true for a placeholder node
     */
    public boolean isVirtual() {
        String id = getUniqueID();
        return id != null && id.startsWith(VIRTUAL_PREFIX);
    }

    /**
     * @param ignoreVirtual whether placeholder children are left out of account
     * @return true if the node has no (real) children
     */
    public boolean isLeaf(boolean ignoreVirtual) {
        if (!ignoreVirtual) {
            return isLeaf();
        }
        for (int i = 0; i < getChildCount(); i++) {
            if (!((AlchemistTreeNode) getChildAt(i)).isVirtual()) {
                return false;
            }
        }
        return true;
    }

    public boolean isExcluded() {
        return excluded;
    }

    public void setExcluded(boolean excluded) {
        this.excluded = excluded;
    }

    public boolean isTagged() {
        return tagged;
    }

    public void setTagged(boolean tagged) {
        this.tagged = tagged;
    }

    /**
     * @return true once the children were asked from the data provider
     */
    public boolean isChildrenLoaded() {
        return childrenLoaded;
    }

    public void setChildrenLoaded(boolean loaded) {
        childrenLoaded = loaded;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        if (!loading) {
            loadPercentage = 0;
        }
    }

    /**
     * @return the progress of loading the children, in percent
     */
    public int getLoadPercentage() {
        return loadPercentage;
    }

    public void setLoadPercentage(int percentage) {
        loadPercentage = percentage;
    }

    @Override
    public String toString() {
        return uniqueID;
    }
}
