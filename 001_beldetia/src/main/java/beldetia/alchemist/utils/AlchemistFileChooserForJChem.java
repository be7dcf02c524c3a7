package beldetia.alchemist.utils;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser of the toolkit's tools: the molecule formats, with or without the "All files"
 * filter.
 */
public class AlchemistFileChooserForJChem extends AlchemistFileChooserForMarvin {

    private static final long serialVersionUID = 1L;

    public AlchemistFileChooserForJChem() {
        this(true);
    }

    /**
     * @param acceptAllFileFilterUsed whether the "All files" filter is offered
     */
    public AlchemistFileChooserForJChem(boolean acceptAllFileFilterUsed) {
        super();
        setAcceptAllFileFilterUsed(acceptAllFileFilterUsed);
    }

    /**
     * @return filters of the formats that can write reactions
     */
    public static FileFilter[] getReactionSaveFileFilters() {
        return createFilters(MFileFormatUtil.findFormats(null, MFileFormat.F_EXPORT | MFileFormat.F_REACTION,
                MFileFormat.F_EXPORT | MFileFormat.F_REACTION | MFileFormat.F_IMAGE | MFileFormat.F_INTERNAL));
    }
}
