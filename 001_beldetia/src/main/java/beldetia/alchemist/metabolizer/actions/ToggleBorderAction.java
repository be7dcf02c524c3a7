/*
 * Checkable action that shows or hides node borders in the application's tree view and follows the
 * view's "nodeBorderVisible" property. initializeListener must run once the application instance
 * value has been put on the action. After that, actionPerformed only asks the view to flip the
 * setting.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ToggleBorderAction extends AlchemistToggleAction {

	private static final long serialVersionUID = 1389236697168206948L;
	public static final String ACTION_ID = "toggleBorder";

	@Override
	protected String getPropertyName() {
		return "nodeBorderVisible";
	}

	@Override
	public void initializeListener() {
		// Copies the current border state first, so the check mark is right before any change
		// event arrives.
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		AbstractExtendedAction.setSelected(this, app.getTreeView().isNodeBorderVisible());
		app.getTreeView().addPropertyChangeListener(getPropertyName(), this);
	}

	public void actionPerformed(ActionEvent e) {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		app.getTreeView().toggleNodeBorderVisible();
	}
}
