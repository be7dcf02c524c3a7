package org.tornenex.genee.luminex;

import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.matrix.Dataset;

/**
 * Lowers, in place, every value of a dataset above the ceiling to the ceiling.
 */
public class Ceiling
{
	private Dataset dataset;
	private float ceiling;

	public Ceiling(final Dataset dataset,final float ceiling)
	{
		this.dataset=dataset;
		this.ceiling=ceiling;
	}

	public void execute()
	{
		for(int i=0,rows=dataset.getRowCount();i<rows;i++)
		{
			for(int j=0,cols=dataset.getColumnCount();j<cols;j++)
			{
				if(dataset.getValue(i,j)>ceiling)
					dataset.setValue(i,j,ceiling);
			}
		}
	}

	@Override
	public String toString()
	{
		return "Ceiling "+Formatter.format(ceiling);
	}
}
