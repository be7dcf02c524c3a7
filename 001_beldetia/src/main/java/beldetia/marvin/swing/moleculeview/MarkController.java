package beldetia.marvin.swing.moleculeview;

/**
 * Tells a {@link MarkableMoleculeViewComponent} which mouse actions on atoms it reports: moving
 * over atoms ("atomHovered"), and clicks of one mouse button ("atomClicked").
 */
public class MarkController {

    private final boolean hoverEnabled;
    private final int clickButton;
    private final boolean clickEnabled;

    /**
     * @param hoverEnabled report the atom under the pointer
     * @param clickButton the mouse button (1 is the first) whose clicks are reported
     * @param clickEnabled report clicks on atoms
     */
    public MarkController(boolean hoverEnabled, int clickButton, boolean clickEnabled) {
        this.hoverEnabled = hoverEnabled;
        this.clickButton = clickButton;
        this.clickEnabled = clickEnabled;
    }

    public boolean isHoverEnabled() {
        return hoverEnabled;
    }

    public int getClickButton() {
        return clickButton;
    }

    public boolean isClickEnabled() {
        return clickEnabled;
    }
}
