/*
 * Toggle action for the Markush viewer's path display: performing it asks the application instance
 * to switch its nesting view, and initializeListener sets the selected state from isShowPath and
 * subscribes to changes of the property named by getPropertyName.
 */
package beldetia.alchemist.markushview;

import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public final class TogglePathAction extends AlchemistToggleAction {

	private static final long serialVersionUID = -3200824810790351535L;

	@Override
	public void actionPerformed(ActionEvent e) {
		MarkushViewAlchemist app = (MarkushViewAlchemist) getValue("AlchemistApplication_AppInstance");
		app.toggleNestingView();
	}

	@Override
	protected String getPropertyName() {
		return "markush_viewer_pathsVisible";
	}

	@Override
	public void initializeListener() {
		// The application instance must already be stored under this key, since app is
		// dereferenced right away.
		MarkushViewAlchemist app = (MarkushViewAlchemist) getValue("AlchemistApplication_AppInstance");
		AbstractExtendedAction.setSelected(this, app.isShowPath());
		app.addPropertyChangeListener(getPropertyName(), this);
	}
}
