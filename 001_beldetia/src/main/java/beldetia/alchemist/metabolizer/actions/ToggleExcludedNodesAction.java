/*
 * Checkable action that shows or hides excluded nodes in the tree view and mirrors the view
 * property "AlchemistTreeView_ShowExluded". Unlike the other view toggles shown here, each use
 * also flags the open document as changed. initializeListener needs the application instance value
 * on the action beforehand.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ToggleExcludedNodesAction extends AlchemistToggleAction {

	private static final long serialVersionUID = 8976312896298941963L;
	public static final String ACTION_ID = "toggleExcludedNodes";

	@Override
	protected String getPropertyName() {
		return "AlchemistTreeView_ShowExluded";
	}

	@Override
	public void initializeListener() {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		AbstractExtendedAction.setSelected(this, app.getTreeView().isExcludedNodesVisible());
		app.getTreeView().addPropertyChangeListener(getPropertyName(), this);
	}

	public void actionPerformed(ActionEvent e) {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		// The document is flagged as changed before the view toggles, so excluded-node visibility
		// counts as a document edit.
		app.markDocumentAsChanged();
		app.getTreeView().toggleExcludedNodesVisible();
	}
}
