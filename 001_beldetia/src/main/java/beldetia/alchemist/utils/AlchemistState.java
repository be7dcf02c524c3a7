package beldetia.alchemist.utils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The properties the pages of a tool share. Persistent properties are also kept between runs in
 * the tool's property file; every change is reported to the listeners.
 */
public class AlchemistState {

    private final Map<String, Object> properties = new HashMap<String, Object>();
    private final HashMap<String, Serializable> persistentProperties = new HashMap<String, Serializable>();
    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    /**
     * Returns a property, or null if it is not set.
     */
    public Object getProperty(String key) {
        synchronized (properties) {
            return properties.get(key);
        }
    }

    /**
     * Sets a property for this run.
     */
    public void setProperty(String key, Object value) {
        Object old;
        synchronized (properties) {
            old = properties.put(key, value);
        }
        propertyChangeSupport.firePropertyChange(key, old, value);
    }

    /**
     * Sets a property that is saved with {@link #save(File)} and read back by
     * {@link #load(File)}; a value that cannot be serialized is kept for this run only.
     */
    public void setPersistentProperty(String key, Object value) {
        synchronized (properties) {
            if (value instanceof Serializable) {
                persistentProperties.put(key, (Serializable) value);
            } else {
                persistentProperties.remove(key);
            }
        }
        setProperty(key, value);
    }

    /**
     * Reads the persistent properties from a file; a missing or unreadable file is ignored.
     */
    @SuppressWarnings("unchecked")
    public void load(File file) {
        if (file == null || !file.isFile()) {
            return;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            Map<String, Serializable> stored = (Map<String, Serializable>) in.readObject();
            for (Map.Entry<String, Serializable> e : stored.entrySet()) {
                setPersistentProperty(e.getKey(), e.getValue());
            }
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            // an unreadable property file leaves the defaults
        }
    }

    /**
     * Writes the persistent properties to a file.
     */
    public void save(File file) throws IOException {
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            synchronized (properties) {
                out.writeObject(new HashMap<String, Serializable>(persistentProperties));
            }
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }
}
