/*
 * Views one row of a Dataset as a FloatList. setIndex picks the row, and list positions are
 * columns, taken in order or through the columnIndices array. Reads and writes go straight to the
 * dataset.
 */
package org.tornenex.genee.matrix;

import org.tornenex.genee.io.util.ToStringUtil;

public class DatasetRowView extends AbstractDatasetView {
   /**
    * This constructor leaves the dataset null, so setDataset must be called before any read or
    * write.
    */
   public DatasetRowView() {}

   public DatasetRowView(Dataset dataset) {
      super(dataset);
   }

   public DatasetRowView(Dataset dataset,int[] columnIndices) {
      super(dataset,columnIndices);
   }
   
   public float getValue(int columnIndex) {
      return this.indices == null ? this.dataset.getValue(this.index, columnIndex) : this.dataset.getValue(this.index, this.indices[columnIndex]);
   }

   public int getIndex() {
      return this.index;
   }

   @Override
   public String getName(int index) {
      return ToStringUtil.toString(this.dataset.getRowMetadata(), index);
   }

   @Override
   public Object getObjectValue(int rowIndex,int seriesIndex) {
      // Here rowIndex is a position along the row, mapped to a column through indices when they
      // are set.
      return this.indices ==  null ? this.dataset.getObjectValue(this.index, rowIndex, seriesIndex) : this.dataset.getObjectValue(this.index, this.indices[rowIndex], seriesIndex);
   }

   @Override
   public void setValue(int columnIndex,float value) {
      if(this.indices == null) {
         this.dataset.setValue(this.index, columnIndex, value);
      } else {
         this.dataset.setValue(this.index, this.indices[columnIndex], value);
      }
   }

   @Override
   public FloatList setIndex(int index) {
      this.index = index;
      return this;
   }
   
   @Override
   public int size() {
      return this.indices == null ? this.dataset.getColumnCount() : this.indices.length;
   }
}
