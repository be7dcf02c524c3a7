package org.tornenex.genee.gui;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import org.tornenex.genee.heatmap.AbstractQuickFilterPanel;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.Vector;

/**
 * Completes the words typed in a row or column search with the annotation values of the project.
 */
public class DatasetAutocomplete extends DelimListDataIntelliHints {

    private static final int MAX_MATCHES = 11;

    private final AbstractQuickFilterPanel quickSearch;

    private final Project project;

    private final boolean rows;

    public DatasetAutocomplete(AbstractQuickFilterPanel quickSearch, Project project, boolean rows) {
        super(quickSearch.getTextField());
        this.quickSearch = quickSearch;
        this.project = project;
        this.rows = rows;
    }

    @Override
    public Collection<String> getMatches(String text) {
        MetadataModel metadata = rows ? project.getOriginalDataset().getRowMetadata()
                : project.getOriginalDataset().getColumnMetadata();
        return getMatches(text, metadata, quickSearch.isCaseSensitive(), quickSearch.getDefaultFilterColumnName());
    }

    /**
     * The values (at most 11, sorted) of the field, or of all fields for "All", that start with the
     * text.
     */
    public static Collection<String> getMatches(String text, MetadataModel metadata, boolean caseSensitive,
            String filterColumnName) {
        String prefix = caseSensitive ? text : text.toLowerCase();
        Set<String> matches = new TreeSet<String>();
        for (int j = 0, n = metadata.getMetadataCount(); j < n && matches.size() < MAX_MATCHES; j++) {
            Vector v = metadata.get(j);
            if (filterColumnName != null && !"All".equals(filterColumnName) && !filterColumnName.equals(v.getName())) {
                continue;
            }
            for (int i = 0, size = v.size(); i < size && matches.size() < MAX_MATCHES; i++) {
                Object value = v.getValue(i);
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
