/*
 * Checkable action that shows or hides node lines in the tree view and tracks the view's
 * "nodeLinesVisible" property. initializeListener needs the application instance value set on the
 * action first. actionPerformed asks the view to toggle the lines.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ToggleNodeLinesAction extends AlchemistToggleAction {

	private static final long serialVersionUID = 9214701899415260226L;
	public static final String ACTION_ID = "toggleNodeLines";

	@Override
	protected String getPropertyName() {
		return "nodeLinesVisible";
	}

	@Override
	public void initializeListener() {
		// Seeds the selected state from isNodeLinesVisible before registering for changes.
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		AbstractExtendedAction.setSelected(this, app.getTreeView().isNodeLinesVisible());
		app.getTreeView().addPropertyChangeListener(getPropertyName(), this);
	}

	public void actionPerformed(ActionEvent e) {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		app.getTreeView().toggleNodeLinesVisible();
	}
}
