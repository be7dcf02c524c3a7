package beldetia.naming.document;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Knowledge of HTML text structure used when reading words from markup.
 */
public class HTMLWordReader {

    private static final Set<String> BLOCKS = new HashSet<String>(Arrays.asList("p", "div", "br", "li", "ul",
            "ol", "td", "th", "tr", "table", "h1", "h2", "h3", "h4", "h5", "h6", "title", "body", "head", "html",
            "hr", "dd", "dt", "dl", "pre", "blockquote", "caption", "section", "article"));

    private HTMLWordReader() {
    }

    /**
     * True if the element ends a sentence or paragraph, so no name goes across it.
     */
    public static boolean breaksSentences(String element) {
        return element != null && BLOCKS.contains(element.toLowerCase());
    }
}
