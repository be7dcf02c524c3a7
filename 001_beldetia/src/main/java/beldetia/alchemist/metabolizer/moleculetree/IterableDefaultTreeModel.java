/*
 * Extends a Swing tree model with a Molecule iterator and a modification counter. TreeNodeIterator
 * walks down from the root one level at a time. It returns the children of the current node in
 * index order and queues each returned child that isNodeRealParent accepts. When the current node
 * runs out of children, it moves on to the oldest queued node. Excluded children are skipped and
 * never queued, so their subtrees are not visited. insertNodeInto and removeNodeFromParent bump
 * the shared counter, so an iterator made before such a change throws
 * ConcurrentModificationException on its next call to next().
 */
package beldetia.alchemist.metabolizer.moleculetree;

import beldetia.alchemist.utils.moleculetree.AlchemistTreeNode;
import beldetia.alchemist.utils.moleculetree.IterableTreeModel;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public class IterableDefaultTreeModel extends IterableTreeModel {

	/**
	 * For serialization.
	 */
	private static final long serialVersionUID = 2752967107353917372L;

	private class TreeNodeIterator implements Iterator<Molecule>
	{
		/**
		 * FIFO queue of returned nodes whose children are still to be visited.
		 */
		private final List<AlchemistTreeNode> parentList;
		private AlchemistTreeNode parentNode = null;
		private int childIndex = 0;

		private final long modificationId;

		public TreeNodeIterator(final DefaultTreeModel model)
		{
			this.parentList = new ArrayList<>();
			this.parentNode = (AlchemistTreeNode)model.getRoot();
			// Snapshot that next() compares against; any insert or remove through this model
			// afterwards makes it stale.
			this.modificationId = getModificationCount();
		}

		@Override
        public boolean hasNext()
		{
			// Looks ahead without moving the cursor or checking the modification count: first the
			// unvisited children of the current node, then every child of each queued node.
			boolean hasNext = false;
			// Look for a non-excluded child among the remaining children of the current node,
			// then among the children of the queued parents.
			for (int i = childIndex; i < parentNode.getChildCount(); ++i) 
			{
				hasNext = !((AlchemistTreeNode)parentNode.getChildAt(i)).isExcluded();
				if (hasNext)
				{
					break;
				}
			}
			for (int p = 0; !hasNext && p < parentList.size(); ++p)
			{
				for (int i = 0; !hasNext && i < parentList.get(p).getChildCount(); ++i)
				{
					hasNext = !((AlchemistTreeNode)parentList.get(p).getChildAt(i)).isExcluded();
				}
			}

			return hasNext;
		}

		@Override
        public Molecule next()
		{
			AlchemistTreeNode nextNode = null;
			boolean readNext = true;
			while(readNext) 
			{
				if(modificationId != getModificationCount())
				{
					throw new ConcurrentModificationException();
				}
				
				// The current node is exhausted, so take the oldest queued node; with none left
				// the walk is over.
				if(childIndex >= parentNode.getChildCount())
				{
					if (parentList.isEmpty()) {
						throw new NoSuchElementException();
					}
					parentNode = parentList.remove(0);
					childIndex = 0;
				}

				nextNode = (AlchemistTreeNode)parentNode.getChildAt(childIndex);
				++childIndex;

				// We skip a node if it is excluded.
				if(!(nextNode.isExcluded())) {					
					readNext = false;
					if (isNodeRealParent(nextNode)) {
						parentList.add(nextNode);
					}
				}
			}
			
			// A non-molecule node yields a new empty Molecule, not null. Example: the root has A
			// (excluded) and B; the first call skips A and returns B, and the second call pops B,
			// if it was queued, and returns its first child.
			return nextNode instanceof AlchemistMoleculeTreeNode ?
				((AlchemistMoleculeTreeNode)nextNode).getReaction() : new Molecule();
		}

		@Override
        public void remove() throws UnsupportedOperationException
		{
			throw new UnsupportedOperationException();
		}
	}

	public IterableDefaultTreeModel(TreeNode root, boolean asksAllowsChildren) {
		super(root);
	}

	public IterableDefaultTreeModel(TreeNode root) {
		super(root);
	}

	public Iterator<Molecule> moleculeIterator() {
		return new TreeNodeIterator(this);
	}

	public Iterator<AlchemistTreeNode> nodeIterator() {
		return super.iterator();
	}

	@Override
	public synchronized void insertNodeInto(MutableTreeNode newChild, MutableTreeNode parent, int index) {
		// Wraps from Long.MAX_VALUE to Long.MIN_VALUE instead of overflowing, so the count still
		// changes on every insert.
		if(getModificationCount() != Long.MAX_VALUE) {
			setModificationCount(getModificationCount() + 1L);
		} else {
			setModificationCount(Long.MIN_VALUE);
		}

		super.insertNodeInto(newChild, parent, index);
	}

	@Override
	public synchronized void removeNodeFromParent(MutableTreeNode node) {
		if(getModificationCount() != Long.MAX_VALUE) {
			setModificationCount(getModificationCount() + 1L);
		} else {
			setModificationCount(Long.MIN_VALUE);
		}

		super.removeNodeFromParent(node);
	}

}
