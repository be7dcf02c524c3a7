/*
 * Implemented by any object that can hand out a Dataset on request.
 */
package org.tornenex.genee.matrix;

public interface DatasetSupplier {
   public Dataset getDataset();
}
