/*
 * Cancels a running batch calculation through the application instance that is stored on the
 * action under "AlchemistApplication_AppInstance"; it does nothing when the application has no
 * batch utilities object.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class StopBatchCalcAction extends AbstractAction {

	private static final long serialVersionUID = 275235001929939511L;
	public static final String ACTION_ID = "stopBatchCalc";

	public void actionPerformed(ActionEvent e) {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		// When the getter returns null, nothing is cancelled and no exception is thrown.
		if(app.getBatchMetabolizerUtilities() != null) {
			app.getBatchMetabolizerUtilities().cancel();
		}
	}
}
