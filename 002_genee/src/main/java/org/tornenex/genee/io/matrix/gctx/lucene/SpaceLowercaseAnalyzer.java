/*
 * A Lucene analyzer that runs every field through SpaceLowerCaseTokenizer alone, with no stop
 * words or stemming. Indexing and query parsing both use it, so query terms are split and
 * lowercased the same way as indexed values.
 */
package org.tornenex.genee.io.matrix.gctx.lucene;

import java.io.Reader;

import org.apache.lucene.analysis.ReusableAnalyzerBase;
import org.apache.lucene.util.Version;

final class SpaceLowercaseAnalyzer extends ReusableAnalyzerBase {

    private final Version matchVersion;

    public SpaceLowercaseAnalyzer(Version matchVersion) {
        this.matchVersion = matchVersion;
    }

    @Override
    protected ReusableAnalyzerBase.TokenStreamComponents createComponents(final String fieldName, final Reader reader) {
        return new ReusableAnalyzerBase.TokenStreamComponents(new SpaceLowerCaseTokenizer(matchVersion, reader));
    }
}
