package beldetia.jchem.cluster;

/**
 * Settings of the search nodes of a cluster, taken from the system
 * properties of the node's JVM.
 */
public final class NodeManager {

    private NodeManager() {
    }

    /**
     * Returns a setting of the node.
     *
     * @param key the name of the setting
     * @param defaultValue the value when it is not set
     */
    public static String getProperty(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
