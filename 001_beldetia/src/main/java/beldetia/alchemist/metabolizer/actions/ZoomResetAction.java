/*
 * Restores the tree view's default zoom through resetZoom on the stored application instance,
 * regardless of how many zoom steps were applied before.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ZoomResetAction extends AbstractAction{

	private static final long serialVersionUID = -8603990619155739287L;

	public static final String ACTION_ID = "zoomReset";

	public void actionPerformed(ActionEvent e) {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		app.getTreeView().resetZoom();
	}
}
