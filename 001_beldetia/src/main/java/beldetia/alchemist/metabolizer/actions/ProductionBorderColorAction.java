/*
 * Border item that selects the PRODUCTION border type, using the toggle and radio behaviour of
 * AbstractBorderAction.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeView;

public class ProductionBorderColorAction extends AbstractBorderAction {

    private static final long serialVersionUID = -2073880649357135168L;
    
    public static final String ACTION_ID = "productionBorderColor";

    public ProductionBorderColorAction() {
        super(AlchemistTreeView.BorderType.PRODUCTION);
    }
    
}
