/*
 * Shows the row or column annotations of a project's original dataset in a filterable, sortable
 * table, with a side panel for changing how the selected annotations are displayed. The
 * constructor picks the metadata model once. init then builds the table model, filter field and
 * buttons around that shared model. Apply and Delete change the metadata vectors and then fire the
 * project's row or column metadata event. A project listener catches that event, and the same
 * event raised elsewhere, and refreshes the table. createAction opens the editor in a dialog that
 * is built on first use and reused after that.
 */
package org.tornenex.genee.gui;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEEWindow;
import org.tornenex.genee.category.VectorColorModel;
import org.tornenex.genee.gui.actions.MetadataDataType;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.ProjectEvent;
import org.tornenex.genee.heatmap.ProjectListener;
import org.tornenex.genee.io.util.TrackerUtil;
import org.tornenex.genee.matrix.Comparators;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.table.FilterableTableModel;
import org.tornenex.genee.table.TableFilterField;
import org.tornenex.genee.table.TableUtil;

public class MetadataEditor {

	/**
	 * Holds the class of each table column, in the same order as COLUMN_NAMES and the getValueAt
	 * branches 0 to 8. The last entry, "Show in dataset", is never reached in a row editor because
	 * getColumnCount drops it.
	 */
	private static final Class<?>[] COLUMN_CLASSES = new Class[] {
		String.class, Boolean.class, Boolean.class, Boolean.class, Boolean.class,
		ChartStyle.class, MetadataDataType.class, Boolean.class, Boolean.class };

	private static final String[] COLUMN_NAMES = new String[] {
		"Name", "Color Bar", "Text Color", "Text", "Tooltip", "Chart",
		"Data Type", "Custom Sort Order", "Show in dataset" };

	/**
	 * Wraps MetadataEditorTableModel, and the JTable reads through this wrapper. For that reason,
	 * table.getValueAt(row, 0) on a view row returns the annotation name even after filtering or
	 * sorting.
	 */
	private FilterableTableModel filterableModel;
        
	private MetadataModel metadataModel;
	private JPanel panel;
	private Project project;
	private boolean rows;
	private JTable table;

	public MetadataEditor(Project project, boolean rows) {
		this.project = project;
		this.rows = rows;
		// Chosen once from the original dataset: row metadata when rows is true, column metadata
		// otherwise.
		metadataModel = rows ? project.getOriginalDataset().getRowMetadata() : project.getOriginalDataset().getColumnMetadata();
		init();
	}
        
	/**
	 * Asks for confirmation, then removes each named vector. The index is looked up by name on
	 * every pass because earlier removals shift later indexes. With one name, the prompt shows
	 * that name. Otherwise it uses a generic phrase. The change event fires once, after all
	 * removals.
	 */
	public void delete(List<String> selection) {
		if (UIUtil.showOkCancelDialog(table,
				"Are you sure you want to delete " + (selection.size() == 1 ? selection.get(0) : "the selected annotations") + "?",
				"")) {
			for (String name : selection) {
				metadataModel.remove(metadataModel.getColumnIndex(name));
			}
			if (rows) {
				project.fireRowMetadataChanged();
			}
			else {
				project.fireColumnMetadataChanged();
			}
		}
	}
        
	public JComponent getComponent() {
		return panel;
	}
	
	/**
	 * Reads column 0 of each selected view row, so the names come back in the table's current
	 * sorted and filtered order. Returns an empty list when nothing is selected.
	 */
	private List<String> getSelection() {
		int[] selectedRows = table.getSelectedRows();
		List<String> list = new ArrayList<>();	
		for (int i=0, nrows=selectedRows.length; i<nrows; i++) {
			int row = selectedRows[i];
			list.add((String)table.getValueAt(row, 0));
		}
		return list;
	}

