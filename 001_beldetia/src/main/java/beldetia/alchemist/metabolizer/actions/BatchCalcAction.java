/*
 * Menu action that starts batch mode through the application, passing false; FastBatchCalcAction
 * is the same but passes true.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class BatchCalcAction extends AbstractAction {

    private static final long serialVersionUID = 4310026770839291168L;
    
    public static final String ACTION_ID = "batchCalc";
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // The application instance must already be stored under this key.
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        app.batchModeActionHandler(false);
    }
    
}
