/*
 * Builds a panel with an optional label, a quick filter field and a "(Select All)" check box above
 * a borderless scrolling check-box list. Callers place the panel from getComponent and fill or
 * read the list through getCheckBoxList. The list starts empty with nothing checked.
 */
package org.tornenex.genee.gui;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.swing.CheckBoxList;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.tornenex.genee.heatmap.QuickListFilter;

public class FilterableCheckBoxList {
	private CheckBoxList checkBoxList;

	private JPanel panel;

	public FilterableCheckBoxList(String label) {
		final FilterableListModel listModel = new FilterableListModel();
		checkBoxList = new CheckBoxList(listModel) {
			@Override
			public Dimension getPreferredScrollableViewportSize() {
				Dimension d = super.getPreferredScrollableViewportSize();
				// Caps the viewport width at 300 pixels so long entries don't widen the panel;
				// narrower lists keep their own width.
				d.width = Math.min(d.width, 300);
				return d;
			}
		};
		checkBoxList.setCellRenderer(new GENEEDefaultListCellRenderer());
		checkBoxList.setVisibleRowCount(16);

		JPanel topPanel = new JPanel(new FormLayout("left:p", "p, p, top:p"));
		if(label != null)
			topPanel.add(new JLabel(label),
					CC.xy(1, 1));
		topPanel.add(new QuickListFilter(checkBoxList.getCheckBoxListSelectionModel(), listModel) {
			@Override
			protected String getSavedSearchKey() {
				return null;
			}
		}.getComponent(), CC.xy(1, 2));

		final JCheckBox selectAllButton = new JCheckBox("(Select All)", false);
		selectAllButton.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
		selectAllButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Acts on every row. The box's own state changes only when it is clicked, so it
				// can stay checked after a row is unchecked by hand.
				if (selectAllButton.isSelected()) {
					checkBoxList.selectAll();
				} else {
					checkBoxList.selectNone();
				}
			}
		});
        topPanel.add(selectAllButton , CC.xy(1, 3));
		// Zero minimum sizes let the form layout shrink these parts below their preferred size.
		topPanel.setMinimumSize(new Dimension(0, 0));

		JScrollPane sp = UIUtil.createNoBorderScrollPane(checkBoxList);
		sp.setMinimumSize(new Dimension(0, 0));
		// Width is limited to 400 pixels while height is left unbounded.
		sp.setMaximumSize(new Dimension(400, Integer.MAX_VALUE));
		// Only the first two of the three rows are filled; the third stays empty.
		panel = new JPanel(new FormLayout("p:g", "top:p, top:p, top:p"));
		panel.setMinimumSize(new Dimension());
		panel.add(topPanel, CC.xy(1, 1));
		panel.add(sp, CC.xy(1, 2));
	}

	public CheckBoxList getCheckBoxList() {
		return checkBoxList;
	}

	public JComponent getComponent() {
		return panel;
	}
}
