package beldetia.alchemist.utils.menu;

import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A menu action with a selected state that follows a property of the tool. After the tool has
 * set its instance into the action, {@link #initializeListener()} registers the action as
 * listener of the property and sets its first state; a boolean change of the property then sets
 * the selected state.
 */
public abstract class AlchemistToggleAction extends AbstractExtendedAction implements PropertyChangeListener {

    private static final long serialVersionUID = 1L;

    /**
     * @return the name of the property the selected state follows
     */
    protected abstract String getPropertyName();

    /**
     * Registers the action as listener of its property and sets its state.
     */
    public abstract void initializeListener();

    /**
     * @return true if the action is one of a group of exclusive choices
     */
    public boolean isRadio() {
        return false;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getNewValue() instanceof Boolean) {
            setSelected(this, (Boolean) evt.getNewValue());
        }
    }
}
