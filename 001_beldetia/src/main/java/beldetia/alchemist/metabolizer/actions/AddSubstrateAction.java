/*
 * Menu action that hands adding a substrate to the application's own handler, read from the
 * action's property store.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class AddSubstrateAction extends AbstractAction {

    private static final long serialVersionUID = -4278261055776383764L;
    
    public static final String ACTION_ID = "addSubstrate";
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // The application instance must be stored under this key before the action fires.
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        app.addSubstrateActionHandler();
    }
    
}
