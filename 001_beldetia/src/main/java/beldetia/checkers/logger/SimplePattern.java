package beldetia.checkers.logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A text pattern with keywords: a percent sign followed by one character, e.g. "%i. %c".
 * "%%" stands for a percent sign. The pattern is split into the text parts and the keyword
 * characters between them, so there is always one more part than keywords.
 */
public class SimplePattern {

    private final String representation;
    private final List<String> parts = new ArrayList<String>();
    private final List<Character> escapeCharacters = new ArrayList<Character>();

    public SimplePattern(String pattern) {
        this.representation = pattern;
        StringBuilder part = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '%' && i + 1 < pattern.length()) {
                char next = pattern.charAt(++i);
                if (next == '%') {
                    part.append('%');
                } else {
                    parts.add(part.toString());
                    part.setLength(0);
                    escapeCharacters.add(next);
                }
            } else {
                part.append(c);
            }
        }
        parts.add(part.toString());
    }

    /**
     * @return the pattern as given
     */
    public String getRepresentation() {
        return representation;
    }

    /**
     * @return the text parts around the keywords
     */
    public List<String> getParts() {
        return parts;
    }

    /**
     * @return the keyword characters in order
     */
    public List<Character> getEscapeCharacters() {
        return escapeCharacters;
    }

    /**
     * Returns the pattern with each keyword replaced by its value; keywords without a value are
     * left out.
     */
    public static String getValue(SimplePattern pattern, Map<Character, String> values) {
        StringBuilder result = new StringBuilder(pattern.parts.get(0));
        for (int i = 0; i < pattern.escapeCharacters.size(); i++) {
            String value = values.get(pattern.escapeCharacters.get(i));
            if (value != null) {
                result.append(value);
            }
            result.append(pattern.parts.get(i + 1));
        }
        return result.toString();
    }

    @Override
    public String toString() {
        return representation;
    }
}
