package org.tornenex.genee.heatmap;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.util.Version;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.rankedlist.RankedList;

/**
 * Parses search text in the query syntax of Lucene (terms, "phrases", field:term, wildcards * and
 * ?, ranges [a TO b], AND, OR, NOT, + and -) into predicates over annotation values. A term matches
 * a value that contains it, or in exact-match mode (search mode 3) equals it; ranges compare
 * numbers when both ends are numbers. Text that does not parse is searched for as it is.
 */
public class LuceneSearchParser {

    /**
     * Search mode in which a term must equal the whole value.
     */
    public static final int EXACT_MATCH = 3;

    private static final String ALL_FIELDS = "All";

    private LuceneSearchParser() {
    }

    /**
     * The parsed query, tested against a single value or against a row of annotations.
     */
    public interface InternalSearchPredicate {

        /**
         * Whether the value matches, whatever the fields named in the query.
         */
        boolean accept(Object value);

        /**
         * Whether the annotations of item index match.
         */
        boolean accept(MetadataModel metadata, int index);
    }

    /**
     * A predicate over the items of some data, set with setData, by index.
     */
    public interface IndexedSearchPredicate {

        boolean accept(int index);

        void setData(Object data);
    }

    /**
     * Makes the indexed predicate for the data a search runs over.
     */
    public interface SearchPredicateAdapterCreator {

        IndexedSearchPredicate create(InternalSearchPredicate internalSearchPredicate);
    }

    /**
     * Tests the items of an annotation model.
     */
    public static class MetadataSearchPredicateAdapter implements IndexedSearchPredicate {

        private final InternalSearchPredicate predicate;

        private MetadataModel metadata;

        public MetadataSearchPredicateAdapter(InternalSearchPredicate predicate) {
            this.predicate = predicate;
        }

        @Override
        public boolean accept(int index) {
            return predicate.accept(metadata, index);
        }

        @Override
        public void setData(Object data) {
            metadata = (MetadataModel) data;
        }
    }

    /**
     * Tests the items of a ranked list by its annotations.
     */
    public static class RankedListSearchPredicateAdapter extends MetadataSearchPredicateAdapter {

        public RankedListSearchPredicateAdapter(InternalSearchPredicate predicate) {
            super(predicate);
        }

        @Override
        public void setData(Object data) {
            super.setData(((RankedList) data).getMetadata());
        }
    }

