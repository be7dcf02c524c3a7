package beldetia.alchemist.utils;

import java.awt.Image;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads icons and images from class path resources, caching them.
 */
public final class AlchemistIconFactory {

    private static final Map<String, ImageIcon> CACHE = new HashMap<String, ImageIcon>();

    private AlchemistIconFactory() {
    }

    /**
     * @return the icon of the resource, or null if there is none
     */
    public static synchronized Icon getIcon(String path) {
        return load(path);
    }

    /**
     * @return the image of the resource, or null if there is none
     */
    public static synchronized Image getImage(String path) {
        ImageIcon icon = load(path);
        return icon == null ? null : icon.getImage();
    }

    private static ImageIcon load(String path) {
        if (path == null) {
            return null;
        }
        if (!CACHE.containsKey(path)) {
            URL url = AlchemistIconFactory.class.getResource(path.startsWith("/") ? path : "/" + path);
            CACHE.put(path, url == null ? null : new ImageIcon(url));
        }
        return CACHE.get(path);
    }
}
