package beldetia.alchemist.utils;

import beldetia.marvin.beans.MSketchPane;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeSupport;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * A table of molecules, filled row by row, with a tool bar to draw, edit and remove them. The
 * tool bar is open to the caller, which may add its own buttons (such as an import button).
 */
public class AlchemistMoleculeEditor extends AbstractAlchemistMoleculeEditor {

    private static final long serialVersionUID = 1L;

    private static final int CELL_SIZE = 150;

    private final int columns;
    private final JTable table;
    private final MoleculeModel model = new MoleculeModel();
    private final JToolBar toolBar = new JToolBar();

    /**
     * @param rows the number of rows shown without scrolling
     * @param columns the number of molecules in a row
     * @param editable whether molecules can be drawn, edited and removed here
     * @param notifier where changes are reported
     */
    public AlchemistMoleculeEditor(int rows, int columns, boolean editable, PropertyChangeSupport notifier) {
        super(notifier);
        this.columns = Math.max(1, columns);
        setLayout(new BorderLayout());
        table = new JTable(model);
        table.setDefaultRenderer(Object.class, new MoleculeTableCellRenderer());
        table.setRowHeight(CELL_SIZE);
        table.setTableHeader(null);
        table.setCellSelectionEnabled(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(this.columns * CELL_SIZE + 4, Math.max(1, rows) * CELL_SIZE + 4));
        toolBar.setFloatable(false);
        if (editable) {
            toolBar.add(new AbstractAction("Add") {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(ActionEvent e) {
                    Molecule m = sketch(null);
                    if (m != null && !m.isEmpty()) {
                        addMolecule(m);
                    }
                }
            }).setToolTipText("Draw a new molecule");
            final Action edit = new AbstractAction("Edit") {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(ActionEvent e) {
                    editSelected();
                }
            };
            toolBar.add(edit).setToolTipText("Edit the selected molecule");
            toolBar.add(new AbstractAction("Remove") {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(ActionEvent e) {
                    int i = getSelectedIndex();
                    if (i >= 0) {
                        removeMolecule(i);
                    }
                }
            }).setToolTipText("Remove the selected molecule");
            toolBar.add(new AbstractAction("Clear") {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(ActionEvent e) {
                    clear();
                }
            }).setToolTipText("Remove all molecules");
            table.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2) {
                        editSelected();
                    }
                }
            });
        }
        add(toolBar, BorderLayout.NORTH);
        add(scroll, BorderLayout.CENTER);
    }

    public JToolBar getToolBar() {
        return toolBar;
    }

    /**
     * @return the index of the selected molecule, -1 if none
     */
    public int getSelectedIndex() {
        int row = table.getSelectedRow();
        int col = table.getSelectedColumn();
        if (row < 0 || col < 0) {
            return -1;
        }
        int i = row * columns + col;
        return i < getMoleculeCount() ? i : -1;
    }

    private void editSelected() {
        int i = getSelectedIndex();
        if (i >= 0) {
            Molecule m = sketch(getMolecule(i));
            if (m != null) {
                if (m.isEmpty()) {
                    removeMolecule(i);
                } else {
                    setMolecule(i, m);
                }
            }
        }
    }

    /**
     * Opens a sketcher on a copy of the molecule; null if the user cancels.
     */
    private Molecule sketch(Molecule molecule) {
        MSketchPane pane = new MSketchPane();
        pane.setPreferredSize(new Dimension(500, 400));
        if (molecule != null) {
            pane.setMol(molecule.cloneMolecule());
        }
        int answer = JOptionPane.showConfirmDialog(this, pane, "Molecule", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE);
        return answer == JOptionPane.OK_OPTION ? pane.getMol() : null;
    }

    @Override
    protected void moleculesChanged() {
        model.fireTableStructureChanged();
        table.setRowHeight(CELL_SIZE);
    }

    private class MoleculeModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;

        public int getRowCount() {
            return (getMoleculeCount() + columns - 1) / columns;
        }

        public int getColumnCount() {
            return columns;
        }

        public Object getValueAt(int row, int col) {
            int i = row * columns + col;
            return i < getMoleculeCount() ? getMolecule(i) : null;
        }
    }
}
