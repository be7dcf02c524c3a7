/*
 * Menu action that expands every node of the application's molecule tree view.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ExpandAllAction extends AbstractAction {

    private static final long serialVersionUID = 1953826444052366390L;
    
    public static final String ACTION_ID = "expandAll";
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // The application is read from the action's value map and must be set before use.
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        app.getTreeView().expandAll();
    }
    
}
