/*
 * Splits text into tokens only at the space character and lowercases each character, so tabs,
 * newlines, hyphens and punctuation stay inside tokens.
 */
package org.tornenex.genee.io.matrix.gctx.lucene;

import java.io.Reader;

import org.apache.lucene.analysis.CharTokenizer;
import org.apache.lucene.util.Version;

public class SpaceLowerCaseTokenizer extends CharTokenizer {

    public SpaceLowerCaseTokenizer(Version matchVersion, Reader in) {
        super(matchVersion, in);
    }

    @Override
    protected boolean isTokenChar(int c) {
        return c != 32; // space
    }

    @Override
    protected int normalize(int c) {
        return Character.toLowerCase(c);
    }
}
