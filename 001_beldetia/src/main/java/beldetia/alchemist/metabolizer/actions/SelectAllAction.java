/*
 * Menu action that selects every node in the application's molecule tree view.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class SelectAllAction extends AbstractAction {

    private static final long serialVersionUID = 301620259209880126L;
    
    public static final String ACTION_ID = "selectAll";
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // The application instance must already be stored under this key.
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        app.getTreeView().selectAll();
    }
}
