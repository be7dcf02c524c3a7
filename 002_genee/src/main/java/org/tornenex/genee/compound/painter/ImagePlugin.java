package org.tornenex.genee.compound.painter;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JSeparator;

import org.tornenex.genee.application.ViewableGENEETreeNode;

/**
 * Adds the image import and rename actions, after a separator, to the Tools menu of the node's
 * view.
 */
public class ImagePlugin {

    public void init(ViewableGENEETreeNode treeNode) {

        JMenuBar menubarTemp = (JMenuBar) treeNode.getDisplayInfo().getComponent().getClientProperty("GENE-E.menuBar");
        JMenu menuTemp = null;
        for (int i = 0; i < menubarTemp.getMenuCount(); i++) {
            if (menubarTemp.getMenu(i).getText().equals("Tools")) {
                menuTemp = menubarTemp.getMenu(i);
            }
        }
        menuTemp.add(new JSeparator());
        menuTemp.add(new ImportImagesAction());
        menuTemp.add(new RenameImageFilesAction());

    }

}
