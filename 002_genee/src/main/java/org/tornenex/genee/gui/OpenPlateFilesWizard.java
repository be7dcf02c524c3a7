/*
 * Runs a multi-page import dialog for plate files inside one dialog window, starting with a page
 * that picks how the heat map is organized and, for the well-contents layout, which well-mapping
 * files to use. Every page swaps its own panel into the content pane and replaces the shared
 * okActionListener, and the OK button made in showGui forwards every click to whatever that field
 * holds at the time. Choosing a plate layout finishes at once. Choosing well contents leads to a
 * page that pairs each plate file with a mapping file and worksheet, then to a page that splits
 * the mapping headers into heat-map rows and columns. Accepting the last page disposes the dialog
 * and calls the caller's finished listener, after which the getters expose the choices.
 */
package org.tornenex.genee.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEEWindow;
import org.tornenex.genee.gui.parameters.FileInputParameter;
import org.tornenex.genee.heatmap.OpenPlateFiles.PlateHeatMapDisplay;
import org.tornenex.genee.io.excel.ExcelReader;
import org.tornenex.genee.io.excel.HeaderContentHandler;
import org.tornenex.genee.io.matrix.dchip.AbstractSampleInfoFile;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.PlateUtil;

public class OpenPlateFilesWizard {
    /**
     * Set from the radio buttons of the first page and kept current by their listener; getDisplay
     * and getHeatMapDisplay both return it.
     */
    private PlateHeatMapDisplay heatMapDisplay;
    private String[] plateFiles;
    /**
     * Starts empty rather than null so setEnabled and rebuild can read its length before the user
     * has picked any file.
     */
    private File[] wellMappingFiles = new File[0];
    /**
     * Filled when OK is pressed on the matching page, then copied into the middle list of the
     * HeatMapLayout page.
     */
    private Set<String> mappingFileHeaders = new HashSet<String>();
    /**
     * Assigned only when OK is pressed on the HeatMapLayout page, so this and heatMapColumns stay
     * null on the plate-layout path.
     */
    private List<String> heatMapRows;
    private List<String> heatMapColumns;
    private GENEEWindow dialog;
    private JButton okButton;
    /**
     * Replaced by each page as it is built, so the same OK button advances, or finishes, according
     * to the page now showing.
     */
    private ActionListener okActionListener;
    private ActionListener finishedActionListener;
    /**
     * Assigned only when OK is pressed with the well-contents layout selected;
     * createFileToSampleInfo depends on it.
     */
    private MatchWellMappingFileToPlateFile matchWellMappingFileToPlateFile;

    /**
     * With title "Plate", one file gives the dialog title "Import Plate File" and two give "Import
     * Plate Files"; the dialog is not shown until showGui runs.
     */
    public OpenPlateFilesWizard(String title, String[] plateFiles) {
        this.plateFiles = plateFiles;
        this.dialog = Application.createDialog("Import " + title + (plateFiles.length == 1 ? " File" : " Files"));
    }

    /**
     * Works only after the well-contents path has reached the matching page, because the field it
     * delegates to is set nowhere else.
     */
    public Map<String, AbstractSampleInfoFile> createFileToSampleInfo() {
        return matchWellMappingFileToPlateFile.createFileToSampleInfo();
    }

    public PlateHeatMapDisplay getDisplay() {
        return heatMapDisplay;
    }

    public List<String> getHeatMapColumns() {
        return heatMapColumns;
    }

    public PlateHeatMapDisplay getHeatMapDisplay() {
        return heatMapDisplay;
    }

    public List<String> getHeatMapRows() {
        return heatMapRows;
    }

    public String[] getPlateFiles() {
        return plateFiles;
    }

