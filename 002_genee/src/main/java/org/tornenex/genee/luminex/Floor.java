package org.tornenex.genee.luminex;

import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.matrix.Dataset;

/**
 * Raises, in place, every value of a dataset below the floor to the floor.
 */
public class Floor
{
	private Dataset dataset;
	private float floor;

	public Floor(final Dataset dataset,final float floor)
	{
		this.dataset=dataset;
		this.floor=floor;
	}

	public void execute()
	{
		for(int i=0,rows=dataset.getRowCount();i<rows;i++)
		{
			for(int j=0,cols=dataset.getColumnCount();j<cols;j++)
			{
				if(dataset.getValue(i,j)<floor)
					dataset.setValue(i,j,floor);
			}
		}
	}

	@Override
	public String toString()
	{
		return "Floor "+Formatter.format(floor);
	}
}
