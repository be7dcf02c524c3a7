/*
 * Builds the heat map window's toolbar. It holds buttons for the editor kit's actions (saving,
 * copying the image, preferences, zoom, charts, clustering, sorting and filtering), followed by
 * the column and row quick-search controls. createButton makes each button, registers its action
 * as the listener and builds the tooltip from the action's description plus a readable shortcut
 * from getString. Public methods let the host hide the analysis buttons or the search controls and
 * move focus into either search field.
 */
package org.tornenex.genee.heatmap;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.DefaultWindowManager;
import org.tornenex.genee.gui.DatasetAutocomplete;
import org.tornenex.genee.heatmap.menu.CopyImageAction;
import org.tornenex.genee.io.util.Formatter;
import org.jdesktop.swingx.util.OS;

public class HeatMapToolBar extends JToolBar
{
	private JButton histogramButton;
	private JButton columnProfileButton;
	private SearchComponents columnSearch;
	private JButton dataTableButton;
	private JButton hclButton;
	private JButton newButton;
	private JButton rowProfileButton;
	private JButton rankedListButton;
	private JButton rowRowsButton;
	private SearchComponents rowSearch;
	private JButton sortColumnsButton;
	private JButton zoomInButton;
	private JButton zoomOutButton;

	private JButton markerSelectionButton;
	private JButton boxplotButton;
	private JButton filterRowsButton;
	private HeatMapPanel heatMapPanel;

	public HeatMapToolBar( HeatMapPanel heatMapPanel )
	{
		this.heatMapPanel = heatMapPanel;
		init();
	}

	/**
	 * Position of the column quick-search component among the toolbar's children, or -1 if it is
	 * not a child.
	 */
	public int getSearchComponentIndex()
	{
		return getComponentIndex( columnSearch.getQuickSearch() );
	}

	public void grabColumnSearchFocus()
	{
		columnSearch.getQuickFilter().requestFocusInWindow();
	}

	public void grabRowSearchFocus()
	{
		rowSearch.getQuickFilter().requestFocusInWindow();
	}

	/**
	 * Toggles the twelve analysis buttons; the other buttons and the search controls are left as
	 * they are.
	 */
	public void setAnalysisToolsVisible( boolean b )
	{
		hclButton.setVisible( b );
		markerSelectionButton.setVisible( b );
		newButton.setVisible( b );
		histogramButton.setVisible( b );
		boxplotButton.setVisible( b );
		columnProfileButton.setVisible( b );
		rowProfileButton.setVisible( b );
		rankedListButton.setVisible( b );
		dataTableButton.setVisible( b );
		sortColumnsButton.setVisible( b );
		rowRowsButton.setVisible( b );
		filterRowsButton.setVisible( b );
	}

	public void setSearchVisible( boolean visible )
	{
		rowSearch.setVisible( visible );
		columnSearch.setVisible( visible );
	}

