/*
 * A Swing action that opens a Filter Rows window for the heat map panel's project. The window and
 * its FilterPanel are built on first use and then kept, so later invocations only refresh the
 * add-filter combo box and show the same window again with its panes intact. Each invocation also
 * records a page view under the action's name.
 */
package org.tornenex.genee.filter;

import com.jidesoft.swing.JideBoxLayout;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JScrollPane;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEEWindow;
import org.tornenex.genee.gui.IconManager;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.util.TrackerUtil;

public class FilterRowsAction extends AbstractAction {

    private GENEEWindow window;

    private FilterPanel filterPanel;
    private HeatMapPanel heatMapPanel;

    public FilterRowsAction(HeatMapPanel heatMapPanel) {
        super("Filter Rows\u2026");

        putValue(AbstractAction.SMALL_ICON, IconManager.loadIcon("16x16/20455.sc_datafilterstandardfilter.png"));
        putValue(AbstractAction.SHORT_DESCRIPTION, "Filter rows");

        this.heatMapPanel = heatMapPanel;
    }

    private void showWindow() {

        if (window == null) {

            window = Application.createDialog("Filter Rows");
            Project project = heatMapPanel.getProject();
            filterPanel = new FilterPanel(project);

            // The north and south parts keep a fixed size, while the scrollable center takes the
            // remaining height.
            window.getContentPane().setLayout(new JideBoxLayout(window.getContentPane(), JideBoxLayout.Y_AXIS));
            window.getContentPane().add(filterPanel.getNorth(), JideBoxLayout.FIX);
            window.getContentPane().add(new JScrollPane(filterPanel.getCenter()), JideBoxLayout.FLEXIBLE);
            window.getContentPane().add(filterPanel.getSouth(), JideBoxLayout.FIX);
            window.pack();
            // Enforces at least 500 by 600 after pack, which sizes to the preferred content.
            window.setSize(Math.max(500, window.getWidth()), Math.max(600, window.getHeight()));
        } else {
            // Reusing the window keeps existing panes; only the metadata column list is refreshed.
            filterPanel.rebuild();
        }
        window.setVisible(true);
    }

    public void actionPerformed(ActionEvent e) {
        // Tracks under the NAME value set in the constructor.
        TrackerUtil.trackPageView((String) getValue(AbstractAction.NAME));
        showWindow();
    }
}
