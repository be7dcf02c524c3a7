/*
 * Orders tree paths by the unique ID of their last node, read as semicolon-separated integers and
 * compared part by part.
 */
package beldetia.alchemist.markushview;

import beldetia.alchemist.utils.moleculetree.AlchemistTreeNode;

import java.util.Comparator;

import javax.swing.tree.TreePath;

public class MarkushTreePathComparator implements Comparator<TreePath> {
	@Override
	public int compare(TreePath leftPath, TreePath rightPath) {
		String[] left = ((AlchemistTreeNode)leftPath.getLastPathComponent()).getUniqueID()
				.split(";");
		String[] right = ((AlchemistTreeNode)rightPath.getLastPathComponent())
				.getUniqueID().split(";");

		// compare the ID parts numerically until the shorter one runs out
		for (int i = 0; i < Math.min(left.length,right.length); ++i){
			// A part that is not an integer makes parseInt throw NumberFormatException.
			final Integer leftNumber = Integer.parseInt(left[i]);
			final Integer rightNumber = Integer.parseInt(right[i]);
			if (!leftNumber.equals(rightNumber)){
				return leftNumber.compareTo(rightNumber);				
			}
		}
		
		// All shared parts are equal, so the shorter ID sorts first: "1;2" comes before "1;2;0".
		// Parts compare as numbers, so "1;9" comes before "1;10".
		return Integer.valueOf(left.length).compareTo(Integer.valueOf(right.length));
	}

}