    /**
     * The OK button must exist before OrganizeHeatMapAndMappings is built, because that
     * constructor calls setEnabled, which toggles it. Cancel disposes the dialog without calling
     * the finished listener.
     */
    public void showGui(final ActionListener finishedActionListener) {
        this.finishedActionListener = finishedActionListener;
        this.okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Looked up at click time, not bound once, so a page that replaces
                // okActionListener changes what this button does.
                okActionListener.actionPerformed(e);
            }
        });

        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });

        // The bar is added at SOUTH and never removed; each page adds and removes only its own
        // panel, so the buttons persist across pages.
        dialog.getContentPane().add(UIUtil.buildOKCancelBar(okButton, cancelButton), BorderLayout.SOUTH);

        dialog.getRootPane().setDefaultButton(okButton);

        // Construction alone builds, packs and shows the first page; the instance needs no
        // reference.
        new OrganizeHeatMapAndMappings();


    }

    /**
     * First page: the layout choice plus the well-mapping file picker, which is enabled only for
     * the well-contents layout.
     */
    public class OrganizeHeatMapAndMappings {
        JRadioButton mapWells;
        JRadioButton byColumn;
        JRadioButton byRow;
        JRadioButton byPlate;
        FileInputParameter wellMappingFileInputPanel;
        JLabel wellMappingLabel;


        public OrganizeHeatMapAndMappings() {
            FormBuilder formBuilder = new FormBuilder();
            formBuilder.nextRow();

            formBuilder.addLabel("Organize heat map:");

            ButtonGroupHelper bg = new ButtonGroupHelper();
            // byColumn starts selected, so the initial display is PLATE_COLUMN and the mapping
            // widgets start disabled.
            byColumn = bg.createRadioButton("by plate, column by column", true);
            byRow = bg.createRadioButton("by plate, row by row");
            byPlate = bg.createRadioButton("in plate format");
            mapWells = bg.createRadioButton("by well contents");
            bg.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Inside this inner class the unqualified call resolves to the inner
                    // getHeatMapDisplay, which reads the radio buttons, not the outer getter that
                    // returns the stored field.
                    heatMapDisplay = getHeatMapDisplay();
                    wellMappingLabel.setEnabled(heatMapDisplay.equals(PlateHeatMapDisplay.WELL_CONTENTS));
                    UIUtil.setChildrenEnabledRecursively(wellMappingFileInputPanel, heatMapDisplay.equals(PlateHeatMapDisplay.WELL_CONTENTS));
                    setEnabled();
                }
            });


            // Needs a value before setEnabled and the enable call below, since both call equals on
            // it.
            heatMapDisplay = getHeatMapDisplay();

            formBuilder.add(mapWells);
            formBuilder.nextSmallRow();
            formBuilder.add(byColumn);
            formBuilder.nextSmallRow();
            formBuilder.add(byRow);
            formBuilder.nextSmallRow();
            formBuilder.add(byPlate);

            formBuilder.nextRow();

            wellMappingLabel = formBuilder.addLabel("Well Mapping File:");
            // Uses a single-file chooser only when there are no plate files, and a multi-file
            // chooser otherwise.
            wellMappingFileInputPanel = new FileInputParameter(null, plateFiles.length == 0 ? FileInputParameter.OPEN_FILE : FileInputParameter.OPEN_FILES);

            formBuilder.add(wellMappingFileInputPanel);

            wellMappingLabel.setEnabled(false);
            UIUtil.setChildrenEnabledRecursively(wellMappingFileInputPanel, heatMapDisplay.equals(PlateHeatMapDisplay.WELL_CONTENTS));
            wellMappingFileInputPanel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {

                    // Stored on the outer object so that setEnabled and, later, the matching
                    // page's rebuild see the chosen files.
                    wellMappingFiles = wellMappingFileInputPanel.getFiles();
                    setEnabled();
                }
            });

            okActionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (heatMapDisplay.equals(PlateHeatMapDisplay.WELL_CONTENTS)) {
                        // Removes this page's panel before the matching page adds its own, so only
                        // one page sits in the content pane.
                        dialog.getContentPane().remove(formBuilder.getPanel());
                        matchWellMappingFileToPlateFile = new MatchWellMappingFileToPlateFile();
                    } else {
                        dialog.dispose();
                        finishedActionListener.actionPerformed(e);
                    }
                }
            };

            // Sets the OK button's initial state before the dialog becomes visible.
            setEnabled();

            dialog.getContentPane().add(formBuilder.getPanel());
            dialog.pack();
            dialog.setVisible(true);
        }

        /**
         * Checks the buttons in order and returns PLATE_LAYOUT when neither mapWells, byColumn nor
         * byRow is selected.
         */
        public PlateHeatMapDisplay getHeatMapDisplay() {
            if (mapWells.isSelected()) {
                return PlateHeatMapDisplay.WELL_CONTENTS;
            } else if (byColumn.isSelected()) {
                return PlateHeatMapDisplay.PLATE_COLUMN;
            }
            if (byRow.isSelected()) {
                return PlateHeatMapDisplay.PLATE_ROW;
            }
            return PlateHeatMapDisplay.PLATE_LAYOUT;
        }

        /**
         * OK is disabled in one case only: well contents chosen with no mapping files. With zero
         * files and WELL_CONTENTS the first two branches give false; with one file it is enabled
         * whatever the layout.
         */
        private void setEnabled() {
            if (wellMappingFiles.length > 0) {
                okButton.setEnabled(true);
            } else if (heatMapDisplay.equals(PlateHeatMapDisplay.WELL_CONTENTS)) {
                okButton.setEnabled(false);
            } else {
                okButton.setEnabled(true);
            }
        }
    }


    /**
     * Last well-contents page: all mapping headers start in the middle list; on OK the left list
     * becomes the heat-map rows and the right list the columns.
     */
    private class HeatMapLayout {
        private ThreeListsComponent labeledThreeListsPanel = new ThreeListsComponent("Heat map rows", "", "Heat map columns", false);

        public HeatMapLayout() {
            labeledThreeListsPanel.setLeftListName("heat map rows");
            labeledThreeListsPanel.setRightListName("heat map columns");
            okActionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    heatMapRows = labeledThreeListsPanel.getLeftItems();
                    heatMapColumns = labeledThreeListsPanel.getRightItems();
                    dialog.dispose();
                    finishedActionListener.actionPerformed(e);
                }
            };
            labeledThreeListsPanel.setItems(new ArrayList<String>(), new ArrayList<String>(mappingFileHeaders), new ArrayList<String>());
            dialog.getContentPane().add(labeledThreeListsPanel.getComponent());
            // Only packs, because the dialog is already visible from the first page; packing
            // resizes it to the new panel.
            dialog.pack();
        }

    }

    /**
     * Middle page: one row per plate file, each with a mapping-file combo box and a worksheet
     * combo box; index i of both arrays belongs to plateFiles[i].
     */
    private class MatchWellMappingFileToPlateFile {
        private JComboBox mappingFileComboBox[];
        private JComboBox worksheetComboBox[];

        private JPanel panel = new JPanel();

        public MatchWellMappingFileToPlateFile() {
            // Five columns, three content columns separated by 8px gaps; row count covers the
            // header plus one row per plate file.
            panel.setLayout(new FormLayout("p, 8px, p, 8px, p", UIUtil.createRowStringForFormLayout(plateFiles.length + 1)));
            okActionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Headers are read from the current combo selections before the panel is
                    // removed and the next page is built.
                    mappingFileHeaders = getMappingFileHeaders();
                    dialog.getContentPane().remove(panel);
                    new HeatMapLayout();
                }
            };
            // Fills the panel before it is added and packed, so pack sizes the dialog to the full
            // grid.
            rebuild();

            dialog.getContentPane().add(panel);
            dialog.pack();
        }

        public Map<String, AbstractSampleInfoFile> createFileToSampleInfo() {
            Map<String, AbstractSampleInfoFile> map = new HashMap<String, AbstractSampleInfoFile>();
            Map<String, AbstractSampleInfoFile> cache = new HashMap<String, AbstractSampleInfoFile>();
            // Returns an empty map when the combo arrays were never built.
            if (mappingFileComboBox == null) {
                return map;
            }
            for (int i = 0; i < mappingFileComboBox.length; i++) {
                File mappingFile = (File) mappingFileComboBox[i].getSelectedItem();
                String wk = ((String) worksheetComboBox[i].getSelectedItem());
                // The key joins the file's string form and the worksheet name, for example
                // "a.xlsx" and "Sheet1" give "a.xlsxSheet1", so plates sharing a file and sheet
                // reuse one loaded sample-info object.
                AbstractSampleInfoFile sampleInfo = cache.get(mappingFile + wk);
                if (sampleInfo == null) {
                    try {
                        sampleInfo = PlateUtil.createPlateAndWellSampleInfoFile(new NullProgressNotifier(), IOUtil.getPath(mappingFile), wk);
                        cache.put(mappingFile + wk, sampleInfo);
                    } catch (IOException e) {
                        // On failure nothing is cached, so the plate is mapped to null and the
                        // same pair is tried again for the next plate that uses it.
                        e.printStackTrace();
                    }
                }
                map.put(plateFiles[i], sampleInfo);
            }
            return map;
        }

        /**
         * Unions the header names of every distinct file and worksheet pair chosen across the
         * rows.
         */
        private Set<String> getMappingFileHeaders() {
            Set<String> fields = new HashSet<String>();
            Map<String, String[]> cache = new HashMap<String, String[]>();
            for (int i = 0; i < mappingFileComboBox.length; i++) {
                File mappingFile = (File) mappingFileComboBox[i].getSelectedItem();
                String wk = ((String) worksheetComboBox[i].getSelectedItem());
                String[] names = cache.get(mappingFile + wk);
                if (names == null) {
                    HeaderContentHandler ch = new HeaderContentHandler();
                    try {
                        new ExcelReader(IOUtil.getPath(mappingFile), wk, ch);
                        // Drops the first column name; headers [Well, Compound, Dose] add only
                        // Compound and Dose.
                        names = ch.getColumnNames().subList(1, ch.getColumnNames().size()).toArray(new String[0]);
                        cache.put(mappingFile + wk, names);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                // A pair that failed to read contributes no names.
                if (names != null) {
                    fields.addAll(Arrays.<String>asList(names));
                }
            }
            return fields;
        }

        private void rebuild() {
            panel.removeAll();
            CellConstraints cc = new CellConstraints();
            JLabel l = new JLabel("Plate File");
            l.setFont(l.getFont().deriveFont(Font.BOLD));
            panel.add(l, cc.xy(1, 1));
            l = new JLabel("Well Mapping File");
            l.setFont(l.getFont().deriveFont(Font.BOLD));
            panel.add(l, cc.xy(3, 1));
            l = new JLabel("Worksheet");
            l.setFont(l.getFont().deriveFont(Font.BOLD));
            panel.add(l, cc.xy(5, 1));

            mappingFileComboBox = new JComboBox[plateFiles.length];
            worksheetComboBox = new JComboBox[plateFiles.length];


            Map<File, String[]> fileToWorksheets = new HashMap<File, String[]>();

            // Sheet names are read once per mapping file and shared by the listeners of all rows.
            for (File mappingFile : wellMappingFiles) {
                String[] sheetNames = ExcelReader.getSheetNames(IOUtil.getPath(mappingFile));
                fileToWorksheets.put(mappingFile, sheetNames);
            }
            // The header sits at row 1 and plate rows go at 3, 5, 7 and so on, one step of two per
            // plate.
            for (int i = 0, row = 3; i < plateFiles.length; i++, row += 2) {
                // Shows only the file name, not its full path.
                panel.add(new JLabel(new File(plateFiles[i]).getName()), cc.xy(1, row));
                // Every row offers the same list of all chosen mapping files.
                mappingFileComboBox[i] = UIUtil.createComboBox(wellMappingFiles);
                final int index = i;
                worksheetComboBox[i] = UIUtil.createComboBox();
                panel.add(mappingFileComboBox[i], cc.xy(3, row));
                panel.add(worksheetComboBox[i], cc.xy(5, row));
                mappingFileComboBox[i].addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        worksheetComboBox[index].removeAllItems();
                        File selection = (File) mappingFileComboBox[index].getSelectedItem();
                        String[] sheets = fileToWorksheets.get(selection);
                        // The worksheet box is enabled only when the file has more than one sheet,
                        // so a single sheet is filled in but cannot be changed.
                        worksheetComboBox[index].setEnabled(sheets.length > 1);
                        for (String sheet : sheets) {
                            worksheetComboBox[index].addItem(sheet);
                        }
                    }
                });
                // Selecting an item fires the action listener added above, which fills the
                // worksheet box for the first file; the listener must be added first for this to
                // work. With no mapping files both boxes stay empty.
                if (mappingFileComboBox[i].getItemCount() > 0) {
                    mappingFileComboBox[i].setSelectedIndex(0);
                }
            }
            // Needed because components were removed and added after the panel may already have
            // been laid out.
            panel.revalidate();
            panel.repaint();
        }
    }
}
