package beldetia.calculations.ui.nmr.prediction;

import beldetia.calculations.nmr.Multiplet;
import beldetia.calculations.nmr.NMRCoefficient;
import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculations.ui.nmr.SpectrumUtility;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Lists one row per NMR-active atom. Selecting a single row selects that atom's multiplet, and the
 * other rows of that multiplet are highlighted.
 */
public class NMRAtomInfo extends JTable {

	/**
	 * Fired if the selection (actually a {@link Multiplet}) changes. The
	 * content of the event will be the old and new {@link Multiplet}.
	 */
	public final static String PROPERTY_KEY_SELECTION = "selection";
	/**
	 * the {@link Multiplet}s keyed by atom index.
	 */
	private HashMap<Integer, Multiplet> multipletOfindex = new HashMap<Integer, Multiplet>();
	/**
	 * The currently selected {@link Multiplet}
	 */
	private Multiplet selected;
	/**
	 * cell renderer, to set the formatting.
	 */
	private AtomTableCellRenderer renderer;
	/**
	 * listener recomputing the highlighted rows after sorting.
	 */
	private RowSorterListener sorterListener;

	/**
	 * Constructor
	 */
	public NMRAtomInfo() {
		super();
		setAutoCreateRowSorter(true);
		renderer = new AtomTableCellRenderer(getBackground(), getSelectionBackground());
		// get the selection model to enable adding additional selection handling
		getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			public void valueChanged(ListSelectionEvent e) {

				if (getSelectedRow() >= 0) {
					// Column 0 holds the 1-based atom number, so subtracting 1 gives the 0-based
					// key of multipletOfindex. The view row is converted to a model row because
					// sorting reorders the view.
					Multiplet newSelection = multipletOfindex.get(((Integer) getModel().getValueAt(
							getRowSorter().convertRowIndexToModel(getSelectedRow()), 0)) - 1);
					select(newSelection);
				} else {
					select(null);
				}
			}
		});

		// Sorting changes view row positions. Clearing and then reselecting forces the highlighted
		// rows to be recomputed, because select skips a multiplet equal to the current one. This
		// fires two property events.
		sorterListener = new RowSorterListener() {

			public void sorterChanged(RowSorterEvent e) {
				// recompute the highlighted rows for the new order
				Multiplet previous = selected;
				select(null);
				select(previous);
			}
		};
		getRowSorter().addRowSorterListener(sorterListener);
	}

	/**
	 * Selects the multiplet
	 *
	 * @param multiplet to select
	 */
	public void select(Multiplet multiplet) {
		Multiplet old = selected;
		if (multiplet == null) {
			selected = null;
			renderer.select(null);
			firePropertyChange(PROPERTY_KEY_SELECTION, old, selected);
			repaint();
		} else if (selected == null || !selected.equals(multiplet)) {
			selected = multiplet;
			ArrayList<Integer> selection = new ArrayList<Integer>();
			// Collects view row indices, matching what the renderer receives. For example, atom
			// indices {3, 4} highlight the rows showing atom numbers 4 and 5.
			for (int atomNumber : multiplet.getAtomIndices()) {
				for (int i = 0; i < getRowCount(); i++) {
					if (atomNumber == ((Integer) getModel().getValueAt(getRowSorter().convertRowIndexToModel(i), 0)) - 1) {
						selection.add(i);
					}
				}
			}
			renderer.select(selection);
			firePropertyChange(PROPERTY_KEY_SELECTION, old, selected);
			repaint();
		}
	}

	/**
	 * Fills the table with the atoms of the spectrum
	 *
	 * @param spectrum
	 * @param multiplets
	 */
	public void setSpectrum(NMRSpectrum spectrum, Multiplet[] multiplets) {
		// The row count comes from the number of NMR-active nuclei, so the atom index list must
		// not be longer than that.
		setModel(new NotEditableModel(new String[] {"Atom number", "Chemical shift", "Net intensity", "Multiplet information", "Quality"}, spectrum.getNumberOfNMRActiveNuclei()));
		getRowSorter().addRowSorterListener(sorterListener);
		for (int i = 0; i < getColumnCount(); i++) {
			getColumnModel().getColumn(i).setCellRenderer(renderer);
		}
		// fill the multipletOfIndex
		for (Multiplet multiplet : multiplets) {
			for (int j = 0; j < multiplet.getAtomCount(); j++) {
				multipletOfindex.put(multiplet.getAtomIndex(j), multiplet);
			}
		}
		// fill the table
		List<Integer> indexes = spectrum.getAtomIndexes();
		for (int i = 0; i < indexes.size(); i++) {
			getModel().setValueAt(indexes.get(i) + 1, i, 0);
			// Every atom index of the spectrum must have a multiplet, otherwise plet is null here.
			Multiplet plet = multipletOfindex.get(indexes.get(i));
			getModel().setValueAt(SpectrumUtility.FORMATTER.format(plet.getShift()) + " " + spectrum.getUnit().toString(), i, 1);
			getModel().setValueAt(plet.getNetIntensity(), i, 2);
			getModel().setValueAt(plet.toString(), i, 3);
			getModel().setValueAt(plet.getShiftErrorClassification(), i, 4);
		}

	}

	@Override
	public void clearSelection() {
		selected = null;
		if (renderer != null) {
			renderer.select(null);
		}
		repaint();
	}

	/**
	 * TableModel which can not be edited
	 */
	private class NotEditableModel extends DefaultTableModel {

		public NotEditableModel(Object[] headers, int rowcount) {
			super(headers, rowcount);
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	}

	/**
	 * Table cell renderer, which can mark the selected row
	 */
	private class AtomTableCellRenderer extends DefaultTableCellRenderer {

		/** list of selected rows */
		private List<Integer> selection;
		/** color of the selected rows */
		private Color selectionColor = Color.red;
		/** default color */
		private Color defaultColor = Color.white;
		/** color of the acceptable uncertainty */
		private final Color GOOD_COLOR = new Color(0, 150, 50);
		/** color of the medium uncertainty */
		private final Color MEDIUM_COLOR = new Color(200, 150, 50);
		/** color of the unacceptable uncertainty */
		private final Color BAD_COLOR = new Color(200, 50, 50);

		public AtomTableCellRenderer(Color defaultColor, Color selectionColor) {
			super();
			this.defaultColor = defaultColor;
			this.selectionColor = selectionColor;
			setFont(getFont().deriveFont(Font.PLAIN));
		}

		public void select(List<Integer> selection) {
			this.selection = selection;
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// The row passed in is a view row, as stored by select.
			if (selection != null && selection.contains(row)) {
				setBackground(selectionColor);
			} else {
				setBackground(defaultColor);
			}
			if (table.convertColumnIndexToModel(column) == 4) {
				// Values in column 4 must be NMRCoefficient.ErrorClassification constants, as
				// filled by setSpectrum.
				switch ((NMRCoefficient.ErrorClassification) value) {
					case good:
						setForeground(GOOD_COLOR);
						break;
					case medium:
						setForeground(MEDIUM_COLOR);
						break;
					case poor:
						setForeground(BAD_COLOR);
						break;
					default:
						setForeground(Color.black);
						break;
				}
			} else {
				setForeground(Color.black);
			}
			// Null cells render as empty text.
			setText(value != null ? value.toString() : "");
			return this;
		}
	}
}
