/*
 * Callback that receives a single value of type T through setValue.
 */
package org.tornenex.genee.chart;

public interface ObjectSetter<T>
{
	public void setValue(T val);
}
