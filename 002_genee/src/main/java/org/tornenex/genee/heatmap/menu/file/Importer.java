package org.tornenex.genee.heatmap.menu.file;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Closeable;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEEFolderNode;
import org.tornenex.genee.application.GENEEWindow;
import org.tornenex.genee.application.History;
import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.gui.BackgroundTask;
import org.tornenex.genee.gui.FormBuilder;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.io.util.ParserHelper;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;

/**
 * Imports a table of text as a heat map. The user picks the cell where the numbers start (a click
 * in the preview, or the two fields): the first row names the columns (and the row annotations on
 * its left), the rows between it and the numbers are column annotations (named in the first
 * column), and the columns left of the numbers are row annotations.
 */
public class Importer {

    private static final int PREVIEW_ROWS = 200;

    private final TableModel model;

    private final String name;

    private final JSpinner rowSpinner;

    private final JSpinner columnSpinner;

    public Importer(final TableModel model, final String name) {
        this.model = model;
        this.name = name;
        int[] start = findDataStart(model);
        rowSpinner = new JSpinner(new SpinnerNumberModel(start[0] + 1, 1, Math.max(1, model.getRowCount()), 1));
        columnSpinner = new JSpinner(new SpinnerNumberModel(start[1] + 1, 1, Math.max(1, model.getColumnCount()), 1));

        final GENEEWindow dialog = Application.createDialog("Import " + name);
        final JTable preview = new JTable(new AbstractTableModel() {
            @Override
            public int getRowCount() {
                return Math.min(PREVIEW_ROWS, model.getRowCount());
            }

            @Override
            public int getColumnCount() {
                return model.getColumnCount();
            }

            @Override
            public String getColumnName(int column) {
                return String.valueOf(column + 1);
            }

            @Override
            public Object getValueAt(int row, int column) {
                return model.getValueAt(row, column);
            }
        });
        preview.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        preview.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column) {
                Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                boolean data = row >= getDataRow() && column >= getDataColumn();
                c.setBackground(isSelected ? table.getSelectionBackground() : (data ? Color.WHITE : UIUtil.LIGHT_BLUE));
                return c;
            }
        });
        preview.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int row = preview.rowAtPoint(e.getPoint());
                int column = preview.columnAtPoint(e.getPoint());
                if (row >= 0 && column >= 0) {
                    rowSpinner.setValue(row + 1);
                    columnSpinner.setValue(column + 1);
                    preview.repaint();
                }
            }
        });
        rowSpinner.addChangeListener(e -> preview.repaint());
        columnSpinner.addChangeListener(e -> preview.repaint());

        FormBuilder fb = new FormBuilder();
        fb.nextRow();
        fb.addSpanned(new JLabel("Click the first number of the data, or enter its row and column:"));
        fb.nextRow();
        fb.addLabel("Data starts at row:");
        fb.add(rowSpinner);
        fb.nextSmallRow();
        fb.addLabel("Data starts at column:");
        fb.add(columnSpinner);

        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        ok.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.setVisible(false);
                importData();
            }
        });
        cancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.setVisible(false);
                close();
            }
        });
        JScrollPane sp = new JScrollPane(preview);
        sp.setPreferredSize(new Dimension(700, 400));
        dialog.getContentPane().add(fb.getPanel(), BorderLayout.NORTH);
        dialog.getContentPane().add(sp, BorderLayout.CENTER);
        dialog.getContentPane().add(UIUtil.buildOKCancelBar(ok, cancel), BorderLayout.SOUTH);
        dialog.pack();
        dialog.setVisible(true);
    }

    /**
     * Releases the file a lazily read table keeps open, once its cells are no longer needed.
     */
    private void close() {
        if (model instanceof Closeable) {
            try {
                ((Closeable) model).close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private int getDataRow() {
        return (Integer) rowSpinner.getValue() - 1;
    }

    private int getDataColumn() {
        return (Integer) columnSpinner.getValue() - 1;
    }

    /**
     * The first cell, below the first row, that holds a number and whose row has only numbers to
     * its right.
     */
    static int[] findDataStart(TableModel model) {
        for (int i = 1; i < Math.min(model.getRowCount(), PREVIEW_ROWS); i++) {
            for (int j = 0; j < model.getColumnCount(); j++) {
                if (isNumber(model.getValueAt(i, j))) {
                    boolean rest = true;
                    for (int k = j + 1; k < model.getColumnCount() && rest; k++) {
                        Object v = model.getValueAt(i, k);
                        rest = v == null || v.toString().trim().length() == 0 || isNumber(v);
                    }
                    if (rest) {
                        return new int[]{i, j};
                    }
                }
            }
        }
        return new int[]{Math.min(1, Math.max(0, model.getRowCount() - 1)), Math.min(1, Math.max(0, model.getColumnCount() - 1))};
    }

    private static boolean isNumber(Object value) {
        if (value == null) {
            return false;
        }
        try {
            Float.parseFloat(value.toString().trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void importData() {
        final int dataRow = getDataRow();
        final int dataColumn = getDataColumn();
        new BackgroundTask<GENEEFolderNode>("Import " + name) {
            @Override
            protected GENEEFolderNode doInBackground() throws Exception {
                Dataset dataset;
                try {
                    dataset = createDataset(model, name, dataRow, dataColumn);
                } finally {
                    close();
                }
                History history = new History("Import " + name);
                history.add("Data starts at row", String.valueOf(dataRow + 1));
                history.add("Data starts at column", String.valueOf(dataColumn + 1));
                return new GENEEFolderNode("Import", history,
                        new ProjectGENEEResultTreeNode(new DefaultProject(dataset), history));
            }

            @Override
            protected void succeeded(GENEEFolderNode node) {
                Application.add(node);
            }
        }.execute();
    }

    private static String text(TableModel model, int row, int column) {
        Object v = model.getValueAt(row, column);
        return v == null ? null : v.toString().trim();
    }

    /**
     * The dataset with the numbers from the given cell on, and the annotations around them.
     */
    static Dataset createDataset(TableModel model, String name, int dataRow, int dataColumn) {
        int rows = model.getRowCount() - dataRow;
        int columns = model.getColumnCount() - dataColumn;
        RowMajorArray2DDataset dataset = new RowMajorArray2DDataset(name, rows, columns);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                String s = text(model, dataRow + i, dataColumn + j);
                dataset.setValue(i, j, s == null || s.length() == 0 ? Float.NaN : ParserHelper.parseFloatNaN(s));
            }
        }
        for (int j = 0; j < dataColumn; j++) {
            String fieldName = dataRow > 0 ? text(model, 0, j) : null;
            Vector v = MetadataUtil.addRowVector(dataset.getRowMetadata(),
                    fieldName == null || fieldName.length() == 0 ? "annotation " + (j + 1) : fieldName, String.class, true);
            for (int i = 0; i < rows; i++) {
                v.setValue(i, text(model, dataRow + i, j));
            }
        }
        if (dataColumn == 0) {
            Vector v = MetadataUtil.addRowVector(dataset.getRowMetadata(), "id", String.class, true);
            for (int i = 0; i < rows; i++) {
                v.setValue(i, "Row " + (i + 1));
            }
        }
        Vector ids = MetadataUtil.addColumnVector(dataset.getColumnMetadata(), "id", String.class, true);
        for (int j = 0; j < columns; j++) {
            String id = dataRow > 0 ? text(model, 0, dataColumn + j) : null;
            ids.setValue(j, id == null || id.length() == 0 ? "Column " + (j + 1) : id);
        }
        for (int i = 1; i < dataRow; i++) {
            // named in the first column, as in a gct file (the cells between are "na" there)
            String fieldName = dataColumn > 0 ? text(model, i, 0) : null;
            Vector v = MetadataUtil.addColumnVector(dataset.getColumnMetadata(),
                    fieldName == null || fieldName.length() == 0 ? "annotation " + i : fieldName, String.class, true);
            for (int j = 0; j < columns; j++) {
                v.setValue(j, text(model, i, dataColumn + j));
            }
        }
        MetadataUtil.maybeConvertMetadataClass(dataset, true);
        return dataset;
    }
}
