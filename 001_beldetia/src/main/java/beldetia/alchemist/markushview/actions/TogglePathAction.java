/*
 * Menu toggle that calls toggleNestingView on the MarkushViewAlchemist in its value map, yet takes
 * its selected state from isShowPath and listens on markush_viewer_pathsVisible. Those must track
 * the same setting, or the check mark drifts from what firing the action changes.
 */
package beldetia.alchemist.markushview.actions;

import beldetia.alchemist.markushview.MarkushViewAlchemist;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public final class TogglePathAction extends AlchemistToggleAction {
    public TogglePathAction() {
    }

	@Override
    public void actionPerformed(ActionEvent e) {
		final MarkushViewAlchemist app = (MarkushViewAlchemist) getValue("AlchemistApplication_AppInstance");
        app.toggleNestingView();
    }

	@Override
	protected String getPropertyName() {
		return "markush_viewer_pathsVisible";
	}

	@Override
	public void initializeListener() {
		final MarkushViewAlchemist app = (MarkushViewAlchemist) getValue("AlchemistApplication_AppInstance");
		AbstractExtendedAction.setSelected(this, app.isShowPath());
        app.addPropertyChangeListener(getPropertyName(), this);
	}
}
