/*
 * Menu action that asks the tree view to exclude whichever molecules are currently selected;
 * IncludeNodesAction does the reverse.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ExcludeNodesAction extends AbstractAction {

    private static final long serialVersionUID = 4708455523241991896L;
    
    public static final String ACTION_ID = "excludeNodes";
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // The application instance must be stored under this key beforehand.
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        app.getTreeView().excludeSelectedMolecules();
    }
    
}
