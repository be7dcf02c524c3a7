/*
 * A column view whose getValue reads the chosen series through getObjectValue and converts it to
 * float, for datasets holding several series per cell.
 */
package org.tornenex.genee.matrix;

public class DatasetSeriesColumnView extends DatasetColumnView {
   private int seriesIndex;

   public DatasetSeriesColumnView(Dataset dataset,int[] rowIndices,int seriesIndex) {
      super(dataset, rowIndices);
      this.seriesIndex = seriesIndex;
   }
   
   public float getValue(int rowIndex) {
      Number d = (Number)(this.indices == null ? this.dataset.getObjectValue(rowIndex, this.index, this.seriesIndex) : this.dataset.getObjectValue(this.indices[rowIndex], this.index, this.seriesIndex));
      // A null cell reads as NaN. A value that is not a Number throws ClassCastException at the
      // cast.
      return d == null ? Float.NaN : d.floatValue();
   }
}
