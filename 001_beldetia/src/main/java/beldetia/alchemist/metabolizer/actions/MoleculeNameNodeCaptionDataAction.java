/*
 * Caption item that makes tree nodes show MOLECULENAME data, with the toggle and radio logic of
 * AbstractNodeCaptionDataAction.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeView;

public class MoleculeNameNodeCaptionDataAction extends AbstractNodeCaptionDataAction {

    private static final long serialVersionUID = 8965070473511874701L;
    
    public static final String ACTION_ID = "moleculeNameNodeCaption";

    public MoleculeNameNodeCaptionDataAction() {
        super(AlchemistTreeView.NodeCaptionDataType.MOLECULENAME);
    }
    
}
