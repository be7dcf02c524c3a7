/*
 * Menu action that records a page view under its own label and then opens a new ImportImageWindow
 * on every trigger; setEnabled ignores its argument and always enables.
 */
package org.tornenex.genee.compound.painter;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.tornenex.genee.io.util.TrackerUtil;

public class ImportImagesAction extends AbstractAction {

    public ImportImagesAction() {
        super("Import Images\u2026");
    }

    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(true);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        TrackerUtil.trackPageView((String) getValue(NAME));
        new ImportImageWindow();
    }

}
