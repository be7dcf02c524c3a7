/*
 * Menu action that exports the tree data with the exporter the application returns for this
 * action's ID.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ExportSimpleReactionAction extends AbstractAction {

    private static final long serialVersionUID = 7926574596529648289L;
    
    /**
     * Doubles as the getExporter lookup key; renaming it changes the exporter that is fetched.
     */
    public static final String ACTION_ID = "exportSimpleReaction";
    
    @Override
    public void actionPerformed(ActionEvent e) {
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        app.getTreeView().exportTreeData(app.getExporter(ACTION_ID));
    }
    
}
