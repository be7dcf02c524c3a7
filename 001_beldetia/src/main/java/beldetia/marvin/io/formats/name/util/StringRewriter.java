package beldetia.marvin.io.formats.name.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A list of regular expression replacements applied to a text in the order they were added.
 */
public class StringRewriter {

    private final List<Pattern> patterns = new ArrayList<Pattern>();
    private final List<String> replacements = new ArrayList<String>();

    /**
     * Adds a replacement of every match of the regular expression; the replacement may refer to
     * groups ($1 …).
     */
    public void replaceAll(String regex, String replacement) {
        patterns.add(Pattern.compile(regex));
        replacements.add(replacement);
    }

    public String rewrite(String text) {
        for (int i = 0; i < patterns.size(); i++) {
            text = patterns.get(i).matcher(text).replaceAll(replacements.get(i));
        }
        return text;
    }
}
