package org.tornenex.genee.application;

import java.awt.Component;
import java.awt.Window;
import java.util.List;

/**
 * Makes and keeps track of the application's windows and knows which node is being viewed.
 */
public interface WindowManager {

    /**
     * Creates the main window (none when headless).
     */
    void init();

    /**
     * The main window, or null when there is none.
     */
    Window getWindow();

    /**
     * The window with the given key, or null.
     */
    GENEEWindow getWindow(String key);

    /**
     * The keys of the open windows, in the order they were made.
     *
     * @param windowType only windows of this type, or all when null
     */
    List<String> getOpenedWindowKeys(Integer windowType);

    GENEEWindow createInputWindow(String title, GENEEWindowNotifier notifier);

    GENEEWindow createInputWindow(Component parent, String title);

    GENEEWindow createViewWindow(String title, GENEEWindowNotifier notifier);

    /**
     * @param side  where the tool window goes (1 north, 2 south, 4 east, 8 west)
     * @param index its place among the tool windows on that side
     */
    GENEEWindow createToolWindow(String title, int side, int index);

    /**
     * Shows the node in a document window, bringing an already open one to the front.
     */
    void open(ViewableGENEETreeNode node);

    /**
     * The node of the active document.
     */
    GENEETreeNode getNode();

    void setNode(GENEETreeNode node);
}
