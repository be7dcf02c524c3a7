/*
 * Marker value that prints as "None" and equals every other instance of its class.
 */
package org.tornenex.genee.chart;

public class NoneComboBoxItem
{
	public boolean equals(Object obj)
	{
		return obj instanceof NoneComboBoxItem;
	}

	public int hashCode() {
		return 1;
	}

	public String toString()
	{
		return "None";
	}
}
