/*
 * Lays out a scrolling tab pane with three empty tabs, for the tree, fragments and nesting print
 * views, and an empty button panel above it. Each part is created lazily by its getter and kept in
 * a field, so repeated calls return the same component.
 */
package beldetia.alchemist.markushview;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class MarkushViewerPrintPane extends JPanel {

	JTabbedPane printTabbedPane;
	JPanel printMarkushTreePanel;
	JPanel printFragmentsViewPanel;
	JPanel printNestingViewPanel;
	JPanel buttonPanel;

	private static final String PRINT_MARKUSH_TREE = "Print Markush tree";
	private static final String PRINT_FRAGMENTS_VIEW = "Print fragments view";
	private static final String PRINT_NESTING_VIEW = "Print nesting view";

	public MarkushViewerPrintPane() {
		super(new BorderLayout());
		initPanel();

	}

	private void initPanel() {
		// Tabs are added in this order, so the tree tab is index 0, fragments is 1 and nesting is
		// 2.
		getPrintTabbedPane().addTab(PRINT_MARKUSH_TREE,
				getPrintMarkushTreePanel());
		getPrintTabbedPane().addTab(PRINT_FRAGMENTS_VIEW,
				getPrintFragmentsViewPanel());
		getPrintTabbedPane().addTab(PRINT_NESTING_VIEW,
				getPrintNestingViewPanel());
		add(getPrintTabbedPane(), BorderLayout.CENTER);
		// NORTH places the button panel above the tabs, which take the remaining CENTER space.
		add(getButtonPanel(), BorderLayout.NORTH);
	}

	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel();
		}
		return buttonPanel;
	}

	private JPanel getPrintNestingViewPanel() {
		if (printNestingViewPanel == null) {
			printNestingViewPanel = new JPanel();
		}
		return printNestingViewPanel;
	}

	private JPanel getPrintFragmentsViewPanel() {
		if (printFragmentsViewPanel == null) {
			printFragmentsViewPanel = new JPanel();
		}
		return printFragmentsViewPanel;
	}

	private JPanel getPrintMarkushTreePanel() {
		if (printMarkushTreePanel == null) {
			printMarkushTreePanel = new JPanel();
		}
		return printMarkushTreePanel;
	}

	private JTabbedPane getPrintTabbedPane() {
		if (printTabbedPane == null) {
			// SCROLL_TAB_LAYOUT keeps the tabs on one row with scroll arrows instead of wrapping
			// them into more rows.
			printTabbedPane = new JTabbedPane(JTabbedPane.TOP,
					JTabbedPane.SCROLL_TAB_LAYOUT);
		}
		return printTabbedPane;
	}

}
