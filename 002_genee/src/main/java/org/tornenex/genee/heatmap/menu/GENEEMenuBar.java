/*
 * Builds the heat map window's menu bar, adding File, Edit, View, Visualization, Tools, Window and
 * Help in that order. When the panel has a row or column dendrogram panel, a right-click popup is
 * attached to it. The popup holds a size action plus branch color, flip node and cut actions, and
 * the last three are enabled only while a dendrogram node is selected. The editor kit's zoom and
 * preferences actions are then pointed at the panel, and finally the extension manager installs
 * into this bar and the panel's toolbar.
 */
package org.tornenex.genee.heatmap.menu;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;

import org.tornenex.genee.application.GENEEWindowMenu;
import org.tornenex.genee.application.GeneeExtensionManager;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.gui.Zoomable;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.menu.analysis.ToolsMenu;
import org.tornenex.genee.heatmap.menu.file.FileMenu;
import org.tornenex.genee.heatmap.visualization.VisualizationMenu;

public class GENEEMenuBar extends JMenuBar {
    /**
     * Both popups stay null when the panel has no dendrogram of that kind, and so do the matching
     * size and flip actions below.
     */
    private JPopupMenu rowDendrogramPopupMenu;
    private JPopupMenu columnDendrogramPopupMenu;

    private ViewMenu viewMenu;
    private EditMenu editMenu;
    private VisualizationMenu visualizationMenu;

	/**
	 * Assigned first in the constructor so that the overridable factory methods called during
	 * construction can already use it.
	 */
	protected HeatMapPanel heatMapPanel;

	private GENEEWindowMenu windowMenu;

	private FileMenu fileMenu;

	private AbstractAction columnDendrogramSizeAction;
	private AbstractAction rowDendrogramSizeAction;
	private AbstractAction flipColumnDendrogramAction;
	private AbstractAction flipRowDendrogramAction;

