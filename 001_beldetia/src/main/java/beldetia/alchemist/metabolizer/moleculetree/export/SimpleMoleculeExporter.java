package beldetia.alchemist.metabolizer.moleculetree.export;

import beldetia.alchemist.metabolizer.moleculetree.AlchemistMoleculeTreeNode;
import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeView;
import beldetia.alchemist.utils.AlchemistErrorDialog;
import beldetia.alchemist.utils.AlchemistFileChooserForMarvin;
import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileOutputStream;

import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreePath;

/**
 * Saves the compounds to a file.
 */
public class SimpleMoleculeExporter extends MoleculeTreeExporter {

    /**
     * @return Whether multiple selection export is enabled.
     * 
     * @see beldetia.alchemist.metabolizer.moleculetree.export.MoleculeTreeExporter#canExportMultipleSelection()
     */
    @Override
    public boolean canExportMultipleSelection() {
        return true;
    }

    /**
     * @param atv The Alchemist Tree View.
     * @return The selected molecules in the tree view.
     */
    private Molecule[] getSelectedMolecules(final AlchemistTreeView atv) {
        // The result has one slot per selection path. A path whose last node is not an
        // AlchemistMoleculeTreeNode leaves its slot null, so callers must skip nulls.
        TreePath[] path = atv.getSelectionPaths();
        Molecule[] mol = new Molecule[path.length];
        for (int i = 0; i < path.length; i++) {
            Object[] obj = path[i].getPath();
            // Only the selected node, the last element of the path, is used. Its ancestors are
            // ignored.
            if (obj[obj.length - 1] instanceof AlchemistMoleculeTreeNode) {
                AlchemistMoleculeTreeNode node = (AlchemistMoleculeTreeNode) obj[obj.length - 1];
                mol[i] = node.getMolecule();
            }
        }
        return mol;
    }

    /**
     * @param atv The Alchemist TreeView.
     * @param outputFile The output file.
     * @param format The format in which the file will be saved.
     * 
     * @see beldetia.alchemist.metabolizer.moleculetree.export.MoleculeTreeExporter#export(beldetia.alchemist
     *      .metabolizer.moleculetree.AlchemistTreeView, java.io.File, java.lang.String)
     */
    @Override
    public void export(final AlchemistTreeView atv, final File outputFile, final String format) {
        FileOutputStream ostream = null;
        MolExporter exporter = null;
        try {
            ostream = new FileOutputStream(outputFile);
            // "smiles" in any letter case is replaced by an options string naming the property
            // fields to include. Any other format is passed to MolExporter unchanged. The same
            // string is used in SimpleReactionExporter, so keep the two in step.
            exporter = new MolExporter(ostream, "smiles".equalsIgnoreCase(format)
                    ? "smiles:qTSynthesis Code:METABOLIZER_SYNTHESISLEVEL:METABOLIZER_PARENTSYNTHESISCODE:"
                            + "SPEED_CATEGORY:CHILDDEPTH:PRODUCTION:ACCUMULATION:TRANSMISSIVITY:STABILITY:PARENTS:"
                            + "METABOLIC_TREE_COUNT"
                    : format);
            Molecule[] mol = getSelectedMolecules(atv);
            for (int i = 0; i < mol.length; i++) {
                // Selected nodes that are not molecule nodes have no molecule.
                if (mol[i] == null) {
                    continue;
                }
                // A dimension of 0 means no coordinates. clean(2, null) computes 2D coordinates on
                // the molecule object itself before it is written.
                if (mol[i].getDim() == 0) {
                    mol[i].clean(2, null);
                }
                exporter.write(mol[i]);
            }
        } catch (Exception ex) {
            // Any failure, including an unknown format or an unopenable file, ends the export
            // here. Molecules already written stay in the file.
            AlchemistErrorDialog.showError(MoleculeTreeExporter.EXPORT_FAILED, ex);
        } finally {
            // The exporter is closed before the stream, each in its own try, so a failure closing
            // the exporter still closes the stream. Close errors are not reported.
            try {
                if (exporter != null) {
                    exporter.close();
                }
            } catch (Exception ex1) {
                // Ignored.
            }
            try {
                if (ostream != null) {
                    ostream.close();
                }
            } catch (Exception ex2) {
                // Ignored.
            }
        }
    }

    /**
     * @return export description.
     * 
     * @see beldetia.alchemist.metabolizer.moleculetree.export.MoleculeTreeExporter#getExporterDescription()
     */
    @Override
    public String getExporterDescription() {
        return "Exports the selected compounds to a file.";
    }

    /**
     * @return the name of the exporter.
     * 
     * @see beldetia.alchemist.metabolizer.moleculetree.export.MoleculeTreeExporter#getExporterName()
     */
    @Override
    public String getExporterName() {
        return "Export selected compounds";
    }

    /**
     * @return An array of supported file filters.
     * 
     * @see beldetia.alchemist.metabolizer.moleculetree.export.MoleculeTreeExporter#getSupportedFileFilters()
     */
    @Override
    public FileFilter[] getSupportedFileFilters() {
        return AlchemistFileChooserForMarvin.getDefaultSaveFileFilters();
    }
}
