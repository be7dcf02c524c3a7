/*
 * Menu action that opens the termination condition dialog through the static
 * MetabolizerPanelHandler helper, handing it the application instance.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.metabolizer.MetabolizerPanelHandler;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ShowChemTermOptionsAction extends AbstractAction {

    private static final long serialVersionUID = -7525954793288636243L;

    public static final String ACTION_ID = "showChemtermOptions";
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // The application must be stored under this key beforehand, because the dialog helper
        // receives it.
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        MetabolizerPanelHandler.showTerminationConditionDialog(app);
    }
}