    public GENEEMenuBar(final HeatMapPanel heatMapPanel) {
		this.heatMapPanel = heatMapPanel;

		// createFileMenu and createToolsMenu run inside this constructor, so a subclass override
		// runs before the subclass's own fields are initialized and must rely only on
		// heatMapPanel.
		fileMenu = createFileMenu();
		add(fileMenu);

		editMenu = new EditMenu(heatMapPanel);
		viewMenu = new ViewMenu(heatMapPanel);

		add(editMenu);

		if (heatMapPanel.getRowDendrogramPanel() != null) {
		  rowDendrogramPopupMenu = new JPopupMenu();

		  flipRowDendrogramAction = new AbstractAction("Flip Node") {
		    public void actionPerformed(final ActionEvent e) {
		      // Flipping needs a selected node; without one the user gets an error dialog and
		      // nothing changes.
		      if (heatMapPanel.getRowDendrogramPanel().getSelectedNode() == null) {
		        UIUtil.showErrorDialog(UIUtil.getCurrentFrame(), "Please select a dendrogram node first.");
		        return;
		      }

		      heatMapPanel.flipRowDendrogram();
		    }
		  };

		  // Listens on both press and release because Swing reports isPopupTrigger on press on
		  // some platforms and on release on others.
		  final MouseAdapter mouseListener = new MouseAdapter() {
		    @Override
		    public void mouseReleased(final MouseEvent e) {
		      showPopup(e);
		    }

		    @Override
		    public void mousePressed(final MouseEvent e) {
		      showPopup(e);
		    }

		    private void showPopup(final MouseEvent e) {
		      if (e.isPopupTrigger()) {
		        // Only if nothing is selected yet does the click try to select the node under the
		        // pointer, so an existing selection survives a right-click elsewhere.
		        if (heatMapPanel.getRowDendrogramPanel().getSelectedNode() == null) {
		          heatMapPanel.getRowDendrogramPanel().setSelectedNode(e);
		        }

		        // After that attempt, the three node actions are enabled exactly when a node is
		        // selected; the size action is never disabled here.
		        final boolean enabled = heatMapPanel.getRowDendrogramPanel().getSelectedNode() != null;
                heatMapPanel.getHeatMapEditorKit().getRowDendrogramBranchColorAction().setEnabled(enabled);
		        flipRowDendrogramAction.setEnabled(enabled);
		        heatMapPanel.getHeatMapEditorKit().getCutRowDendrogramAction().setEnabled(enabled);

		        rowDendrogramPopupMenu.show(e.getComponent(), e.getX(), e.getY());
		      }
		    }
		  };

		  heatMapPanel.getRowDendrogramPanel().addMouseListener(mouseListener);

		  rowDendrogramSizeAction = new AbstractAction("Width…") {
		    public void actionPerformed(final ActionEvent e) {
		      // The field is prefilled with the current width, and a null result means the user
		      // cancelled.
		      final String s = UIUtil.showInputDialog(heatMapPanel, "Dendrogram width", heatMapPanel.getRowDendrogramWidth() + "");
		      if (s != null) {
		        final int value;
		        try {
		          value = Integer.parseInt(s);
		        } catch (final NumberFormatException ex) {
		          UIUtil.showErrorDialog(UIUtil.getCurrentFrame(), "Please enter a whole number.");
		          return;
		        }
		        // Non-numbers show an error, and zero or negative values are silently ignored:
		        // "abc" gives the dialog, "0" does nothing, "120" sets the width to 120.
		        if (value > 0) {
		          heatMapPanel.setRowDendrogramWidth(value);
		        }
		      }
		    }
		  };

		  rowDendrogramPopupMenu.add(rowDendrogramSizeAction);
		  
		  rowDendrogramPopupMenu.addSeparator();

          // These editor kit actions are the same objects the listener enables and disables, so
          // their state stays as last set after the popup closes.
          rowDendrogramPopupMenu.add(heatMapPanel.getHeatMapEditorKit().getRowDendrogramBranchColorAction());

		  rowDendrogramPopupMenu.add(flipRowDendrogramAction);

		  rowDendrogramPopupMenu.add(heatMapPanel.getHeatMapEditorKit().getCutRowDendrogramAction());
		}

		if (heatMapPanel.getColumnDendrogramPanel() != null) {
		  columnDendrogramPopupMenu = new JPopupMenu();

		  // The listener reads flipColumnDendrogramAction, which is assigned further down; this
		  // works because the listener only runs on mouse events after the constructor has
		  // finished.
		  heatMapPanel.getColumnDendrogramPanel().addMouseListener(new MouseAdapter() {
		    @Override
		    public void mouseReleased(final MouseEvent e) {
		      showPopup(e);
		    }

		    @Override
		    public void mousePressed(final MouseEvent e) {
		      showPopup(e);
		    }

		    private void showPopup(final MouseEvent e) {
		      if (e.isPopupTrigger()) {
		        if (heatMapPanel.getColumnDendrogramPanel().getSelectedNode() == null) {
		          heatMapPanel.getColumnDendrogramPanel().setSelectedNode(e);
		        }

		        final boolean enabled = heatMapPanel.getColumnDendrogramPanel().getSelectedNode() != null;
                heatMapPanel.getHeatMapEditorKit().getColumnDendrogramBranchColorAction().setEnabled(enabled);
                flipColumnDendrogramAction.setEnabled(enabled);
                heatMapPanel.getHeatMapEditorKit().getCutColumnDendrogramAction().setEnabled(enabled);

		        columnDendrogramPopupMenu.show(e.getComponent(), e.getX(), e.getY());
		      }
		    }
		  });

		  flipColumnDendrogramAction = new AbstractAction("Flip Node") {
		    public void actionPerformed(final ActionEvent e) {
		      if (heatMapPanel.getColumnDendrogramPanel().getSelectedNode() == null) {
		        UIUtil.showErrorDialog(UIUtil.getCurrentFrame(), "Please select a dendrogram node first.");
		        return;
		      }

		      heatMapPanel.flipColumnDendrogram();
		    }
		  };

		  // Mirrors the row width action but edits the column dendrogram height, with the same
		  // cancel, error and non-positive rules.
		  columnDendrogramSizeAction = new AbstractAction("Height…") {
		    public void actionPerformed(final ActionEvent e) {
		      final String height = UIUtil.showInputDialog(heatMapPanel, "Dendrogram height", heatMapPanel.getColumnDendrogramHeight() + "");
		      if (height != null) {
		        final int value;
		        try {
		          value = Integer.parseInt(height);
		        } catch (final NumberFormatException ex) {
		          UIUtil.showErrorDialog(UIUtil.getCurrentFrame(), "Please enter a whole number.");
		          return;
		        }
		        if (value > 0) {
		          heatMapPanel.setColumnDendrogramHeight(value);
		        }
		      }
		    }
		  };

		  columnDendrogramPopupMenu.add(columnDendrogramSizeAction);

		  columnDendrogramPopupMenu.addSeparator();
          columnDendrogramPopupMenu.add(heatMapPanel.getHeatMapEditorKit().getColumnDendrogramBranchColorAction());

          columnDendrogramPopupMenu.add(flipColumnDendrogramAction);
		  columnDendrogramPopupMenu.add(heatMapPanel.getHeatMapEditorKit().getCutColumnDendrogramAction());
		}

		add(viewMenu);

		visualizationMenu = new VisualizationMenu(heatMapPanel);

		add(visualizationMenu);

		add(createToolsMenu());
		
		windowMenu = new GENEEWindowMenu();
		
		add(windowMenu);
		
	    add(new HelpMenu(heatMapPanel));
	    
		// The panel is passed as the Zoomable, so the zoom in, zoom out and preferences actions
		// target it and are enabled.
		setZoomable(heatMapPanel);

	    // Runs after every built-in menu has been added to the bar.
	    GeneeExtensionManager.getInstance().install(this, heatMapPanel.getToolBar());
	}

	/**
	 * Only the Window menu is refreshed; the other menus are left as built.
	 */
	public void rebuild() {
		windowMenu.rebuild();
	}
	
    protected FileMenu createFileMenu() {
		return new FileMenu(heatMapPanel);
    }

    protected JMenu createToolsMenu() {
		return new ToolsMenu(heatMapPanel);
	}

    /**
     * A null zoomable disables all three actions and leaves their targets unchanged; a non-null
     * one enables them and retargets all three.
     */
    private void setZoomable(final Zoomable zoomable) {
	    heatMapPanel.getHeatMapEditorKit().getZoomInAction().setEnabled(zoomable != null);
	    heatMapPanel.getHeatMapEditorKit().getZoomOutAction().setEnabled(zoomable != null);
	    heatMapPanel.getHeatMapEditorKit().getPreferencesAction().setEnabled(zoomable != null);

	    if (zoomable != null) {
	      heatMapPanel.getHeatMapEditorKit().getPreferencesAction().setZoomable(zoomable);
	      heatMapPanel.getHeatMapEditorKit().getZoomInAction().setZoomable(zoomable);
	      heatMapPanel.getHeatMapEditorKit().getZoomOutAction().setZoomable(zoomable);
	    }
	}
}
