/*
 * Paints the heat map body. setProject takes the project's sorted, filtered dataset and, only if
 * no color scheme exists yet, creates one, then hands the project and scheme to the element
 * painter. draw walks the visible row and column range, asks the element painter to fill each
 * cell, can print each value and outline each cell, and then shades masked rows and columns with a
 * translucent overlay. getLeft, getRight, getTop and getBottom turn a clip rectangle into that
 * index range and read the dataset field, so setProject must run before them or draw.
 */
package org.tornenex.genee.heatmap;

import gnu.trove.set.hash.TIntHashSet;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetSeriesAdapter;
import org.tornenex.genee.matrix.DatasetUtil;

public class HeatMapElementRenderer
{
	private HeatMapColorScheme colorScheme;
	private Dataset dataset;
	private boolean drawGrid = true;
	private boolean drawValues = false;
	private ElementPainter elementPainter = new DefaultElementPainter();
	private Color gridColor = Color.GRAY;
	/**
	 * Indices shaded by draw's overlay; these start empty, so nothing is masked until a setter
	 * replaces them.
	 */
	private TIntHashSet maskedColumnIndices = new TIntHashSet( 1 );
	private TIntHashSet maskedRowIndices = new TIntHashSet( 1 );
	private Project project;

	public void setProject( Project project )
	{
		this.project = project;

        dataset = project.getSortedFilteredDataset();

		// The scheme is built only once, so later calls keep the current scheme and just rebind it
		// to the new project.
		if ( colorScheme == null )
		{
			// A single-column dataset gets its scale pinned to the whole dataset's min and max.
			if ( ( dataset != null ) && ( dataset.getColumnCount() == 1 ) )
			{
				colorScheme = new HeatMapColorSchemeSupplier();
				colorScheme.setGlobalMin( DatasetUtil.min( dataset ) );
				colorScheme.setGlobalMax( DatasetUtil.max( dataset ) );
			}
			else if ( ( dataset != null ) && Boolean.TRUE.equals( dataset.getProperty( "isBinary" ) ) )
			{
				colorScheme = new HeatMapColorSchemeSupplier();
				HeatMapColorSchemeOptionsPanel.loadPredefinedColorScheme(
						colorScheme, "binary" );
			}
			else
			{
				colorScheme = new HeatMapColorSchemeSupplier();
			}
		}

		elementPainter.setProject( project );
		colorScheme.setProject( project );
		// The legend is shown only when the element painter's setColorScheme returns true.
		colorScheme.getLegend().setVisible( elementPainter.setColorScheme( colorScheme ) );
	}

	public void draw( Graphics2D g2, int left, int right, int top, int bottom,
	                  SizesAndPositions columnSizesAndPositions, SizesAndPositions rowSizesAndPositions )
	{
		g2.addRenderingHints( UIUtil.RENDERING_HINTS );

		float rowSize = rowSizesAndPositions.getSize();
		float columnSize = columnSizesAndPositions.getSize();
		int minSize = 7;
		// Values are printed only when cells are larger than 7 pixels both ways: 8 by 8 cells
		// qualify, 7 by 20 do not.
		boolean drawValues = this.drawValues && columnSize > minSize && rowSize > minSize;
		FontMetrics fm = null;

		if ( drawValues )
		{
			float fontSize = rowSize - 1;
			Font font = g2.getFont().deriveFont(fontSize);
            int width = g2.getFontMetrics( font ).stringWidth( "-999.999" );
            // Scales the font so the sample "-999.999" spans about rowSize - 3 pixels; with
            // rowSize 20, trial size 19 and a measured width of 76, the size becomes 17 / 76 * 19,
            // about 4.25.
            fontSize = ( rowSize - 3 ) / width * fontSize;
            g2.setFont( g2.getFont().deriveFont( fontSize ) );
            fm = g2.getFontMetrics();
		}

		boolean drawGrid = this.drawGrid && columnSize > minSize && rowSize > minSize;
		Rectangle2D.Float rect = new Rectangle2D.Float();
		Stroke stroke = g2.getStroke();
        // When the scheme names a series, cells are painted and labeled from that series through
        // DatasetSeriesAdapter instead of the base dataset.
        Dataset dataset = colorScheme.getDatasetName() == null ? this.dataset : new DatasetSeriesAdapter( this.dataset, colorScheme.getDatasetName());
        float gridStrokeWidth = .5f;
		Stroke gridStroke = new BasicStroke( gridStrokeWidth );

		for ( int row = top; row < bottom; row++ )
		{
			float py = rowSizesAndPositions.getPosition( row );

			for ( int column = left; column < right; column++ )
			{
				float px = columnSizesAndPositions.getPosition( column );
				// The cell is filled first so the value text and grid outline land on top of it.
				elementPainter.draw( g2, dataset, row, column, px, py, columnSize, rowSize );

				if ( drawValues )
				{
					g2.setColor( Color.BLACK );
					float d = dataset.getValue( row, column );
					String val = Formatter.format( d );
					// The text is centered horizontally; the y value is the baseline, one pixel
					// below the cell's vertical middle.
					g2.drawString( val, px + columnSize / 2f - fm.stringWidth( val ) / 2, py + rowSize / 2f + 1 );
				}

				if ( drawGrid )
				{
					rect.x = px;
					rect.y = py;
					rect.width = columnSize;
					rect.height = rowSize;

					g2.setStroke( gridStroke );
					g2.setColor( gridColor );
					g2.setStroke( stroke );
					g2.draw( rect );
				}
			}
		}

		// Masks are painted after every cell so the 80 percent opaque dark gray band covers them,
		// and the old composite is restored so later painting is not translucent.
		if ( ( maskedRowIndices != null ) && ( maskedRowIndices.size() > 0 ) )
		{
			Composite oldComposite = g2.getComposite();
			g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 0.8f ) );
			g2.setColor( Color.DARK_GRAY );
			float leftx = columnSizesAndPositions.getPosition( left );
			// The band runs from the start of column left to the position of column right, across
			// the visible columns.
			float rightx = columnSizesAndPositions.getPosition( right );

