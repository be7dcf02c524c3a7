/*
 * Helpers for full-text search over a Lucene 3.6 index: building a query from user text across
 * indexed fields, checking whether an index directory is older than its source file, listing a
 * field's terms, and running a search that returns matching document numbers. Query text is parsed
 * with the space-splitting lowercase analyzer, and hits are gathered unscored by DocIndexCollector
 * as index-wide document numbers. The File overload of search opens and closes its own reader,
 * while the IndexReader overload leaves that reader to the caller.
 */
package org.tornenex.genee.io.matrix.gctx.lucene;

import gnu.trove.list.array.TIntArrayList;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.ReaderUtil;
import org.apache.lucene.util.Version;

public class LuceneUtils {

    private LuceneUtils() {

    }

    public static Query getQuery(String text, IndexReader reader, String[] fields, boolean defaultOr) throws ParseException {

        Analyzer analyzer = new SpaceLowercaseAnalyzer(Version.LUCENE_36);
        // Null fields means every field indexed in the reader is searched.
        if (fields == null) {
            fields = ReaderUtil.getIndexedFields(reader).toArray(new String[0]);
        }

        boolean multi = true;
        // With multi set to true, a MultiFieldQueryParser is built, so each query term is matched
        // against every field in fields.
        QueryParser parser = !multi ? new QueryParser(Version.LUCENE_36, "", analyzer) :
            new MultiFieldQueryParser(Version.LUCENE_36, fields, analyzer);
        // defaultOr controls how space-separated terms combine: "a b" matches either term with OR
        // and both terms with AND.
        parser.setDefaultOperator(defaultOr ? QueryParser.Operator.OR : QueryParser.Operator.AND);
        // Leading wildcards such as "*ase" are allowed, and expanded wildcard terms are lowercased
        // so they match the lowercased indexed tokens.
        parser.setAllowLeadingWildcard(true);
        parser.setLowercaseExpandedTerms(true);

        Query query = parser.parse(text);

        return query;
    }

    public static boolean isIndexOutOfDate(final File fileToIndex, final File indexDir) {
        // A missing index directory always counts as out of date.
        if (!indexDir.isDirectory()) {
            return true;
        }
        final Date indexDirModified = new Date(indexDir.lastModified());
        final Date datasetLastModified = new Date(fileToIndex.lastModified());
        // The index is stale when its directory time is earlier than the file's time;
        // MetadataModelLuceneUtils.createIndex sets that directory time when it builds the index.
        return indexDirModified.before(datasetLastModified);
    }

    public static List<String> listValues(IndexReader reader, String field) throws Exception {
        TermEnum terms = null;
        try {
            // Positions the enumeration at the first term at or after (field, ""), which is the
            // field's first term; terms are ordered by field and then text, so the loop stops once
            // a different field appears.
            terms = reader.terms(new Term(field, ""));
            List<String> values = new ArrayList<String>();
            while (terms.term() != null && field.equals(terms.term().field())) {
                String text = terms.term().text();
                values.add(text);
                // next returns false at the end of all terms, which also ends the loop.
                if (!terms.next()) {
                    break;
                }
            }
            return values;
        } finally {
            if (terms != null) {
                terms.close();
            }
        }
    }

    public static int[] search(String text, IndexReader reader) throws Exception {
        return search(null, text, reader, true);
    }

    public static int[] search(String text, File indexDir) throws Exception {
        return search(null, text, indexDir, true);
    }

    public static IndexReader getIndexReader(File indexDir) throws Exception {
        return IndexReader.open(FSDirectory.open(indexDir));
    }

    private static int[] search(String[] fields, String text, File indexDir, boolean defaultOr) throws Exception {
        IndexReader reader = null;
        try {
            reader = getIndexReader(indexDir);
            return search(fields, text, reader, defaultOr);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    private static int[] search(String[] fields, String text, IndexReader reader, boolean defaultOr) throws Exception {
        IndexSearcher searcher = null;
        try {
            searcher = new IndexSearcher(reader);
            DocIndexCollector collector = new DocIndexCollector();
            searcher.search(getQuery(text, reader, fields, defaultOr), collector);
            searcher.close();
            // Hits come back in collection order, which need not be ascending because the
            // collector accepts documents out of order.
            return collector.indices.toArray();
        } finally {
            if (searcher != null) {
                searcher.close();
            }
        }
    }

    /**
     * Collects the number of every matching document and ignores scores.
     */
    public static class DocIndexCollector extends Collector {

        public TIntArrayList indices = new TIntArrayList();

        private int docBase;

        @Override
        public boolean acceptsDocsOutOfOrder() {
            return true;
        }

        @Override
        public void collect(int doc) {
            // doc is relative to the current segment, so adding that segment's docBase gives the
            // index-wide number; for example, doc 3 in a segment starting at 1000 becomes 1003.
            indices.add(doc + docBase);
        }

        @Override
        public void setNextReader(IndexReader reader, int docBase) {
            this.docBase = docBase;
        }

        @Override
        public void setScorer(Scorer scorer) {
            // Ignored
        }
    }
}