    /**
     * @param defaultField the field searched by terms without one; null, "" or "All" for all fields
     * @return the predicate, or null for empty text
     */
    public static IndexedSearchPredicate parse(SearchPredicateAdapterCreator creator, String text,
            boolean caseSensitive, boolean orQuery, int searchMode, String defaultField) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        String field = defaultField == null || defaultField.length() == 0 ? ALL_FIELDS : defaultField;
        Node node;
        try {
            QueryParser parser = new QueryParser(Version.LUCENE_36, field, new KeywordAnalyzer());
            parser.setDefaultOperator(orQuery ? QueryParser.Operator.OR : QueryParser.Operator.AND);
            parser.setAllowLeadingWildcard(true);
            parser.setLowercaseExpandedTerms(false);
            node = toNode(parser.parse(text.trim()), caseSensitive, searchMode == EXACT_MATCH);
        } catch (ParseException | RuntimeException e) {
            node = new TermNode(field, text.trim(), caseSensitive, searchMode == EXACT_MATCH);
        }
        final Node root = node;
        return creator.create(new InternalSearchPredicate() {
            @Override
            public boolean accept(Object value) {
                return root.matches(new SingleValue(value));
            }

            @Override
            public boolean accept(MetadataModel metadata, int index) {
                return root.matches(new MetadataValues(metadata, index));
            }
        });
    }

    // The values a query is tested against, by field.

    private interface Values {

        /**
         * The values of the field, or of all fields for "All".
         */
        List<Object> get(String field);
    }

    private static class SingleValue implements Values {

        private final Object value;

        SingleValue(Object value) {
            this.value = value;
        }

        @Override
        public List<Object> get(String field) {
            List<Object> list = new ArrayList<Object>(1);
            list.add(value);
            return list;
        }
    }

    private static class MetadataValues implements Values {

        private final MetadataModel metadata;

        private final int index;

        MetadataValues(MetadataModel metadata, int index) {
            this.metadata = metadata;
            this.index = index;
        }

        @Override
        public List<Object> get(String field) {
            List<Object> list = new ArrayList<Object>();
            if (ALL_FIELDS.equals(field)) {
                for (int i = 0, n = metadata.getMetadataCount(); i < n; i++) {
                    list.add(metadata.get(i).getValue(index));
                }
            } else {
                Vector v = metadata.get(field);
                if (v != null) {
                    list.add(v.getValue(index));
                }
            }
            return list;
        }
    }

    // The query as a tree of nodes.

    private interface Node {

        boolean matches(Values values);
    }

    private static Node toNode(Query query, boolean caseSensitive, boolean exact) {
        if (query instanceof BooleanQuery) {
            final List<Node> must = new ArrayList<Node>();
            final List<Node> should = new ArrayList<Node>();
            final List<Node> mustNot = new ArrayList<Node>();
            for (BooleanClause clause : ((BooleanQuery) query).getClauses()) {
                Node n = toNode(clause.getQuery(), caseSensitive, exact);
                if (clause.getOccur() == BooleanClause.Occur.MUST) {
                    must.add(n);
                } else if (clause.getOccur() == BooleanClause.Occur.MUST_NOT) {
                    mustNot.add(n);
                } else {
                    should.add(n);
                }
            }
            return new Node() {
                @Override
                public boolean matches(Values values) {
                    for (Node n : must) {
                        if (!n.matches(values)) {
                            return false;
                        }
                    }
                    for (Node n : mustNot) {
                        if (n.matches(values)) {
                            return false;
                        }
                    }
                    if (should.isEmpty()) {
                        return !must.isEmpty() || !mustNot.isEmpty();
                    }
                    if (!must.isEmpty()) {
                        return true;
                    }
                    for (Node n : should) {
                        if (n.matches(values)) {
                            return true;
                        }
                    }
                    return false;
                }
            };
        }
        if (query instanceof TermQuery) {
            Term t = ((TermQuery) query).getTerm();
            return new TermNode(t.field(), t.text(), caseSensitive, exact);
        }
        if (query instanceof PhraseQuery) {
            Term[] terms = ((PhraseQuery) query).getTerms();
            StringBuilder sb = new StringBuilder();
            for (Term t : terms) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(t.text());
            }
            return new TermNode(terms.length > 0 ? terms[0].field() : ALL_FIELDS, sb.toString(), caseSensitive, exact);
        }
        if (query instanceof PrefixQuery) {
            Term t = ((PrefixQuery) query).getPrefix();
            return new PatternNode(t.field(), Pattern.quote(t.text()) + ".*", caseSensitive);
        }
        if (query instanceof WildcardQuery) {
            Term t = ((WildcardQuery) query).getTerm();
            StringBuilder regex = new StringBuilder();
            for (char c : t.text().toCharArray()) {
                if (c == '*') {
                    regex.append(".*");
                } else if (c == '?') {
                    regex.append('.');
                } else {
                    regex.append(Pattern.quote(String.valueOf(c)));
                }
            }
            return new PatternNode(t.field(), regex.toString(), caseSensitive);
        }
        if (query instanceof TermRangeQuery) {
            TermRangeQuery r = (TermRangeQuery) query;
            return new RangeNode(r.getField(), r.getLowerTerm(), r.getUpperTerm(), r.includesLower(), r.includesUpper());
        }
        throw new IllegalArgumentException("Unsupported query " + query);
    }

    private static String toText(Object value) {
        return value == null ? null : Formatter.toString(value);
    }

    private static class TermNode implements Node {

        private final String field;

        private final String term;

        private final boolean caseSensitive;

        private final boolean exact;

        TermNode(String field, String term, boolean caseSensitive, boolean exact) {
            this.field = field;
            this.term = caseSensitive ? term : term.toLowerCase();
            this.caseSensitive = caseSensitive;
            this.exact = exact;
        }

        @Override
        public boolean matches(Values values) {
            for (Object value : values.get(field)) {
                String s = toText(value);
                if (s != null) {
                    if (!caseSensitive) {
                        s = s.toLowerCase();
                    }
                    if (exact ? s.equals(term) : s.contains(term)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    private static class PatternNode implements Node {

        private final String field;

        private final Pattern pattern;

        PatternNode(String field, String regex, boolean caseSensitive) {
            this.field = field;
            this.pattern = Pattern.compile(regex, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        }

        @Override
        public boolean matches(Values values) {
            for (Object value : values.get(field)) {
                String s = toText(value);
                if (s != null && pattern.matcher(s).matches()) {
                    return true;
                }
            }
            return false;
        }
    }

    private static class RangeNode implements Node {

        private final String field;

        private final String lower;

        private final String upper;

        private final boolean includeLower;

        private final boolean includeUpper;

        RangeNode(String field, String lower, String upper, boolean includeLower, boolean includeUpper) {
            this.field = field;
            this.lower = lower;
            this.upper = upper;
            this.includeLower = includeLower;
            this.includeUpper = includeUpper;
        }

        private static int compare(String value, String bound) {
            try {
                return Double.compare(Double.parseDouble(value), Double.parseDouble(bound));
            } catch (NumberFormatException e) {
                return value.compareToIgnoreCase(bound);
            }
        }

        @Override
        public boolean matches(Values values) {
            for (Object value : values.get(field)) {
                String s = toText(value);
                if (s == null) {
                    continue;
                }
                boolean aboveLower = lower == null || (includeLower ? compare(s, lower) >= 0 : compare(s, lower) > 0);
                boolean belowUpper = upper == null || (includeUpper ? compare(s, upper) <= 0 : compare(s, upper) < 0);
                if (aboveLower && belowUpper) {
                    return true;
                }
            }
            return false;
        }
    }
}
