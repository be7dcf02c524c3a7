/*
 * Checkable action that shows or hides molecule drawings in the tree view and follows the view's
 * "moleculeVisible" property. The application instance value must already be on the action when
 * initializeListener runs. actionPerformed simply delegates the flip to the view.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ToggleMoleculeAction extends AlchemistToggleAction {

	private static final long serialVersionUID = 4935003512529562994L;
	public static final String ACTION_ID = "toggleMolecule";

	@Override
	protected String getPropertyName() {
		return "moleculeVisible";
	}

	@Override
	public void initializeListener() {
		// Current molecule visibility is copied in before subscribing, so the check mark starts in
		// sync.
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		AbstractExtendedAction.setSelected(this, app.getTreeView().isMoleculesVisible());
		app.getTreeView().addPropertyChangeListener(getPropertyName(), this);
	}

	public void actionPerformed(ActionEvent e) {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		app.getTreeView().toggleMoleculesVisible();
	}
}
