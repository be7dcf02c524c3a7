package beldetia.alchemist.utils.filefilters;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts folders and XML files.
 */
public class XMLFileFilter extends FileFilter {

    @Override
    public boolean accept(File f) {
        return f.isDirectory() || f.getName().toLowerCase().endsWith(".xml");
    }

    @Override
    public String getDescription() {
        return "XML files (*.xml)";
    }
}
