/*
 * Menu action that starts batch mode through the application, passing true; BatchCalcAction is the
 * same but passes false.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class FastBatchCalcAction extends AbstractAction {

    private static final long serialVersionUID = -7334444767628045947L;
    
    public static final String ACTION_ID = "fastBatchCalc";
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // The application instance must already be stored under this key.
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        app.batchModeActionHandler(true);
    }
    
}
