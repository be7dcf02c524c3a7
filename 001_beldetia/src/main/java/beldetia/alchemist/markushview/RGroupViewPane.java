package beldetia.alchemist.markushview;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.swing.moleculeview.MoleculeViewComponent;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

/**
 * Vertically scrolling list of titled panels, one for a scaffold or for each rgroup's members.
 * Each panel's height can be changed by dragging its bottom edge.
 */
public class RGroupViewPane extends JScrollPane {

	/* AWT and Swing objects */

	/**
	 * Scrollable panel that contains the panels of every molecule fragment
	 * view, arranged vertically. Draws a line at the current resize position.
	 */
	private JPanel mainPanel;

	private List<RGroupFragmentView> rViews = new ArrayList<RGroupFragmentView>();

	private List<Integer> autoScaffoldIndexes = new ArrayList<Integer>();

	/**
	 * A common object required by each <code>MoleculeViewComponent</code> to
	 * display their content.
	 */
	private MolPainterCommon common;

	/* Constants */

	/**
	 * The default minimum size for the molecule components.
	 */
	private static final Dimension DEFAULT_MINIMUM_SIZE = new Dimension(100, 100);

	/**
	 * Constant for the attachment id of the atom that is not an rgroup
	 */
	public static final int NOT_AN_RGROUP = -1;
	/**
	 * The default preferred size for the molecule components.
	 */
	private static final Dimension DEFAULT_PREFERRED_SIZE = new Dimension(200, 200);

	/**
	 * Typical preffered height for big molecules (the whole scaffold and single
	 * small fragments)
	 */
	private static final int SMALL_PANEL_HEIGHT = 120;

	/**
	 * Typical preffered height for small molecules (the whole scaffold and
	 * single big fragments)
	 */
	private static final int MEDIUM_PANEL_HEIGHT = 180;

	/**
	 * Typically the molecule won't get to this height.
	 */
	private static final int LARGE_PANEL_HEIGHT = 240;

	/**
	 * Number of columns in which rgroup substitutions are arranged
	 */
	private static final int DEFAULT_DEFINITIONS_COLUMN_NUMBER = 4;



	/**
	 * The computed previous molecule height is divided by this number. Then if
	 * the current molecule's height is higher, it will get size of a value
	 * between SMALL_PANEL_HEIGHT and LARGE_PANEL_HEIGHT (based on space needed
	 * to display the molecule).
	 */
	private static final double MEDIUM_MOLECULE_BOND_HEIGHT_SUP = 3.5;

	/**
	 * The computed previous molecule height is divided by this number. Then if
	 * the current molecule's height is higher, it will get size of a value
	 * between SMALL_PANEL_HEIGHT and MEDIUM_PANEL_HEIGHT (based on space needed
	 * to display the molecule).
	 */
	private static final double SMALL_MOLECULE_BOND_HEIGHT_SUP = 1.5;



	/**
	 * Thickness of the titled border line around each fragment view panel.
	 */
	private static final int SCAFFOLD_BORDER_THICKNESS = 2;

	/* Properties */

	/**
	 * Object is used for indicate which component is resized.
	 */
	private Component resizedView;

	/**
	 * Hold the given coordinates.
	 */
	private Point previousPoint;

	/**
	 * Holds the currently checked coordinates
	 */
	private Point currentPoint;

	/**
	 * Stored from mainPanel to switch between labeled content. Should always
	 * hold a default background color eg. Color.WHITE.
	 */
	private Color defaultBackGroundColor;

	/**
	 * Height of the strip at the bottom of a panel where resizing can be started.
	 */
	private static final int DRAG_MARGIN = 10;

	/* Methods */

