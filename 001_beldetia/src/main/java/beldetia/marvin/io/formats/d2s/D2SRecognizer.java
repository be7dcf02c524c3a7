/*
 * Vetoes the "d2s" format for input that does not look like prose. Each line passed to
 * tryToRecognize updates character, letter and whitespace counts that persist across calls. "d2s"
 * is removed from the recognizer list as soon as a control character appears, or when the running
 * ratios fail the thresholds in notFreeTextLike.
 */
package beldetia.marvin.io.formats.d2s;

import beldetia.common.util.ByteVector;
import beldetia.formats.recognizer.Recognizer;
import beldetia.formats.recognizer.RecognizerList;
import beldetia.util.LoggingUtil;

import java.util.logging.Logger;

import org.apache.tika.Tika;

public class D2SRecognizer extends Recognizer {
    private String ourFormat;

    public D2SRecognizer(String fmt) {
        ourFormat = fmt;
    }
    
    ByteVector data = new ByteVector();
    /**
     * Counts cover all lines seen so far, so one sparse line can be outweighed by earlier text.
     */
    int nbChars;
    int nbLetters;
    int nbWhitespace;
    
    private enum Result {
        Recognized,
        Failed,
        NeedsMore
    };
    
    @Override
    public void tryToRecognize(String line, int linenum, RecognizerList reclist) {
        int i = line.length();
        while(--i >= 0) {
            char c = line.charAt(i);
            // control characters indicate binary data, not free text
            if (Character.getType(c) == Character.CONTROL) {
                reclist.remove("d2s");
                return;
            }
            nbChars++;
            if (Character.isLetter(c)) {
                nbLetters++;
            }
            if (Character.isWhitespace(c)) {
                nbWhitespace++;
            }
        }
        
        if (notFreeTextLike()) {
            reclist.remove("d2s");
        }
    }
    
    private boolean notFreeTextLike() {
        // With 40 characters, at least 20 must be letters and 2 whitespace; integer division makes
        // the whitespace bound 0 below 20 characters.
        if (nbLetters < nbChars / 2) {
            return true;
        }
        if (nbWhitespace < nbChars / 20) {
            return true;
        }
        
        return false;
    }

    private Result recognize() {
        Tika tika = new Tika();
        String mime = tika.detect(data.toArray());
        logger.fine("Currently recognized mime type: " + mime);
        if (mime == null) {
            return Result.Failed;
        }
        return Result.NeedsMore;
    }

    @Override
    public boolean needsMore() {
        return needsMore;
    }
    private boolean needsMore;

    private static final Logger logger = LoggingUtil.getLogger(D2SRecognizer.class);
}
