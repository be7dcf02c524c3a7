/*
 * Toggle menu item for node borders in the tree view; each subclass fixes one BorderType. Clicking
 * shows borders with that type, or hides them if it is already shown. The check mark is recomputed
 * whenever the view reports a change to border type or visibility.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeView;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;

public abstract class AbstractBorderAction extends AlchemistToggleAction {

    private static final long serialVersionUID = 4424550397925424064L;
    
    /**
     * Compared by identity with the view's current border type.
     */
    private final AlchemistTreeView.BorderType type;
    
    protected AbstractBorderAction(AlchemistTreeView.BorderType borderType) {
        type = borderType;
    }

    /**
     * Listens to both properties because the check mark depends on both, then syncs once; the
     * application must already be stored under this key.
     */
    @Override
    public void initializeListener() {
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        app.getTreeView().addPropertyChangeListener(getPropertyName(), this);
        app.getTreeView().addPropertyChangeListener("nodeBorderVisible", this);
        update();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        // E.g. borders visible as PRODUCTION: the PRODUCTION item hides them, the ACCUMULATION
        // item keeps them visible and switches type.
        if (isSelected()) {
            app.getTreeView().setNodeBorderVisible(false);
        } else {
            app.getTreeView().setNodeBorderVisible(true);
            app.getTreeView().setBorderType(type);
        }
    }

    private boolean isSelected() {
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        // Hidden borders leave every item unchecked, including the NONE one.
        return app.getTreeView().isNodeBorderVisible() && type == app.getTreeView().getBorderType();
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
    
    @Override
    protected String getPropertyName() {
        return "AlchemistTreeView_BorderType";
    }
    
}
