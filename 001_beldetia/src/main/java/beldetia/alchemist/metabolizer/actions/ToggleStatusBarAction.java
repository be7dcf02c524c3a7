/*
 * Checkable action that shows or hides the tree view's node status bar, tracking the view's
 * "statusbarVisible" property. initializeListener requires the application instance value already
 * set on the action. actionPerformed delegates the change to the view.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ToggleStatusBarAction extends AlchemistToggleAction {

	private static final long serialVersionUID = 2522605992384033847L;
	public static final String ACTION_ID = "toggleStatusBar";


	@Override
	protected String getPropertyName() {
		return "statusbarVisible";
	}

	@Override
	public void initializeListener() {
		// Seeds the check mark from isNodeStatusBarVisible before listening for later changes.
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		AbstractExtendedAction.setSelected(this, app.getTreeView().isNodeStatusBarVisible());
		app.getTreeView().addPropertyChangeListener(getPropertyName(), this);
	}

	public void actionPerformed(ActionEvent e) {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		app.getTreeView().toggleNodeStatusBarVisible();
	}
}
