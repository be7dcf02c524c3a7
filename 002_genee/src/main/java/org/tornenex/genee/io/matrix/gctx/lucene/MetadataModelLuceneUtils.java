/*
 * Builds a Lucene index over a MetadataModel with one document per item, and for each metadata
 * vector adds a field holding that item's value. Because the old directory is deleted first and a
 * document is added for every item in order, document numbers in the fresh index line up with item
 * indices. getIndexDir gives the hidden index directory placed next to the data file.
 */
package org.tornenex.genee.io.matrix.gctx.lucene;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.Vector;

public class MetadataModelLuceneUtils {

    private MetadataModelLuceneUtils() {
    }

    @SuppressWarnings("deprecation")
    public static void createIndex(
            File indexDir,
            MetadataModel metadata) throws Exception {
        if (indexDir.isDirectory()) {
            // An old index is removed entirely, so document numbering restarts from zero.
            FileUtils.deleteDirectory(indexDir);
        }
        if (!indexDir.exists()) {
            indexDir.mkdirs();
        }
        Directory dir = FSDirectory.open(indexDir);
        try {
            // Sets the directory time to now; isIndexOutOfDate compares this time with the data
            // file's time.
            indexDir.setLastModified(System.currentTimeMillis());

            IndexWriterConfig conf = new IndexWriterConfig(Version.LUCENE_36, new SpaceLowercaseAnalyzer(Version.LUCENE_36));

            IndexWriter indexWriter = new IndexWriter(dir, conf);
            try {
                createIndex(indexWriter, metadata);
            } finally {
                indexWriter.close();
            }
        } finally {
            dir.close();
        }
    }

    public static void createIndex(
            IndexWriter indexWriter,
            MetadataModel metadata) throws Exception {

        // Values are only indexed, not stored, so searches can match them but documents carry no
        // retrievable values.
        Field.Store store = Field.Store.NO;

        int items = metadata.getItemCount();
        for (int i = 0; i < items; i++) {
            Document document = new Document();
            final int metadataCount = metadata.getMetadataCount();
            for (int metadataIndex = 0; metadataIndex < metadataCount; metadataIndex++) {
                Vector vector = metadata.get(metadataIndex);
                final String name = vector.getName();
                // String vectors become analyzed text fields, float and int vectors become numeric
                // fields, and vectors of any other column class are skipped.
                if (String.class.isAssignableFrom(vector.getColumnClass())) {
                    final Object rawValue = vector.getValue(i);
                    final String value = rawValue == null ? null : String.valueOf(rawValue);
                    // A null value adds no field, so that item simply lacks the field.
                    if (value != null) {
                        document.add(new Field(name, value, store, Field.Index.ANALYZED));
                    }
                } else if (Float.class.isAssignableFrom(vector.getColumnClass()) ||
                        float.class.isAssignableFrom(vector.getColumnClass())) {
                    // The third argument set to true makes the numeric field indexed, so it can be
                    // searched by range.
                    NumericField field = new NumericField(name, store, true);
                    final Float value = (Float) vector.getValue(i);
                    if (value != null) {
                        field.setFloatValue(value);
                        document.add(field);
                    }
                } else if (Integer.class.isAssignableFrom(vector.getColumnClass()) ||
                        int.class.isAssignableFrom(vector.getColumnClass())) {
                    NumericField field = new NumericField(name, store, true);
                    final Integer value = (Integer) vector.getValue(i);
                    if (value != null) {
                        field.setIntValue(value);
                        document.add(field);
                    }
                }
            }
            // A document is added for every item, even one with no fields, which keeps document
            // numbers aligned with item indices.
            indexWriter.addDocument(document);
        }
    }

    /**
     * With base name b from IOUtil.getBaseFileName, rows get ".b.gin.idx" and columns get
     * ".b.sin.idx", both in the same directory as path.
     */
    public static File getIndexDir(String path, boolean isRows) {
        return new File(
                new File(path).getParentFile(),
                "." + IOUtil.getBaseFileName(path) + (isRows ? ".gin" : ".sin" )+  ".idx");
    }
}
