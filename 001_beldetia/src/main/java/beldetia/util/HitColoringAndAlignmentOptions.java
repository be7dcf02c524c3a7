package beldetia.util;

import java.awt.Color;

import beldetia.common.util.ColorParser;

/**
 * How search hits are displayed: coloring of the matched atoms and bonds, alignment to the query
 * and the display of Markush hits.
 */
public class HitColoringAndAlignmentOptions {

    /** True to color the hits. */
    public boolean coloring = false;

    /** Color of the atoms and bonds that match the query. */
    public Color hitColor = Color.red;

    /** Color of the other atoms and bonds. */
    public Color nonHitColor = Color.black;

    /** Color of the hit atoms matched by user defined homology groups of the query. */
    public Color hitHomologyColor = Color.blue;

    /** 0: no alignment; 1: rotate the hit to the query; 2: partial clean. */
    public int alignmentMode = 0;

    /** 0: the hit is shown on the target; 1: Markush reduced to the hit; 2: reduced, homology groups expanded. */
    public int markushDisplayMode = 0;

    private boolean removeUnusedDefinitions = false;

    public void setHitHomologyColor(Color c) {
        hitHomologyColor = c;
    }

    public void setRemoveUnusedDefinitions(boolean b) {
        removeUnusedDefinitions = b;
    }

    public boolean isRemoveUnusedDefinitions() {
        return removeUnusedDefinitions;
    }

    /**
     * Sets the options from text of "name:value" (or "name=value") settings separated by spaces
     * or commas. Names (case ignored): hitColoring (y/n), hitColor, nonHitColor,
     * hitHomologyColor (colors as {@link ColorParser} reads them), align (n, r or p),
     * markushDisplayMode (o, r or rhg), removeUnusedDef (y/n).
     *
     * @throws IllegalArgumentException for an unknown name or value
     */
    public static void setOptions(HitColoringAndAlignmentOptions options, String text) {
        if (text == null) {
            return;
        }
        for (String token : text.trim().split("[\\s,]+")) {
            if (token.length() == 0) {
                continue;
            }
            int sep = token.indexOf(':');
            if (sep < 0) {
                sep = token.indexOf('=');
            }
            String name = (sep < 0 ? token : token.substring(0, sep)).toLowerCase();
            String value = sep < 0 ? "y" : token.substring(sep + 1);
            if (name.equals("hitcoloring") || name.equals("coloring")) {
                options.coloring = yes(name, value);
            } else if (name.equals("hitcolor")) {
                options.hitColor = ColorParser.parseColor(value);
            } else if (name.equals("nonhitcolor")) {
                options.nonHitColor = ColorParser.parseColor(value);
            } else if (name.equals("hithomologycolor")) {
                options.hitHomologyColor = ColorParser.parseColor(value);
            } else if (name.equals("align")) {
                options.alignmentMode = choice(name, value, "n", "r", "p");
            } else if (name.equals("markushdisplaymode")) {
                options.markushDisplayMode = choice(name, value, "o", "r", "rhg");
            } else if (name.equals("removeunuseddef")) {
                options.removeUnusedDefinitions = yes(name, value);
            } else {
                throw new IllegalArgumentException("Unknown hit display option: " + token);
            }
        }
    }

    private static boolean yes(String name, String value) {
        return choice(name, value, "n", "y") == 1;
    }

    private static int choice(String name, String value, String... values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equalsIgnoreCase(value)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown value of " + name + ": " + value);
    }
}
