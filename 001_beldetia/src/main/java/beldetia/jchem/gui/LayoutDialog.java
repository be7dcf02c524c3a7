package beldetia.jchem.gui;

/**
 * Asks for the number of rows and columns of the hit table; the dialog of
 * Java versions after 1.3, the same as {@link LayoutDialog13}.
 */
public class LayoutDialog extends LayoutDialog13 {

    public LayoutDialog(int rows, int columns) {
        super(rows, columns);
    }
}
