package beldetia.jchem.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter accepting directories and files with one of the
 * given extensions (case is ignored).
 */
public class StructureFileFilter extends FileFilter {

    private final String[] extensions;
    private final String description;

    /**
     * @param extensions the extensions without the dot, e.g. "xml"
     * @param description the description shown in the chooser
     */
    public StructureFileFilter(String[] extensions, String description) {
        this.extensions = extensions;
        this.description = description;
    }

    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }
        String name = f.getName().toLowerCase();
        for (String e : extensions) {
            if (name.endsWith("." + e.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
