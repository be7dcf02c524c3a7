package org.tornenex.genee.heatmap.menu.file;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.KeyStroke;

import org.jdesktop.swingx.util.OS;
import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.OpenFileListener;
import org.tornenex.genee.cmap.BarcodeGeneratorAction;
import org.tornenex.genee.cmap.smm.ImportSMMAction;
import org.tornenex.genee.gui.FileChooserUtil;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.heatmap.ExampleDatasetsMenu;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.ImportMafFile;
import org.tornenex.genee.heatmap.OpenPlateFiles;
import org.tornenex.genee.heatmap.OpenRecentMenu;
import org.tornenex.genee.heatmap.menu.SaveAnnotationColors;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.luminex.ui.LXBInputAction;

/**
 * The File menu of a heat map: opening files (also recent ones and example data), imports, saving
 * the data, image and annotation colours, and quitting.
 */
public class FileMenu extends JMenu {

    public FileMenu(HeatMapPanel heatMapPanel) {
        super("File");
        add(new AbstractAction("Open\u2026") {
            {
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, UIUtil.getMenuShortcutKeyMask()));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                File[] files = FileChooserUtil.showMultiSelectOpenDialog(UIUtil.getCurrentFrame(), "Open");
                if (files != null && files.length > 0) {
                    String[] paths = new String[files.length];
                    for (int i = 0; i < files.length; i++) {
                        paths[i] = IOUtil.getPath(files[i]);
                    }
                    for (OpenFileListener l : Application.getOpenFileActionListeners()) {
                        l.open(paths, null);
                    }
                }
            }
        });
        add(new OpenRecentMenu());
        add(new ExampleDatasetsMenu());
        addSeparator();
        JMenu importMenu = new JMenu("Import");
        importMenu.add(new ImportMafFile());
        importMenu.add(new LXBInputAction());
        importMenu.add(new ImportSMMAction());
        importMenu.add(new OpenPlateFiles.ImportAction());
        add(importMenu);
        add(new BarcodeGeneratorAction());
        addSeparator();
        add(heatMapPanel.getHeatMapEditorKit().getSaveDatasetAction());
        add(heatMapPanel.getHeatMapEditorKit().getSaveImageAction());
        add(new SaveAnnotationColors());
        if (!OS.isMacOSX()) {
            addSeparator();
            add(new AbstractAction("Exit") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Application.quit();
                }
            });
        }
    }
}
