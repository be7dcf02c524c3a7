/*
 * Sets up printing of a molecule tree across pages of the given format, sizing each page image to
 * the printable area.
 */
package beldetia.alchemist.markushview;

import beldetia.alchemist.utils.moleculetree.AlchemistMoleculeTree;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.util.List;

public class MarkushTreePrinter {

	List<BufferedImage> images;

	public MarkushTreePrinter(AlchemistMoleculeTree tree, PageFormat format) {
		boolean stop = false;

		Rectangle paperPrintableArea = new Rectangle(
				(int) format.getImageableWidth(),
				(int) format.getImageableHeight());

		Rectangle treeArea = new Rectangle(tree.getWidth(), tree.getHeight());

		// The page count is the rows times columns of printable areas needed to cover the tree. A
		// 1000 by 1500 tree on a 500 by 700 area gives ceil(1500/700) = 3 times ceil(1000/500) =
		// 2, so 6 pages.
		int pages = (int) (Math.ceil(treeArea.getHeight()
				/ paperPrintableArea.getHeight()) * Math.ceil(treeArea
				.getWidth() / paperPrintableArea.getWidth()));

		while (!stop) {
			BufferedImage bi = new BufferedImage(
					(int) paperPrintableArea.getWidth(),
					(int) paperPrintableArea.getHeight(),
					BufferedImage.TYPE_INT_RGB);

		}

	}

}
