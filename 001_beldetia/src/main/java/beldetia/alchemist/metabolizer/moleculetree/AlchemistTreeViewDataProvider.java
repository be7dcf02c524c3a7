/*
 * Declares a tree data source that is opened before use and closed after it, and through which
 * substrate molecules can be added, replaced by synthesis code or removed; an implementation may
 * refuse these changes by throwing UnsupportedOperationException.
 */
package beldetia.alchemist.metabolizer.moleculetree;

import beldetia.alchemist.utils.moleculetree.AlchemistTreeNode;
import beldetia.alchemist.utils.moleculetree.TreeDataProvider;
import beldetia.struc.Molecule;

import java.io.IOException;

public interface AlchemistTreeViewDataProvider extends
		TreeDataProvider<AlchemistTreeNode> {

	public void open() throws IOException;
	public void close() throws IOException;
    public AlchemistMoleculeTreeNode[] addSubstrate(final Molecule mol) throws UnsupportedOperationException;
    public AlchemistTreeNode[] updateSubstrate(final String synthCode, final Molecule mol) throws UnsupportedOperationException;
    public void removeSubstrate(final String synthCode) throws UnsupportedOperationException;

}
