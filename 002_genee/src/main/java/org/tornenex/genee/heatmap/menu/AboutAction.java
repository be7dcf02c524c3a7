package org.tornenex.genee.heatmap.menu;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.gui.IconManager;
import org.tornenex.genee.gui.UIUtil;

/**
 * Shows the program's name, version and build.
 */
public class AboutAction extends AbstractAction {

    public AboutAction() {
        super("About " + Application.getName());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        showAbout();
    }

    public static void showAbout() {
        JOptionPane.showMessageDialog(UIUtil.getCurrentFrame(), Application.getAbout(), "About " + Application.getName(),
                JOptionPane.INFORMATION_MESSAGE, IconManager.loadIcon(IconManager.HEATMAP_64));
    }
}
