/*
 * Checkable action that switches the tree view's detailed mode and tracks the view's
 * "detailsEnabled" property. The action needs the application instance value in place before
 * initializeListener runs. After that, actionPerformed just tells the view to toggle.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ToggleDetailedAction extends AlchemistToggleAction {
	private static final long serialVersionUID = 707884200456305921L;
	public static final String ACTION_ID = "toggleDetailed";

	@Override
	protected String getPropertyName() {
		return "detailsEnabled";
	}

	@Override
	public void initializeListener() {
		// The selected state is seeded from isDetailedMode before the listener is registered.
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		AbstractExtendedAction.setSelected(this, app.getTreeView().isDetailedMode());
		app.getTreeView().addPropertyChangeListener(getPropertyName(), this);
	}

	public void actionPerformed(ActionEvent e) {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		app.getTreeView().toggleDetailedMode();
	}
}
