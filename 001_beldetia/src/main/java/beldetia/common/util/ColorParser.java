package beldetia.common.util;

import java.awt.Color;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Parses colors given as "#RRGGBB" (or "0xRRGGBB") or by the name of a basic color.
 */
public class ColorParser {

    private static final Map<String, Color> NAMES = new HashMap<String, Color>();
    static {
        NAMES.put("black", Color.black);
        NAMES.put("blue", Color.blue);
        NAMES.put("cyan", Color.cyan);
        NAMES.put("darkgray", Color.darkGray);
        NAMES.put("gray", Color.gray);
        NAMES.put("green", Color.green);
        NAMES.put("lightgray", Color.lightGray);
        NAMES.put("magenta", Color.magenta);
        NAMES.put("orange", Color.orange);
        NAMES.put("pink", Color.pink);
        NAMES.put("red", Color.red);
        NAMES.put("white", Color.white);
        NAMES.put("yellow", Color.yellow);
    }

    private ColorParser() {
    }

    /**
     * @throws IllegalArgumentException if the text is neither a known name nor a hex RGB value
     */
    public static Color parseColor(String s) {
        String t = s.trim();
        Color named = NAMES.get(t.toLowerCase(Locale.ENGLISH));
        if (named != null) {
            return named;
        }
        String hex = null;
        if (t.startsWith("#")) {
            hex = t.substring(1);
        } else if (t.startsWith("0x") || t.startsWith("0X")) {
            hex = t.substring(2);
        }
        if (hex != null && hex.length() == 6) {
            try {
                return new Color(Integer.parseInt(hex, 16));
            } catch (NumberFormatException e) {
                // reported below
            }
        }
        throw new IllegalArgumentException("Unknown color: " + s);
    }
}
