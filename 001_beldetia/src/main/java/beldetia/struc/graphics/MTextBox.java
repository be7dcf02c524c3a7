package beldetia.struc.graphics;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * A text box: text runs with their attributes in a rectangle.
 */
public class MTextBox extends MRectangle {
    private static final long serialVersionUID = 1L;

    /** Alignment values. */
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;
    public static final int ALIGN_TOP = 0;
    public static final int ALIGN_BOTTOM = 2;

    /**
     * The text of a box as runs of text with attributes.
     */
    public static class TextDocument implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        private final List<String> texts = new ArrayList<String>();
        private final List<MTextAttributes> attrs = new ArrayList<MTextAttributes>();

        public void append(String s, MTextAttributes a) {
            texts.add(s);
            attrs.add(a);
        }

        public int getRunCount() {
            return texts.size();
        }

        public String getRunText(int i) {
            return texts.get(i);
        }

        public MTextAttributes getRunAttributes(int i) {
            return attrs.get(i);
        }

        public String getText() {
            StringBuilder sb = new StringBuilder();
            for (String t : texts) {
                sb.append(t);
            }
            return sb.toString();
        }
    }

    private TextDocument doc;
    private MTextAttributes current;
    private MFont font;
    private Color color = Color.black;
    private boolean autoSize = true;
    private int horizontalAlignment = ALIGN_LEFT;
    private int verticalAlignment = ALIGN_TOP;
    private double fontScale = 1;

    public MTextBox() {
    }

    /**
     * Returns the whole text.
     */
    public String getText() {
        return doc == null ? "" : doc.getText();
    }

    /**
     * Replaces the text with one run in the current attributes.
     */
    public void setText(String s) {
        doc = new TextDocument();
        doc.append(s == null ? "" : s, current);
    }

    /**
     * Returns the text runs, null while the box has no text.
     */
    public TextDocument getTextDocument() {
        return doc;
    }

    public MTextAttributes getCurrentTextAttributes() {
        return current;
    }

    public void setCurrentTextAttributes(MTextAttributes a) {
        current = a;
    }

    public MFont getFont() {
        return font;
    }

    public void setFont(MFont f) {
        font = f;
    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public void setColor(Color c) {
        color = c;
    }

    public boolean isAutoSize() {
        return autoSize;
    }

    /**
     * True: the box grows with its text; false: the width is fixed.
     */
    public void setAutoSize(boolean b) {
        autoSize = b;
    }

    public int getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setHorizontalAlignment(int a) {
        horizontalAlignment = a;
    }

    public int getVerticalAlignment() {
        return verticalAlignment;
    }

    public void setVerticalAlignment(int a) {
        verticalAlignment = a;
    }

    public double getFontScale() {
        return fontScale;
    }

    public void setFontScale(double s) {
        fontScale = s;
    }
}
