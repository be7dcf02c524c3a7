package beldetia.naming.n2s.lex;

import beldetia.naming.n2s.NameImportException;

/**
 * Reading primitives of the name lexers over a {@link StringSource}: each read method consumes
 * the text only if it matches.
 */
public class Lexer {

    protected final StringSource source;

    protected Lexer(StringSource source) {
        this.source = source;
    }

    /**
     * Reads the next character.
     */
    protected char read() {
        char c = source.charAt(0);
        source.move(1);
        return c;
    }

    protected boolean read(char c) {
        if (source.hasMore() && source.charAt(0) == c) {
            source.move(1);
            return true;
        }
        return false;
    }

    protected boolean read(String s) {
        if (source.startsWith(s)) {
            source.move(s.length());
            return true;
        }
        return false;
    }

    /**
     * Reads the word if it is followed by one of the given texts or by the end of the input; the
     * follower is not read.
     */
    protected boolean read(String word, String... followers) {
        if (!source.startsWith(word)) {
            return false;
        }
        String rest = source.remainder(word.length());
        boolean followed = rest.isEmpty();
        for (String f : followers) {
            followed |= rest.startsWith(f);
        }
        if (followed) {
            source.move(word.length());
        }
        return followed;
    }

    /**
     * Reads the text only if it is the rest of the input.
     */
    protected boolean readToEnd(String s) {
        if (source.remainder().equals(s)) {
            source.move(s.length());
            return true;
        }
        return false;
    }

    /**
     * Reads up to the character, which is consumed too; null (and nothing read) if it does not
     * come.
     */
    protected String readUntil(char c) {
        String rest = source.remainder();
        int i = rest.indexOf(c);
        if (i < 0) {
            return null;
        }
        source.move(i + 1);
        return rest.substring(0, i);
    }

    protected void mustRead(char c) {
        if (!read(c)) {
            throw new NameImportException("'" + c + "' expected at '" + source.remainder() + "'");
        }
    }

    /**
     * Reads a non-negative integer; -1 if no digit comes.
     */
    protected int readOptionalInt() {
        int n = 0;
        int digits = 0;
        while (Character.isDigit(source.charAt(0))) {
            n = n * 10 + (read() - '0');
            digits++;
        }
        return digits == 0 ? -1 : n;
    }

    protected int readInt() {
        int n = readOptionalInt();
        if (n == -1) {
            throw new NameImportException("Number expected at '" + source.remainder() + "'");
        }
        return n;
    }

    protected void skipSpaces() {
        while (source.hasMore() && source.charAt(0) == ' ') {
            source.move(1);
        }
    }

    protected char peek() {
        return source.charAt(0);
    }

    protected char peek(int offset) {
        return source.charAt(offset);
    }

    protected boolean peek(String s) {
        return source.startsWith(s);
    }

    /**
     * The character before the current position.
     */
    protected char prev() {
        return source.charAt(-1);
    }

    /**
     * The character after the current one.
     */
    protected char next() {
        return source.charAt(1);
    }

    /**
     * True if the given offset is at or beyond the end of the input.
     */
    protected boolean eol(int offset) {
        return offset >= source.remaining();
    }

    /**
     * The text read so far.
     */
    protected String alreadyLexed() {
        return source.getReadText();
    }
}
