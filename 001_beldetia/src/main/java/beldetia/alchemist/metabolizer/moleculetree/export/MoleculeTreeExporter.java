package beldetia.alchemist.metabolizer.moleculetree.export;

import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeView;
import beldetia.alchemist.utils.moleculetree.AlchemistMoleculeTree;

import java.io.File;
import java.io.OutputStream;

import javax.swing.filechooser.FileFilter;

/**
 * Interface to be implemented for being able to export the compounds or the reactions shown in the molecule tree.
 */
@Deprecated
public abstract class MoleculeTreeExporter implements beldetia.alchemist.utils.moleculetree.MoleculeTreeExporter {

    /**
     * The default message to show as a failure message.
     */
    protected static final String EXPORT_FAILED = "Export failed";

    /**
     * Returns the name of this Exporter. This will be displayed to the user as the name of the Exporter.
     * 
     * @return The name of this Exporter.
     */
    public abstract String getExporterName();

    /**
     * Returns the description of this Exporter. This will be displayed to the user as the description of this
     * Exporter. The description can contain general information about this Exporter like the supported output formats.
     * 
     * @return The description of this Exporter.
     */
    public abstract String getExporterDescription();

    /**
     * Returns a list of FileFilters which can make this Exporter known by Alchemist. Each of these FileFilters can be
     * attached to a JFileChooser. If Alchemist recognizes that the user has chosen one of these JFileChoosers then
     * Alchemist knows that it has to use this Exporter for exporting the requested data.
     * 
     * @return A list of FileFilters accepted by this Exporter.
     */
    @Override
    public abstract FileFilter[] getSupportedFileFilters();

    /**
     * Returns true if this Exporter is capable of exporting multiple (not just one) selected elements. If Alchemist
     * realizes that the user has selected multiple elements and the Exporter cannot handle it then an error message is
     * displayed to the user.
     * 
     * @return true if this Exporter is capable of exporting multiple selected elements, false otherwise.
     */
    public abstract boolean canExportMultipleSelection();

    /**
     * Called by Alchemist when the input data is requested to be exported in the selected format.
     * 
     * @param treeView The tree view containing the selected elements.
     * @param outputFile The output file to write the selected elements to.
     * @param format The format of the selected elements.
     */
    public abstract void export(final AlchemistTreeView treeView, final File outputFile, final String format);

    /*
     * (non-Javadoc)
     * 
     * @see beldetia.alchemist.utils.moleculetree.MoleculeTreeExporter#getName()
     */
    @Override
    public String getName() {
        // Maps the interface's name onto getExporterName, so subclasses implement only the
        // abstract methods of this class.
        return getExporterName();
    }

    /*
     * (non-Javadoc)
     * 
     * @see beldetia.alchemist.utils.moleculetree.MoleculeTreeExporter#getDescription()
     */
    @Override
    public String getDescription() {
        // Maps the interface's description onto getExporterDescription.
        return getExporterDescription();
    }

    /*
     * (non-Javadoc)
     * 
     * @see beldetia.alchemist.utils.moleculetree.MoleculeTreeExporter#getFailureMessage()
     */
    @Override
    public String getFailureMessage() {
        // Every subclass reports the same fixed text. SimpleMoleculeExporter and
        // SimpleReactionExporter also show this constant in their error dialogs, so the message in
        // the dialog and the one reported here stay the same.
        return EXPORT_FAILED;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * beldetia.alchemist.utils.moleculetree.MoleculeTreeExporter#export(beldetia.alchemist.utils.moleculetree.AlchemistMoleculeTree
     * , java.io.OutputStream, java.lang.String)
     */
    @Override
    public void export(final AlchemistMoleculeTree tree, final OutputStream os, final String format) {
    }

}
