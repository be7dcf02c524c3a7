/*
 * Checkable action that shows or hides separator lines in the tree view and follows the view
 * property "stepLinesVisible". The application instance must be on the action before
 * initializeListener. actionPerformed hands the flip to the view.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ToggleSeparatorLinesAction extends AlchemistToggleAction {

	private static final long serialVersionUID = -1504245789166086672L;
	public static final String ACTION_ID = "toggleSeparatorLines";

	@Override
	protected String getPropertyName() {
		return "stepLinesVisible";
	}

	@Override
	public void initializeListener() {
		// The state from isSeparatorLinesVisible is copied first, so the check mark is correct
		// before any event.
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		AbstractExtendedAction.setSelected(this, app.getTreeView().isSeparatorLinesVisible());
		app.getTreeView().addPropertyChangeListener(getPropertyName(), this);
	}

	public void actionPerformed(ActionEvent e) {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		app.getTreeView().toggleSeparatorLinesVisible();
	}
}
