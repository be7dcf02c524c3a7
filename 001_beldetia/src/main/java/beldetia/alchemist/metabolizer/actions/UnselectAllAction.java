/*
 * Clears the tree view's selection through the application instance stored on the action under
 * "AlchemistApplication_AppInstance", which must be set before the action fires.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class UnselectAllAction extends AbstractAction{
	private static final long serialVersionUID = -7534117973817909628L;
	public static final String ACTION_ID = "unselectAll";

	public void actionPerformed(ActionEvent e) {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		app.getTreeView().unselectAll();
	}
}
