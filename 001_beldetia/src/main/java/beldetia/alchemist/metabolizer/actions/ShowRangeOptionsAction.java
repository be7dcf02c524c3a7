/*
 * Menu action that opens the range options dialog through the static MetabolizerPanelHandler
 * helper, handing it the application instance.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.metabolizer.MetabolizerPanelHandler;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ShowRangeOptionsAction  extends AbstractAction {

    private static final long serialVersionUID = 1670847246183753885L;

    public static final String ACTION_ID = "showRangeOptions";
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // The application must be stored under this key before the action fires, because the
        // dialog helper receives it.
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        MetabolizerPanelHandler.showRangeOptionsDialog(app);
    }
}
