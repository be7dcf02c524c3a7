package org.tornenex.genee.heatmap;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.tree.MutableTreeNode;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEEFolderNode;
import org.tornenex.genee.application.History;
import org.tornenex.genee.application.OpenFileListener;
import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.gui.BackgroundTask;
import org.tornenex.genee.gui.FileChooserUtil;
import org.tornenex.genee.gui.OpenPlateFilesWizard;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.io.matrix.dchip.AbstractSampleInfoFile;
import org.tornenex.genee.io.matrix.plate.AnalystReader;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.PlateUtil;
import org.tornenex.genee.math.stat.function.Median;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;

/**
 * Opens files of plate readings of a given type: after the wizard has asked how to organize the
 * heat map, the plates are shown each in its own heat map (plate layout), or as one heat map with
 * a row per plate and a column per well, the wells taken column by column or row by row, or by
 * well contents: the well mapping files give each well's contents, and wells with the same contents
 * share a cell.
 */
public class OpenPlateFiles {

    /**
     * How plates are laid out in the heat map.
     */
    public enum PlateHeatMapDisplay {
        PLATE_COLUMN, PLATE_ROW, PLATE_LAYOUT, WELL_CONTENTS
    }

    /**
     * Import > Analyst Plate Files: the chosen plate reader exports are handed to the program's
     * open-file listeners as files of that type, which opens them through the wizard.
     */
    public static class ImportAction extends AbstractAction {

        public ImportAction() {
            super("Analyst Plate Files\u2026");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            File[] files = FileChooserUtil.showMultiSelectOpenDialog(UIUtil.getCurrentFrame(), "Analyst Plate Files");
            if (files != null && files.length > 0) {
                String[] paths = new String[files.length];
                for (int i = 0; i < files.length; i++) {
                    paths[i] = IOUtil.getPath(files[i]);
                }
                for (OpenFileListener l : Application.getOpenFileActionListeners()) {
                    l.open(paths, "Analyst");
                }
            }
        }
    }

    public OpenPlateFiles(final String[] files, final String fileType) {
        final OpenPlateFilesWizard wizard = new OpenPlateFilesWizard(fileType, files);
        wizard.showGui(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (wizard.getHeatMapDisplay() == PlateHeatMapDisplay.WELL_CONTENTS) {
                    openByWellContents(files, fileType, wizard.createFileToSampleInfo(), wizard.getHeatMapRows(),
                            wizard.getHeatMapColumns());
                } else {
                    open(files, fileType, wizard.getHeatMapDisplay());
                }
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

    private static void openByWellContents(final String[] files, final String fileType,
            final Map<String, AbstractSampleInfoFile> fileToSampleInfo, final List<String> rowFields,
            final List<String> columnFields) {
        new BackgroundTask<GENEEFolderNode>("Open " + fileType) {
            @Override
            protected GENEEFolderNode doInBackground() throws Exception {
                History history = new History("Open " + fileType);
                history.add("Layout", String.valueOf(PlateHeatMapDisplay.WELL_CONTENTS));
                history.add("Heat map rows", String.valueOf(rowFields));
                history.add("Heat map columns", String.valueOf(columnFields));
                Dataset dataset = byWellContents(files, fileToSampleInfo, rowFields, columnFields);
                return new GENEEFolderNode("Open " + fileType, history,
                        new ProjectGENEEResultTreeNode(new DefaultProject(dataset), history));
            }

            @Override
            protected void succeeded(GENEEFolderNode node) {
                Application.add(node);
            }
        }.execute();
    }

    /**
     * One row per combination of the row fields' values in the well mapping files and one column
     * per combination of the column fields' values. A cell holds the values of all wells, on all
     * plates, whose contents have that row and column (the "Wells" series) and shows their median.
     * Wells that the mapping file does not list are left out.
     */
    static Dataset byWellContents(String[] files, Map<String, AbstractSampleInfoFile> fileToSampleInfo,
            List<String> rowFields, List<String> columnFields) throws IOException {
        Map<List<String>, Integer> rowKeys = new LinkedHashMap<List<String>, Integer>();
        Map<List<String>, Integer> columnKeys = new LinkedHashMap<List<String>, Integer>();
        Map<List<Integer>, FilePlateWellValueList> cells = new HashMap<List<Integer>, FilePlateWellValueList>();
        for (String file : files) {
            AbstractSampleInfoFile sampleInfo = fileToSampleInfo.get(file);
            if (sampleInfo == null) {
                continue;
            }
            for (Dataset plate : new AnalystReader().read(file)) {
                for (int r = 0; r < plate.getRowCount(); r++) {
                    for (int c = 0; c < plate.getColumnCount(); c++) {
                        String well = PlateUtil.getWell(r, c);
                        List<String> rowKey = getValues(sampleInfo, well, rowFields);
                        List<String> columnKey = getValues(sampleInfo, well, columnFields);
                        if (rowKey == null || columnKey == null) {
                            continue;
                        }
                        Integer row = rowKeys.get(rowKey);
                        if (row == null) {
                            row = rowKeys.size();
                            rowKeys.put(rowKey, row);
                        }
                        Integer column = columnKeys.get(columnKey);
                        if (column == null) {
                            column = columnKeys.size();
                            columnKeys.put(columnKey, column);
                        }
                        List<Integer> cell = Arrays.asList(row, column);
                        FilePlateWellValueList values = cells.get(cell);
                        if (values == null) {
                            values = new FilePlateWellValueList();
                            cells.put(cell, values);
                        }
                        values.add(new FilePlateWellValue(file, plate.getName(), well, plate.getValue(r, c)));
                    }
                }
            }
        }
        RowMajorArray2DDataset dataset = new RowMajorArray2DDataset("Plates", rowKeys.size(), columnKeys.size());
        DatasetUtil.fill(dataset, Float.NaN);
        addKeys(dataset.getRowMetadata(), rowFields, rowKeys);
        addKeys(dataset.getColumnMetadata(), columnFields, columnKeys);
        int series = dataset.addSeries("Wells", FilePlateWellValueList.class);
        for (Map.Entry<List<Integer>, FilePlateWellValueList> entry : cells.entrySet()) {
            int row = entry.getKey().get(0);
            int column = entry.getKey().get(1);
            dataset.setValue(row, column, Median.median(entry.getValue()));
            dataset.setObjectValue(row, column, entry.getValue(), series);
        }
        return dataset;
    }

    /**
     * The well's values of the fields, or null when the mapping file has none of them for the
     * well.
     */
    private static List<String> getValues(AbstractSampleInfoFile sampleInfo, String well, List<String> fields) {
        List<String> values = new ArrayList<String>();
        boolean found = fields.isEmpty();
        for (String field : fields) {
            String value = sampleInfo.getValue(well, field);
            found |= value != null;
            values.add(value);
        }
        return found ? values : null;
    }

    private static void addKeys(MetadataModel metadata, List<String> fields, Map<List<String>, Integer> keys) {
        List<String> names = fields.isEmpty() ? Arrays.asList("id") : fields;
        for (int f = 0; f < names.size(); f++) {
            Vector vector = metadata.add(names.get(f), String.class);
            for (Map.Entry<List<String>, Integer> key : keys.entrySet()) {
                vector.setValue(key.getValue(), fields.isEmpty() ? "All" : key.getKey().get(f));
            }
        }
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
