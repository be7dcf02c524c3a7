package beldetia.marvin.io.formats.skc.utils.text;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits the rich text of an skc text block (the small RTF subset the reader builds: a font
 * table, then runs that each start with \plain and set font, size and style words) into runs
 * of one style.
 */
public class TextUtil {
    private final List<TextBaseData> textBaseDataList = new ArrayList<TextBaseData>();
    private final List<String> fonts = new ArrayList<String>();

    // style of the run being read
    private String font = "";
    private String size = "";
    private final StringBuilder styles = new StringBuilder();
    private final StringBuilder text = new StringBuilder();
    private String runMark;

    /**
     * Replaces the hexadecimal character escapes (\'hh) with the characters (ISO-8859-1) they
     * stand for.
     */
    public static String replaceSignWithSpecialCharacter(String s) {
        if (s == null || s.indexOf("\\'") < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            if (s.startsWith("\\'", i) && i + 4 <= s.length() && isHex(s.charAt(i + 2)) && isHex(s.charAt(i + 3))) {
                sb.append((char) Integer.parseInt(s.substring(i + 2, i + 4), 16));
                i += 4;
            } else {
                sb.append(s.charAt(i++));
            }
        }
        return sb.toString();
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    public List<TextBaseData> getTextBaseDataList() {
        return textBaseDataList;
    }

    /**
     * Reads the runs of a rich text.
     */
    public void parseTextContent(String rtf) {
        int i = 0;
        int n = rtf.length();
        int depth = 0;
        int fontTableDepth = -1;
        StringBuilder fontName = null;
        while (i < n) {
            char c = rtf.charAt(i);
            if (c == '{') {
                depth++;
                i++;
            } else if (c == '}') {
                if (depth == fontTableDepth) {
                    fontTableDepth = -1;
                }
                depth--;
                i++;
            } else if (c == '\\' && i + 1 < n && Character.isLetter(rtf.charAt(i + 1))) {
                int j = i + 1;
                while (j < n && Character.isLetter(rtf.charAt(j))) {
                    j++;
                }
                String word = rtf.substring(i + 1, j);
                int k = j;
                if (k < n && rtf.charAt(k) == '-') {
                    k++;
                }
                while (k < n && Character.isDigit(rtf.charAt(k))) {
                    k++;
                }
                String param = rtf.substring(j, k);
                if (k < n && rtf.charAt(k) == ' ') {
                    k++;
                }
                i = k;
                if (fontTableDepth >= 0) {
                    if (word.equals("f")) {
                        fontName = new StringBuilder();
                    }
                    continue;
                }
                control(word, param, depth);
                if (word.equals("fonttbl")) {
                    fontTableDepth = depth;
                }
            } else if (c == '\\' && i + 1 < n) {
                appendText(rtf.charAt(i + 1), fontTableDepth, fontName);
                i += 2;
            } else if (c == '\n' || c == '\r') {
                i++;
            } else {
                if (fontTableDepth >= 0 && c == ';') {
                    if (fontName != null) {
                        fonts.add(fontName.toString().trim());
                        fontName = null;
                    }
                } else {
                    appendText(c, fontTableDepth, fontName);
                }
                i++;
            }
        }
        endRun();
    }

    private void appendText(char c, int fontTableDepth, StringBuilder fontName) {
        if (fontTableDepth >= 0) {
            if (fontName != null) {
                fontName.append(c);
            }
            return;
        }
        if (runMark == null) {
            runMark = font + ";" + size + styles;
        }
        text.append(c);
    }

    private void control(String word, String param, int depth) {
        if (word.equals("plain")) {
            endRun();
            font = "";
            size = "";
            styles.setLength(0);
        } else if (word.equals("f")) {
            int f = Integer.parseInt(param);
            font = f < fonts.size() ? fonts.get(f) : "";
        } else if (word.equals("fs")) {
            size = param;
        } else if (word.equals("b") || word.equals("i") || word.equals("ul") || word.equals("sub")
                || word.equals("super")) {
            styles.append(';').append(word);
        } else if (word.equals("par")) {
            appendText('\n', -1, null);
        }
    }

    private void endRun() {
        if (text.length() > 0) {
            textBaseDataList.add(new TextBaseData(text.toString(), runMark));
        }
        text.setLength(0);
        runMark = null;
    }
}
