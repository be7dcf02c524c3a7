/*
 * Shows a remote HTML page in a read-only editor pane inside a borderless scroll pane returned by
 * getComponent. The page address comes from the welcome.page system property, with a built-in
 * default. The page loads on a separate thread, so the constructor returns at once. If loading
 * fails, an inline message offers a retry link that loads the page again; other links open in the
 * system browser.
 */
package org.tornenex.genee.application;

import java.awt.Component;
import java.awt.Cursor;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.tornenex.genee.gui.BrowserLauncher;
import org.tornenex.genee.gui.UIUtil;

public class WelcomePage {
    private JEditorPane editorPane = new JEditorPane();
    private JScrollPane sp;
    private static final String URL = System.getProperty("welcome.page", "https://apps.example/GENE-E/dev/");

    public WelcomePage() {
        editorPane.setEditable(false);
        editorPane.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (e.getEventType() == HyperlinkEvent.EventType.ENTERED) {
                    editorPane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                }
                else if (e.getEventType() == HyperlinkEvent.EventType.EXITED) {
                    editorPane.setCursor(Cursor.getDefaultCursor());
                }
                else {
                    editorPane.setCursor(Cursor.getDefaultCursor());
                    URL url = e.getURL();
                    // The retry link is matched by its description before the URL check, so it
                    // reloads the page here instead of opening a browser; a failed retry is
                    // ignored.
                    if ("_i_tryAgain".equals(e.getDescription())) {
                        try {
                            editorPane.setPage(WelcomePage.URL);
                        } catch (IOException e1) {
                        }
                    }
                    else if (url != null) {
                        String s = url.toString();
                        BrowserLauncher.openURL(s);
                    }
                }
            }
        });
        // The first load runs on its own thread, so the constructor does not wait for the server.
        new Thread() {
            public void run() {
                try {
                    editorPane.setPage(WelcomePage.URL);
                } catch (IOException e1) {
                    // On failure the content type is switched to HTML, so the fallback text and
                    // its retry link are rendered as markup.
                    editorPane.setContentType("text/html");
                    editorPane.setText("<html><p>Unable to connect to server. <a href=\"_i_tryAgain\">Try connecting again</a>.");
                }
            }
        }.start();
        sp = UIUtil.createNoBorderScrollPane(editorPane);
    }

    public Component getComponent() {
        return sp;
    }
}
