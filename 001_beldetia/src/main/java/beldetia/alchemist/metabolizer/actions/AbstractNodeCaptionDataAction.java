/*
 * Toggle menu item for node captions in the tree view; each subclass fixes one
 * NodeCaptionDataType. Clicking shows captions of that type, or hides them if it is already shown.
 * The check mark is recomputed from the view's state on caption data or visibility change events.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeView;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;

public class AbstractNodeCaptionDataAction extends AlchemistToggleAction {

    private static final long serialVersionUID = -5101942047360444308L;
    
    private final AlchemistTreeView.NodeCaptionDataType type;

    /**
     * Protected, so only subclasses or this package create items, each bound to one caption type.
     */
    protected AbstractNodeCaptionDataAction(AlchemistTreeView.NodeCaptionDataType type) {
        this.type = type;
    }

    @Override
    protected String getPropertyName() {
        return "AlchemistTreeView_NodeCaptionData";
    }

    @Override
    public void initializeListener() {
        // Registers for both properties because selection depends on both, then syncs the initial
        // mark.
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        app.getTreeView().addPropertyChangeListener(getPropertyName(), this);
        app.getTreeView().addPropertyChangeListener("nodeCaptionVisible", this);
        update();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        // E.g. captions showing EXACTMASS: the EXACTMASS item hides them, while the MOLECULENAME
        // item keeps them visible and switches data.
        if (isSelected()) {
            app.getTreeView().setNodeCaptionVisible(false);
        } else {
            app.getTreeView().setNodeCaptionVisible(true);
            app.getTreeView().setNodeCaptionDataType(type);
        }
    }

    private boolean isSelected() {
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        // Checked only when captions are visible and show this item's type; hidden captions
        // uncheck every item.
        return app.getTreeView().isNodeCaptionVisible() && type == app.getTreeView().getNodeCaptionDataType();
    }

    @Override
    public boolean isRadio() {
        return true;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        update();
    }

    protected void update() {
        /* Select/unselect based on type */
        AbstractExtendedAction.setSelected(this, isSelected());
    }

}
