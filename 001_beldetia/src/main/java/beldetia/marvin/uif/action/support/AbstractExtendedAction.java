package beldetia.marvin.uif.action.support;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Base of the actions of the menu configurations. Toggle actions keep their state in the
 * {@link Action#SELECTED_KEY} value, which check box and radio button menu items follow.
 */
public abstract class AbstractExtendedAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    /**
     * Sets the selected state of an action.
     */
    public static void setSelected(Action action, boolean selected) {
        action.putValue(Action.SELECTED_KEY, Boolean.valueOf(selected));
    }

    /**
     * @return the selected state of an action
     */
    public static boolean isSelected(Action action) {
        return Boolean.TRUE.equals(action.getValue(Action.SELECTED_KEY));
    }
}
