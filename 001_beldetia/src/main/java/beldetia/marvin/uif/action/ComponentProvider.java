package beldetia.marvin.uif.action;

import javax.swing.JComponent;

/**
 * Actions that provide their own components for menus and tool bars.
 */
public interface ComponentProvider {

    /**
     * An action that provides the component shown for it in a tool bar.
     */
    interface ToolBarItemProvider {

        /**
         * @return the tool bar component, or null for the default button
         */
        JComponent getToolBarItem();
    }
}
