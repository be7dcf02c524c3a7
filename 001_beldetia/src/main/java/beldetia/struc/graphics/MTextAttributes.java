package beldetia.struc.graphics;

import java.awt.Color;
import java.io.Serializable;

/**
 * Attributes of a run of text: font, colour and script position.
 */
public class MTextAttributes implements Serializable {
    private static final long serialVersionUID = 1L;

    private MFont font;
    private Color color;
    private boolean subscript;
    private boolean superscript;

    public MTextAttributes() {
    }

    public MFont getFont() {
        return font;
    }

    public void setFont(MFont f) {
        font = f;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color c) {
        color = c;
    }

    public boolean isSubscript() {
        return subscript;
    }

    public void setSubscript(boolean b) {
        subscript = b;
    }

    public boolean isSuperscript() {
        return superscript;
    }

    public void setSuperscript(boolean b) {
        superscript = b;
    }
}