			for ( int row = top; row < bottom; row++ )
			{
				boolean mask = maskedRowIndices.contains( row );

				if ( mask )
				{
					float y = rowSizesAndPositions.getPosition( row );
					rect.setRect( leftx, y, ( rightx - leftx ), rowSizesAndPositions.getSize() );
					g2.fill( rect );
				}
			}

			g2.setComposite( oldComposite );
		}

		if ( ( maskedColumnIndices != null ) && ( maskedColumnIndices.size() > 0 ) )
		{
			Composite oldComposite = g2.getComposite();
			g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 0.8f ) );
			g2.setColor( Color.DARK_GRAY );
			// Column bands span from the top of row top to the position of row bottom.
			float topy = rowSizesAndPositions.getPosition( top );
			float bottomy = rowSizesAndPositions.getPosition( bottom );

			for ( int column = left; column < right; column++ )
			{
				boolean mask = maskedColumnIndices.contains( column );

				if ( mask )
				{
					float x = columnSizesAndPositions.getPosition( column );
					rect.setRect( x, topy, columnSizesAndPositions.getSize(), ( bottomy - topy ) );
					g2.fill( rect );
				}
			}

			g2.setComposite( oldComposite );
		}
	}

	public int getBottom( Rectangle rect, SizesAndPositions sizesAndPositions )
	{
		return HeatMapElementPanel.getBottom( dataset.getRowCount(), rect, sizesAndPositions );
	}

	public HeatMapColorScheme getColorScheme()
	{
		return colorScheme;
	}

	public Dataset getDataset()
	{
		return dataset;
	}

	public Color getGridColor()
	{
		return gridColor;
	}

	public int getLeft( Rectangle rect, SizesAndPositions sizesAndPositions )
	{
		// The start index is clamped to the column count, so a computed 120 becomes 100 for a
		// 100-column dataset.
		int left = HeatMapElementPanel.getLeft( rect, sizesAndPositions );

		if ( left >= dataset.getColumnCount() )
			return dataset.getColumnCount();

		return left;
	}

	public Project getProject()
	{
		return project;
	}

	public int getRight( Rectangle rect, SizesAndPositions sizesAndPositions )
	{
		return HeatMapElementPanel.getRight( dataset.getColumnCount(), rect, sizesAndPositions );
	}

	public int getTop( Rectangle rect, SizesAndPositions sizesAndPositions )
	{
		return HeatMapElementPanel.getTop( dataset.getRowCount(), rect, sizesAndPositions );
	}

	public boolean isDrawGrid()
	{
		return drawGrid;
	}

	public boolean isDrawValues()
	{
		return drawValues;
	}

	public void setDrawGrid( boolean drawGrid )
	{
		this.drawGrid = drawGrid;
	}

	public void setDrawValues( boolean drawValues )
	{
		this.drawValues = drawValues;
	}

	public void setGridColor( Color c )
	{
		gridColor = c;
	}

	ElementPainter getElementPainter()
	{
		return elementPainter;
	}

	void setColorScheme( HeatMapColorScheme colorScheme )
	{
		// Listeners are copied from the old scheme only when the instances differ; after that, the
		// new scheme's listeners are told of the change, with the new scheme as the event source.
		ChangeListener[] savedListeners = new ChangeListener[0];
		boolean updated = this.colorScheme != colorScheme;

		if ( updated )
		{
			savedListeners = this.colorScheme.getChangeListeners();
		}

		this.colorScheme.dispose();
		this.colorScheme = colorScheme;

		for ( ChangeListener l: savedListeners )
		{
			this.colorScheme.addChangeListener( l );
		}

		this.colorScheme.setProject( project );
		this.colorScheme.getLegend().setVisible( elementPainter.setColorScheme( colorScheme ) );
		this.colorScheme.getLegend().revalidate();
		this.colorScheme.getLegend().repaint();

		if ( updated )
		{
			ChangeListener[] listeners = colorScheme.getChangeListeners();
			ChangeEvent e = new ChangeEvent( colorScheme );

			for ( ChangeListener l: listeners )
			{
				l.stateChanged( e );
			}
		}
	}

	void setElementPainter( ElementPainter elementPainter )
	{
		this.elementPainter = elementPainter;
	}

	boolean setMaskedColumnIndices( TIntHashSet maskedColumnIndices )
	{
		// Returns true only when the current and the new set are both empty; any other combination
		// returns false.
		boolean ret = this.maskedColumnIndices.size() == 0 && maskedColumnIndices.size() == 0;
		this.maskedColumnIndices = maskedColumnIndices;

		return ret;
	}

	boolean setMaskedRowIndices( TIntHashSet maskedRowIndices )
	{
		boolean ret = this.maskedRowIndices.size() == 0 && maskedRowIndices.size() == 0;
		this.maskedRowIndices = maskedRowIndices;

		return ret;
	}

	void updateDataset()
	{
        // Re-reads the sorted, filtered dataset and keeps the current color scheme.
        dataset = project.getSortedFilteredDataset();

        elementPainter.setProject( project );
	}
}
