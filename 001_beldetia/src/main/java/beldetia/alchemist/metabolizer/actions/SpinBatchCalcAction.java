/*
 * Supplies toolbar spin boxes that all share one value, which is stored on this action under the
 * ACTION_ID key. Each call to getToolBarItem builds a new box with the arguments 2, 1 and 10,
 * records it in spinList and attaches a listener. When any box changes, the listener stores the
 * new value on the action and copies it into every box created so far.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.utils.AlchemistSpinBox;
import beldetia.marvin.uif.action.ComponentProvider;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

public class SpinBatchCalcAction extends AbstractAction implements ComponentProvider.ToolBarItemProvider {

	private static final long serialVersionUID = -1128919429433214113L;
	public static final String ACTION_ID = "spinBatchCalc";
	/**
	 * Holds every spin box handed out by getToolBarItem, so the listener can copy a new value into
	 * all of them.
	 */
	private List<AlchemistSpinBox> spinList = new ArrayList<AlchemistSpinBox>();
	
	public JComponent getToolBarItem() {
		AlchemistSpinBox spin = new AlchemistSpinBox(2,1,10);
		spin.setToolTipText("Number Of Generations");
		spin.setIncToolTipText("Increase");
		spin.setDecToolTipText("Decrease");
		// Seeds the stored value with 2, matching the first constructor argument, so readers of
		// ACTION_ID get a value before anyone touches a box; each call to getToolBarItem resets it
		// to 2.
		putValue(ACTION_ID, 2);
		// Capping the maximum size at the preferred size stops a stretching toolbar layout from
		// widening the box.
		spin.setMaximumSize(spin.getPreferredSize());
		// keep every spin box created by this action on the same value
		spin.addPropertyChangeListener("AlchemistSpinBox_Value",
				new PropertyChangeListener() {
					
					public void propertyChange(PropertyChangeEvent evt) {
						// The value is stored before the boxes are updated, and the cast below
						// requires the event value to be an Integer.
						putValue(ACTION_ID, evt.getNewValue());
						for(int i=0; i<getSpinList().size(); i++){
							AlchemistSpinBox spin = getSpinList().get(i);
							spin.setValue((Integer)evt.getNewValue());
						}
					}
				});
		// The box is added after its listener is wired, so it also receives values from boxes
		// created later.
		getSpinList().add(spin);
		return spin;
	}

	public void actionPerformed(ActionEvent e) {

	}

	protected void setSpinList(List<AlchemistSpinBox> spinList) {
		this.spinList = spinList;
	}

	protected List<AlchemistSpinBox> getSpinList() {
		return spinList;
	}
}