	private void init()
	{
		rowSearch = new SearchComponents( heatMapPanel, heatMapPanel.getQuickRowSearch(), true );
		// Both autocomplete objects are held only in locals, which is why the unused warnings are
		// suppressed.
		@SuppressWarnings( "unused" )
		DatasetAutocomplete autocomplete1 = new DatasetAutocomplete( rowSearch.getQuickFilter(),
				heatMapPanel.getProject(), true );

		columnSearch = new SearchComponents( heatMapPanel, heatMapPanel.getQuickColumnSearch(), false );
		@SuppressWarnings( "unused" )
		DatasetAutocomplete autocomplete2 = new DatasetAutocomplete( columnSearch.getQuickFilter(),
				heatMapPanel.getProject(), false );

		setFloatable( false );
		setBorderPainted( false );
		add( createButton( heatMapPanel.getHeatMapEditorKit().getSaveDatasetAction() ) );
		add( createButton( heatMapPanel.getHeatMapEditorKit().getSaveImageAction() ) );

		CopyImageAction copyImageAction = new CopyImageAction();
		copyImageAction.setJComponent( heatMapPanel );

		add( createButton( copyImageAction ) );

		// The preferences and zoom actions get this panel as their zoomable target before their
		// buttons are made.
		heatMapPanel.getHeatMapEditorKit().getPreferencesAction().setZoomable( heatMapPanel );
		add( createButton( heatMapPanel.getHeatMapEditorKit().getPreferencesAction() ) );
		heatMapPanel.getHeatMapEditorKit().getZoomInAction().setZoomable( heatMapPanel );

		zoomInButton = createButton( heatMapPanel.getHeatMapEditorKit().getZoomInAction() );
		add( zoomInButton );
		heatMapPanel.getHeatMapEditorKit().getZoomOutAction().setZoomable( heatMapPanel );

		zoomOutButton = createButton( heatMapPanel.getHeatMapEditorKit().getZoomOutAction() );
		add( zoomOutButton );
		histogramButton = createButton( heatMapPanel.getHeatMapEditorKit().getHistogramAction() );
		add( histogramButton );
		boxplotButton = createButton( heatMapPanel.getHeatMapEditorKit().getBoxPlotAction() );
		add( boxplotButton );
		columnProfileButton = createButton( heatMapPanel.getHeatMapEditorKit().getColumnProfileAction() );
		add( columnProfileButton );
		rowProfileButton = createButton( heatMapPanel.getHeatMapEditorKit().getRowProfileAction() );
		add( rowProfileButton );
		rankedListButton = createButton( heatMapPanel.getHeatMapEditorKit().getRankedListAction() );
		add( rankedListButton );
		dataTableButton = createButton( heatMapPanel.getHeatMapEditorKit().getDatasetTableViewAction() );
		add( dataTableButton );

		newButton = createButton( heatMapPanel.getHeatMapEditorKit().getNewHeatMapAction() );
		add( newButton );

		
		hclButton = createButton( heatMapPanel.getHeatMapEditorKit()
				.getHierarchicalClusteringAction() );
		add( hclButton );
		markerSelectionButton = createButton( heatMapPanel.getHeatMapEditorKit()
				.getMarkerSelectionAction() );
		add( markerSelectionButton );

  
		sortColumnsButton = createButton( heatMapPanel.getHeatMapEditorKit().getSortColumnsAction() );
		add( sortColumnsButton );
		rowRowsButton = createButton( heatMapPanel.getHeatMapEditorKit().getSortRowsAction() );
		add( rowRowsButton );
		filterRowsButton = createButton( heatMapPanel.getHeatMapEditorKit().getFilterRowsAction() );
		add( filterRowsButton );
		
		JButton maximizeButton = createButton( new FitToSizeAction( heatMapPanel ) );
		add( maximizeButton );
		
		add(createButton(new FromGeneeAction()));

		// This label is never added to the toolbar; it uses a font one point smaller than the
		// default and serves only to measure text width.
		JLabel testLabel = new JLabel();
		testLabel.setFont( testLabel.getFont().deriveFont( testLabel.getFont().getSize2D() - 1f ) );

		add( columnSearch.getQuickSearch() );

		Dimension columnSize = columnSearch.getQuickSearch().getSearchResultsLabel().getPreferredSize();

		// The column results label is sized to fit text made from the original dataset's column
		// count written twice, so it has room for the widest count text.
		testLabel.setText(
				"  " + Formatter.format( heatMapPanel.getProject().getOriginalDataset().getColumnCount() ) + " in "
						+ Formatter.format( heatMapPanel.getProject().getOriginalDataset().getColumnCount() ) );
		columnSize.width = testLabel.getPreferredSize().width;

		columnSearch.getQuickSearch().getSearchResultsLabel().setPreferredSize( columnSize );
		add( columnSearch.getQuickSearch().getSearchResultsLabel() );
		add( columnSearch.getHighlightPrevious() );
		add( columnSearch.getHighlightNext() );
		add( columnSearch.getSelectAllMatchesButton() );
		add( columnSearch.getSaveSearchButton() );
		add( columnSearch.getBringMatchesToTopButton() );

		Dimension rowSize = rowSearch.getQuickSearch().getSearchResultsLabel().getPreferredSize();

		// The same sizing is done for the row results label, using the row count.
		testLabel.setText(
				"  " + Formatter.format( heatMapPanel.getProject().getOriginalDataset().getRowCount() ) + " in "
						+ Formatter.format( heatMapPanel.getProject().getOriginalDataset().getRowCount() ) );
		rowSize.width = testLabel.getPreferredSize().width;

		rowSearch.getQuickSearch().getSearchResultsLabel().setPreferredSize( rowSize );
		add( rowSearch.getQuickSearch() );
		add( rowSearch.getQuickSearch().getSearchResultsLabel() );
		add( rowSearch.getHighlightPrevious() );
		add( rowSearch.getHighlightNext() );
		add( rowSearch.getSelectAllMatchesButton() );
		add( rowSearch.getSaveSearchButton() );
		add( rowSearch.getBringMatchesToTopButton() );

		// A Debug button appears only when the org.tornenex.genee.debug system property is set,
		// whatever its value.
		if ( System.getProperty( "org.tornenex.genee.debug" ) != null )
		{
			add( new AbstractAction( "Debug" )
			{
				public void actionPerformed( ActionEvent actionEvent )
				{
					(( DefaultWindowManager )Application.getWindowManager()).debug();
				}
			});
		}
	}

