/*
 * Base for a FloatList that looks into one line of a Dataset. A subclass picks the row or column
 * through setIndex and reads it through getValue. The dataset and indices are held by reference
 * and can be swapped with the setters. toString walks size() and getValue to print the values
 * tab-separated.
 */
package org.tornenex.genee.matrix;

import org.tornenex.genee.io.util.Formatter;

public abstract class AbstractDatasetView implements FloatList {
   protected Dataset dataset;
   protected int     index;
   /**
    * When null, every dataset position is visible in order. Otherwise list position i maps to
    * indices[i], and the list's size is the array's length.
    */
   protected int[]   indices;

   public AbstractDatasetView() {}

   public AbstractDatasetView(Dataset dataset) {
      this.dataset = dataset;
   }

   public AbstractDatasetView(Dataset dataset,int[] indices) {
      this.dataset = dataset;
      this.indices = indices;
   }

   public Dataset getDataset() {
      return this.dataset;
   }

   public abstract int getIndex();

   public int[] getIndices() {
      return this.indices;
   }

   public abstract String getName(int index);

   public abstract Object getObjectValue(int rowIndex,int seriesIndex);

   public void setDataset(Dataset dataset) {
      this.dataset = dataset;
   }

   public abstract FloatList setIndex(int index);

   public void setIndices(int[] indices) {
      this.indices = indices;
   }

   public String toString() {
      StringBuilder buf = new StringBuilder();
      int size = this.size();
      for(int i = 0; i < size; ++i) {
         if (i > 0) {
            buf.append("\t");
         }
         buf.append(Formatter.format(this.getValue(i)));
      }
      return buf.toString();
   }
}
