/*
 * Menu action that asks the tree view to select its major metabolites; the selection rule lives in
 * the view.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class SelectMajorMetabolitesAction extends AbstractAction {
    
    private static final long serialVersionUID = -1828339349428358041L;
    
    public static final String ACTION_ID = "selectMajorMetabolites";

    @Override
    public void actionPerformed(ActionEvent e) {
        // The application instance must be stored under this key beforehand.
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        app.getTreeView().selectMajorMetabolites();
    }
}
