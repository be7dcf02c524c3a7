/*
 * Menu action that collects a mapping file, an image input directory, an output directory and a
 * plate-name index in a dialog, then runs RenameImageFiles.rename on a BackgroundTask. The dialog
 * and its input fields are built on the first trigger and kept in fields, so later triggers show
 * the same dialog with earlier entries still in place. OK checks the inputs in order and stops at
 * the first problem with an error dialog.
 */
package org.tornenex.genee.compound.painter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JTextField;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEEWindow;
import org.tornenex.genee.gui.BackgroundTask;
import org.tornenex.genee.gui.FormBuilder;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.gui.parameters.FileInputParameter;
import org.tornenex.genee.io.util.TrackerUtil;

public class RenameImageFilesAction extends AbstractAction {

    /**
     * Created together with window on the first trigger; the OK handler reads all three inputs.
     */
    private FileInputParameter imageDirectoryInputPanel;
    private FileInputParameter mappingFileInputPanel;
    private FileInputParameter outputDirectoryInputPanel;
    private GENEEWindow window;

    public RenameImageFilesAction() {
        super("Rename Images\u2026");
    }

    /**
     * Ignores the argument, so the menu item stays enabled.
     */
    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(true);
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        TrackerUtil.trackPageView((String) getValue(NAME));

        // Null only before the first trigger; after that the dialog is built once and reused.
        if (window == null) {

            window = Application.createDialog("Rename Images");

            FormBuilder formBuilder = new FormBuilder();
            formBuilder.nextRow();

            mappingFileInputPanel = new FileInputParameter("", FileInputParameter.OPEN_FILE);
            imageDirectoryInputPanel = new FileInputParameter("", FileInputParameter.OPEN_DIRECTORY);
            outputDirectoryInputPanel = new FileInputParameter("", FileInputParameter.OPEN_DIRECTORY);

            formBuilder.addLabel("Mapping file:");
            formBuilder.add(mappingFileInputPanel);
            formBuilder.nextRow();

            formBuilder.addLabel("Image input directory:");
            formBuilder.add(imageDirectoryInputPanel);
            formBuilder.nextRow();

            formBuilder.addLabel("Renamed images output directory:");
            formBuilder.add(outputDirectoryInputPanel);
            formBuilder.nextRow();

            formBuilder.addLabel("Index of plate name in file:");
            // Defaults to 0. OK parses the trimmed text, so " 2 " becomes 2, while "2.5" or an
            // empty field brings up an error dialog.
            final JTextField plateNameIndexField = new JTextField("0", 12);
            formBuilder.add(plateNameIndexField);
            formBuilder.nextRow();

            window.getContentPane().add(formBuilder.getPanel());
            window.getContentPane().add(UIUtil.buildOKCancelBar(window, new ActionListener() {
                public void actionPerformed(ActionEvent e) {

                    String mappingFile = mappingFileInputPanel.getText();
                    if (mappingFile.equals("")) {
                        UIUtil.showErrorDialog(window.getContentPane(), "Please enter a mapping file.");
                        return;
                    }

                    final String imageDir = imageDirectoryInputPanel.getText();
                    if (imageDir.equals("")) {
                        UIUtil.showErrorDialog(window.getContentPane(), "Please enter an image input directory.");
                        return;
                    }

                    // The output directory is read through getFiles and its first entry is used.
                    // The other two inputs are read as text and only checked for being empty.
                    File[] tmp = outputDirectoryInputPanel.getFiles();
                    if (tmp.length == 0) {
                        UIUtil.showErrorDialog(window.getContentPane(), "Please enter an image output directory.");
                        return;
                    }
                    final int plateNameIndex;
                    try {
                        plateNameIndex = Integer.parseInt(plateNameIndexField.getText().trim());
                    } catch (NumberFormatException ex) {
                        UIUtil.showErrorDialog(window.getContentPane(), "Please enter a whole number for the index of plate name.");
                        return;
                    }
                    // Reached only after every check passes; the dialog closes before renaming
                    // starts.
                    window.dispose();
                    final File outputDir = tmp[0];

                    // Renaming runs off the event thread, and the task itself is passed to rename
                    // as its fourth argument.
                    new BackgroundTask<Void>("Renaming files") {
                        protected Void doInBackground() throws Exception {
                            RenameImageFiles.rename(mappingFile, new File(imageDir), outputDir, this, plateNameIndex);
                            return null;
                        }
                    }.execute();

                }

            }), BorderLayout.SOUTH);

            window.pack();
        }

        // Runs on every trigger, whether the dialog was just built or is being reused.
        window.setVisible(true);

    }

}
