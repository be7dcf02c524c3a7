/*
 * Menu toggle that flips the application's always-show-scaffold flag and mirrors that flag in its
 * selected state. The MarkushViewAlchemist is read from the action's value map on each call, so it
 * must be stored there before actionPerformed or initializeListener runs.
 */
package beldetia.alchemist.markushview.actions;

import beldetia.alchemist.markushview.MarkushViewAlchemist;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

/**
 * Toggles the scaffold visibility
 */
public final class ToggleAlwaysShowScaffoldAction extends AlchemistToggleAction {
	public ToggleAlwaysShowScaffoldAction() {
	}

    @Override
    public void actionPerformed(ActionEvent e) {
		final MarkushViewAlchemist app = (MarkushViewAlchemist) getValue("AlchemistApplication_AppInstance");
        app.toggleAlwaysShowScaffold();
    }

	@Override
	protected String getPropertyName() {
		return "always_show_scaffold";
	}

	@Override
	public void initializeListener() {
		final MarkushViewAlchemist app = (MarkushViewAlchemist) getValue("AlchemistApplication_AppInstance");
		AbstractExtendedAction.setSelected(this, app.isAlwaysShowScaffold());
        app.addPropertyChangeListener(getPropertyName(), this);
	}
}
