/*
 * Shows a read-only HTML welcome page bundled with the application and opens any activated link in
 * the system browser, showing a hand cursor while the pointer is over a link.
 */
package org.tornenex.genee.application;

import java.awt.Cursor;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.tornenex.genee.gui.BrowserLauncher;

public class GettingStartedPane extends JEditorPane {

    public GettingStartedPane() {
        super();
        setEditable(false);
        addHyperlinkListener(new LinkHandler());
        try {
            // The page is loaded from the classpath; if it cannot be read, the exception is
            // ignored and the pane stays empty.
            setPage(GettingStartedPane.class.getResource("/org/tornenex/genee/resources/welcome.html"));
        } catch (IOException e1) {
        }
    }

    private class LinkHandler implements HyperlinkListener {
        public void hyperlinkUpdate(HyperlinkEvent evt) {
            if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                URL url = evt.getURL();
                // A link whose address cannot form a URL gives null here and is ignored.
                if (url != null) {
                    BrowserLauncher.openURL(url.toString());
                }
            }
            else if (evt.getEventType() == HyperlinkEvent.EventType.ENTERED) {
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            } else if (evt.getEventType() == HyperlinkEvent.EventType.EXITED) {
                setCursor(Cursor.getDefaultCursor());
            }
        }
    }
}
