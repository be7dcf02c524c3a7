package org.tornenex.genee.compound.painter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComboBox;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEETreeNode;
import org.tornenex.genee.application.GENEEWindow;
import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.gui.FormBuilder;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.gui.parameters.FileInputParameter;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.matrix.AbstractDataset;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.Vector;

/**
 * Dialog that puts images into the current heat map's cells. The image of a cell is the file in
 * the chosen directory named after the cell's row field value and column field value joined by
 * '_' (for example "PLATE1_A01.png"); the images become the dataset's image series and the heat
 * map draws them.
 */
public class ImportImageWindow {

    public ImportImageWindow() {
        GENEETreeNode node = Application.getWindowManager().getNode();
        if (!(node instanceof ProjectGENEEResultTreeNode)) {
            UIUtil.showErrorDialog(UIUtil.getCurrentFrame(), "Please open a heat map first.");
            return;
        }
        final ProjectGENEEResultTreeNode projectNode = (ProjectGENEEResultTreeNode) node;
        final Dataset dataset = projectNode.getProject().getOriginalDataset();
        final JComboBox rowField = new JComboBox(MetadataUtil.getNames(dataset.getRowMetadata()).toArray());
        final JComboBox columnField = new JComboBox(MetadataUtil.getNames(dataset.getColumnMetadata()).toArray());
        final FileInputParameter directoryInput = new FileInputParameter("", FileInputParameter.OPEN_DIRECTORY);

        FormBuilder formBuilder = new FormBuilder();
        formBuilder.nextRow();
        formBuilder.addLabel("Image directory:");
        formBuilder.add(directoryInput);
        formBuilder.nextRow();
        formBuilder.addLabel("Row field:");
        formBuilder.add(rowField);
        formBuilder.nextRow();
        formBuilder.addLabel("Column field:");
        formBuilder.add(columnField);

        final GENEEWindow window = Application.createDialog("Import Images");
        window.getContentPane().add(formBuilder.getPanel());
        window.getContentPane().add(UIUtil.buildOKCancelBar(window, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                File[] dirs = directoryInput.getFiles();
                if (dirs.length == 0 || rowField.getSelectedItem() == null || columnField.getSelectedItem() == null) {
                    UIUtil.showErrorDialog(window.getContentPane(), "Please enter an image directory and the fields.");
                    return;
                }
                if (!(dataset instanceof AbstractDataset)) {
                    UIUtil.showErrorDialog(window.getContentPane(), "Images can not be added to this dataset.");
                    return;
                }
                int count = importImages((AbstractDataset) dataset, dirs[0],
                        dataset.getRowMetadata().get((String) rowField.getSelectedItem()),
                        dataset.getColumnMetadata().get((String) columnField.getSelectedItem()));
                window.dispose();
                HeatMapPanel heatMapPanel = (HeatMapPanel) projectNode.getDisplayInfo().getComponent();
                heatMapPanel.setElementPainter(new ImageElementPainter());
                UIUtil.showMessageDialog(heatMapPanel, count + " images imported.");
            }
        }), BorderLayout.SOUTH);
        window.pack();
        window.setVisible(true);
    }

    /**
     * @return the number of cells that got an image
     */
    static int importImages(AbstractDataset dataset, File directory, Vector rowVector, Vector columnVector) {
        Map<String, File> nameToFile = new HashMap<String, File>();
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                int dot = name.lastIndexOf('.');
                nameToFile.put(dot > 0 ? name.substring(0, dot) : name, file);
            }
        }
        int series = dataset.addSeries("images", ImageElement.class);
        int count = 0;
        for (int i = 0; i < dataset.getRowCount(); i++) {
            for (int j = 0; j < dataset.getColumnCount(); j++) {
                File file = nameToFile.get(Formatter.toString(rowVector.getValue(i)) + "_"
                        + Formatter.toString(columnVector.getValue(j)));
                if (file != null) {
                    dataset.setObjectValue(i, j, new ImageElement(file), series);
                    count++;
                }
            }
        }
        return count;
    }
}
