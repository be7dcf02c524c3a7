package beldetia.naming.n2s.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Replaces fixed strings in one left-to-right pass: at each position the longest key that matches
 * is replaced by its value; replaced text is not scanned again.
 */
public class AutomatonRewriter {

    private final Map<String, String> replacements = new HashMap<String, String>();
    private int maxLength;

    /**
     * @param pairs keys and their replacements, alternating
     */
    public AutomatonRewriter(String... pairs) {
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            replacements.put(pairs[i], pairs[i + 1]);
            maxLength = Math.max(maxLength, pairs[i].length());
        }
    }

    /**
     * Rewrites until nothing changes any more, so replacements that overlap (share characters)
     * are all made.
     */
    public String rewriteOverlapping(String text) {
        String res = text;
        for (int i = 0; i < 10; i++) {
            String next = rewrite(res);
            if (next.equals(res)) {
                break;
            }
            res = next;
        }
        return res;
    }

    public String rewrite(String text) {
        StringBuilder res = null;
        int i = 0;
        int copied = 0;
        while (i < text.length()) {
            String value = null;
            int length = 0;
            for (int len = Math.min(maxLength, text.length() - i); len > 0; len--) {
                value = replacements.get(text.substring(i, i + len));
                if (value != null) {
                    length = len;
                    break;
                }
            }
            if (value == null) {
                i++;
                continue;
            }
            if (res == null) {
                res = new StringBuilder(text.length());
            }
            res.append(text, copied, i).append(value);
            i += length;
            copied = i;
        }
        if (res == null) {
            return text;
        }
        return res.append(text.substring(copied)).toString();
    }
}