	/**
	 * Constructor
	 */
	public RGroupViewPane(MolPainterCommon common) {
		super(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// This runs before common is assigned, and resetContent(null) does not use it.
		resetContent(null);
		// Each scroll step moves 30 pixels.
		getVerticalScrollBar().setUnitIncrement(30);
		this.common = common;
		setBorder(BorderFactory.createEmptyBorder());
	}

	public List<RGroupFragmentView> getRViews() {
		return rViews;
	}

	public void setRViews(List<RGroupFragmentView> views) {
		rViews = views;
	}

	public List<Integer> getAutoScaffoldIndexes() {
		return autoScaffoldIndexes;
	}

	public void setAutoScaffoldIndexes(List<Integer> autoScaffoldIndexes) {
		this.autoScaffoldIndexes = autoScaffoldIndexes;
	}


	public JPanel getMainPanel() {
		return mainPanel;
	}

	private void addFragmentView(final int moleculeID, final int rGroupID, final RgMolecule molecule,
								 final boolean autoSize, final boolean autoScaffold, final boolean show,
								 final Color[] colors, final Integer colorIndex) {

		Color color = null;
		// The title takes a color only when both colors and colorIndex are given, and colorIndex
		// must then be a valid index into colors.
		if (colors != null && colorIndex != null) {
			color = colors[colorIndex];
		}

		final RGroupFragmentView rView = createRView(moleculeID, rGroupID, molecule, color);

		final int rIndex = molecule.findRgroupIndex(rGroupID);
		final int top = rGroupID == NOT_AN_RGROUP ? 1 : molecule.getRgroupMemberCount(rIndex);
		// Members fill rows of DEFAULT_DEFINITIONS_COLUMN_NUMBER cells. For example, 9 members
		// give ceil(2.25) = 3 rows, and 0 members give 0 rows and a zero panel height. The
		// scaffold is always one row with one cell.
		final int rows = rGroupID == NOT_AN_RGROUP ? 1 : (int) Math.ceil(molecule.getRgroupMemberCount(rIndex) / (double) DEFAULT_DEFINITIONS_COLUMN_NUMBER);

		final JPanel grayBackGroundPanel = createGrayBackgroundPanel(rows);
		rView.getPanel().add(grayBackGroundPanel);

		double maxHeight = addComponents(rGroupID, molecule, rView, rIndex, top, grayBackGroundPanel, colors);
		// The tallest calcHeight is divided by 1.54 before setRViewSize compares it with the
		// bond-height thresholds. A tallest height of 6.0 gives about 3.9, which selects
		// LARGE_PANEL_HEIGHT.
		maxHeight /= 1.54;

		setRViewSize(rGroupID, autoSize, autoScaffold, rView, rows, maxHeight);

		getMainPanel().add(rView.getPanel());
		getMainPanel().validate();
		if (autoScaffold) {
			// This runs before rViews.add, so the stored index equals the new view's position in
			// rViews.
			autoScaffoldIndexes.add(rViews.size());
		}

		rViews.add(rView);
		// A hidden view still keeps its place in mainPanel and rViews.
		rView.getPanel().setVisible(show);
	}

		private RGroupFragmentView createRView(final int moleculeID, final int rGroupID, final RgMolecule molecule, final Color color) {

		final RGroupFragmentView rView = new RGroupFragmentView();
		rView.getPanel().setBorder(new TitledBorder(new LineBorder(rGroupID == NOT_AN_RGROUP ? Color.BLACK : Color.LIGHT_GRAY, SCAFFOLD_BORDER_THICKNESS, false),
				MoleculeTitleUtils.createSimpleMarkushTitle(molecule.getName(), moleculeID + 1, rGroupID), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, color != null ? color : rGroupID == NOT_AN_RGROUP ? Color.BLACK : Color.GRAY));
		rView.getPanel().setOpaque(true);
		rView.getPanel().setBackground(Color.WHITE);
		rView.getPanel().setLayout(new GridLayout(1, 1));

		return rView;
	}

		private void setRViewSize(final int rGroupID, final boolean autoSize,
								  final boolean autoScaffold, final RGroupFragmentView rView, final int rows,
								  double maxHeight) {

		// Scaffold panels always get LARGE_PANEL_HEIGHT per row, and others step down with the
		// scaled height. For 5 members (2 rows) and a scaled height of 2.0, the preferred height
		// is 2 * 180 = 360.
		rView.setPreferredHeight(rows
				* (rGroupID == NOT_AN_RGROUP || maxHeight >= MEDIUM_MOLECULE_BOND_HEIGHT_SUP ? LARGE_PANEL_HEIGHT
				: maxHeight >= SMALL_MOLECULE_BOND_HEIGHT_SUP ? MEDIUM_PANEL_HEIGHT
				: SMALL_PANEL_HEIGHT));

		// Unlike the preferred height, the default height ignores molecule size and is always rows
		// * MEDIUM_PANEL_HEIGHT.
		rView.setDefaultHeight(rows * MEDIUM_PANEL_HEIGHT);
		rView.setAutoScaffold(autoScaffold);

		// A width of 0 with an unbounded maximum width lets the vertical BoxLayout stretch the
		// panel to the viewport width. Equal preferred and maximum heights stop it from growing
		// vertically.
		rView.getPanel().setPreferredSize(
				new Dimension(0, autoSize ? rView.getPreferredHeight() : rows * MEDIUM_PANEL_HEIGHT));

		rView.getPanel().setMaximumSize(
				new Dimension(Integer.MAX_VALUE, autoSize ? rView.getPreferredHeight() : rows * MEDIUM_PANEL_HEIGHT));
	}

		/**
		 * The 1 pixel gaps between grid cells are where this panel's gray background is painted.
		 */
		private JPanel createGrayBackgroundPanel(final int rows) {
		final JPanel grayBackGroundPanel = new JPanel();
		grayBackGroundPanel.setOpaque(true);
		grayBackGroundPanel.setBackground(new Color(230, 230, 230, 255));
		grayBackGroundPanel.setLayout(new GridLayout(rows, DEFAULT_DEFINITIONS_COLUMN_NUMBER, 1, 1));
		return grayBackGroundPanel;
	}

		/**
		 * Adds one component per member, in member order, to both the grid and the view's fragment
		 * list. Returns the largest calcHeight, or 0 when there are no members.
		 */
		private double addComponents(final int rGroupID, final RgMolecule molecule, final RGroupFragmentView rView, final int rIndex,
									 final int top, final JPanel grayBackGroundPanel, final Color[] colors) {

		double maxHeight = 0;

		for (int i = 0; i < top; i++) {

			final Molecule graphMol = new Molecule();
			// An rIndex of -1 selects the whole root graph union; otherwise member i of the rgroup
			// is used. A copy is fused, because fuse moves the atoms out of the Markush structure.
			graphMol.fuse((MoleculeGraph) (rIndex == -1 ? molecule.getRoot().getGraphUnion() : molecule.getRgroupMemberG(rIndex, i)).clone());
			final Molecule currentMolecule = graphMol.cloneMolecule();
			final double moleculeHeight = currentMolecule.calcHeight();

			final MoleculeViewComponent comp = createComponent(common, rGroupID, currentMolecule, colors);

			grayBackGroundPanel.add(comp);
			rView.getFragments().add(comp);

			if (moleculeHeight > maxHeight) {
				maxHeight = moleculeHeight;
			}
		}
		return maxHeight;
	}

	/**
	 * Removes the content from scrollpanel and clears the fragment views. If a
	 * label is given, it is shown instead of the fragment views.
	 *
	 */

	public void resetContent(JLabel label) {

		// On the first call, from the constructor, there is no panel yet. rViews and
		// autoScaffoldIndexes are cleared together so stored indexes never point past the list.
		if (getMainPanel() != null) {
			remove(getMainPanel());
			rViews.clear();
			autoScaffoldIndexes.clear();
			validate();
		}

		// Children are painted first so the resize guide line lies on top of them. The line is
		// drawn only while currentPoint is set, which happens during a drag.
		mainPanel = new JPanel() {

			@Override
			public void paintChildren(Graphics g) {
				super.paintChildren(g);

				if (currentPoint != null) {
					final Graphics2D g2 = (Graphics2D) g;
					g2.drawLine(0, currentPoint.y, mainPanel.getWidth(), currentPoint.y);
					g2.dispose();
				}
			}
		};

		// This is read before the panel is turned white below, so it keeps the look-and-feel
		// default that label mode restores.
		defaultBackGroundColor = mainPanel.getBackground();
		setViewportView(getMainPanel());

		if (label != null) {
			getMainPanel().removeMouseMotionListener(resizeMouseMotionListener);
			getMainPanel().removeMouseListener(resizeMouseListener);
			getMainPanel().setLayout(new GridLayout(1, 1));
			getMainPanel().add(label);
			repaint();
			validate();
		} else {
			getMainPanel().addMouseListener(resizeMouseListener);
			getMainPanel().addMouseMotionListener(resizeMouseMotionListener);
			getMainPanel().setLayout(new BoxLayout(getMainPanel(), BoxLayout.Y_AXIS));
			getMainPanel().setOpaque(true);
			getMainPanel().setBackground(Color.WHITE);
		}

	}

	/**
	 * Creates the moleculeViewComponent from the given molecule
	 *
	 * @param molPainterCommon
	 *            see setMolPainterCommon
	 * @param molecule
	 *            see addScaffold or addDefinitions
	 * @param colors
	 *            see addDefinitions
	 * @return {@link MoleculeViewComponent}
	 */
	private static MoleculeViewComponent createComponent(final MolPainterCommon molPainterCommon, final int rGroupID,
			final Molecule molecule, final Color[] colors) {

		MoleculeViewComponent comp = new MoleculeViewComponent(molPainterCommon);

		if (colors != null) {
			MarkushViewerComponent.createDocumentFor(molecule, colors).setMainMoleculeGraph(molecule);
		}
		comp.setMinimumSize(DEFAULT_MINIMUM_SIZE);
		comp.setPreferredSize(DEFAULT_PREFERRED_SIZE);

		comp.setTranslateEnabled(true);
		comp.setZoomEnabled(true);
		comp.setFitOnResize(true);
		comp.setResizeOnDoubleClick(true);

		comp.setMolecule(molecule);

		return comp;
	}

	/**
	 * Sets a <code>MolPainterCommon</code> that passed to each molecule
	 * components. See MolPainterCommon documentation on BeldeTia site.
	 *
	 * @param common
	 */
	public void setMolPainterCommon(MolPainterCommon common) {
		this.common = common;
	}

	/**
	 * Adds the scaffold part of a molecule with autosize option that can switch
	 * between molecule drawings and keeps the aspect ratio.
	 *
	 * @param molID
	 *            Which molecule if more than one is displayed.
	 * @param rgMolecule
	 *            the molecule where getRgroupMemberMolecule is called with
	 *            ROOT_FRAGMENT_INDEX.
	 * @param autosize
	 *            Ise scaling or not
	 * @param show
	 *            activate actual index by default
	 * @param colors
	 *            linked colors
	 * @param colorIndex
	 *            index of the color
	 */
	public void addScaffold(int molID, final RgMolecule rgMolecule, final boolean autosize, final boolean show, final Color[] colors, final Integer colorIndex) {
		addFragmentView(molID, NOT_AN_RGROUP, rgMolecule, autosize, true, show, colors, colorIndex);
	}

	/**
	 * Adds the definitions of an rgroup. MoleculeViewComponents will be
	 * arranged inside the panel in rows of DEFAULT_DEFINITIONS_COLUMN_NUMBER
	 * columns, in the rgroup member order of the rgMolecule. If autosize is
	 * true the panel height depends on the size of the molecules.
	 *
	 * @param molID
	 *            Which molecule if more than one is displayed.
	 * @param rGroupID
	 *            Rgroup ID.
	 * @param rgMolecule
	 *            the molecule where getRgroupMemberMolecule is called with
	 *            non-ROOT_FRAGMENT_INDEX.
	 * @param autosize
	 *            Ise scaling or not
	 * @param colors
	 *            linked colors
	 * @param colorIndex
	 *            index of the color
	 */
	public void addDefinitions(final int molID, final int rGroupID, RgMolecule rgMolecule, final boolean autosize,
			final Color[] colors, final Integer colorIndex) {
		addFragmentView(molID, rGroupID, rgMolecule, autosize, false, true, colors, colorIndex);
	}

	private static final boolean shiftOrCtrlDown(final MouseEvent e) {

		// True when Shift is down or all bits of the menu shortcut mask are set (Ctrl on most
		// platforms, Command on macOS).
		if (((e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != Toolkit.getDefaultToolkit()
				.getMenuShortcutKeyMask()) && !e.isShiftDown()) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the component that is being resized.
	 *
	 * @return View on which resize action were performed the last.
	 */
	public Component getResizedView() {
		return resizedView;
	}

	/**
	 * Keeps the view for further size change.
	 *
	 * @param resizedView
	 *            View on which resize action were performed the last.
	 */
	public void setResizedView(Component resizedView) {
		this.resizedView = resizedView;
	}

	/**
	 * Returns the position of the last resize step.
	 *
	 * @return Point data of the last resize action.
	 */
	public Point getPreviousPoint() {
		return previousPoint;
	}

	/**
	 * Keeps the current position for further size change of elements.
	 *
	 * @param previousPoint
	 *            Point data which should hold the coordinates of the last
	 *            resize action
	 */
	public void setPreviousPoint(Point previousPoint) {
		this.previousPoint = previousPoint;
	}

	/**
	 * Returns the position of the current resize action.
	 *
	 * @return Point data of the current resize action
	 */
	private Point getCurrentPoint() {
		return currentPoint;
	}

	/**
	 * Keeps the current position for further size change of elements
	 *
	 * @param currentPoint
	 *            Point data which should hold the coordinates of the current
	 *            resize action
	 */
	private void setCurrentPoint(Point currentPoint) {
		this.currentPoint = currentPoint;
	}

	/* Listeners */

	/**
	 * Listener that discards the previously saved components that used for
	 * enlarge a panel. Sets default cursor and discards the checked resize
	 * coordinates.
	 */
	private MouseListener resizeMouseListener = new MouseAdapter() {

		@Override
		public void mouseReleased(MouseEvent e) {

			setPreviousPoint(null);
			setCurrentPoint(null);
			repaint();
			validate();
		}

		@Override
		public void mousePressed(MouseEvent e) {

			// Shift or menu-shortcut presses never start a resize.
			if (shiftOrCtrlDown(e)) {
				return;
			}

			Component pointedComponent = e.getComponent().getComponentAt(e.getPoint());

			if (pointedComponent != null) {

				final Rectangle inner = new Rectangle();

				// Only the bottom DRAG_MARGIN pixels start a resize. A panel at y 100 with height
				// 240 has an inner area of y 100 to 329, so presses at y 330 to 339 grab it.
				// Panels of DRAG_MARGIN height or less leave inner empty, so the whole panel is a
				// grab area.
				if (pointedComponent.getHeight() > DRAG_MARGIN) {
					inner.setLocation(pointedComponent.getX(), pointedComponent.getY());
					inner.setSize(pointedComponent.getWidth(), pointedComponent.getHeight()
							- DRAG_MARGIN);
				}

				if (pointedComponent.getBounds().contains(e.getPoint()) && !inner.contains(e.getPoint())) {
					setResizedView(pointedComponent);
					setPreviousPoint(e.getPoint());
				}
			}
		}

		@Override
		public void mouseExited(MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON1) {
				e.getComponent().setCursor(Cursor.getDefaultCursor());
			}
			// The guide line is cleared whenever the pointer leaves the panel.
			setCurrentPoint(null);
		}

	};

	/**
	 * MouseMotionListener, which shows the resize cursor near the bottom edge
	 * of a subpanel and changes the subpanel height while dragging.
	 */
	private MouseMotionListener resizeMouseMotionListener = new MouseMotionListener() {

		@Override
		public void mouseMoved(MouseEvent e) {

			if (e.getButton() == MouseEvent.BUTTON1) {
				return;
			}

			Component pointedComponent = e.getComponent().getComponentAt(e.getPoint());

			if (pointedComponent != null) {

				final Rectangle inner = new Rectangle();

				if (pointedComponent.getHeight() > DRAG_MARGIN) {
					inner.setLocation(pointedComponent.getX(), pointedComponent.getY());
					inner.setSize(pointedComponent.getWidth(), pointedComponent.getHeight()
							- DRAG_MARGIN);
				}
				e.getComponent().setCursor(pointedComponent.getBounds().contains(e.getPoint()) && !inner.contains(e.getPoint())
						? new Cursor(Cursor.S_RESIZE_CURSOR) : Cursor.getDefaultCursor());
				repaint();
			}
		}

		@Override
		public void mouseDragged(MouseEvent e) {

			if (shiftOrCtrlDown(e)) {
				return;
			}
			// Dragging only resizes after a press in a grab strip. Release clears previousPoint,
			// so a later drag without a new press does nothing.
			if ((getPreviousPoint() == null) || (getResizedView() == null)) {
				return;
			}

			setCurrentPoint(e.getPoint());

			// This is the change since the last drag event, not since the press, because
			// previousPoint moves to the current point after each step. Dragging from y 330 to 345
			// adds 15 pixels.
			final int heightChange = e.getY() - getPreviousPoint().y;

			// Preferred and maximum heights change by the same amount and never go below 50
			// pixels, so 60 shrunk by 20 becomes 50.
			getResizedView().setPreferredSize(
					new Dimension((int) getResizedView().getPreferredSize().getWidth(),
							(int) getResizedView().getPreferredSize().getHeight() + heightChange > 50 ?

									(int) getResizedView().getPreferredSize().getHeight() + heightChange : 50));

			getResizedView().setMaximumSize(
					new Dimension((int) getResizedView().getMaximumSize().getWidth(),
							(int) getResizedView().getMaximumSize().getHeight() + heightChange > 50 ?

									(int) getResizedView().getMaximumSize().getHeight() + heightChange : 50));

			setPreviousPoint(getCurrentPoint());

			mainPanel.repaint();
			// Invalidate so the next layout pass uses the new sizes. The mainPanel repaint above
			// draws the guide line at currentPoint.
			getResizedView().invalidate();
			getResizedView().repaint();
		}
	};

	/**
	 * With labelToScaffold and at least one view, the views are put back in rViews order with
	 * resizing enabled. Otherwise a centered label replaces them, empty when labelText is null,
	 * and the guide line is hidden.
	 */
	public void switchLabelWithContent(final boolean labelToScaffold, final String labelText) {

		mainPanel.removeAll();

		if (labelToScaffold && (rViews != null) && !rViews.isEmpty()) {

			mainPanel.removeMouseListener(resizeMouseListener);
			mainPanel.removeMouseMotionListener(resizeMouseMotionListener);
			mainPanel.addMouseListener(resizeMouseListener);
			mainPanel.addMouseMotionListener(resizeMouseMotionListener);
			mainPanel.setLayout(new BoxLayout(getMainPanel(), BoxLayout.Y_AXIS));
			mainPanel.setBackground(Color.WHITE);

			for (RGroupFragmentView view : rViews) {
				mainPanel.add(view.getPanel());
			}

		} else {

			final String text = labelText != null ? labelText : "";

			currentPoint = null;

			mainPanel.removeMouseListener(resizeMouseListener);
			mainPanel.removeMouseMotionListener(resizeMouseMotionListener);
			mainPanel.setLayout(new GridLayout(1, 1));
			mainPanel.add(new JLabel(text, JLabel.CENTER));
			mainPanel.setBackground(this.defaultBackGroundColor);
		}

		mainPanel.validate();
		mainPanel.repaint();
	}

}
