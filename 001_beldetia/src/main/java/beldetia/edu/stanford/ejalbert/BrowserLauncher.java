package beldetia.edu.stanford.ejalbert;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Opens pages in the default browser of the desktop.
 */
public final class BrowserLauncher {

    private BrowserLauncher() {
    }

    /**
     * Opens a URL in the default browser.
     *
     * @param url the URL
     * @throws IOException if there is no browser to open it with, or the URL is
     *                     invalid
     */
    public static void openURL(String url) throws IOException {
        if (!Desktop.isDesktopSupported()
                || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            throw new IOException("No browser available to open " + url);
        }
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (URISyntaxException e) {
            throw new IOException("Invalid URL: " + url, e);
        }
    }
}
