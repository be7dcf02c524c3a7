package beldetia.marvin.modelling.mm.mmff94;

import java.util.ArrayList;
import java.util.List;

/**
 * A parameter entry that can hold further entries read for the same key. Once it holds any, it
 * lists itself first and the later entries after it, in reading order.
 */
public abstract class MultipleFFComponentProvider implements FFComponentProvider {

    private final List<FFComponentProvider> providers = new ArrayList<FFComponentProvider>();

    public boolean isMultipleFFComponentProvider() {
        return !providers.isEmpty();
    }

    public void addFFComponentProvider(FFComponentProvider p) {
        if (providers.isEmpty()) {
            providers.add(this);
        }
        providers.add(p);
    }

    public int size() {
        return providers.size();
    }

    public FFComponentProvider getFFComponentProvider(int i) {
        return providers.get(i);
    }
}
