package beldetia.naming.n2s.lex;

import java.io.Reader;
import java.io.StringReader;

/**
 * A text read from left to right with a current position.
 */
public class StringSource {

    private final String text;
    private int position;

    public StringSource(String text) {
        this.text = text;
    }

    public boolean hasMore() {
        return position < text.length();
    }

    /**
     * The character at the given offset from the current position, 0 outside the text.
     */
    public char charAt(int offset) {
        int i = position + offset;
        return i >= 0 && i < text.length() ? text.charAt(i) : 0;
    }

    /**
     * Moves the position by the given number of characters (backwards if negative).
     */
    public void move(int count) {
        position = Math.max(0, Math.min(text.length(), position + count));
    }

    public boolean startsWith(String s) {
        return text.startsWith(s, position);
    }

    /**
     * The text before the current position.
     */
    public String getReadText() {
        return text.substring(0, position);
    }

    /**
     * The text from the current position on.
     */
    public String remainder() {
        return text.substring(position);
    }

    /**
     * The text from the given number of characters after the current position on.
     */
    public String remainder(int skip) {
        return text.substring(Math.min(text.length(), position + skip));
    }

    public int remaining() {
        return text.length() - position;
    }

    public Reader getReader() {
        return new StringReader(remainder());
    }

    public Reader getReader(int skip) {
        return new StringReader(remainder(skip));
    }
}
