/*
 * Menu action that delegates editing the substrate to the application's handler.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class EditSubstrateAction extends AbstractAction {

    private static final long serialVersionUID = -1795245577851066119L;
    
    public static final String ACTION_ID = "editSubstrate";
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // Reads the application from the action's own value map; the key must be populated
        // beforehand.
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        app.editSubstrateActionHandler();
    }
    
}
