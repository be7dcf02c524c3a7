package beldetia.alchemist.markushview;

import beldetia.struc.Molecule;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows the Markush structures of the full view's combo box by their titles.
 */
public class MarkushListCellRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        Object text = value;
        if (value instanceof Molecule) {
            int number = index >= 0 ? index : indexOf(list, value);
            text = MoleculeTitleUtils.createSimpleMarkushTitle(((Molecule) value).getName(), number + 1,
                    MoleculeTitleUtils.NO_RGROUP_NUMBER_NEEDED);
        }
        return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
    }

    private static int indexOf(JList list, Object value) {
        for (int i = 0; i < list.getModel().getSize(); i++) {
            if (list.getModel().getElementAt(i) == value) {
                return i;
            }
        }
        return 0;
    }
}
