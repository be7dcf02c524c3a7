package beldetia.alchemist.utils;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * A label for short notes of the tools, e.g. error messages, with an empty border of the given
 * width.
 */
public class AlchemistLabel extends JLabel {

    private static final long serialVersionUID = 1L;

    public AlchemistLabel(String text, int margin) {
        super(text);
        setBorder(BorderFactory.createEmptyBorder(margin, margin, margin, margin));
        setForeground(Color.RED.darker());
    }
}
