/*
 * Draws the straight line y = slope·x + b from xmin to xmax as a chart overlay, mapping data
 * coordinates to pixels through the supplied CoordinateMapper. The slope starts as NaN, so nothing
 * is drawn until setData has been called. Drawing is also skipped while the overlay is hidden.
 */
package org.tornenex.genee.chart;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.GeneralPath;

import org.tornenex.genee.heatmap.CoordinateMapper;

public class RegressionOverlay implements ChartOverlay
{
	private float slope;
	private float b;
	private float xmax;
	private float xmin;
	private Paint paint;
	private boolean visible;

	public RegressionOverlay()
	{
		slope=Float.NaN;
		paint=Color.GRAY;
		visible=true;
	}

	private static int STEPS=10;

	@Override
	public void paint(Graphics2D g2, GENEEChart chartPanel, CoordinateMapper cm)
	{
		if (!Float.isNaN(slope) && visible)
		{
			g2.setPaint(paint);

			// The line is built from STEPS segments through STEPS+1 points. For example, xmin 0
			// and xmax 10 give a step of 1, with points at x = 0, 1, …, 10.
			float step=(xmax-xmin)/STEPS;
			float y;
			float x=xmin;
			GeneralPath gp=new GeneralPath();
			for (int i=0; i<=STEPS; i++)
			{
				y=slope*x+b;
				// The first point starts the path and each later point extends it.
				if (i==0)
					gp.moveTo(cm.xToPix(x), cm.yToPix(y));
				else
					gp.lineTo(cm.xToPix(x), cm.yToPix(y));
				x+=step;
			}
			g2.draw(gp);
		}
	}

	public void setData(float slope, float b, float xmin, float xmax)
	{
		this.slope = slope;
		this.b = b;
		this.xmax = xmax;
		this.xmin = xmin;
	}

	public void setPaint(Paint p)
	{
		this.paint = p;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}
}
