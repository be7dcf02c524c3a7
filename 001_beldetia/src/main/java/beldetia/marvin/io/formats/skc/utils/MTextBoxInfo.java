package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;

import java.awt.Font;

/**
 * Turns the style mark of a text run (see
 * {@link beldetia.marvin.io.formats.skc.utils.text.TextBaseData}) into the attributes of the
 * run in a text box. A run without font or size takes the file's default font.
 */
public class MTextBoxInfo {
    private String fontName = PropConstant.SKC_DEFAULT_FONT_NAME;
    private double size = PropConstant.SKC_DEFAULT_FONT_DECIPOINT_SIZE / PropConstant.FACTOR_DOUBLE_TEN;
    private int style = Font.PLAIN;
    private boolean subscript;
    private boolean superscript;

    /**
     * Sets the style of the next run from its style mark.
     */
    public void setStyleAndStateInfo(String mark) {
        fontName = PropConstant.SKC_DEFAULT_FONT_NAME;
        size = PropConstant.SKC_DEFAULT_FONT_DECIPOINT_SIZE / PropConstant.FACTOR_DOUBLE_TEN;
        style = Font.PLAIN;
        subscript = false;
        superscript = false;
        if (mark == null) {
            return;
        }
        String[] parts = mark.split(";", -1);
        if (parts[0].length() > 0) {
            fontName = parts[0];
        }
        if (parts.length > 1 && parts[1].length() > 0) {
            size = Integer.parseInt(parts[1]) / 2.0;
        }
        for (int i = 2; i < parts.length; i++) {
            if (parts[i].equals("b")) {
                style |= Font.BOLD;
            } else if (parts[i].equals("i")) {
                style |= Font.ITALIC;
            } else if (parts[i].equals("sub")) {
                subscript = true;
            } else if (parts[i].equals("super")) {
                superscript = true;
            }
        }
    }

    /**
     * Returns the attributes of the run, in the box's color. The first run also gives the box
     * its font.
     */
    public MTextAttributes handleTextBox(MTextBox box) {
        MTextAttributes a = new MTextAttributes();
        MFont font = new MFont(fontName, style, size);
        a.setFont(font);
        a.setColor(box.getColor());
        a.setSubscript(subscript);
        a.setSuperscript(superscript);
        if (box.getFont() == null) {
            box.setFont(font);
        }
        return a;
    }
}
