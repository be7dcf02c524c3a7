package beldetia.marvin.io.formats.skc.utils.text;

/**
 * A run of text with one style. The style mark is the font name, the size in half points (empty
 * if none is given) and the style words (b, i, ul, sub, super), separated by ';', for example
 * "Arial;24;b;sub".
 */
public class TextBaseData {
    private final String textContent;
    private final String textStyleMark;

    public TextBaseData(String textContent, String textStyleMark) {
        this.textContent = textContent;
        this.textStyleMark = textStyleMark;
    }

    public String getTextContent() {
        return textContent;
    }

    public String getTextStyleMark() {
        return textStyleMark;
    }
}
