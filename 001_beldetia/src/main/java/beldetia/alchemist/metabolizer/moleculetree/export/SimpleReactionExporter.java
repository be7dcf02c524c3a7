/*
 * Writes the reactions of the selected tree nodes to a file through MolExporter.
 * getSelectedReactions takes the last element of each selection path, keeps only molecule nodes
 * and turns any non-reaction result into a reaction. export then opens the file, picks the output
 * format, cleans molecules of dimension 0 and writes each record. Failures are shown in an error
 * dialog rather than thrown, and the exporter and the stream are closed in that order.
 */
package beldetia.alchemist.metabolizer.moleculetree.export;

import beldetia.alchemist.metabolizer.moleculetree.AlchemistMoleculeTreeNode;
import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeView;
import beldetia.alchemist.utils.AlchemistErrorDialog;
import beldetia.alchemist.utils.AlchemistFileChooserForJChem;
import beldetia.formats.MolExporter;
import beldetia.metabolizer.MetabolizerUtilities;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreePath;

/**
 * Saves the reactions to file.
 */
public class SimpleReactionExporter extends MoleculeTreeExporter {

    /**
     * @return whether multiple selection is accepted.
     * 
     * @see beldetia.alchemist.metabolizer.moleculetree.export.MoleculeTreeExporter#canExportMultipleSelection()
     */
    @Override
    public boolean canExportMultipleSelection() {
        return true;
    }

    /**
     * @param atv Alchemist TreeView.
     * @return The selected reactions in the tree view.
     */
    private Molecule[] getSelectedReactions(final AlchemistTreeView atv) {
        TreePath[] path = atv.getSelectionPaths();
        List<Molecule> moleculeList = new ArrayList<Molecule>();
        for (int i = 0; i < path.length; i++) {
            Object[] obj = path[i].getPath();
            // Other node types are dropped, so the returned array can be shorter than the
            // selection and holds no nulls.
            if (obj[obj.length - 1] instanceof AlchemistMoleculeTreeNode) {
                AlchemistMoleculeTreeNode node = (AlchemistMoleculeTreeNode) obj[obj.length - 1];
                Molecule mol = node.getReaction();
                if (mol.isReaction()) {
                    moleculeList.add(mol);
                } else {
                    // A plain molecule becomes a new RxnMolecule holding it as its only product,
                    // after copyProperties is called on the pair, so each record written is a
                    // reaction.
                    RxnMolecule reaction = new RxnMolecule();
                    MetabolizerUtilities.copyProperties(mol, reaction);
                    reaction.addComponent(mol, RxnMolecule.PRODUCTS);
                    moleculeList.add(reaction);
                }
            }
        }
        Molecule[] mola = new Molecule[moleculeList.size()];
        // With no molecule nodes selected this is an empty array and export writes no records.
        return moleculeList.toArray(mola);
    }

    /**
     * @param atv Alchemist TreeView.
     * @param outputFile The output file.
     * @param format the file format.
     * 
     * @see beldetia.alchemist.metabolizer.moleculetree.export.MoleculeTreeExporter#export(beldetia.alchemist
     *      .metabolizer.moleculetree.AlchemistTreeView, java.io.File, java.lang.String)
     */
    @Override
    public void export(final AlchemistTreeView atv, final File outputFile, final String format) {
        FileOutputStream ostream = null;
        MolExporter exporter = null;
        try {
            // The file is created or truncated here, before the selection is read, so a failed or
            // empty export still leaves a file behind.
            ostream = new FileOutputStream(outputFile);
            // Only the literal "smiles", in any letter case, is replaced by the longer option
            // string; any other value, null included, goes to MolExporter unchanged.
            exporter = new MolExporter(ostream, "smiles".equalsIgnoreCase(format)
                    ? "smiles:qTSynthesis Code:METABOLIZER_SYNTHESISLEVEL:METABOLIZER_PARENTSYNTHESISCODE:"
                            + "SPEED_CATEGORY:CHILDDEPTH:PRODUCTION:ACCUMULATION:TRANSMISSIVITY:STABILITY:PARENTS:"
                            + "METABOLIC_TREE_COUNT"
                    : format);
            Molecule[] mol = getSelectedReactions(atv);
            for (int i = 0; i < mol.length; i++) {
                // Records of dimension 0 are cleaned with dimension argument 2 before writing; for
                // an already-reaction node this changes the object getReaction returned.
                if (mol[i].getDim() == 0) {
                    mol[i].clean(2, null);
                }
                exporter.write(mol[i]);
            }
        } catch (Exception ex) {
            // Any exception, including one from opening the file, ends the loop early and is shown
            // to the user, not rethrown.
            AlchemistErrorDialog.showError(MoleculeTreeExporter.EXPORT_FAILED, ex);
        } finally {
            // Each close has its own try, so a failure closing the exporter still lets the stream
            // be closed.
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
     * @return the exporter description.
     * 
     * @see beldetia.alchemist.metabolizer.moleculetree.export.MoleculeTreeExporter#getExporterDescription()
     */
    @Override
    public String getExporterDescription() {
        return "Exports the selected transformations to a file.";
    }

    /**
     * @return the exporter name.
     * 
     * @see beldetia.alchemist.metabolizer.moleculetree.export.MoleculeTreeExporter#getExporterName()
     */
    @Override
    public String getExporterName() {
        return "Export selected transformations";
    }

    /**
     * @return An array of supported file filters.
     * 
     * @see beldetia.alchemist.metabolizer.moleculetree.export.MoleculeTreeExporter#getSupportedFileFilters()
     */
    @Override
    public FileFilter[] getSupportedFileFilters() {
        // Reaction save filters, unlike the default filters the compound exporter offers.
        return AlchemistFileChooserForJChem.getReactionSaveFileFilters();
    }
}
