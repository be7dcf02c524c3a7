/*
 * Menu action that asks the tree view to select siblings; the rule is applied by the view.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class SelectSiblingsAction extends AbstractAction {

    private static final long serialVersionUID = -3824187190160941237L;
    
    public static final String ACTION_ID = "selectSiblings";
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // The application instance must be stored under this key beforehand.
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        app.getTreeView().selectSiblings();
    }
}
