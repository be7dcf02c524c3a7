package beldetia.calculations.ui.nmr;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A horizontal box, that contains JLabels.
 */
public class TextStatusBar extends JPanel {

    private JLabel[] components;

    /**
     * The constructor of the TextStatusBar class.
     *
     * @param dividerSizes Sets the lengths of the spaces (Dividers) between the components.
     * Negative number means infinite length.
     */
    public TextStatusBar(int[] dividerSizes) {
        //Initialize the JLabels
        components = new JLabel[dividerSizes.length - 1];
        // dividerSizes holds one more entry than there are labels. Example: {5, -1, 5} lays out a
        // 5-pixel gap, label 0, glue, label 1 and a 5-pixel gap. An empty array fails when the
        // label array is sized.
        super.setPreferredSize(new Dimension(100, 25));
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        for (int i = 0; i < dividerSizes.length - 1; i++) {
            addDivider(dividerSizes[i]);
            components[i] = new JLabel();
            add(components[i]);
        }
        addDivider(dividerSizes[dividerSizes.length - 1]);
        // Label 0 starts as "Ready". With a single divider size there are no labels, and the bound
        // check drops this text.
        setComponentAt(0, "Ready");
    }

    /**
     * Adds a divider to the Box.
     *
     * @param size the length of the divider; a negative value adds glue, zero adds nothing
     */
    private void addDivider(int size) {
        if (size > 0) {
            add(Box.createRigidArea(new Dimension(size, 0)));
        }
        if (size < 0) {
            add(Box.createHorizontalGlue());
        }
    }

    /**
     * Sets the text of the <code>componentIndex</code> JLabel to <code>message</code>
     *
     * @param componentIndex the index of the JLabel in the horizontal Box
     * @param message the text to set
     */
    public final void setComponentAt(int componentIndex, String message) {
        // Indexes past the last label are ignored. A negative index throws
        // ArrayIndexOutOfBoundsException.
        if (componentIndex < components.length) {
            components[componentIndex].setText(message);
        }
    }
}
