/*
 * Menu action that collapses every node of the application's molecule tree view.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class CollapseAllAction extends AbstractAction {

    private static final long serialVersionUID = 2581971971937439201L;
    
    public static final String ACTION_ID = "collapseAll";
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // The application is looked up from this action's values; it must be set before the first
        // click.
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        app.getTreeView().collapseAll();
    }
    
}
