/*
 * Extended action that also implements the toolbar item provider interface; its actionPerformed
 * body is empty and getToolBarItem returns null.
 */
package beldetia.alchemist.markushview.actions;

import beldetia.marvin.uif.action.ComponentProvider;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

public final class PrintMarkushViewerAction extends AbstractExtendedAction implements ComponentProvider.ToolBarItemProvider {

	@Override
	public void actionPerformed(ActionEvent e) {

	}

	@Override
	public JComponent getToolBarItem() {
		return null;
	}

}
