/*
 * Border item bound to the NONE border type; it is checked only while borders are visible with
 * that type.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeView;

public class NoBorderColorAction extends AbstractBorderAction {

    private static final long serialVersionUID = 733836516973022187L;
    
    public static final String ACTION_ID = "noBorderColor";

    public NoBorderColorAction() {
        super(AlchemistTreeView.BorderType.NONE);
    }
    
}
