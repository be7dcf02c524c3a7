/*
 * Menu action that asks the tree view to invert its current node selection.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class SelectionInvertAction extends AbstractAction {
    
    private static final long serialVersionUID = -8365257540137824308L;
    
    public static final String ACTION_ID = "invertSelection";

    @Override
    public void actionPerformed(ActionEvent e) {
        // The application is read from the action's value map and must be set before use.
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        app.getTreeView().invertSelection();
    }
}
