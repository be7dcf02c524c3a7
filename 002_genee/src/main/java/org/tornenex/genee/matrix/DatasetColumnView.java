/*
 * Views one column of a Dataset as a FloatList. setIndex picks the column, and list positions are
 * rows, taken in order or through the rowIndices array. Reads and writes go straight to the
 * dataset, so the view holds no copy and one view can be moved between columns.
 */
package org.tornenex.genee.matrix;

import org.tornenex.genee.io.util.ToStringUtil;

public class DatasetColumnView extends AbstractDatasetView {
      
   public DatasetColumnView(Dataset dataset) {
      super(dataset);
   }

   public DatasetColumnView(Dataset dataset,int[] rowIndices) {
      super(dataset,rowIndices);
   }
   
   @Override
   public float getValue(int rowIndex) {
      // Example: with indices {4, 7}, getValue(1) reads row 7 of the current column.
      return this.indices == null ? this.dataset.getValue(rowIndex, this.index) : this.dataset.getValue(this.indices[rowIndex], this.index);
   }

   @Override
   public Object getObjectValue(int rowIndex,int seriesIndex) {
      return this.indices == null ? this.dataset.getObjectValue(rowIndex, this.index, seriesIndex) : this.dataset.getObjectValue(this.indices[rowIndex], this.index, seriesIndex);
   }
   
   public int getIndex() {
      return this.index;
   }

   @Override
   public String getName(int index) {
      // The parameter, not the view's own column index, selects the column whose metadata is
      // formatted.
      return ToStringUtil.toString(this.dataset.getColumnMetadata(), index);
   }
   
   @Override
   public void setValue(int rowIndex,float value) {
      // Writes go through the generic Dataset interface.
      Dataset d = this.dataset; 
      if(this.indices == null) {
         d.setValue(rowIndex, this.index, value);
      } else {
         d.setValue(this.indices[rowIndex], this.index, value);
      }
   }

   @Override
   public FloatList setIndex(int index) {
      this.index = index;
      return this;
   }
   
   @Override
   public int size() {
      return this.indices == null ? this.dataset.getRowCount() : this.indices.length;
   }
}
