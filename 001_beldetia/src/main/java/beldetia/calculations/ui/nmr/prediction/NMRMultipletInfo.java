/*
 * Shows one read-only, sortable row per multiplet and keeps a single selected multiplet in sync
 * across the user's row selection, callers of select and the table's sorter. Column 4 holds the
 * Multiplet object itself, and both the selection listener and select use it to map between rows
 * and multiplets. Each effective selection change fires a "selection" property event carrying the
 * old and new multiplet. A custom renderer colours the quality column.
 */
package beldetia.calculations.ui.nmr.prediction;

import beldetia.calculations.nmr.Multiplet;
import beldetia.calculations.nmr.NMRCoefficient;
import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculations.ui.nmr.SpectrumUtility;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * This class lists the signals in a tabular format.
 */
public class NMRMultipletInfo extends JTable {
	public static final String PROPERTY_KEY_SELECTION = "selection";
	
	/**
	 * Tracked multiplet. It is set before the row selection changes, so the resulting
	 * list-selection callback sees an equal value and stops.
	 */
	private Multiplet selected;
	private ColoredCellRenderer renderer;
	/**
	 * Kept in a field because setSpectrum installs a new model, which replaces the auto-created
	 * row sorter. The listener must then be added to the new sorter.
	 */
	private RowSorterListener sorterListener;
	
	public NMRMultipletInfo() {
		super();
		renderer = new ColoredCellRenderer();
		
		this.setAutoCreateRowSorter(true);
		this.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		//Selection listener
		this.getSelectionModel().addListSelectionListener(new ListSelectionListener() {		
			public void valueChanged(ListSelectionEvent e) {
				// A selected row of -1 (nothing selected) is ignored. Otherwise the view row is
				// converted to a model row before column 4 is read.
				if(getSelectedRow()>=0) {											
					select( (Multiplet)getModel().getValueAt(
							getRowSorter().convertRowIndexToModel(getSelectedRow()), 4));					
				}
			}
		});
		
		//If sorter changes the selection is cleared and after that reselect the selected multiplet
		getRowSorter().addRowSorterListener(sorterListener = new RowSorterListener() {			
			public void sorterChanged(RowSorterEvent e) {
				Multiplet previous = selected;
				// Clearing first sets selected to null, so the following select passes the
				// equality check and finds the multiplet's new view row. That event then fires
				// with null as its old value.
				select(null);
				select(previous);				
			}
		});
	}
	
	public void setSpectrum(NMRSpectrum spectrum, Multiplet[] multiplets) {
		// The row count comes from the spectrum, while the loop below fills rows from the
		// multiplets argument.
		this.setModel(new NotEditableModel(
				new String[] { "Atom numbers", "Chemical shift", 
						"Net intensity", "Intensity pattern", 
						"Multiplet information" ,"Quality"}, 
				spectrum.getMultiplets().length));
		getRowSorter().addRowSorterListener(sorterListener);
		
		for (int i = 0; i < this.getColumnCount(); i++) {
			// One shared renderer is set on every column. The quality colouring depends on the
			// model column index, not on the column's position on screen.
			this.getColumnModel().getColumn(i).setCellRenderer(renderer);
		}
		for (int i = 0; i < multiplets.length; i++) {
			this.getModel().setValueAt(SpectrumUtility.arrayToString(multiplets[i].getAtomIndices()), i, 0);
			this.getModel().setValueAt(SpectrumUtility.FORMATTER.format(multiplets[i].getShift()) + " " + spectrum.getUnit().toString(), i, 1);
			this.getModel().setValueAt(multiplets[i].getNetIntensity(), i, 2);
			this.getModel().setValueAt(SpectrumUtility.intensityArrayToString(multiplets[i].getIntesityPattern()), i, 3);
			// The Multiplet itself is stored here; the cell shows its toString text.
			this.getModel().setValueAt(multiplets[i], i, 4);			
			this.getModel().setValueAt(multiplets[i].getShiftErrorClassification(), i, 5);				
		}					
	}
	
	/** this is the select for others components */
	public void select(Multiplet multiplet) {
		if( multiplet == null ) {
			clearSelection();
		}
		else if( (selected == null) || (!selected.equals(multiplet)) ) {
			Multiplet old = selected;
			selected = multiplet;
			// find the only one
			for (int i = 0; i<this.getModel().getRowCount(); i++) {
				// Rows are scanned in view order and matched by identity, so a multiplet that is
				// equal to a row's value but not the same object selects no row.
				if( this.getModel().getValueAt(this.getRowSorter().convertRowIndexToModel(i), 4) == multiplet ) {
					this.getSelectionModel().setSelectionInterval(i, i);
				}
			}
			firePropertyChange(PROPERTY_KEY_SELECTION, old, selected);
		}
		// Repaints even when nothing changed, so the selection-dependent background is redrawn.
		this.repaint();
	}
	
	/**
	 * Overrides JTable.clearSelection so that clearing also forgets the tracked multiplet. No
	 * event is fired.
	 */
	public void clearSelection() {
		selected = null;
		this.getSelectionModel().clearSelection();
	}
	
	/** This class colors the cells of the table */
	private class ColoredCellRenderer extends DefaultTableCellRenderer {
		
		private final Color DEFAULT_COLOR = Color.black;
		private final Color GOOD_COLOR = new Color(0, 150, 50);
		private final Color MEDIUM_COLOR = new Color(200, 150, 50);
		private final Color BAD_COLOR = new Color(200, 50, 50);		
		
		private final Color selectionBgColor;
		private final Color defaultBgColor;
		
		public ColoredCellRenderer() {
			super();
			
			this.setFont(this.getFont().deriveFont(Font.PLAIN));
			
			// Captured once when the renderer is built; later changes to the table's selection
			// background are not picked up.
			selectionBgColor = NMRMultipletInfo.this.getSelectionBackground();
			defaultBgColor = this.getBackground();
		}	
	
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// if the table has selected row and this row is selected or it has focused cell
			if( (selected != null) && (isSelected || hasFocus) ) {
				this.setBackground(selectionBgColor);
			} else {
				this.setBackground(defaultBgColor);
			}				
				
			// set colored text to the quality column
			if(table.convertColumnIndexToModel(column) == 5) {							
				switch((NMRCoefficient.ErrorClassification)value) {
					case good:
						this.setForeground(GOOD_COLOR);
						break;
					case medium:
						this.setForeground(MEDIUM_COLOR);
						break;
					case poor:
						this.setForeground(BAD_COLOR);
						break;					
					default:
						this.setForeground(DEFAULT_COLOR);
						break;
				}
				
			} 
			else {
				// The foreground must be reset because one renderer instance is reused for every
				// cell and would otherwise keep the last quality colour.
				setForeground(DEFAULT_COLOR);
			}
			
			this.setText(value != null ? value.toString() : "");
			
			return this;
		}
	}
	
	/** This class prevents editing in the table */
	private class NotEditableModel extends DefaultTableModel {
		public NotEditableModel(Object[] headers, int rowcount) {
			super(headers, rowcount);
		}
		
		/**
		 * No cell can be edited, so the content changes only through setSpectrum.
		 */
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	}
}
