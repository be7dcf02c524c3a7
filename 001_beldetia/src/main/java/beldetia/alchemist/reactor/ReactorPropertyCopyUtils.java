package beldetia.alchemist.reactor;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

/**
 * The table where the user tells which reactant properties the products get: each row names a
 * source property and the target property of the product (the source name if left empty). A
 * source with a wildcard ('*' or '?') is a pattern: every matching property is copied, under the
 * target name with '*' replaced by the property name. The table keeps one empty row at its end
 * and tells whether its rows are valid through the client property "PropertyCopyValid".
 */
public final class ReactorPropertyCopyUtils {

    public static final String PROPERTY_KEY_VALID = "PropertyCopyValid";

    /** Molecules read from each reactant source to offer property names. */
    private static final int SAMPLE_SIZE = 100;

    private ReactorPropertyCopyUtils() {
    }

    /**
     * @param rows the rows to start with ({source, target} pairs), null for none
     */
    public static JTable createCopyPropertyTable(String[][] rows) {
        final DefaultTableModel model = new DefaultTableModel(new Object[] {"Source property", "Target property"}, 0);
        if (rows != null) {
            for (String[] row : rows) {
                model.addRow(new Object[] {row[0], row.length > 1 ? row[1] : null});
            }
        }
        final JTable table = new JTable(model);
        table.setRowHeight(Math.max(table.getRowHeight(), 20));
        model.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                update(table);
            }
        });
        update(table);
        return table;
    }

    /**
     * Keeps one empty row at the end and reports whether the rows are valid: a target needs a
     * source, and no two rows may write the same target.
     */
    private static void update(JTable table) {
        final DefaultTableModel model = (DefaultTableModel) table.getModel();
        int n = model.getRowCount();
        if (n == 0 || !isEmpty(model, n - 1)) {
            // added after the other listeners have seen this change
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    int count = model.getRowCount();
                    if (count == 0 || !isEmpty(model, count - 1)) {
                        model.addRow(new Object[] {null, null});
                    }
                }
            });
        }
        boolean valid = true;
        Set<String> targets = new TreeSet<String>();
        for (int i = 0; i < n; i++) {
            String source = text(model.getValueAt(i, 0));
            String target = text(model.getValueAt(i, 1));
            if (source == null) {
                valid &= target == null;
            } else if (target != null || !isPattern(source)) {
                valid &= targets.add(target != null ? target : source);
            }
        }
        table.putClientProperty(PROPERTY_KEY_VALID, valid);
    }

    private static boolean isEmpty(DefaultTableModel model, int row) {
        return text(model.getValueAt(row, 0)) == null && text(model.getValueAt(row, 1)) == null;
    }

    private static String text(Object value) {
        if (value == null) {
            return null;
        }
        String s = value.toString().trim();
        return s.isEmpty() ? null : s;
    }

    private static boolean isPattern(String source) {
        return source.indexOf('*') >= 0 || source.indexOf('?') >= 0;
    }

    /**
     * Offers the property names of the reactants (read from the iterators, which are used up) in
     * the source column. Null iterators are skipped.
     */
    public static void updateEditors(Iterator<Molecule>[] iterators, JTable table) {
        Set<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        if (iterators != null) {
            for (Iterator<Molecule> it : iterators) {
                for (int i = 0; it != null && i < SAMPLE_SIZE && it.hasNext(); i++) {
                    Molecule m = it.next();
                    if (m != null) {
                        for (int k = 0; k < m.getPropertyCount(); k++) {
                            names.add(m.getPropertyKey(k));
                        }
                    }
                }
            }
        }
        JComboBox<String> combo = new JComboBox<String>(names.toArray(new String[names.size()]));
        combo.setEditable(true);
        table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(combo));
    }

    /**
     * @return the sources of the rows without a pattern
     */
    public static String[] getSourcePropertyNames(JTable table) {
        List<String> list = new ArrayList<String>();
        DefaultTableModel model = (DefaultTableModel) table.getModel();
        for (int i = 0; i < model.getRowCount(); i++) {
            String source = text(model.getValueAt(i, 0));
            if (source != null && !isPattern(source)) {
                list.add(source);
            }
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * @return the targets of the rows without a pattern, in the order of
     *         {@link #getSourcePropertyNames(JTable)}
     */
    public static String[] getTargetPropertyNames(JTable table) {
        List<String> list = new ArrayList<String>();
        DefaultTableModel model = (DefaultTableModel) table.getModel();
        for (int i = 0; i < model.getRowCount(); i++) {
            String source = text(model.getValueAt(i, 0));
            String target = text(model.getValueAt(i, 1));
            if (source != null && !isPattern(source)) {
                list.add(target != null ? target : source);
            }
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * @return source pattern to target name ("*" if none given) for the rows with a pattern
     */
    public static Map<String, String> getPatterBasedPropertyData(JTable table) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        DefaultTableModel model = (DefaultTableModel) table.getModel();
        for (int i = 0; i < model.getRowCount(); i++) {
            String source = text(model.getValueAt(i, 0));
            String target = text(model.getValueAt(i, 1));
            if (source != null && isPattern(source)) {
                map.put(source, target != null ? target : "*");
            }
        }
        return map;
    }
}
