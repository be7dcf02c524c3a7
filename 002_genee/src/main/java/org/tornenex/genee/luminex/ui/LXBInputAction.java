/*
 * Lets the user pick a folder or a zip archive, gathers the names of the LXB files inside it,
 * sorts them and hands them to a new LXBViewer. Two radio buttons switch the chooser between
 * directory and file mode and relabel it. The OK handler reads the chosen path, lists matching
 * entries and tells the viewer whether the names are zip entries or files in the folder.
 */
package org.tornenex.genee.luminex.ui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEEWindow;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.gui.parameters.FileInputParameter;

/**
 * Each run of the action builds a fresh dialog, so no state carries over between uses.
 */
public class LXBInputAction extends AbstractAction {

    public LXBInputAction() {
        super("LXB Histogram Viewer\u2026");
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        final GENEEWindow dialog = Application.createDialog("Select LXB File(s)");

        // Starts in directory mode, matching the radio button that is selected by default.
        final FileInputParameter fileInputPanel = new FileInputParameter("", FileInputParameter.OPEN_DIRECTORY);

        JPanel dialogPanel = new JPanel(new FormLayout("pref", "pref, pref"));
        CellConstraints cc = new CellConstraints();

        final JLabel label = new JLabel("Luminex LXB Files Directory");

        JPanel topPanel = new JPanel();
        topPanel.add(label);
        topPanel.add(fileInputPanel);

        final JRadioButton selectDirBtn = new JRadioButton("Select Directory", true);
        final JRadioButton selectZipBtn = new JRadioButton("Select Zip File", false);

        // One listener serves both buttons: the directory button sets directory mode, and any
        // other source, here only the zip button, sets file mode.
        ActionListener l = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (e.getSource() == selectDirBtn) {
                    fileInputPanel.setMode(FileInputParameter.OPEN_DIRECTORY);
                    label.setText("Luminex LXB Files Directory");
                } else {
                    fileInputPanel.setMode(FileInputParameter.OPEN_FILE);
                    label.setText("Zip File of LXB File(s)");
                }
            }
        };
        selectDirBtn.addActionListener(l);
        selectZipBtn.addActionListener(l);

        // The group makes the buttons exclusive, so checking the directory button alone tells
        // which mode is active.
        ButtonGroup bg = new ButtonGroup();
        bg.add(selectDirBtn);
        bg.add(selectZipBtn);

        JPanel btnPanel = new JPanel();
        btnPanel.add(selectDirBtn);
        btnPanel.add(selectZipBtn);

        dialogPanel.add(topPanel, cc.xy(1, 1));
        dialogPanel.add(btnPanel, cc.xy(1, 2));
        dialog.getContentPane().add(dialogPanel);

        ActionListener okActionListener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                boolean inputIsDir = selectDirBtn.isSelected();
                List<String> lxbs = new ArrayList<String>();
                String fileInputText = fileInputPanel.getText();
                // The dialog is hidden before any reading, so it stays hidden even when the zip
                // cannot be read.
                dialog.setVisible(false);
                if (inputIsDir) {
                    // Matches the extension without regard to case, so "a.lxb" and "B.LXB" are
                    // both kept. Only bare names are stored, and the viewer joins them to the
                    // folder path again.
                    File[] lxbFiles = new File(fileInputText).listFiles(new FileFilter() {
                        public boolean accept(File pathname) {
                            return pathname.getName().toLowerCase().endsWith(".lxb");
                        }
                    });

                    // listFiles returns null when the path is not a readable directory
                    if (lxbFiles != null) {
                        for (File lxbFile : lxbFiles) {
                            lxbs.add(lxbFile.getName());
                        }
                    }
                } else {
                    ZipFile zipFile = null;
                    try {
                        zipFile = new ZipFile(fileInputText);

                        Enumeration<? extends ZipEntry> entries = zipFile.entries();
                        while (entries.hasMoreElements()) {
                            ZipEntry ze = entries.nextElement();
                            // As for a directory, only the LXB entries become samples.
                            if (ze.getName().toLowerCase().endsWith(".lxb")) {
                                // Entry names keep any folder path inside the archive, and the
                                // viewer looks them up by exactly these names.
                                lxbs.add(ze.getName());
                            }
                        }
                    } catch (IOException e1) {
                        // On a read failure the user is told and no viewer is opened.
                        e1.printStackTrace();
                        UIUtil.showErrorDialog(UIUtil.getCurrentFrame(), "Could not read zip file: " + e1.getMessage());
                        return;
                    } finally {
                        // This close also runs after the return in the catch, and a close failure
                        // is dropped so the listed names still reach the viewer.
                        try {
                            if (zipFile != null) {
                                zipFile.close();
                            }
                        } catch (IOException e1) {
                            // ignore
                        }
                    }
                }
                // Natural String order is case-sensitive, so "B.lxb" sorts before "a.lxb". An
                // empty list is still passed on.
                Collections.sort(lxbs);
                // Passes true for zip mode, which makes the viewer reopen the archive and read
                // entries by these names.
                new LXBViewer(!inputIsDir, fileInputText, lxbs);
            }
        };

        dialog.getContentPane().add(UIUtil.buildOKCancelBar(dialog, okActionListener), BorderLayout.SOUTH);

        dialog.pack();
        dialog.setVisible(true);

    }
}
