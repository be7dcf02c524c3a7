/*
 * Combo box model over a fixed array of molecules. It starts with the first molecule selected, or
 * with none for a null or empty array.
 */
package beldetia.alchemist.markushview;

import beldetia.struc.Molecule;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

public final class MarkushViewComboBoxModel extends AbstractListModel
		implements ComboBoxModel {
	private static final long serialVersionUID = 1878311321410981978L;

	Molecule[] molecules;
	Molecule selection;

	public MarkushViewComboBoxModel(Molecule[] molecules) {
		this.molecules = molecules;
		if (molecules != null && molecules.length > 0) {
			setSelectedItem(getElementAt(0));
		}
	}

	@Override
	public int getSize() {
		return this.molecules.length;
	}

	@Override
	public Object getElementAt(int index) {
		return this.molecules[index];
	}

	@Override
	public void setSelectedItem(Object anItem) {
		// The cast makes a non-Molecule item throw ClassCastException. No change event is fired,
		// so views learn of the selection only by asking.
		this.selection = (Molecule) anItem;
	}

	@Override
	public Object getSelectedItem() {
		return selection;
	}

}
