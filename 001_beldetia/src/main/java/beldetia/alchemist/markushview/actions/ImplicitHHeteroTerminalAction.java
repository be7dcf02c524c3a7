/*
 * Implicit-hydrogen radio action fixed to HETERO_AND_TERMINAL; it is selected whenever the
 * application's visibility equals that type.
 */
package beldetia.alchemist.markushview.actions;

import beldetia.alchemist.markushview.MarkushViewerComponent;

public class ImplicitHHeteroTerminalAction extends AbstractImplicitHAction {
    public static final String ACTION_ID = "Implicit_H_hetero_and_terminal";

    public ImplicitHHeteroTerminalAction() {
		super(MarkushViewerComponent.ImplicitHVisibilityType.HETERO_AND_TERMINAL);
    }

}