	/**
	 * Puts any text centered below the icon, hides the border and turns on rollover.
	 */
	public static void configure( JButton b )
	{
		b.setBorderPainted( false );
		b.setHorizontalTextPosition( SwingConstants.CENTER );
		b.setVerticalTextPosition( SwingConstants.BOTTOM );
		b.setRolloverEnabled( true );
	}

	public static JButton createButton( Action a )
	{
		JButton b = new JButton();

		// The action is added only as a listener, so the button does not follow the action's
		// enabled state or name.
		b.addActionListener( a );

		// These keys are the string values of Action.ACCELERATOR_KEY, SHORT_DESCRIPTION and
		// SMALL_ICON.
		KeyStroke ks = ( KeyStroke ) a.getValue( "AcceleratorKey" );

		b.setToolTipText( ( String ) a.getValue( "ShortDescription" ) + getString( ks ) );
		b.setIcon( ( Icon ) a.getValue( "SmallIcon" ) );
		configure( b );

		return b;
	}

	/**
	 * Builds a shortcut suffix for tooltips from the key code read as a character (VK_S gives S),
	 * with Equals and Minus spelled out. Only Ctrl and Ctrl+Shift combinations produce text, which
	 * reads Command on macOS; for example, Ctrl+Shift+S gives " (Ctrl+Shift+S)" on other systems.
	 * A null stroke or any other mix of modifiers gives an empty string.
	 */
	private static String getString( KeyStroke ks )
	{
		if ( ks == null )
			return "";

		String c = "" + ( char ) ks.getKeyCode();

		if ( ks.getKeyCode() == KeyEvent.VK_EQUALS )
			c = "Equals";
		else if ( ks.getKeyCode() == KeyEvent.VK_MINUS )
			c = "Minus";

		int modifiers = ks.getModifiers();

		if ( !OS.isMacOSX() )
		{
			// Ctrl+Shift is tested before Ctrl alone, because the Ctrl-only test would also match
			// it.
			if ( ( modifiers & InputEvent.CTRL_DOWN_MASK ) != 0 && ( modifiers & InputEvent.SHIFT_DOWN_MASK ) != 0 )
				return " (Ctrl+Shift+" + c + ")";
			else if ( ( modifiers & InputEvent.CTRL_DOWN_MASK ) != 0 )
				return " (Ctrl+" + c + ")";
		}
		else
		{
			if ( ( modifiers & InputEvent.CTRL_DOWN_MASK ) != 0 && ( modifiers & InputEvent.SHIFT_DOWN_MASK ) != 0 )
				return " (Command+Shift+" + c + ")";
			else if ( ( modifiers & InputEvent.CTRL_DOWN_MASK ) != 0 )
				return " (Command+" + c + ")";
		}

		return "";
	}

}
