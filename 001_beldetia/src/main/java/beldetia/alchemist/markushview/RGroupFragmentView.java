package beldetia.alchemist.markushview;

import beldetia.marvin.swing.moleculeview.MoleculeViewComponent;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * State for one titled fragment panel: the panel, its sizing heights, the scaffold flag and the
 * molecule components shown in it. It is not a Swing component itself.
 */
public class RGroupFragmentView {
	private static final long serialVersionUID = -6691443032981587700L;

	/* Fields */
	/**
	 * Panel where every component is arranged
	 */
	private JPanel panel = new JPanel();

	/**
	 * CAUTION: preferredHeight won't take size modifications into account! Each
	 * subpanel has its own preferred height. This value can make the whole
	 * scrollpane scroll in comfortable steps. The value depends on what kind of
	 * components panel contains.
	 */
	private int preferredHeight = 0;

	/**
	 * The default height can be computed from the number of rows (the number of
	 * substituents divided by 4). The height of the rows is MEDIUM_PANEL_HEIGHT
	 * and the rows are inside panel.
	 */
	private int defaultHeight = 0;

	/**
	 * Tells if panel contains the scaffold part of a molecule.
	 */
	private boolean autoScaffold = false;

	/**
	 * All components in a list
	 */
	private List<MoleculeViewComponent> fragments;

	/* Methods */

	public RGroupFragmentView() {
		// Starts with an empty mutable list, so callers can add components through getFragments()
		// without a null check.
		setFragments(new ArrayList<MoleculeViewComponent>());
	}



	/**
	 * Indicates if the associativ panel contains the scaffold part of a
	 * molecule.
	 *
	 * @return <code>true</code> if the panel contains the scaffold part of a
	 *         molecule.
	 */
	public boolean isAutoScaffold() {
		return autoScaffold;
	}

	public void setAutoScaffold(boolean autoScaffold) {
		this.autoScaffold = autoScaffold;
	}

	/**
	 * Sets the preferred height of of the associativ panel.
	 *
	 * @param preferredHeight
	 */
	public void setPreferredHeight(int preferredHeight) {
		this.preferredHeight = preferredHeight;
	}

	/**
	 * Returns the preferred height of the associativ panel.
	 *
	 * @return The preferred height of the associativ panel.
	 */
	public int getPreferredHeight() {
		return preferredHeight;
	}

	/**
	 * Sets the default size of the associativ panel.
	 *
	 * @param height
	 *            The default height.
	 */
	public void setDefaultHeight(int height) {
		defaultHeight = height;
	}

	/**
	 * Returns the default height of the associativ panel.
	 *
	 * @return The default height of the associativ panel.
	 */
	public int getDefaultHeight() {
		return defaultHeight;
	}

	public void setPanel(JPanel panel) {
		this.panel = panel;
	}

	public JPanel getPanel() {
		return panel;
	}

	/**
	 * Stores the given list itself. A null list makes later additions through getFragments() fail.
	 */
	public void setFragments(List<MoleculeViewComponent> fragments) {
		this.fragments = fragments;
	}

	public List<MoleculeViewComponent> getFragments() {
		return fragments;
	}

}
