package org.tornenex.genee.compound.painter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.tornenex.genee.gui.ProgressNotifier;
import org.tornenex.genee.io.util.IOUtil;

/**
 * Copies plate images under new plate names. The mapping file has one tab-separated pair a line:
 * the plate name as it appears in the image file names, then the name to use. Image file names
 * are split at '_'; the part at the given index is the plate name.
 */
public class RenameImageFiles {

    private RenameImageFiles() {
    }

    /**
     * @return the number of images copied
     */
    public static int rename(String mappingFile, File imageDir, File outputDir, ProgressNotifier notifier,
            int plateNameIndex) throws IOException {
        Map<String, String> plateNameMap = new HashMap<String, String>();
        BufferedReader reader = IOUtil.getBufferedReader(mappingFile);
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] tokens = line.split("\t");
                if (tokens.length >= 2) {
                    plateNameMap.put(tokens[0].trim(), tokens[1].trim());
                }
            }
        } finally {
            reader.close();
        }
        File[] files = imageDir.listFiles();
        if (files == null) {
            throw new IOException(imageDir + " is not a directory.");
        }
        outputDir.mkdirs();
        int copied = 0;
        for (File file : files) {
            String[] parts = file.getName().split("_", -1);
            if (file.isDirectory() || plateNameIndex >= parts.length) {
                continue;
            }
            String newPlateName = plateNameMap.get(parts[plateNameIndex]);
            if (newPlateName == null) {
                continue;
            }
            parts[plateNameIndex] = newPlateName;
            Files.copy(file.toPath(), new File(outputDir, String.join("_", parts)).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            copied++;
        }
        return copied;
    }
}
