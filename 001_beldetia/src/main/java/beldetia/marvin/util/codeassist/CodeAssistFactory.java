package beldetia.marvin.util.codeassist;

import java.awt.Font;

import javax.swing.JTextPane;

/**
 * Creates editors for expressions.
 */
public class CodeAssistFactory {

    private CodeAssistFactory() {
    }

    /**
     * An editor for a Chemical Terms expression, in a fixed-width font.
     */
    public static JTextPane createChemicalTermsTextPane() {
        JTextPane pane = new JTextPane();
        pane.setFont(new Font(Font.MONOSPACED, Font.PLAIN, pane.getFont().getSize()));
        return pane;
    }
}
