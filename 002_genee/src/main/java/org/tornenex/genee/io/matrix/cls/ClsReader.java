package org.tornenex.genee.io.matrix.cls;

import java.io.BufferedReader;
import java.io.IOException;

import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.matrix.DefaultClassVector;

/**
 * Reads a cls file: a line "samples classes 1", a line "# name1 name2 ..." naming the classes, and
 * a line with one label per sample. Labels that are class numbers (0, 1, ...) take the names of
 * the second line. The description is the file's base name.
 */
public class ClsReader {

    public DefaultClassVector read(String path) throws IOException {
        BufferedReader br = IOUtil.getBufferedReader(path);
        try {
            String[] dimensions = br.readLine().trim().split("\\s+");
            int samples = Integer.parseInt(dimensions[0]);
            String line = br.readLine();
            String[] names = null;
            if (line != null && line.startsWith("#")) {
                names = line.substring(1).trim().split("\\s+");
                line = br.readLine();
            }
            if (line == null) {
                throw new IOException("Missing class labels line.");
            }
            String[] labels = line.trim().split("\\s+");
            if (labels.length != samples) {
                throw new IOException("Expected " + samples + " class labels, but read " + labels.length + ".");
            }
            if (names != null) {
                boolean numeric = true;
                for (String label : labels) {
                    if (!label.matches("\\d+") || Integer.parseInt(label) >= names.length) {
                        numeric = false;
                        break;
                    }
                }
                if (numeric) {
                    for (int i = 0; i < labels.length; i++) {
                        labels[i] = names[Integer.parseInt(labels[i])];
                    }
                }
            }
            DefaultClassVector classVector = new DefaultClassVector(labels, names);
            classVector.setDescription(IOUtil.getBaseFileName(path));
            return classVector;
        } finally {
            br.close();
        }
    }
}
