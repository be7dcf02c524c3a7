/*
 * Checkable action that shows or hides the toolbar the application keys as "displayToolbar". It
 * stays in step by listening to the application's own property
 * "AlchemistApplication_displayToolbarVisible", not the tree view's. The application instance must
 * be stored on the action before initializeListener runs.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ToggleDisplayToolBarAction extends AlchemistToggleAction {

	private static final long serialVersionUID = 7053472456583999400L;
	public static final String ACTION_ID = "toggleDisplayToolbar";

	@Override
	protected String getPropertyName() {
		return "AlchemistApplication_displayToolbarVisible";
	}

	@Override
	public void initializeListener() {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		AbstractExtendedAction.setSelected(this, app.isToolbarVisible("displayToolbar"));
		app.addPropertyChangeListener(getPropertyName(), this);
	}

	public void actionPerformed(ActionEvent e) {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		// Reads the current visibility and sets its opposite: a visible toolbar is set to false
		// and a hidden one to true.
		app.setToolbarVisible("displayToolbar", !app.isToolbarVisible("displayToolbar"));
	}
}
