/*
 * Menu action that opens the metabolizer options dialog through the static MetabolizerPanelHandler
 * helper, handing it the application instance.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.metabolizer.MetabolizerPanelHandler;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ShowLibraryOptionsAction extends AbstractAction {

    private static final long serialVersionUID = -5057313367735507480L;

    public static final String ACTION_ID = "showLibraryOptions";
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // The application must be stored under this key before the action fires, because the
        // dialog helper receives it.
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        MetabolizerPanelHandler.showMetabolizerOptionsDialog(app);
    }
}
