package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter of a molecule file format: accepts folders and files with one of the
 * format's extensions.
 */
public class MolFileFilter extends FileFilter {

    private final String format;
    private final String description;
    private final String[] extensions;

    /**
     * @param format the format name, e.g. "mrv"
     */
    public MolFileFilter(String format) {
        this(MFileFormatUtil.getFormat(format), format);
    }

    public MolFileFilter(MFileFormat format) {
        this(format, format.getName());
    }

    private MolFileFilter(MFileFormat fmt, String name) {
        this.format = name;
        this.extensions = fmt != null ? fmt.getExtensions() : new String[] {name};
        StringBuilder text = new StringBuilder(fmt != null ? fmt.getDescription() : name).append(" (");
        for (int i = 0; i < extensions.length; i++) {
            text.append(i > 0 ? ", " : "").append("*.").append(extensions[i]);
        }
        this.description = text.append(')').toString();
    }

    /**
     * @return the format name
     */
    public String getFormat() {
        return format;
    }

    /**
     * @return the extension files of this format get by default
     */
    public String getExtension() {
        return extensions.length > 0 ? extensions[0] : format;
    }

    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }
        String name = f.getName().toLowerCase();
        for (String ext : extensions) {
            if (name.endsWith("." + ext.toLowerCase())) {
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
