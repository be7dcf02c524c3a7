package beldetia.formats.recognizer;

/**
 * Decides, line by line, whether data may be in one format. A recognizer that finds the data
 * cannot be its format removes the format from the list.
 */
public abstract class Recognizer {

    /**
     * Looks at one line of the data.
     *
     * @param line the line
     * @param linenum its number (0-based)
     * @param reclist the formats still possible
     */
    public abstract void tryToRecognize(String line, int linenum, RecognizerList reclist);

    /**
     * True if the recognizer needs more lines to decide.
     */
    public boolean needsMore() {
        return false;
    }
}
