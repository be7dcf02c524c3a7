/*
 * Forwards an expand-tree request to the application instance stored on this action under the
 * "AlchemistApplication_AppInstance" key.
 */
package beldetia.alchemist.markushview;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class ExpandTreeAction extends AbstractAction {

    private static final long serialVersionUID = -2838423581212165652L;

    @Override
    public void actionPerformed(ActionEvent e) {
	// The key must hold a MarkushViewAlchemist, set earlier with putValue; a value of any other
	// type fails this cast.
	MarkushViewAlchemist app = (MarkushViewAlchemist)getValue("AlchemistApplication_AppInstance");
	app.expandTree();
    }
}
