/*
 * Border item that selects the ACCUMULATION border type for tree nodes, using the shared toggle
 * and radio behaviour of AbstractBorderAction.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeView;

public class AccumulationBorderColorAction extends AbstractBorderAction {

    private static final long serialVersionUID = -3783777081673139175L;
    
    public static final String ACTION_ID = "accumulationBorderColor";

    public AccumulationBorderColorAction() {
        super(AlchemistTreeView.BorderType.ACCUMULATION);
    }
    
}
