package org.tornenex.genee.gui;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.table.TableModel;

import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.table.FilterableTableModel;
import org.tornenex.genee.table.TableFilterField;

/**
 * Completes the words typed in a table's search field with the values of the table.
 */
public class TableAutoComplete extends DelimListDataIntelliHints {

    private static final int MAX_MATCHES = 11;

    private final TableFilterField filterField;

    private final FilterableTableModel model;

    public TableAutoComplete(TableFilterField filterField, FilterableTableModel model) {
        super(filterField.getTextField());
        this.filterField = filterField;
        this.model = model;
    }

    @Override
    public Collection<String> getMatches(String text) {
        boolean caseSensitive = filterField.isCaseSensitive();
        String prefix = caseSensitive ? text : text.toLowerCase();
        Set<String> matches = new TreeSet<String>();
        TableModel actual = model.getActualModel();
        for (int j = 0; j < actual.getColumnCount() && matches.size() < MAX_MATCHES; j++) {
            for (int i = 0; i < actual.getRowCount() && matches.size() < MAX_MATCHES; i++) {
                Object value = actual.getValueAt(i, j);
                if (value != null) {
                    String s = Formatter.toString(value);
                    if ((caseSensitive ? s : s.toLowerCase()).startsWith(prefix)) {
                        matches.add(s);
                    }
                }
            }
        }
        return matches;
    }
}
