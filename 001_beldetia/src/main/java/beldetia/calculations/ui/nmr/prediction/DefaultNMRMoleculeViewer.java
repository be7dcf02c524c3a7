/*
 * Shows a molecule in an embedded markable molecule view and passes marking, tooltip and listener
 * calls on to it. Display options are kept in a painter object and copied to the view whenever
 * they change. A right-click opens a menu whose one item copies a picture of the panel to the
 * clipboard.
 */
package beldetia.calculations.ui.nmr.prediction;

import beldetia.calculations.nmr.Multiplet;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.swing.moleculeview.MarkController;
import beldetia.marvin.swing.moleculeview.MarkableMoleculeViewComponent;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class DefaultNMRMoleculeViewer extends NMRMoleculeViewer implements Drawable {

	private MarkableMoleculeViewComponent moleculeViewer;
	/**
	 * In this class the painter only holds display options, which repaintMolecule copies into the
	 * view.
	 */
	private MolPainterCommon painter = new MolPainterCommon();
	private Molecule molecule;

	public DefaultNMRMoleculeViewer() {
		super();
		setLayout(new BorderLayout());
		add(getMoleculeViewer(), BorderLayout.CENTER);
	}

	/**
	 * Creates and adapts the molecule viewer to the {@link DefaultNMRMoleculeViewer}
	 * @return the adapted molecule viewer
	 */
	private MarkableMoleculeViewComponent getMoleculeViewer() {
		// Created lazily so that the constructor and every later call share one view instance.
		if (moleculeViewer == null) {
			moleculeViewer = new MarkableMoleculeViewComponent();
			moleculeViewer.setRelativeScaleFactor(0.9);
			moleculeViewer.setMarkController(new MarkController(true, 1, true));
			moleculeViewer.addMouseListener(new MouseAdapter() {

				@Override
				public void mousePressed(MouseEvent evt) {
					// BUTTON3 is normally the right button, and a new menu is built for each
					// press.
					if (evt.getButton() == MouseEvent.BUTTON3) {
						getPopUpMenu().show(evt.getComponent(), evt.getX(), evt.getY());
					}
				}
			});
		}
		return moleculeViewer;
	}

	@Override
	public void removeColorMarks() {
		getMoleculeViewer().removeColorMarks();
	}

	@Override
	public void markAtoms(Multiplet multiplet, Color color) {
		// A null multiplet leaves the existing marks as they are.
		if (multiplet != null) {
			int[] atomIndexes = multiplet.getAtomIndices();
			// The set drops repeated indices, so the indices {3, 3, 5} are marked as {3, 5}.
			Set<Integer> toHighlight = new HashSet<Integer>();
			for (int i : atomIndexes) {
				toHighlight.add(i);
			}
			getMoleculeViewer().markAtoms(toHighlight, color);
		}
	}

	@Override
	public void setAtomNumbersVisible(boolean visible) {
		painter.setAtomNumbersVisible(visible);
		repaintMolecule();
	}


	private void repaintMolecule() {
		// Without pushing the changed options to the view, toggling atom numbers would have no
		// visible effect.
		getMoleculeViewer().setDisplayOptions(painter.getDispopts(), painter.getDispoptsExt());
	}

	@Override
	public void setMolecule(Molecule molecule) {
		Molecule last = this.molecule;
		this.molecule = molecule;
		// Marks are cleared first so that atom indices marked on the old molecule do not highlight
		// atoms of the new one.
		getMoleculeViewer().removeColorMarks();
		getMoleculeViewer().setMolecule(molecule);
		revalidate();
		repaint();
		// Swing does not fire this event when the old and new molecules are equal and not null.
		firePropertyChange("molecule", last, molecule);
	}

	@Override
	public void removeColorMark(Color hoverColor) {
		getMoleculeViewer().removeColorMark(hoverColor);
	}


	@Override
	public Molecule getMolecule() {
		return molecule;
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		super.addPropertyChangeListener(listener);
		// The listener is registered on both this panel and the inner view, so it hears events
		// from both; the "molecule" event comes from this panel.
		getMoleculeViewer().addPropertyChangeListener(listener);
	}

	@Override
	public void setToolTipText(String toolTipText) {
		// The tooltip is also set on the inner view because that view fills the panel and receives
		// the mouse.
		super.setToolTipText(toolTipText);
		getMoleculeViewer().setToolTipText(toolTipText);
	}

	public BufferedImage getImage() {
		// The image takes the panel's current size; BufferedImage rejects a zero width or height,
		// so the panel must already be laid out.
		BufferedImage image = new BufferedImage(getWidth(), getHeight(),
		BufferedImage.TYPE_INT_RGB);
		paint(image.getGraphics());
		return image;
	}

	/**
	 * Creates popup menu
	 */
	private JPopupMenu getPopUpMenu() {
		JPopupMenu menu = new JPopupMenu("Menu");
		Action copyAction = new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				// The picture is taken when the item is clicked, so it shows the molecule and
				// marks as they are at that moment.
				ClipboardHandler.putImageToClipboard(getImage());
			}
		};
		copyAction.putValue(Action.NAME, "Copy to clipboard");
		menu.add(new JMenuItem(copyAction));
		return menu;
	}
}
