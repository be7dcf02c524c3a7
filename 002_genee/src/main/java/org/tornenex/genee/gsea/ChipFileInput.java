/*
 * Lets the user pick one chip file from a remote listing and hands it over as a local temporary
 * File. The constructor builds either a filterable single-selection list or a read-only combo box,
 * and both show each entry as IOUtil.getBaseFileName of its string. init fetches the listing once
 * into a static array shared by all instances, fills this instance's widget and preselects the
 * GENE_SYMBOL entry. getParameterValue then downloads the chosen entry each time it is called.
 */
package org.tornenex.genee.gsea;

import com.jidesoft.hints.ListDataIntelliHints;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.tornenex.genee.gui.FTPFile;
import org.tornenex.genee.gui.FTPFileModel;
import org.tornenex.genee.gui.FilterableListModel;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.gui.parameters.InputParameter;
import org.tornenex.genee.heatmap.QuickListFilter;
import org.tornenex.genee.io.util.IOUtil;

public class ChipFileInput implements InputParameter<File> {

    /**
     * Shared by every instance and filled at most once by createChipFiles. It stays null until a
     * fetch succeeds, and while it is null init and setValueFromString do nothing.
     */
    private static FTPFile[] chipFiles;
    /**
     * Separator entry placed after the promoted names; selecting it makes getParameterValue return
     * null.
     */
    private static final String CHIP_SPACER = "---------";

    private JComboBox comboBox;
    /**
     * Set once this instance's widget has been filled, so later init calls leave the user's
     * selection alone.
     */
    private boolean initted = false;
    private JList list;
    private JPanel panel;
    /**
     * Decides which widget exists: list when true, comboBox when false; the other field stays
     * null.
     */
    private boolean useList;

    public ChipFileInput(boolean useList) {
        this.useList = useList;
        panel = new JPanel(new BorderLayout());

        if (useList) {
            final FilterableListModel listModel = new FilterableListModel();
            list = new JList(listModel);
            list.setCellRenderer(new DefaultListCellRenderer() {
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    String s = value.toString();
                    return super.getListCellRendererComponent(list, IOUtil.getBaseFileName(s), index, isSelected, cellHasFocus);
                }
            });

            // The filter field narrows listModel and drives the list's selection model; it returns
            // chip.file as its saved-search key.
            QuickListFilter filterField = new QuickListFilter(list.getSelectionModel(), listModel) {
                @Override
                protected String getSavedSearchKey() {
                    return "chip.file";
                }
            };

            new ListDataIntelliHints(filterField.getTextField(), new ArrayList<Object>(Arrays.asList(listModel.getActualModel().toArray())));
            list.setVisibleRowCount(30);
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            panel.add(new JScrollPane(list));

            JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            topPanel.add(filterField);
            panel.add(topPanel, "North");
        } else {

            comboBox = UIUtil.createComboBox();
            comboBox.setEditable(false);
            comboBox.setRenderer(new DefaultListCellRenderer() {
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    String s = value.toString();
                    return super.getListCellRendererComponent(list, IOUtil.getBaseFileName(s), index, isSelected, cellHasFocus);
                }
            });

            panel.add(comboBox, "Center");
        }

    }

    @Override
    public JComponent getJComponent() {
        return this.panel;
    }

    @Override
    public File getParameterValue() {
        FTPFile ftpFile = useList ? (FTPFile) list.getSelectedValue() : (FTPFile) comboBox.getSelectedItem();
        // A missing selection or the separator entry yields null instead of a file.
        if (ftpFile == null || ftpFile.getName().equals(CHIP_SPACER)) {
            return null;
        }
        try {
            // Each call downloads the file again into a new temp file that is deleted when the JVM
            // exits. Any download failure is printed and rethrown as a RuntimeException naming the
            // chip file.
            File tmpFile = File.createTempFile("tmp", ".chip");
            tmpFile.deleteOnExit();
            FTPFileModel.chipFileDownload(tmpFile, ftpFile.getName());
            return tmpFile;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Unable to download " + ftpFile.getName() + ".");
        }
    }

    @Override
    public Class<?> getValueClass() {
        return File.class;
    }

    public void init() {

        // This fetches only while the static array is still null, so a failed fetch is retried on
        // the next init.
        createChipFiles();

        if (!initted && chipFiles != null) {
            if (useList) {
                ((FilterableListModel) list.getModel()).setItems(new ArrayList(Arrays.asList(chipFiles)));
            } else {
                comboBox.removeAllItems();
                for (FTPFile f : chipFiles) {
                    comboBox.addItem(f);
                }
            }
            // Selects the first entry whose name starts with GENE_SYMBOL, which is the promoted
            // copy at the top when that file is listed.
            setValueFromString("GENE_SYMBOL");
            initted = true;
        }
    }

    @Override
    public void init(Object value) {
    }

    @Override
    public void setValueFromString(String s) {
        if (chipFiles == null) {
            return;
        }
        // Scans in array order and selects only the first name with the given prefix; if nothing
        // matches, the selection is unchanged.
        for (FTPFile f : chipFiles) {
            if (f.getName().startsWith(s)) {
                if (useList) {
                    list.setSelectedValue(f, false);
                } else {
                    comboBox.setSelectedItem(f);
                }
                break;
            }
        }
    }

    /**
     * Builds the static listing: names sorted case-insensitively, a spacer in front of them, then
     * the promoted names at the very front. Errors are printed and leave chipFiles null, and the
     * model connection is quit in every case.
     */
    private static void createChipFiles() {

        if (chipFiles != null) {
            return;
        }

        FTPFileModel model = null;
        try {
            model = FTPFileModel.createChipInstance();
            String[] fileNames = model.getFileNames();
            Arrays.sort(fileNames, String.CASE_INSENSITIVE_ORDER);
            List<String> list = new LinkedList<String>(Arrays.asList(fileNames));

            // pull a few to the front
            final String[] fru = {"GENE_SYMBOL.chip", "HG_U133A.chip", "HG_U133A_2.chip", "HG_U133_Plus_2.chip"};
            list.add(0, CHIP_SPACER);
            // Walking the promoted names backwards while inserting at index 0 keeps their given
            // order. Example: if only GENE_SYMBOL.chip and HG_U133A.chip are listed, the list
            // becomes GENE_SYMBOL.chip, HG_U133A.chip, ---------, then all sorted names, which
            // still include those two.
            for (int i = fru.length - 1; i >= 0; i--) {
                if (list.contains(fru[i])) {
                    list.add(0, fru[i]);
                }
            }

            chipFiles = new FTPFile[list.size()];
            for (int i = 0, length = list.size(); i < length; i++) {
                // Every entry, the spacer included, becomes an FTPFile on the model's host and
                // directory.
                chipFiles[i] = new FTPFile(model.getHost(), model.getDir(), list.get(i));
            }

        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            try {
                if (model != null) {
                    model.quit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
