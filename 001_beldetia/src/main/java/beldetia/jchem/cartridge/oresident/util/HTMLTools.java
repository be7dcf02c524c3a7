package beldetia.jchem.cartridge.oresident.util;

/**
 * Text conversions for embedding structures into HTML pages.
 */
public class HTMLTools {

    private HTMLTools() {
    }

    /**
     * Escapes a text so that it can be put between quotes in a JavaScript
     * string literal: backslashes, quotes and line breaks are escaped.
     */
    public static String convertForJavaScript(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '\\':
                sb.append("\\\\");
                break;
            case '"':
                sb.append("\\\"");
                break;
            case '\'':
                sb.append("\\'");
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '\r':
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
