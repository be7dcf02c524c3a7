/*
 * Border item that selects the HIGHEST_ACCUMULATION border type, using the shared toggle and radio
 * logic of AbstractBorderAction.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeView;

public class HighestAccumulationBorderColorAction extends AbstractBorderAction {

    private static final long serialVersionUID = -3430945542541004081L;
    
    public static final String ACTION_ID = "highestAccumulationBorderColor";

    public HighestAccumulationBorderColorAction() {
        super(AlchemistTreeView.BorderType.HIGHEST_ACCUMULATION);
    }
    
}
