/*
 * Bundles three read-only tables for a predicted NMR spectrum into tabs placed at the bottom, and
 * keeps their selections in step. Each table is created lazily by its getter. The getter also
 * wires a listener that routes the table's "selection" events into select(Multiplet), and a
 * right-click popup that copies the whole table to the system clipboard. setSpectrum must run
 * before select(int) is called with a non-negative index, because that method walks the stored
 * multiplet array. The pane publishes each selection change as the index of the selected
 * multiplet's first atom.
 */
package beldetia.calculations.ui.nmr.prediction;

import beldetia.calculations.nmr.Multiplet;
import beldetia.calculations.nmr.NMRSpectrum;

import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.TransferHandler;

/**
 * This class coordinates the tabs that represent the information.
 */
public class NMRInfoPane extends JTabbedPane {
	/**
	 * Property name the pane fires under, and also the name it listens for on its child tables.
	 */
	public static final String PROPERTY_KEY_SELECTION = "selection";
	/* all listed tables */
	private NMRAtomInfo atomInfo;
	private NMRMultipletInfo multipletInfo;
	private NMRCouplingInfo couplingInfo;
	
	private Multiplet[] multiplets;
	private Multiplet selection;
	/**
	 * Atom index sent in the last selection event. It is -1 until a multiplet is first selected,
	 * and clearSelection leaves it unchanged.
	 */
	private int selectedAtomIndex = -1;
	
	
	public NMRInfoPane() {		
		setTabPlacement(JTabbedPane.BOTTOM); // put tabs on the bottom side
		
		// print() maps the selected tab index to a table, so changing the order of these addTab
		// calls changes which table gets printed.
		addTab("Multiplet information", new JScrollPane(getMultipletInfo()));
		addTab("Atom information", new JScrollPane(getAtomInfo()));
		addTab("Coupling information", new JScrollPane(getCouplingInfo()));			
	}
	
	
	/**
	 * Creates the atom table on the first call and wires it once. Later calls return the same
	 * instance, so its listeners are never added twice.
	 */
	private NMRAtomInfo getAtomInfo() {
		if (atomInfo == null) {
			atomInfo = new NMRAtomInfo();
			atomInfo.addPropertyChangeListener(new PropertyChangeListener() {				
				public void propertyChange(PropertyChangeEvent evt) {
					if (PROPERTY_KEY_SELECTION.equals(evt.getPropertyName())) {
						// A selection made inside this table is pushed to the other tables through
						// select(). The equality check there stops the echo from looping back.
						NMRInfoPane.this.select((Multiplet)evt.getNewValue());			
					}
				}
			});
			
			//Drag-n-Drop
			atomInfo.setDropMode(DropMode.ON);
			atomInfo.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent evt) {
					if (evt.getButton() == MouseEvent.BUTTON3) {
						// A new popup is built on every right click, bound to this table.
						getPopUpMenu(atomInfo).show(evt.getComponent(), evt.getX(), evt.getY());
					}
				}
			});
			
		}
		return atomInfo;
	}
	
	private NMRMultipletInfo getMultipletInfo() {
		if (multipletInfo == null) {
			multipletInfo = new NMRMultipletInfo();
			multipletInfo.addPropertyChangeListener(new PropertyChangeListener() {				
				public void propertyChange(PropertyChangeEvent evt) {
					if (PROPERTY_KEY_SELECTION.equals(evt.getPropertyName())) {
						NMRInfoPane.this.select((Multiplet)evt.getNewValue());			
					}
				}
			});
			// popup menu on right click
			multipletInfo.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent evt) {
					if (evt.getButton() == MouseEvent.BUTTON3) {
						getPopUpMenu(multipletInfo).show(evt.getComponent(), evt.getX(), evt.getY());
					}
				}
			});
		}
		return multipletInfo;
	}
	
	private NMRCouplingInfo getCouplingInfo() {
		if (couplingInfo == null) {
			couplingInfo = new NMRCouplingInfo();
			couplingInfo.addPropertyChangeListener(new PropertyChangeListener() {				
				public void propertyChange(PropertyChangeEvent evt) {
					if (PROPERTY_KEY_SELECTION.equals(evt.getPropertyName())) {
						NMRInfoPane.this.select((Multiplet)evt.getNewValue());			
					}
				}
			});
			// popup menu on right click
			couplingInfo.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent evt) {
					if (evt.getButton() == MouseEvent.BUTTON3) {
						getPopUpMenu(couplingInfo).show(evt.getComponent(), evt.getX(), evt.getY());
					}
				}
			});
		}
		return couplingInfo;
	}
	
	/**
	 * Keeps the array for select(int) and passes the same spectrum and multiplets to all three
	 * tables.
	 */
	public void setSpectrum(NMRSpectrum spectrum, Multiplet[] multiplets) {
		this.multiplets = multiplets;
		getAtomInfo().setSpectrum(spectrum, multiplets);
		getMultipletInfo().setSpectrum(spectrum, multiplets);
		getCouplingInfo().setSpectrum(spectrum, multiplets);
	}
	
	public void select(Multiplet multiplet) {
		if (multiplet == null) {
			clearSelection();
		}
		else if( (selection == null) || (!selection.equals(multiplet)) ) {
			int old = selectedAtomIndex;
			
			// Only the atom and multiplet tables are told about the new selection here; the
			// coupling table is not.
			getAtomInfo().select(multiplet);
			getMultipletInfo().select(multiplet);
			selection = multiplet;
			selectedAtomIndex = multiplet.getAtomIndex(0);
			
			// The values are ints, so no event is sent when the new first atom index equals the
			// old one (old 3, new 3).
			firePropertyChange(PROPERTY_KEY_SELECTION, old, selectedAtomIndex);
		}		
	}
	
	public void select(int atomIndex) {
		if (atomIndex < 0) {
			clearSelection();
		} else {			
			// Every multiplet that contains the atom is selected in turn. With several matches,
			// the last one in array order stays selected, and an event may fire for each match.
			for (Multiplet plet:multiplets) {
				int[] indexes = plet.getAtomIndices();				
				for (int i = 0; i < indexes.length; i++) {
					if (indexes[i] == atomIndex) {
						select(plet);
					}
				}
			}
		}
	}
	
	/**
	 * Resets the selection of the pane and of two tables without firing an event.
	 */
	private void clearSelection() {
		selection = null;
		getAtomInfo().clearSelection();
		getMultipletInfo().clearSelection();
	}

	/**
	 * Prints only the table on the visible tab. Any tab index other than 1 or 2 falls back to the
	 * multiplet table.
	 */
	@Override
	public void print(Graphics graphics) {
		// tabs: 0 = multiplet, 1 = atom, 2 = coupling information
		if (this.getSelectedIndex() == 1) {
			getAtomInfo().print(graphics);
		}else if(this.getSelectedIndex() == 2) {
			getCouplingInfo().print(graphics);
		}else{
			getMultipletInfo().print(graphics);				
		}
	}
	
	private JPopupMenu getPopUpMenu(final JTable target) {
		JPopupMenu menu = new JPopupMenu("Menu");
		Action copyAction = new AbstractAction() {						
			public void actionPerformed(ActionEvent e) {
				copyToClipBoard(target);
			}
		};
		copyAction.putValue(Action.NAME, "Copy to clipboard");
		menu.add( new JMenuItem(copyAction));
		return menu;
	}
	
	/**
	 * Uses a one-off full-table handler instead of the table's own, so every row is copied no
	 * matter which rows are selected.
	 */
	private void copyToClipBoard(JTable target) {		
		TransferHandler th = new FullTableTransferHandler();
		Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
		th.exportToClipboard(target, cb, TransferHandler.COPY);
	}
	
	public void copyAtomInfoToClipBoard() {
		copyToClipBoard(getAtomInfo());
	}
	
	public void copyCouplingInfoToClipBoard() {
		copyToClipBoard(getCouplingInfo());
	}
	
	public void copyMultipletInfoToClipBoard() {
		copyToClipBoard(getMultipletInfo());
	}
	
	/**
	 * Exports a JTable as tab-separated text: a header line of column names, then one line per
	 * row, all read in view order so the current sorting and column order apply. Trailing tabs and
	 * the final newline are trimmed. For example, columns A and B with one row 1, 2 give
	 * "A\tB\n1\t2". The table needs at least one column, because each trim deletes the character
	 * before the end.
	 */
	static class FullTableTransferHandler extends TransferHandler {		
		protected Transferable createTransferable(JComponent c) {
			if (c instanceof JTable) {
				JTable table = (JTable) c;
				StringBuffer plainBuf = new StringBuffer();

				for(int col = 0; col < table.getColumnCount(); col++) { //headers
					Object obj = table.getColumnName(col);
					String val = (obj==null) ? "" : obj.toString();
					plainBuf.append(val + "\t");
				}                    
				plainBuf.deleteCharAt( plainBuf.length() - 1).append( "\n") ;

				for(int row = 0; row < table.getRowCount(); row++) { //cells
					for(int col = 0; col < table.getColumnCount(); col++) {
						Object obj = table.getValueAt(row, col);
						String val = (obj==null) ? "" : obj.toString();
						plainBuf.append(val + "\t");
					}
					plainBuf.deleteCharAt( plainBuf.length() - 1 ).append( "\n") ;
				}

				// With zero rows, this trim removes the header's newline and leaves only the
				// header line.
				return new StringSelection(plainBuf.deleteCharAt( plainBuf.length() - 1 ).toString());				
			}			
			return null;
		}

		/**
		 * Copy is the only action offered, for both drag and clipboard export.
		 */
		public int getSourceActions(JComponent c) {
			return java.awt.dnd.DnDConstants.ACTION_COPY;
		}
	}
}
