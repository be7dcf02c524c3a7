/*
 * Builds a Swing action that asks for a GCT file, a JPEG directory and a GPR directory, then loads
 * the GCT file as a project in a background task. When the load succeeds, the project is added to
 * the application tree, and an "SMM Image Viewer" item is added to the heat map's row and column
 * popup menus. For each selected row and column, the viewer cuts a square from the column's JPEG
 * around the row's spot, using coordinates read from the column's GPR file, and lays the pieces
 * out in a labelled grid. While sync is on, a selection listener on both selection models rebuilds
 * the grid whenever the selection changes; hiding the viewer removes that listener. Full JPEGs are
 * kept in a static cache that all tasks share.
 */
package org.tornenex.genee.cmap.smm;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.swing.JideLabel;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEEFolderNode;
import org.tornenex.genee.application.GENEEWindow;
import org.tornenex.genee.application.GENEEWindowNotifier;
import org.tornenex.genee.application.History;
import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.gui.BackgroundTask;
import org.tornenex.genee.gui.FormBuilder;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.gui.parameters.FileInputParameter;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.SelectionEvent;
import org.tornenex.genee.heatmap.SelectionListener;
import org.tornenex.genee.io.matrix.gpr.GprReader2;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.ImageUtil;
import org.tornenex.genee.io.util.ParserHelper;
import org.tornenex.genee.io.util.ProjectIO;
import org.tornenex.genee.matrix.Dataset;
import org.jdesktop.swingx.graphics.GraphicsUtilities;

public class ImportSMMAction extends AbstractAction {

