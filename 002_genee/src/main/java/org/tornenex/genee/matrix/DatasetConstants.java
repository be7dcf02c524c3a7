/*
 * Holds string keys shared by the dataset code for metadata vectors, data entries and series. ID
 * is the one CombinedRowsDatasetView uses to find or create the row identifier vector.
 */
package org.tornenex.genee.matrix;

public final class DatasetConstants {
   public static final String ABSENT_PRESENT_CALLS_DATA_KEY = "A-P calls";
   public static final String ARRAY_ID_COLUMN_METADATA_KEY  = "array id";
   public static final String ID                            = "id";
   public static final String DESCRIPTION_METADATA_KEY      = "Description";
   public static final String FILE_METADATA_KEY             = "File";
   public static final String GENE_ID_ROW_METADATA_KEY      = "gene id";
   public static final String PLATE_COLUMN_METADATA_KEY     = "plate column";
   public static final String PLATE_METADATA_KEY            = "plate";
   public static final String PLATE_ROW_METADATA_KEY        = "plate row";
   public static final String STD_ERROR_SERIES_KEY          = "Standard Error";
   public static final String PLATE_INFO_SERIES_KEY         = "Source";

   /**
    * The private constructor keeps this constants-only class from being instantiated from outside.
    */
   private DatasetConstants() {}
}
