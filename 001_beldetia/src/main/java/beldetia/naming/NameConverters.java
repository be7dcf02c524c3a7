package beldetia.naming;

import java.util.ArrayList;
import java.util.List;

/**
 * The registry of name converters, tried in order of decreasing priority.
 */
public class NameConverters {

    private static final class Entry {
        final NameConverter converter;
        final int priority;
        boolean enabled;

        Entry(NameConverter converter, int priority, boolean enabled) {
            this.converter = converter;
            this.priority = priority;
            this.enabled = enabled;
        }
    }

    private static final List<Entry> entries = new ArrayList<Entry>();

    private NameConverters() {
    }

    /**
     * Registers a converter; among equal priorities the first registered comes first.
     */
    public static synchronized void add(NameConverter converter, int priority, boolean enabled) {
        int i = 0;
        while (i < entries.size() && entries.get(i).priority >= priority) {
            i++;
        }
        entries.add(i, new Entry(converter, priority, enabled));
    }

    /**
     * The registered converters in priority order.
     *
     * @param onlyEnabled if true, disabled converters are left out
     */
    static synchronized List<NameConverter> get(boolean onlyEnabled) {
        List<NameConverter> res = new ArrayList<NameConverter>();
        for (Entry e : entries) {
            if (e.enabled || !onlyEnabled) {
                res.add(e.converter);
            }
        }
        return res;
    }
}
