/*
 * Implicit-hydrogen radio action fixed to OFF; firing it hands OFF to the application's visibility
 * setter.
 */
package beldetia.alchemist.markushview.actions;

import beldetia.alchemist.markushview.MarkushViewerComponent;

public class ImplicitHOffAction extends AbstractImplicitHAction {
    public static final String ACTION_ID = "Implicit_H_off";

    public ImplicitHOffAction() {
		super(MarkushViewerComponent.ImplicitHVisibilityType.OFF);
    }

}
