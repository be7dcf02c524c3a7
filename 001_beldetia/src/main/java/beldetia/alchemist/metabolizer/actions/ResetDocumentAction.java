/*
 * Menu action that asks the application to reset its document.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ResetDocumentAction extends AbstractAction {

    private static final long serialVersionUID = 5019626039613543898L;
    
    public static final String ACTION_ID = "resetDocument";
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // The application is looked up from this action's values and must be set before the first
        // click.
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        app.resetDocument();
    }
    
}