	private void init() {
		// A row editor reacts only to row metadata events, and a column editor only to column
		// ones. A full data-changed refresh is used because deletions change the row count.
		project.addProjectListener(new ProjectListener() {
			@Override
			public void projectChanged(ProjectEvent e) {
				boolean changed = false;
				if (rows && e.getType() == ProjectEvent.ROW_META_DATA_CHANGED) changed = true;
				else if (!rows && e.getType() == ProjectEvent.COLUMN_META_DATA_CHANGED) changed = true;
				if (changed) {
					filterableModel.fireTableDataChanged();
				}
			}
		});

		filterableModel = new FilterableTableModel(new MetadataEditorTableModel(metadataModel, rows));
		TableFilterField filterField = new TableFilterField(filterableModel, null) {
			protected String getSavedSearchKey() {
				return null;
			}
		};
		table = new JTable(filterableModel);
		TableUtil.setSortable(table, filterableModel);
		// Boolean columns show "yes" for true and a blank for false or any non-Boolean value,
		// instead of check boxes.
		table.setDefaultRenderer(Boolean.class, new DefaultTableCellRenderer() {
			protected void setValue(Object value) {
				if (value instanceof Boolean) {
					setText(((Boolean)value) ? "yes" : "");
				}
				else {
					setText("");
				}
			}
		});
		table.setColumnSelectionAllowed(false);
		table.setRowSelectionAllowed(true);
		table.setMinimumSize(new Dimension(0, 0));
		table.setFont(new Font(UIUtil.getFontName(), Font.PLAIN, 12));
		table.getTableHeader().setFont(new Font(UIUtil.getFontName(), Font.PLAIN, 13));
		// With auto-resize off, the widths set by sizeColumns are kept and the scroll pane scrolls
		// sideways.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		TableUtil.sizeColumns(table);
		
		new TableAutoComplete(filterField, filterableModel);

		panel = new JPanel(new BorderLayout());
		panel.add(new JScrollPane(table));
		JPanel tmp = new JPanel(new FlowLayout(FlowLayout.LEFT));
		tmp.add(filterField);
		panel.add(tmp, BorderLayout.NORTH);
	
		// These boxes do not reflect the current selection. Apply writes every one of them to each
		// selected vector, so a box left unchanged still overwrites the stored value. Tooltip
		// starts checked.
		final JCheckBox text = new JCheckBox("Text");
		final JCheckBox colorBar = new JCheckBox("Color bar");
		final JCheckBox colorText = new JCheckBox("Color text");
		final JCheckBox toolTip = new JCheckBox("Tooltip", true);
		final JCheckBox showInDataset = new JCheckBox("Show in dataset");			
		final JComboBox chartTypeComboBox = UIUtil.createComboBox(ChartStyle.values());
		final JComboBox dataTypeComboBox = UIUtil.createComboBox(MetadataDataType.getAllowedValues());
		final JButton deleteButton = new JButton("Delete");			
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				delete(getSelection());
			}
		});
		final JButton editColorButton = new JButton("Color\u2026");
		editColorButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showColorEditorDialog(
						metadataModel.get(getSelection().get(0)),
						rows ? project.getRowColorModel() : project.getColumnColorModel());
			}
		});
		final JButton sortOrderButton = new JButton("Custom Sort Order\u2026");
		sortOrderButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showCustomSortOrderDialog(project, rows,
						metadataModel.get(getSelection().get(0)));
			}
		});

		FormBuilder actionsBuilder = new FormBuilder();
		actionsBuilder.nextRow();
		actionsBuilder.addSpanned(new JLabel("For selected annotation(s):"));
		actionsBuilder.nextSmallRow();
		actionsBuilder.addSpanned(text);
		actionsBuilder.nextSmallRow();
		actionsBuilder.addSpanned(colorBar);
		actionsBuilder.nextSmallRow();			
		actionsBuilder.addSpanned(colorText);
		actionsBuilder.nextSmallRow();			
		actionsBuilder.addSpanned(toolTip);
		actionsBuilder.nextSmallRow();			
		// "Show in dataset" is offered only for columns. In a row editor the box is never shown,
		// so Apply writes its unchecked value, false, as "In Dataset".
		if (!rows) {
			actionsBuilder.addSpanned(showInDataset);
			actionsBuilder.nextSmallRow();			
		}
		actionsBuilder.addLabel("Chart:");
		actionsBuilder.add(chartTypeComboBox);
		actionsBuilder.nextRow();
		JButton applyButton = new JButton("Apply");
		actionsBuilder.addSpanned(UIUtil.buildLeftBar(applyButton));
		actionsBuilder.nextSmallRow();
		actionsBuilder.addSpanned(UIUtil.buildLeftBar(deleteButton));
			
		actionsBuilder.addSeparator();
	
		FormBuilder actions2Builder = new FormBuilder();
		actions2Builder.nextRow();
		actions2Builder.addSpanned(UIUtil.buildLeftBar(editColorButton));
		actions2Builder.nextSmallRow();
		actions2Builder.addSpanned(UIUtil.buildLeftBar(sortOrderButton));
		actions2Builder.nextSmallRow();
		actions2Builder.addLabel("Data type:");
        
		// Two columns in a single row place the data type combo box and the Convert button side by
		// side.
		JPanel dt = new JPanel(new FormLayout("p, p","p"));
        JButton changeBtn = new JButton("Convert");
        dt.add(dataTypeComboBox, CC.xy(1,1));
        dt.add(changeBtn, CC.xy(2,1));
   		actions2Builder.add(dt);

		// actions2Builder's panel is nested inside the first panel, under the separator.
		actionsBuilder.addSpanned(actions2Builder.getPanel());
		
		// Uses only the first selected row and hands that vector's name to
		// DatasetUtil.changeDataType. Any exception is caught and its message is shown in an error
		// dialog. The Convert control is enabled only when exactly one row is selected, so
		// selectedRows[0] exists.
		changeBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	try {
            		MetadataDataType type = (MetadataDataType)dataTypeComboBox.getSelectedItem();
        			int[] selectedRows = table.getSelectedRows();
        			Vector v = metadataModel.get((String)table.getValueAt(selectedRows[0], 0));
            		
        			DatasetUtil.changeDataType(project, rows, v.getName(), type);
            	}
            	catch (Exception x) {
            		UIUtil.showErrorDialog(table, x.getMessage());
            	}
            }
        });
        
		applyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean isText = text.isSelected();
				boolean isColor = colorBar.isSelected();
				boolean isColorText = colorText.isSelected();
				boolean isToolTip = toolTip.isSelected();
				boolean isShowInDataset = showInDataset.isSelected();
				ChartStyle chartStyle = (ChartStyle)chartTypeComboBox.getSelectedItem();
				
				int[] selectedRows = table.getSelectedRows();				
				for (int i=0, nrows=selectedRows.length; i<nrows; i++) {
					int row = selectedRows[i];
					Vector v = metadataModel.get((String)table.getValueAt(row, 0));
					v.setProperty("Text Visible", isText);
					v.setProperty("Color Visible", isColor);
					v.setProperty("Text Color Visible", isColorText);
					v.setProperty("Tooltip Visible", isToolTip);
					v.setProperty("In Dataset", isShowInDataset);
					// A style of -1 is the "(None)" choice. The property is removed rather than
					// stored, and getValueAt then reports the missing property as a blank
					// ChartStyle.
					if (chartStyle.style == -1) {
						v.removeProperty("Chart Style");
					}
					else {
						v.setProperty("Chart Style", chartStyle.style);
					}
				}
				// The event fires once after the loop, so the table refreshes a single time
				// however many rows were changed.
				if (rows) {
					project.fireRowMetadataChanged();
				}
				else {
					project.fireColumnMetadataChanged();
				}
			}
		});
		panel.add(actionsBuilder.getPanel(), BorderLayout.EAST);
		// Both panels start disabled until a row is selected.
		UIUtil.setChildrenEnabledRecursively(actionsBuilder.getPanel(), false);
		UIUtil.setChildrenEnabledRecursively(actions2Builder.getPanel(), false);	
		
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				int count = table.getSelectedRowCount();
				UIUtil.setChildrenEnabledRecursively(actionsBuilder.getPanel(), count > 0);
				// The second call runs after the first. Because actions2Builder's panel sits
				// inside the first panel, selecting three rows enables Apply and Delete while
				// Color, Custom Sort Order and Convert stay off. Those three need a single
				// annotation, since they read only the first selected name.
				UIUtil.setChildrenEnabledRecursively(actions2Builder.getPanel(), count == 1);
			}
		});
	}

	/**
	 * The dialog field belongs to the returned action. It is built lazily on the first invocation
	 * and reused afterwards. The editor inside it is bound to whatever Application.getProject()
	 * returned at that moment. Every invocation records a page view under the action's name. After
	 * pack, the dialog is widened by 270 pixels.
	 */
	public static Action createAction(boolean rows) {
		final boolean _rows = rows;
		return new AbstractAction("Edit " + (_rows ? "Row" : "Column") + " Annotations") {
			private GENEEWindow dialog;
			@Override
			public void actionPerformed(ActionEvent e) {
				TrackerUtil.trackPageView((String)getValue("Name"));				
				if (dialog == null) {
					dialog = Application.createDialog("Edit " + (_rows ? "Row" : "Column") + " Annotations");						
					dialog.getContentPane().add(new MetadataEditor(Application.getProject(), _rows).getComponent());
					dialog.pack();
					dialog.setSize(dialog.getWidth()+270, dialog.getHeight());
				}
				dialog.setVisible(true);
			}                            
		};
	}

	/**
	 * Picks the discrete or continuous editor panel from the vector's "Continuous Key" property
	 * and shows it in a modal window. The Discrete box can be toggled only when the vector's
	 * column class is numeric. Toggling it rewrites the property and swaps the editor panel in
	 * place.
	 */
	public static void showColorEditorDialog(final Vector v, final VectorColorModel colorModel) {
		JComponent colorComponent = null;
		boolean continuous = MetadataUtil.getBoolean(v, "Continuous Key");
		if (!continuous) {
			colorComponent = new DiscreteColorEditorPanel(v, colorModel);
		}
		else {
			colorComponent = new ContinuousColorEditorPanel(v, colorModel);
		}
		
		final GENEEWindow window = Application.getWindowManager().createInputWindow(
				v.getName() + " color", null);
		((Dialog)window).setModal(true);
		window.getContentPane().add(UIUtil.createNoBorderScrollPane(colorComponent), BorderLayout.CENTER);
		FormBuilder fb = new FormBuilder();
		fb.nextRow();

		final JCheckBox discreteCheckBox = new JCheckBox("Discrete", !continuous);
		discreteCheckBox.setEnabled(Number.class.isAssignableFrom(v.getColumnClass()));
		discreteCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JComponent c = null;
				if (discreteCheckBox.isSelected()) {
					// Discrete is represented by removing the property rather than storing false.
					v.removeProperty("Continuous Key");
					c = new DiscreteColorEditorPanel(v, colorModel);
				}
				else {
					v.setProperty("Continuous Key", true);
					c = new ContinuousColorEditorPanel(v, colorModel);
				}				
				// Removes every JScrollPane from the content pane. After each removal, i and cc
				// are decremented so the next component, now shifted into slot i, is still
				// checked. For example, [scroll, scroll, panel] removes at index 0 twice and
				// leaves [panel].
				int cc = window.getContentPane().getComponentCount();
				for (int i=0; i<cc; i++) {
					Component tmp = window.getContentPane().getComponent(i);
					if (tmp instanceof JScrollPane) {
						window.getContentPane().remove(i);
						i--;
						cc--;
					}
				}
				window.getContentPane().add(UIUtil.createNoBorderScrollPane(c), BorderLayout.CENTER);
				window.getContentPane().invalidate();
				window.getContentPane().validate();
				c.revalidate();
				c.repaint();
				// pack resizes the window to the new panel's preferred size, since the discrete
				// and continuous panels can differ in size.
				window.pack();
			}
		});
		fb.addSpanned(discreteCheckBox);
		window.getContentPane().add(UIUtil.createNoBorderScrollPane(colorComponent));
		window.getContentPane().add(fb.getPanel(), BorderLayout.SOUTH);
		window.pack();
		window.setVisible(true);
	}

	/**
	 * The chooser dialog is started by its constructor, and the instance is not kept.
	 */
	public static void showCustomSortOrderDialog(Project project, boolean rows, Vector v) {
		new CustomSortOrderChooser(project, rows, v);
	}

	/**
	 * Pairs a chart style constant with its display label. Any constant other than lines, points
	 * or bars collapses to -1, labelled "(None)" or blank. equals and hashCode use only the style,
	 * so "(None)" and a blank label count as equal. compareTo uses the label, so sorting the Chart
	 * column gives "", "Bar", "Line", "Point".
	 */
	private static class ChartStyle implements Comparable<ChartStyle> {
		private int style;
		private String text;
		/**
		 * Defaults showNone to true, which gives the labels used for the combo box items.
		 */
		public ChartStyle(int style) {
			this(style, true);
		}
		public ChartStyle(int style, boolean showNone) {
			this.style = style;
			if (MetadataUtil.STYLE_LINES == style) {
				text = "Line";
			}
			else if (MetadataUtil.STYLE_POINTS == style) {
				text = "Point";
			}
			else if (MetadataUtil.STYLE_BARS == style) {
				text = "Bar";
			}
			else {
				this.style = -1;
				text = showNone ? "(None)" : "";
			}
		}
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof ChartStyle) {
				ChartStyle other = (ChartStyle)obj;
				return style == other.style;
			}
			return false;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + style;
			return result;
		}
		public String toString() {
			return text;
		}
		/**
		 * Returns a new array each call, with the none choice first so the combo box starts on
		 * "(None)".
		 */
		public static ChartStyle[] values() {
			return new ChartStyle[] {
				new ChartStyle(-1), new ChartStyle(MetadataUtil.STYLE_LINES), new ChartStyle(MetadataUtil.STYLE_POINTS), new ChartStyle(MetadataUtil.STYLE_BARS)
			};
		}
		@Override
		public int compareTo(ChartStyle o) {
			return text.compareTo(o.text);
		}                
	}
	/**
	 * Provides one table row per metadata vector, and rowIndex indexes metadataModel directly.
	 * Every value is derived from the vector each time it is requested, so the table reflects
	 * changes once a data-changed event fires.
	 */
	private static class MetadataEditorTableModel extends AbstractTableModel {

		private MetadataModel metadataModel;
		private boolean rows;
		public MetadataEditorTableModel(MetadataModel metadataModel, boolean rows) {
			this.metadataModel = metadataModel;
			this.rows = rows;
		}
		
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return COLUMN_CLASSES[columnIndex];
		}

		@Override
		public int getColumnCount() {
			// A row editor gets 8 columns, a column editor 9. The shared arrays keep 9 entries
			// because only their length, not their contents, changes here.
			return COLUMN_NAMES.length - (rows ? 1 : 0);
		}
		
		@Override
		public String getColumnName(int columnIndex) {
			return COLUMN_NAMES[columnIndex];
		}

		@Override
		public int getRowCount() {
			return metadataModel.getMetadataCount();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			if (columnIndex == 0) {
				return metadataModel.getColumnName(rowIndex);
			}
			else if (columnIndex == 1) {
				return MetadataUtil.getBoolean(metadataModel.get(rowIndex), "Color Visible");
			}
			else if (columnIndex == 2) {
				return MetadataUtil.getBoolean(metadataModel.get(rowIndex), "Text Color Visible");
			}
			else if (columnIndex == 3) {
				return MetadataUtil.isTextVisible(metadataModel.get(rowIndex));
			}
			else if (columnIndex == 4) {
				return MetadataUtil.isToolTipVisible(metadataModel.get(rowIndex));
			}
			else if (columnIndex == 5) {
				// Passing showNone as false makes a missing or unknown style render as an empty
				// cell rather than "(None)".
				Integer style = (Integer)metadataModel.get(rowIndex).getProperty("Chart Style");
				if (style == null) {
					return new ChartStyle(-1, false);
				}
				return new ChartStyle(style, false);
			}
			else if (columnIndex == 6) {
				return MetadataDataType.getType(metadataModel.get(rowIndex).getColumnClass());
			}
			else if (columnIndex == 7) {
				// The value is true only when the comparator is a CustomSortOrderComparator. A
				// null comparator gives false, because instanceof is false for null.
				Comparator c = metadataModel.get(rowIndex).getComparator();
				return c instanceof Comparators.CustomSortOrderComparator;
			}
			else if (columnIndex == 8) {
				return MetadataUtil.getBoolean(metadataModel.get(rowIndex), "In Dataset");
			}
			else {
				return null;
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}
	}
}
