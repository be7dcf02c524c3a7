package org.tornenex.genee.heatmap;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.gui.FormBuilder;
import org.tornenex.genee.io.util.TrackerUtil;

/**
 * The application-wide options: the directory the program keeps its files in, whether the session
 * is saved on exit and whether usage statistics are sent.
 */
public class GeneralOptionsPanel extends JPanel {

    public GeneralOptionsPanel() {
        FormBuilder formBuilder = new FormBuilder(this);
        formBuilder.addSeparator("General Settings");

        final JTextField directoryField = new JTextField(Application.getGENEEDir().getPath(), 30);
        directoryField.setEditable(false);
        JButton browseButton = new JButton("Change\u2026");
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser(Application.getGENEEDir());
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                if (chooser.showOpenDialog(GeneralOptionsPanel.this) == JFileChooser.APPROVE_OPTION) {
                    File dir = chooser.getSelectedFile();
                    Application.setGENEEDir(dir);
                    directoryField.setText(Application.getGENEEDir().getPath());
                }
            }
        });
        formBuilder.nextRow();
        formBuilder.addLabel("Program files directory:");
        formBuilder.add(directoryField);
        formBuilder.add(browseButton);

        final Preferences p = Preferences.userNodeForPackage(Application.class);
        final JCheckBox saveSessionCheckBox = new JCheckBox("Save session on exit", p.getBoolean("save.session", true));
        saveSessionCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                p.putBoolean("save.session", saveSessionCheckBox.isSelected());
            }
        });
        formBuilder.nextRow();
        formBuilder.addFirstColumn(saveSessionCheckBox);

        final JCheckBox usageStatsCheckBox = new JCheckBox("Send usage statistics", TrackerUtil.isAllowUsageStats());
        usageStatsCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                TrackerUtil.setAllowUsageStats(usageStatsCheckBox.isSelected());
            }
        });
        formBuilder.nextRow();
        formBuilder.addFirstColumn(usageStatsCheckBox);
    }
}
