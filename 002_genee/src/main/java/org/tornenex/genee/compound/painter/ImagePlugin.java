package org.tornenex.genee.compound.painter;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JSeparator;

import org.tornenex.genee.application.ViewableGENEETreeNode;

/**
 * Adds the image import and rename actions, after a separator, to a menu.
 */
public class ImagePlugin {

    public void init(ViewableGENEETreeNode treeNode) {

        JMenuBar menubarTemp = (JMenuBar) treeNode.getDisplayInfo().getComponent().getClientProperty("");
        JMenu menuTemp = null;
        menuTemp.add(new JSeparator());
        menuTemp.add(new ImportImagesAction());
        menuTemp.add(new RenameImageFilesAction());

    }

}
