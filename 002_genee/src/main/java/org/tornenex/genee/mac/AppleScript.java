package org.tornenex.genee.mac;

import java.io.File;

import org.jdesktop.swingx.util.OS;

/**
 * Runs AppleScript on Mac OS X through osascript.
 */
public class AppleScript {

    private AppleScript() {
    }

    /**
     * Sets the Finder (Spotlight) comment of a file; does nothing on other systems.
     */
    public static void setSpotlightComment(String comment, File file) {
        if (!OS.isMacOSX()) {
            return;
        }
        String script = "tell application \"Finder\" to set comment of (POSIX file \"" + escape(file.getAbsolutePath())
                + "\" as alias) to \"" + escape(comment) + "\"";
        try {
            new ProcessBuilder("osascript", "-e", script).inheritIO().start().waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
