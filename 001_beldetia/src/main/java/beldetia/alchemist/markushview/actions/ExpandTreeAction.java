/*
 * Swing action that asks the MarkushViewAlchemist stored in its own value map under the
 * app-instance key to expand its tree.
 */
package beldetia.alchemist.markushview.actions;

import beldetia.alchemist.markushview.MarkushViewAlchemist;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class ExpandTreeAction extends AbstractAction {

    @Override
    public void actionPerformed(ActionEvent e) {
		final MarkushViewAlchemist app = (MarkushViewAlchemist) getValue("AlchemistApplication_AppInstance");
        app.expandTree();
    }

}
