/*
 * Builds and shows the heat map options dialog as a tabbed window. init creates the dialog, titled
 * Preferences on macOS and Options elsewhere, with Color Scheme, Display and General tabs. Each
 * show first rebuilds the tabs that depend on current state. The Color Scheme tab is recreated at
 * its old position, and a Curves tab is added when the original dataset has a curve series. In
 * development builds, dendrogram and gap map tabs are added for each dendrogram panel that exists.
 * removeTabs drops old copies before they are added again, so repeated show calls do not stack
 * duplicate tabs.
 */
package org.tornenex.genee.heatmap;

import java.awt.BorderLayout;

import javax.swing.JTabbedPane;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEEWindow;
import org.tornenex.genee.chart.CurveOptionsPanel;
import org.tornenex.genee.gui.DendrogramOptionsPanel;
import org.tornenex.genee.gui.GapMapOptions;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.matrix.DatasetUtil;
import org.jdesktop.swingx.util.OS;

public class HeatMapOptionsDialog
{
	private GENEEWindow optionsWindow;

	private HeatMapPanel heatMapPanel;
	private JTabbedPane tabbedPane = UIUtil.createTabbedPane();
	private DendrogramOptionsPanel columnDendrogramPanel;
	private GapMapOptions rowGapMapOptions;
	private GapMapOptions columnGapMapOptions;
	private DendrogramOptionsPanel rowDendrogramPanel;

	private HeatMapColorSchemeOptionsPanel colorSchemeOptionsPanel;
	private DisplayOptionsPanel displayOptionsPanel;
	private GeneralOptionsPanel generalOptionsPanel;

	public HeatMapOptionsDialog( HeatMapPanel heatMap, HeatMapElementPanel heatMapPanel )
	{
		init( heatMap, heatMapPanel );
	}

	public void show()
	{
		configureValues();

		optionsWindow.pack();
		optionsWindow.setVisible( true );
	}

	private void configureValues()
	{
		// The new Color Scheme tab goes back to the index the old one had, and a fresh options
		// panel is built on every show.
		int index = removeTabs( "Color Scheme" )[0];
		colorSchemeOptionsPanel = new HeatMapColorSchemeOptionsPanel( heatMapPanel );

		tabbedPane.insertTab( "Color Scheme", null, UIUtil.createNoBorderScrollPane(
				colorSchemeOptionsPanel.createPanel() ), null, index );

		// Curves is always removed first and added back only if the dataset still has a curve
		// series.
		removeTabs("Curves");

		if ( ( heatMapPanel.getProject().getOriginalDataset() != null ) && ( DatasetUtil.getSeriesIndex(
				heatMapPanel.getProject().getOriginalDataset(), CurveElementList.class ) != -1 ) )
		{
			// Inserted just before the current last tab.
			tabbedPane.insertTab( "Curves", null, UIUtil.createNoBorderScrollPane(
					new CurveOptionsPanel( heatMapPanel )), null, tabbedPane.getTabCount() -1 );
		}

		// Gap map and dendrogram node tabs appear only in development builds, and only for a side
		// whose dendrogram panel exists.
		if ( Application.isDevVersion() && heatMapPanel.getColumnDendrogramPanel() != null )
		{
			columnDendrogramPanel = new DendrogramOptionsPanel( heatMapPanel, false );
			columnGapMapOptions = new GapMapOptions( false );
			columnGapMapOptions.setSplittable( heatMapPanel.getColumnDendrogramPanel() );

			removeTabs( "Column Dendrogram Nodes", "Column Gap Map" );
			tabbedPane.addTab( "Column Gap Map", UIUtil.createNoBorderScrollPane( columnGapMapOptions ) );
			tabbedPane.addTab( "Column Dendrogram Nodes", UIUtil.createNoBorderScrollPane(
					columnDendrogramPanel ) );
		}

		if ( Application.isDevVersion() && heatMapPanel.getRowDendrogramPanel() != null )
		{
			rowDendrogramPanel = new DendrogramOptionsPanel( heatMapPanel, true );
			rowGapMapOptions = new GapMapOptions( true );
			rowGapMapOptions.setSplittable( heatMapPanel.getRowDendrogramPanel() );

			removeTabs( "Row Dendrogram Nodes", "Row Gap Map" );
			tabbedPane.addTab( "Row Gap Map", UIUtil.createNoBorderScrollPane( rowGapMapOptions ) );
			tabbedPane.addTab( "Row Dendrogram Nodes", UIUtil.createNoBorderScrollPane(
					rowDendrogramPanel ) );
		}

		// Opens on the first tab, refreshes the display and color scheme values, then packs again
		// because the set of tabs may have changed.
		tabbedPane.setSelectedIndex( 0 );

		displayOptionsPanel.configureValues();
		colorSchemeOptionsPanel.configureValues( true );
		optionsWindow.pack();
	}

	private void init( HeatMapPanel heatMapPanel, HeatMapElementPanel elementPanel )
	{
		optionsWindow = Application.createDialog( OS.isMacOSX() ? "Preferences" : "Options" );
		this.heatMapPanel = heatMapPanel;
		colorSchemeOptionsPanel = new HeatMapColorSchemeOptionsPanel( heatMapPanel );

		tabbedPane.addTab( "Color Scheme", UIUtil.createNoBorderScrollPane( colorSchemeOptionsPanel
				.createPanel() ) );

		displayOptionsPanel = new DisplayOptionsPanel( heatMapPanel );
		tabbedPane.addTab( "Display", UIUtil.createNoBorderScrollPane( displayOptionsPanel ) );
		optionsWindow.getContentPane().add( tabbedPane, BorderLayout.CENTER );

		generalOptionsPanel = new GeneralOptionsPanel();
		tabbedPane.addTab( "General", generalOptionsPanel );

		tabbedPane.setSelectedIndex( 0 );
		tabbedPane.revalidate();
		tabbedPane.repaint();
		optionsWindow.pack();
	}

	/**
	 * For each name, removes the first tab with exactly that title and records the index it had; a
	 * name with no tab leaves 0 in its slot. Each search sees the tab count left after earlier
	 * removals, so one removal can shift the indices of later tabs.
	 */
	private int[] removeTabs( String... names )
	{
		int[] tabIndices = new int[ names.length ];

		for ( int j = 0; j < names.length; j++ )
		{
			String name = names[ j ];
			int size = tabbedPane.getTabCount();

			for ( int i = 0; i < size; i++ )
			{
				if ( tabbedPane.getTitleAt( i ).equals( name ) )
				{
					tabbedPane.removeTabAt( i );
					tabIndices[ j ] = i;

					break;
				}
			}
		}

		return tabIndices;
	}
}
