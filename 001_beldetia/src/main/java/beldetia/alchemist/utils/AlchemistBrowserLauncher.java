package beldetia.alchemist.utils;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Opens web pages and local files in the system's browser.
 */
public final class AlchemistBrowserLauncher {

    private AlchemistBrowserLauncher() {
    }

    /**
     * Opens a URL in the default browser.
     *
     * @throws IOException if there is no browser to open it
     */
    public static void launchBrowser(String url) throws IOException {
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            throw new IOException("No browser available to open " + url);
        }
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (URISyntaxException e) {
            throw new IOException("Invalid address: " + url, e);
        }
    }
}
