/*
 * Implicit-hydrogen radio action fixed to the HETERO type; firing it makes that the application's
 * setting.
 */
package beldetia.alchemist.markushview.actions;

import beldetia.alchemist.markushview.MarkushViewerComponent;

public class ImplicitHHeteroAction extends AbstractImplicitHAction {
    public static final String ACTION_ID = "Implicit_H_hetero";

    public ImplicitHHeteroAction() {
		super(MarkushViewerComponent.ImplicitHVisibilityType.HETERO);
    }

}
