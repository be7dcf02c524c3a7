package beldetia.alchemist.utils;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.common.swing.modules.MolFileFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser of molecule files: it offers a filter for each molecule format the toolkit
 * reads or writes.
 */
public class AlchemistFileChooserForMarvin extends AlchemistFileChooser {

    private static final long serialVersionUID = 1L;

    public AlchemistFileChooserForMarvin() {
        super();
    }

    /**
     * Adds the filters of the formats that can be read.
     */
    public void addDefaultOpenFileFilters() {
        addFileFilters(getDefaultOpenFileFilters());
    }

    /**
     * Adds the filters of the formats that can be written; the first becomes the selected one.
     */
    public void addDefaultSaveFileFilters() {
        addFileFilters(getDefaultSaveFileFilters());
    }

    /**
     * Adds filters; the first becomes the selected one.
     */
    public void addFileFilters(FileFilter[] filters) {
        for (FileFilter filter : filters) {
            addChoosableFileFilter(filter);
        }
        if (filters.length > 0) {
            setFileFilter(filters[0]);
        }
    }

    /**
     * @return filters of the readable molecule formats, sorted by description
     */
    public static FileFilter[] getDefaultOpenFileFilters() {
        return createFilters(MFileFormatUtil.findFormats(null, MFileFormat.F_IMPORT,
                MFileFormat.F_IMPORT | MFileFormat.F_INTERNAL));
    }

    /**
     * @return filters of the writable molecule formats (not images), sorted by description
     */
    public static FileFilter[] getDefaultSaveFileFilters() {
        return createFilters(MFileFormatUtil.findFormats(null, MFileFormat.F_EXPORT,
                MFileFormat.F_EXPORT | MFileFormat.F_IMAGE | MFileFormat.F_INTERNAL));
    }

    /**
     * @return a filter for each format, sorted by description
     */
    protected static FileFilter[] createFilters(MFileFormat[] formats) {
        List<FileFilter> filters = new ArrayList<FileFilter>();
        for (MFileFormat format : formats) {
            filters.add(new MolFileFilter(format));
        }
        Collections.sort(filters, new Comparator<FileFilter>() {
            public int compare(FileFilter a, FileFilter b) {
                return a.getDescription().compareTo(b.getDescription());
            }
        });
        return filters.toArray(new FileFilter[filters.size()]);
    }
}
