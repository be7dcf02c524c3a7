package org.tornenex.genee.luminex;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.tornenex.genee.luminex.ui.LXBViewer;

/**
 * Opens Luminex (LXB) files handed to the program in the LXB viewer, one viewer per directory.
 */
public class LuminexImporter {

    private LuminexImporter() {
    }

    public static void showLuminexImportUI(String[] files) {
        Map<String, List<String>> dirToNames = new LinkedHashMap<String, List<String>>();
        for (String file : files) {
            File f = new File(file);
            String dir = f.getAbsoluteFile().getParent();
            dirToNames.computeIfAbsent(dir, k -> new ArrayList<String>()).add(f.getName());
        }
        for (Map.Entry<String, List<String>> entry : dirToNames.entrySet()) {
            new LXBViewer(false, entry.getKey(), entry.getValue());
        }
    }
}
