/*
 * Swing menu action that asks the user to pick a file and hands its path to
 * MafFileImporter.openMafFile, after first logging a page view under the action's label.
 */
package org.tornenex.genee.heatmap;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

import org.tornenex.genee.gui.FileChooserUtil;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.TrackerUtil;

public class ImportMafFile extends AbstractAction {
    public ImportMafFile() {
        super("MAF File…");
    }

    @Override
        public void actionPerformed(ActionEvent e) {
        TrackerUtil.trackPageView((String) getValue(NAME));
        File f = FileChooserUtil.showOpenDialog(UIUtil.getCurrentFrame(), "MAF File");
        // A null file means the dialog closed without a choice, so nothing is opened.
        if (f == null) {
            return;
        }
        MafFileImporter.openMafFile(IOUtil.getPath(f));
    }
}
