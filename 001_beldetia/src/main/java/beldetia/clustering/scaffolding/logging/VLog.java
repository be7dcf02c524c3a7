package beldetia.clustering.scaffolding.logging;

/**
 * Verbose messages of the clustering tools, at three levels of detail.
 */
public interface VLog {

    boolean isVerboseEnabled();

    boolean isVVerboseEnabled();

    boolean isVVVerboseEnabled();

    void verbose(String message);

    void vverbose(String message);

    void vvverbose(String message);
}
