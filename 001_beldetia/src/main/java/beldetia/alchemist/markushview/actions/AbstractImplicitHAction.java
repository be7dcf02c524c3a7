/*
 * Base for a radio group of menu actions, each bound to one implicit-hydrogen visibility value.
 * Firing an action passes its value to the application. Every instance listens to the shared
 * implicit_H_visibility property and recomputes its selected state by comparing the application's
 * current value with its own.
 */
package beldetia.alchemist.markushview.actions;

import beldetia.alchemist.markushview.MarkushViewAlchemist;
import beldetia.alchemist.markushview.MarkushViewerComponent;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;

public abstract class AbstractImplicitHAction extends AlchemistToggleAction {
	/**
	 * Set once by the subclass constructor; it is the only thing that tells group members apart.
	 */
	private final MarkushViewerComponent.ImplicitHVisibilityType type;

	protected AbstractImplicitHAction(MarkushViewerComponent.ImplicitHVisibilityType visibility) {
		type = visibility;
	}

	@Override
	public void initializeListener() {
		// update runs after registering, so the action starts selected only if the application
		// already holds this type.
		final MarkushViewAlchemist app = (MarkushViewAlchemist) getValue("AlchemistApplication_AppInstance");
        app.addPropertyChangeListener(getPropertyName(), this);
		update();
    }

	@Override
    public void actionPerformed(ActionEvent e) {
		final MarkushViewAlchemist app = (MarkushViewAlchemist) getValue("AlchemistApplication_AppInstance");
        app.setImpliciHVisible(type);
    }

	private boolean isSelected() {
		final MarkushViewAlchemist app = (MarkushViewAlchemist) getValue("AlchemistApplication_AppInstance");
		return app.isImplicitHVisibilityEquals(type);
    }

	@Override
	public boolean isRadio() {
		return true;
	}

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
		update();
    }

	protected void update() {
        AbstractExtendedAction.setSelected(this, isSelected());
    }

    @Override
    protected String getPropertyName() {
		return "implicit_H_visibility";
    }
}
