package org.tornenex.genee.heatmap;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.MutableTreeNode;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEEFolderNode;
import org.tornenex.genee.application.History;
import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.gui.BackgroundTask;
import org.tornenex.genee.gui.OpenPlateFilesWizard;
import org.tornenex.genee.io.matrix.plate.AnalystReader;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.PlateUtil;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;

/**
 * Opens files of plate readings of a given type: after the wizard has asked how to organize the
 * heat map, the plates are shown each in its own heat map (plate layout), or as one heat map with
 * a row per plate and a column per well, the wells taken column by column or row by row.
 */
public class OpenPlateFiles {

    /**
     * How plates are laid out in the heat map.
     */
    public enum PlateHeatMapDisplay {
        PLATE_COLUMN, PLATE_ROW, PLATE_LAYOUT, WELL_CONTENTS
    }

    public OpenPlateFiles(final String[] files, final String fileType) {
        final OpenPlateFilesWizard wizard = new OpenPlateFilesWizard(fileType, files);
        wizard.showGui(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                open(files, fileType, wizard.getHeatMapDisplay());
            }
        });
    }

    private static void open(final String[] files, final String fileType, final PlateHeatMapDisplay display) {
        new BackgroundTask<GENEEFolderNode>("Open " + fileType) {
            @Override
            protected GENEEFolderNode doInBackground() throws Exception {
                History history = new History("Open " + fileType);
                history.add("Layout", String.valueOf(display));
                List<Dataset> plates = new ArrayList<Dataset>();
                for (String file : files) {
                    for (Dataset plate : new AnalystReader().read(file)) {
                        plate.setName(IOUtil.getBaseFileName(file) + " " + plate.getName());
                        plates.add(plate);
                    }
                }
                List<MutableTreeNode> nodes = new ArrayList<MutableTreeNode>();
                if (display == PlateHeatMapDisplay.PLATE_LAYOUT) {
                    for (Dataset plate : plates) {
                        nodes.add(new ProjectGENEEResultTreeNode(new DefaultProject(plate), history));
                    }
                } else if (!plates.isEmpty()) {
                    nodes.add(new ProjectGENEEResultTreeNode(new DefaultProject(byWell(plates,
                            display != PlateHeatMapDisplay.PLATE_ROW)), history));
                }
                return new GENEEFolderNode("Open " + fileType, history, nodes.toArray(new MutableTreeNode[0]));
            }

            @Override
            protected void succeeded(GENEEFolderNode node) {
                Application.add(node);
            }
        }.execute();
    }

    /**
     * One row per plate and one column per well, the wells column by column or row by row.
     */
    static Dataset byWell(List<Dataset> plates, boolean byColumn) {
        Dataset first = plates.get(0);
        int plateRows = first.getRowCount();
        int plateColumns = first.getColumnCount();
        RowMajorArray2DDataset dataset = new RowMajorArray2DDataset("Plates", plates.size(), plateRows * plateColumns);
        Vector plateIds = dataset.getRowMetadata().add("id", String.class);
        Vector wells = dataset.getColumnMetadata().add("id", String.class);
        for (int p = 0; p < plates.size(); p++) {
            Dataset plate = plates.get(p);
            plateIds.setValue(p, plate.getName());
            int column = 0;
            for (int outer = 0; outer < (byColumn ? plateColumns : plateRows); outer++) {
                for (int inner = 0; inner < (byColumn ? plateRows : plateColumns); inner++) {
                    int r = byColumn ? inner : outer;
                    int c = byColumn ? outer : inner;
                    if (p == 0) {
                        wells.setValue(column, PlateUtil.getWell(r, c));
                    }
                    boolean inPlate = r < plate.getRowCount() && c < plate.getColumnCount();
                    dataset.setValue(p, column, inPlate ? plate.getValue(r, c) : Float.NaN);
                    column++;
                }
            }
        }
        return dataset;
    }
}
