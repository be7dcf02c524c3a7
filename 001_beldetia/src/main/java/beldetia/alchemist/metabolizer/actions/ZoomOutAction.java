/*
 * Shrinks the tree view by passing a fixed step of 10 to decreaseZoom, the same step ZoomInAction
 * uses, so one press of each returns to the start.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ZoomOutAction extends AbstractAction{
	private static final long serialVersionUID = 4334541299758336624L;

	public static final String ACTION_ID = "zoomOut";

	public void actionPerformed(ActionEvent e) {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		app.getTreeView().decreaseZoom(10);
	}
}
