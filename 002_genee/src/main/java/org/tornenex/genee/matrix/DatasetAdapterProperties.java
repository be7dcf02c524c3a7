package org.tornenex.genee.matrix;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A dataset adapter with its own properties, so setting a property leaves the wrapped dataset
 * alone.
 */
public class DatasetAdapterProperties extends DatasetAdapter {
    private Map<Object, Object> properties = new HashMap<Object, Object>();

    public DatasetAdapterProperties(Dataset dataset) {
        super(dataset);
    }

    public Object getProperty(Object key) {
        return properties.get(key);
    }

    public Collection<Object> getPropertyKeys() {
        return properties.keySet();
    }

    public void setProperty(Object key, Object value) {
        properties.put(key, value);
    }
}
