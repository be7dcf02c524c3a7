/*
 * Checkable action that shows or hides the toolbar the application keys as "zoomToolbar". It stays
 * synced through the application property "AlchemistApplication_zoomToolbarVisible".
 * initializeListener reads the application from the action's stored value, seeds the check mark
 * and subscribes, so that value must be set first.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ToggleZoomToolBarAction extends AlchemistToggleAction {

	private static final long serialVersionUID = -766254234336665196L;
	public static final String ACTION_ID = "toggleZoomToolbar";

	@Override
	protected String getPropertyName() {
		return "AlchemistApplication_zoomToolbarVisible";
	}

	@Override
	public void initializeListener() {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		AbstractExtendedAction.setSelected(this, app.isToolbarVisible("zoomToolbar"));
		app.addPropertyChangeListener(getPropertyName(), this);
	}

	public void actionPerformed(ActionEvent e) {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		// Negates the current visibility, so a shown toolbar is hidden and a hidden one is shown.
		app.setToolbarVisible("zoomToolbar", !app.isToolbarVisible("zoomToolbar"));
	}
}
