package org.tornenex.genee.category;

import java.awt.Color;

/**
 * Palettes of distinct colors for categories.
 */
public class QualitativeColorSchemes {
    public static final Color[] TEN_COLORS = new Color[] {
        new Color(31, 119, 180), new Color(255, 127, 14), new Color(44, 160, 44), new Color(214, 39, 40),
        new Color(148, 103, 189), new Color(140, 86, 75), new Color(227, 119, 194), new Color(127, 127, 127),
        new Color(188, 189, 34), new Color(23, 190, 207)
    };

    public static final Color[] TWENTY_COLORS = new Color[] {
        new Color(31, 119, 180), new Color(174, 199, 232), new Color(255, 127, 14), new Color(255, 187, 120),
        new Color(44, 160, 44), new Color(152, 223, 138), new Color(214, 39, 40), new Color(255, 152, 150),
        new Color(148, 103, 189), new Color(197, 176, 213), new Color(140, 86, 75), new Color(196, 156, 148),
        new Color(227, 119, 194), new Color(247, 182, 210), new Color(127, 127, 127), new Color(199, 199, 199),
        new Color(188, 189, 34), new Color(219, 219, 141), new Color(23, 190, 207), new Color(158, 218, 229)
    };

    private QualitativeColorSchemes() {
    }

    /**
     * The color at the index, wrapping after ten.
     */
    public static Color getTenColor(int index) {
        return TEN_COLORS[index % TEN_COLORS.length];
    }
}
