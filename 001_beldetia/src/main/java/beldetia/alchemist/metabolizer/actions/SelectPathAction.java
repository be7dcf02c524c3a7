/*
 * Menu action that asks the tree view to select a path; which nodes it picks is decided by the
 * view.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class SelectPathAction extends AbstractAction {

    private static final long serialVersionUID = -7988864428090076512L;
    
    public static final String ACTION_ID = "selectPath";
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // The application instance must already be stored under this key.
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        app.getTreeView().selectPath();
    }
}
