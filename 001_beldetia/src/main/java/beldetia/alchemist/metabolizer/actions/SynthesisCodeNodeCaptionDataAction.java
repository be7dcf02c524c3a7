/*
 * Node caption action whose behaviour all comes from AbstractNodeCaptionDataAction, fixed here to
 * the SYNTHESISCODE caption data type of AlchemistTreeView.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeView;

public class SynthesisCodeNodeCaptionDataAction extends
		AbstractNodeCaptionDataAction {
	private static final long serialVersionUID = 1432128123904840511L;
	public static final String ACTION_ID = "synthesisCodeNodeCaption";
	
	public SynthesisCodeNodeCaptionDataAction() {
		super(AlchemistTreeView.NodeCaptionDataType.SYNTHESISCODE);
	}
}
