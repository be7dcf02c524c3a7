package beldetia.alchemist.structurechecker.log;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Shows the entries of a Structure Checker report in a table.
 */
public class StructureCheckerLogView extends JPanel {

    private static final long serialVersionUID = 1L;

    private final DefaultTableModel model = new DefaultTableModel(
            new Object[] {"File", "Structure", "Problems", "Result"}, 0) {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };

    public StructureCheckerLogView() {
        super(new BorderLayout());
        add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
    }

    /**
     * Shows a report; null shows an empty table.
     */
    public void showLog(StructureCheckerLog log) {
        model.setRowCount(0);
        if (log != null) {
            for (StructureCheckerLog.Entry entry : log.getEntries()) {
                model.addRow(new Object[] {entry.getFile(), entry.getIndex(), entry.getProblems(), entry.getStatus()});
            }
        }
    }
}
