package beldetia.struc.graphics;

import java.awt.Font;
import java.io.Serializable;

/**
 * A font by family, style (java.awt.Font styles) and size in points.
 */
public class MFont implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String family;
    private final int style;
    private final double size;

    public MFont(String family, int style, double size) {
        this.family = family;
        this.style = style;
        this.size = size;
    }

    public String getFamily() {
        return family;
    }

    public int getStyle() {
        return style;
    }

    public double getSize() {
        return size;
    }

    public boolean isBold() {
        return (style & Font.BOLD) != 0;
    }

    public boolean isItalic() {
        return (style & Font.ITALIC) != 0;
    }

    public Font toFont() {
        return new Font(family, style, (int) Math.round(size));
    }
}
