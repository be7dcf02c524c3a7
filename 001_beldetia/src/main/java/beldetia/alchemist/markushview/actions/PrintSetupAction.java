/*
 * Swing action with an empty actionPerformed body; firing it changes no state.
 */
package beldetia.alchemist.markushview.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class PrintSetupAction extends AbstractAction {

	@Override
	public void actionPerformed(ActionEvent e) {
		
	}
}
