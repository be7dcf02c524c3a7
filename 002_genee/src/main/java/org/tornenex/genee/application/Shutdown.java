/*
 * Runs at application exit: it unregisters the single-instance listener from the JNLP service,
 * then saves the navigator's tree as a session. The session names default to an empty map and are
 * replaced only by setNewSessionName, which must be called before execute to take effect.
 */
package org.tornenex.genee.application;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import javax.jnlp.ServiceManager;
import javax.jnlp.SingleInstanceListener;
import javax.jnlp.SingleInstanceService;

import org.tornenex.genee.io.persistence.SessionSaver;

public class Shutdown {
    private Map<GENEEFolderNode, String> nodeToSessionName = Collections.emptyMap();

    public void execute() {
        try {
            // Throwable is caught here, so a failed service lookup, as outside Web Start, still
            // lets the session be saved.
            SingleInstanceService singleInstanceService = (SingleInstanceService) ServiceManager.lookup("javax.jnlp.SingleInstanceService");
                Object listener = Application.getSingleInstanceListener();
            if (listener != null) {
                singleInstanceService.removeSingleInstanceListener((SingleInstanceListener) listener);
            }
        } catch (Throwable x) {
            x.printStackTrace();
        }
        try {
            TreeNavigator navigator = Application.getNavigator();
            if (navigator != null) {
                // Saving is skipped when no navigator exists, and only an IOException from the
                // save is caught.
                SessionSaver.save(navigator.getRoot(), nodeToSessionName);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setNewSessionName(Map<GENEEFolderNode, String> nodeToSessionName) {
        this.nodeToSessionName = nodeToSessionName;
    }
}