    // Bounded cache of full JPEG images, keyed by JPEG path; eldest entries are evicted.
    private static Map<String, BufferedImage> imageCache = Collections.synchronizedMap(new LinkedHashMap<String, BufferedImage>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, BufferedImage> eldest) {
            // This runs after each insertion, and insertion order is kept, so the oldest-inserted
            // entry is dropped as soon as the map reaches 50. The cache therefore holds at most 49
            // images, and reading an image does not protect it from eviction.
            return size() >= 50;
        }
    });

    /**
     * Created on the first action and reused afterwards, so the three inputs keep what was last
     * entered.
     */
    private GENEEWindow dialog;
    private FileInputParameter gctFileInput;
    private FileInputParameter gprDirectoryInput;
    private FileInputParameter jpegDirectoryInput;

    public ImportSMMAction() {
        super("Import SMM\u2026");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (dialog == null) {
            dialog = Application.createDialog("Import SMM");

            FormBuilder formBuilder = new FormBuilder();
            formBuilder.nextRow();
            formBuilder.addLabel("GCT File:");
            gctFileInput = new FileInputParameter("", FileInputParameter.OPEN_FILE);
            formBuilder.add(gctFileInput);
            formBuilder.nextRow();
            formBuilder.addLabel("JPEG Directory:");
            jpegDirectoryInput = new FileInputParameter("", FileInputParameter.OPEN_DIRECTORY);
            formBuilder.add(jpegDirectoryInput);
            formBuilder.nextRow();
            formBuilder.addLabel("GPR Directory:");
            gprDirectoryInput = new FileInputParameter("", FileInputParameter.OPEN_DIRECTORY);
            formBuilder.add(gprDirectoryInput);
            formBuilder.nextRow();
            dialog.getContentPane().add(formBuilder.getPanel());

            // Each OK press hides the dialog and starts a new task with the current inputs; the
            // GCT path is trimmed, while the directories are taken as File objects.
            dialog.getContentPane().add(UIUtil.buildOKCancelBar(dialog, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    dialog.setVisible(false);
                    new MyBackgroundTask(gctFileInput.getText().trim(), gprDirectoryInput.getFile(), jpegDirectoryInput.getFile()).execute();
                }
            }), "South");

            dialog.pack();
        }
        dialog.setVisible(true);
    }

    /**
     * The project, imagePanel and viewWindow fields are set only when the viewer menu item runs,
     * and updateImages and notifyHidden read the project field.
     */
    private static class MyBackgroundTask extends BackgroundTask<Project> implements GENEEWindowNotifier {
        private String gctFile;
        private File gprDirectory;
        private File jpegDirectory;
        /**
         * Margin in pixels added on every side of each spot crop; 0 crops exactly the spot
         * diameter.
         */
        private int additionalPixels = 0;
        private Project project;
        private SelectionListener selectionListener;
        private ImagePanel imagePanel;
        /**
         * When false, selection changes are ignored until the checkbox is ticked again.
         */
        private boolean sync = true;
        private GENEEWindow viewWindow;

        public MyBackgroundTask(String gctFile, File gprDirectory, File jpegDirectory) {
            super("Importing " + new File(gctFile).getName());
            this.gctFile = gctFile;
            this.gprDirectory = gprDirectory;
            this.jpegDirectory = jpegDirectory;
            // One listener serves both the row and the column selection models, so a change on
            // either axis rebuilds the whole grid.
            selectionListener = new SelectionListener() {
                public void valueChanged(SelectionEvent e) {
                    if (sync) {
                        updateImages();
                    }
                }
            };
        }

        // GENEEWindowNotifier -- START
        public void notifyHidden() {
            // Detaching here stops a hidden viewer from cutting images on every selection change.
            project.getRowSelectionModel().removeSelectionListener(selectionListener);
            project.getColumnSelectionModel().removeSelectionListener(selectionListener);
        }

        public void notifyShowing() {
        }
        // GENEEWindowNotifier -- END

        @Override
        protected Project doInBackground() throws Exception {
            // Only the GCT file is read here; the GPR files and JPEGs are not opened until the
            // viewer builds its grid.
            Project project = ProjectIO.readProject(gctFile);
            return project;
        }

        @Override
        protected void succeeded(Project project) {
            // The history records the GCT path, and the project is wrapped in a result node whose
            // heat map panel receives the viewer menu item.
            History history = new History("Import SMM");
            history.add("File", gctFile);
            ProjectGENEEResultTreeNode projectNode = new ProjectGENEEResultTreeNode(project, history, null);
            Action action = new AbstractAction("SMM Image Viewer") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Every viewer opened from this item shares this one task's state, so opening
                    // it again replaces viewWindow and imagePanel and adds the listener again.
                    final MyBackgroundTask task = MyBackgroundTask.this;
                    task.project = Application.getProject();
                    task.project.getRowSelectionModel().addSelectionListener(task.selectionListener);
                    task.project.getColumnSelectionModel().addSelectionListener(task.selectionListener);
                    task.viewWindow = Application.createViewWindow("SMM Image Viewer", MyBackgroundTask.this);
                    task.imagePanel = new ImagePanel();
                    // This must come after imagePanel is assigned, because updateImages writes the
                    // grid into it.
                    task.updateImages();
                    task.viewWindow.getContentPane().add(UIUtil.createNoBorderScrollPane(task.imagePanel));

                    FormBuilder formBuilder = new FormBuilder();
                    formBuilder.nextRow().nextRow();
                    formBuilder.addLabel("Number of additional neighboring pixels:");
                    final JTextField textField = new JTextField("0", 12);
                    textField.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // A JTextField fires its action on Enter, so a new margin is applied
                            // only then, and the grid is rebuilt only if the value changed.
                            int tmp = ParserHelper.parseInt(textField.getText().trim());
                            if (tmp != task.additionalPixels) {
                                task.additionalPixels = tmp;
                                task.updateImages();
                            }
                        }
                    });
                    formBuilder.add(textField);
                    formBuilder.nextRow();
                    final JCheckBox syncCheckBox = new JCheckBox("Synchronize with heat map selection", true);
                    syncCheckBox.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Turning sync back on rebuilds at once, so the grid catches up with
                            // selection changes made while it was off.
                            task.sync = syncCheckBox.isSelected();
                            if (task.sync) {
                                task.updateImages();
                            }
                        }
                    });
                    formBuilder.addSpanned(syncCheckBox);
                    task.viewWindow.getContentPane().add(formBuilder.getPanel(), "South");


                    task.viewWindow.pack();
                    task.viewWindow.setVisible(true);
                }
            };
            ((HeatMapPanel) projectNode.getDisplayInfo().getComponent()).getRowPopupMenu().add(action);
            ((HeatMapPanel) projectNode.getDisplayInfo().getComponent()).getColumnPopupMenu().add(action);
            Application.add(new GENEEFolderNode("Import SMM", history, projectNode));
        }

        /**
         * Row and column labels come from the first metadata entry, in selection order. These are
         * the same values createImageMatrix uses as spot ids and file names, so each label lines
         * up with its images.
         */
        private void updateImages() {
            Dataset d = project.getOriginalDataset();

            int[] selectedColumnIndices = project.getColumnSelectionModel().getSelectedModelIndices();
            String[] columnNames = new String[selectedColumnIndices.length];
            int columnCount = columnNames.length;
            for (int i = 0; i < columnCount; i++) {
                columnNames[i] = d.getColumnMetadata().get(0).getValue(selectedColumnIndices[i]).toString();
            }

            int[] selectedRowIndices = project.getRowSelectionModel().getSelectedModelIndices();
            String[] rowNames = new String[selectedRowIndices.length];
            int rowCount = rowNames.length;
            for (int i = 0; i < rowCount; i++) {
                rowNames[i] = d.getRowMetadata().get(0).getValue(selectedRowIndices[i]).toString();
            }

            imagePanel.setMatrix(createImageMatrix(project, gprDirectory, jpegDirectory, additionalPixels), rowNames, columnNames);
        }
    }

    /**
     * Each selected column's first metadata value is the base name of both "<name>.gpr" and the
     * JPEG. Each selected row's first metadata value is the spot id looked up in that GPR. The
     * result is indexed [row][column].
     */
    private static BufferedImage[][] createImageMatrix(Project project, File gprDirectory, File jpegDirectory, int extraPixels) {
        int[] selectedColumnIndices = project.getColumnSelectionModel().getSelectedModelIndices();
        String[] gprFileNames = new String[selectedColumnIndices.length];
        Dataset d = project.getOriginalDataset();

        int columnCount = selectedColumnIndices.length;
        for (int j = 0; j < columnCount; j++) {
            gprFileNames[j] = d.getColumnMetadata().get(0).getValue(selectedColumnIndices[j]).toString();
        }

        int[] selectedRowIndices = project.getRowSelectionModel().getSelectedModelIndices();
        String[] ids = new String[selectedRowIndices.length];
        // Duplicate ids in the selection count once here. Selecting rows with ids A, B, A gives a
        // set of size 2, so add returns false once A and B are both stored.
        final Set<String> idsSet = new HashSet<String>();
        int rowCount = selectedRowIndices.length;
        for (int i = 0; i < rowCount; i++) {
            ids[i] = d.getRowMetadata().get(0).getValue(selectedRowIndices[i]).toString();
            idsSet.add(ids[i]);
        }

        // One Point is reused for every spot; getCoordinates overwrites it before each read.
        Point point = new Point();
        BufferedImage[][] jpegMatrix = new BufferedImage[selectedRowIndices.length][selectedColumnIndices.length];
        for (int j = 0, cols = gprFileNames.length; j < cols; j++) {
            GprReader2 gprReader = null;
            try {
                gprReader = new GprReader2(IOUtil.getPath(new File(gprDirectory, gprFileNames[j] + ".gpr"))) {
                    @Override
                    protected boolean add(String id, GprReader2.GprValue val) {
                        if (idsSet.contains(id)) {
                            map.put(id, val);
                            if (map.size() == idsSet.size()) {
                                return false;
                            }
                        }
                        return true;
                    }
                };
            } catch (IOException e) {
                // A failed GPR read is rethrown unchecked and aborts the whole matrix.
                throw new RuntimeException("Unable to read grp file " + gprFileNames[j] + ".gpr");
            }

            // The key is the path of the matching "_R1.jpg" image in the JPEG directory.
            File jpeg = new File(jpegDirectory, gprFileNames[j] + "_R1.jpg");
            // Lookup is by the JPEG's path string; a miss reads the file and stores it, and this
            // may evict an older image.
            BufferedImage fullImage = imageCache.get(jpeg.getPath());
            if (fullImage == null) {
                fullImage = ImageUtil.readImage(jpeg);
                imageCache.put(jpeg.getPath(), fullImage);
            }
            for (int i = 0, rows = ids.length; i < rows; i++) {
                GprReader2.GprValue value = gprReader.get(ids[i]);
                if (value == null) {
                    // A selected id with no entry in this column's GPR file aborts the build with
                    // an exception naming the id and the file.
                    throw new NullPointerException("No entry for " + ids[i] + " in grp file " + gprFileNames[j] + ".gpr.");
                }
                getCoordinates(gprReader, value, point);

                // Integer division turns the GPR diameter into pixels; a diameter of 100 with
                // pixel size 10 gives a 10 by 10 crop.
                int diameter = value.getDiameter() / gprReader.getPixelSize();
                int w = diameter;
                int h = diameter;
                // The corner moves up-left by the margin and is clamped at 0, the size grows by
                // twice the margin, and it is then cut back at the right and bottom edges. For
                // example, corner (3, 40), diameter 10 and margin 5 give x 0, y 35 and size 20 by
                // 20. If the image is only 15 wide, w becomes 15.
                if (extraPixels > 0) {
                    point.x -= extraPixels;
                    if (point.x < 0) {
                        point.x = 0;
                    }
                    point.y -= extraPixels;
                    if (point.y < 0) {
                        point.y = 0;
                    }
                    w += 2 * extraPixels;
                    h += 2 * extraPixels;

                    if (point.x + w > fullImage.getWidth()) {
                        w = fullImage.getWidth() - point.x;
                    }
                    if (point.y + h > fullImage.getHeight()) {
                        h = fullImage.getHeight() - point.y;
                    }
                }

                // Cell [i][j] holds row i's spot from column j's image.
                jpegMatrix[i][j] = GraphicsUtilities.convertToBufferedImage(fullImage.getSubimage(point.x, point.y, w, h));
            }
        }
        return jpegMatrix;
    }

    /**
     * The GPR position is taken as the spot centre, moved by the JPEG origin and scaled to pixels,
     * then shifted by the radius to give the top-left corner. For example, x 1500, origin 500,
     * pixel size 10 and diameter 100 give a centre of 100, a radius of 5 and x 95.
     */
    private static void getCoordinates(GprReader2 gpr, GprReader2.GprValue value, Point point) {
        int diameter = value.getDiameter() / gpr.getPixelSize();
        int radius = diameter / 2;
        int x = (value.getX() - gpr.getJpegOriginX()) / gpr.getPixelSize();
        int y = (value.getY() - gpr.getJpegOriginY()) / gpr.getPixelSize();
        x -= radius;
        y -= radius;
        point.x = x;
        point.y = y;
    }

    private static class ImagePanel extends JPanel {
        // images[row][column]
        private void setMatrix(BufferedImage[][] matrix, String[] rowNames, String[] columnNames) {
            removeAll();
            int rows = matrix.length;
            // With no selected rows, the column count falls back to the number of column names, so
            // the headers still appear.
            int cols = rows > 0 ? matrix[0].length : columnNames.length;
            // Headers go in form row 1 and images in rows 3, 5, 7 and so on. Images go in form
            // columns 1, 3, 5 and so on, and the row name goes in column cols*2+1. With three
            // columns, the images sit in columns 1, 3 and 5 and the names in column 7.
            FormLayout formLayout = new FormLayout(UIUtil.createColumnStringForFormLayout("center:p", cols + 1), UIUtil.createColumnStringForFormLayout("center:p", rows + 1));
            CellConstraints cc = new CellConstraints();
            setLayout(formLayout);

            for (int j = 0, formCol = 1; j < cols; j++, formCol += 2) {
                JideLabel label = new JideLabel(columnNames[j]);
                // Counter-clockwise vertical text keeps each header no wider than one line of
                // text.
                label.setOrientation(JideLabel.VERTICAL);
                label.setClockwise(false);
                add(label, cc.xy(formCol, 1));
            }

            for (int i = 0, formRow = 3; i < rows; i++, formRow += 2) {
                for (int col = 0, dataFormCol = 1; col < cols; col++, dataFormCol += 2) {
                    // Null cells are left empty rather than given a blank label.
                    if (matrix[i][col] != null) {
                        add(new JLabel(new ImageIcon(matrix[i][col])), cc.xy(dataFormCol, formRow));
                    }
                }
                add(new JLabel(rowNames[i]), cc.xy(cols * 2 + 1, formRow));
            }
            // The components are replaced on a panel that may already be showing, so layout and
            // painting must be refreshed.
            revalidate();
            repaint();
        }
    }
}
