/*
 * Enlarges the tree view by passing a fixed step of 10 to increaseZoom on the application instance
 * stored on the action, which must already be set.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ZoomInAction extends AbstractAction{

	private static final long serialVersionUID = 4841651426403502300L;
	public static final String ACTION_ID = "zoomIn";

	public void actionPerformed(ActionEvent e) {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		app.getTreeView().increaseZoom(10);
	}
}
