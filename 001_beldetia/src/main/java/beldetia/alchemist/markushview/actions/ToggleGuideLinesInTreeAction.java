/*
 * Menu toggle that flips step-line visibility on the MarkushViewAlchemist in the action's value
 * map. Note the property it listens on is stepLinesVisible, while the initial state is read
 * through isStepLineVisible; both must refer to the same setting for selection to stay correct.
 */
package beldetia.alchemist.markushview.actions;

import beldetia.alchemist.markushview.MarkushViewAlchemist;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

/**
 * Toggles the variation step lines visibility.
 */
public final class ToggleGuideLinesInTreeAction extends AlchemistToggleAction {
    public ToggleGuideLinesInTreeAction() {
    }

	@Override
    public void actionPerformed(ActionEvent e) {
		final MarkushViewAlchemist app = (MarkushViewAlchemist) getValue("AlchemistApplication_AppInstance");
        app.toggleStepLinesVisible();
    }

	@Override
	protected String getPropertyName() {
		return "stepLinesVisible";
	}

	@Override
	public void initializeListener() {
		final MarkushViewAlchemist app = (MarkushViewAlchemist) getValue("AlchemistApplication_AppInstance");
		AbstractExtendedAction.setSelected(this, app.isStepLineVisible());
        app.addPropertyChangeListener(getPropertyName(), this);
	}
}
