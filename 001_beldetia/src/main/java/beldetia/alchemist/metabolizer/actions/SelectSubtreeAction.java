/*
 * Menu action that asks the tree view to select a subtree; the view decides which nodes.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class SelectSubtreeAction extends AbstractAction {

    private static final long serialVersionUID = 2355840096101474186L;
    
    public static final String ACTION_ID = "selectSubtree";
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // The application instance must already be stored under this key.
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        app.getTreeView().selectSubtree();
    }
}
