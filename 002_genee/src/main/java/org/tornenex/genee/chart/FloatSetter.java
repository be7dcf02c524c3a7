/*
 * Callback that receives a single float value.
 */
package org.tornenex.genee.chart;

public interface FloatSetter {
  public void setValue(float value);
}
