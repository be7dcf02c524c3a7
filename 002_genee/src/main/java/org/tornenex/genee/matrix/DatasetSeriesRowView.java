/*
 * A row view that reads each cell from a chosen series. The series can be changed with
 * setSeriesIndex, so one view can step through the series.
 */
package org.tornenex.genee.matrix;

public class DatasetSeriesRowView extends DatasetRowView {
   private int seriesIndex;

   public DatasetSeriesRowView(Dataset dataset,int[] columnIndices,int seriesIndex) {
      super(dataset,columnIndices);
      this.seriesIndex = seriesIndex;
   }
   
   @Override
   public float getValue(int columnIndex) {
      Number d = (Number)(this.indices == null ? this.dataset.getObjectValue(this.index, columnIndex, this.seriesIndex) : this.dataset.getObjectValue(this.index, this.indices[columnIndex], this.seriesIndex));
      // A null cell reads as NaN. A value that is not a Number throws ClassCastException.
      return d == null ? Float.NaN : d.floatValue();
   }

   public int getSeriesIndex() {
      return this.seriesIndex;
   }

   public void setSeriesIndex(int seriesIndex) {
      this.seriesIndex = seriesIndex;
   }
}
