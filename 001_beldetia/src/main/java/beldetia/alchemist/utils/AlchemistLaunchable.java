package beldetia.alchemist.utils;

/**
 * A desktop tool that can be started from another program.
 */
public interface AlchemistLaunchable {

    /**
     * Starts the tool and shows its window.
     */
    void launch();
}
