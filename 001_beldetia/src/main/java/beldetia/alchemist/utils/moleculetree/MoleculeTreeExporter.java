package beldetia.alchemist.utils.moleculetree;

import java.io.OutputStream;

import javax.swing.filechooser.FileFilter;

/**
 * Writes (the selected part of) a molecule tree to a file.
 */
public interface MoleculeTreeExporter {

    /** @return the name of the export, shown in menus */
    String getName();

    /** @return the description of the export */
    String getDescription();

    /** @return the message shown when the export fails */
    String getFailureMessage();

    /** @return the filters of the formats the export writes */
    FileFilter[] getSupportedFileFilters();

    /**
     * Writes the tree's data to a stream in a format.
     */
    void export(AlchemistMoleculeTree tree, OutputStream os, String format);
}
