/*
 * Caption item that makes tree nodes show EXACTMASS data, with the toggle and radio behaviour of
 * AbstractNodeCaptionDataAction.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeView;

public class ExactMassNodeCaptionDataAction extends AbstractNodeCaptionDataAction {

    private static final long serialVersionUID = 7578334264491619811L;
    
    public static final String ACTION_ID = "exactMassNodeCaption";

    public ExactMassNodeCaptionDataAction() {
        super(AlchemistTreeView.NodeCaptionDataType.EXACTMASS);
    }
    
}
