/*
 * Offers completions for a text component from a Lucene index: it scans terms from the typed text
 * and keeps up to 11 that start with it, sorted and without repeats. The field comes from the
 * quick filter panel's default column.
 */
package org.tornenex.genee.cmap.gui;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.text.JTextComponent;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermEnum;
import org.tornenex.genee.gui.DelimListDataIntelliHints;
import org.tornenex.genee.heatmap.AbstractQuickFilterPanel;

public class LuceneAutocomplete extends DelimListDataIntelliHints {
    private AbstractQuickFilterPanel qs;
    private IndexReader reader;

    public LuceneAutocomplete(IndexReader reader, JTextComponent textComponent, AbstractQuickFilterPanel qs) {
        super(textComponent);
        this.qs = qs;
        this.reader = reader;
    }

    public String getField() {
        // No panel, or a default column of "All", gives null, and getMatches then uses an empty
        // field name.
        String field = qs != null ? qs.getDefaultFilterColumnName() : null;
        if ("All".equals(field)) {
            field = null;
        }
        return field;
    }

    @Override
    public Collection<String> getMatches(String text) {
        String field = getField();

        Set<String> matches = new TreeSet<String>();
        try {
            // The enumeration is placed on the first term at or after this one, so term() is read
            // before next(), and a null term means no terms remain.
            TermEnum tmp = reader.terms(new Term(
                    field != null ? field : "", text));
            // The prefix is the lowercased text after the first colon, so "Symbol:TP" gives "tp".
            String baseSearchText = text.toLowerCase();
            int colonIndex = baseSearchText.indexOf(':');
            if (colonIndex != -1) baseSearchText = baseSearchText.substring(colonIndex + 1);
            try {
                do {
                    if (tmp.term() == null) break;
                    String s = tmp.term().text();
                    if (s.startsWith(baseSearchText)) {
                        matches.add(s);
                    }

                } while (matches.size() < 11 && tmp.next());
            } finally {
                tmp.close();
            }


        } catch (IOException e) {
            e.printStackTrace();
        }
        return matches;
    }
}
