/*
 * Menu action that asks the tree view to include the currently selected molecules again;
 * ExcludeNodesAction does the reverse.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class IncludeNodesAction extends AbstractAction {
    
    private static final long serialVersionUID = 4139798288926904809L;

    public static final String ACTION_ID = "includeNodes";
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // The application instance must be stored under this key beforehand.
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        app.getTreeView().includeSelectedMolecules();
    }
    
}
