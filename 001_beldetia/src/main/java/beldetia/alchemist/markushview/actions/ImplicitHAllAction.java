/*
 * Implicit-hydrogen radio action fixed to the ON visibility type, with a public ACTION_ID string
 * constant.
 */
package beldetia.alchemist.markushview.actions;

import beldetia.alchemist.markushview.MarkushViewerComponent;

public class ImplicitHAllAction extends AbstractImplicitHAction {
    public static final String ACTION_ID = "Implicit_H_on";

    public ImplicitHAllAction() {
		super(MarkushViewerComponent.ImplicitHVisibilityType.ON);
    }

}
