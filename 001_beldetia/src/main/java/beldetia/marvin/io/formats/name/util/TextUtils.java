package beldetia.marvin.io.formats.name.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Text helpers of the name formats.
 */
public class TextUtils {

    private TextUtils() {
    }

    /**
     * The pieces of the text between the separator characters, empty pieces included: "1,,2"
     * gives "1", "" and "2".
     */
    public static String[] split(String text, char separator) {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == separator) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        return parts.toArray(new String[parts.size()]);
    }
}
