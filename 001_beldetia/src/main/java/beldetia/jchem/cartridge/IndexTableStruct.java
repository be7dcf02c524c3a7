/*
 * Holds the fixed list of extra column descriptors and, for each table type, which of them that
 * type's index table uses. getMiscColumnDefs finds the row whose first element is the requested
 * type and returns the descriptors named by the row's remaining indices.
 */
package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.util.JCartLogger;

import java.sql.Types;

public class IndexTableStruct {

  /** logger for IndexTableStruct */
  private static JCartLogger logger = JCartLogger
      .getLogger(IndexTableStruct.class);

  /**
   * Positions 0 to 9 are the indices used in MISC_COLS_BY_TABLETYPE, so reordering this array
   * changes every table type.
   */
  public static final ColumnDescriptor[] ALL_MISC_COLUMNS = new ColumnDescriptor[] {
  new ColumnDescriptor("cd_markush", Types.BLOB), // 0
      new ColumnDescriptor("cd_smarts", Types.BLOB), // 1
      new ColumnDescriptor("cd_smiles", Types.VARCHAR, 1000), // 2
      new ColumnDescriptor("cd_formula", Types.VARCHAR, 4000), // 3
      new ColumnDescriptor("cd_sortable_formula", Types.VARCHAR, 4000), // 4
      new ColumnDescriptor("cd_molweight", Types.FLOAT), // 5
      new ColumnDescriptor("cd_hash", Types.NUMERIC, 10, null, true), // 6
      new ColumnDescriptor("cd_flags", Types.VARCHAR, 20), // 7
      new ColumnDescriptor("cd_pre_calculated", Types.NUMERIC, 1), // 8
      new ColumnDescriptor("cd_timestamp", Types.DATE) // 9
  };

  // The first element of each row is the table type, the rest are indices into ALL_MISC_COLUMNS.
  public static final int[][] MISC_COLS_BY_TABLETYPE = {
      { 2, 2, 3, 4, 5, 6, 7, 8 },
      { 0, 0, 2, 3, 4, 5, 6, 7, 8 },
      { 1, 1, 2, 3, 4, 5, 6, 7, 8 },
      { 3, 0, 2, 3, 4, 5, 6, 7, 8, 9 },
      { 4, 1, 3, 4, 5, 6, 7, 8 },
  };

  /**
   * @return the misc column definitions of the given table type.
   */
  public static ColumnDescriptor[] getMiscColumnDefs(int tableType) {
    // Linear search on each row's first element. Type 4 matches {4, 1, 3, 4, 5, 6, 7, 8} and
    // yields cd_smarts, cd_formula, cd_sortable_formula, cd_molweight, cd_hash, cd_flags and
    // cd_pre_calculated. The returned array is new, but its elements are the shared descriptors
    // from ALL_MISC_COLUMNS.
    for (int i = 0; i < MISC_COLS_BY_TABLETYPE.length; i++) {
      int[] colDefIndices = MISC_COLS_BY_TABLETYPE[i];
      if (colDefIndices[0] == tableType) {
        ColumnDescriptor[] colDefs = new ColumnDescriptor[colDefIndices.length - 1];
        for (int j = 1; j < colDefIndices.length; j++) {
          int colDefIndex = colDefIndices[j];
          colDefs[j - 1] = ALL_MISC_COLUMNS[colDefIndex];
        }
        return colDefs;
      }
    }
    // Reached for any type that no row lists first; valid types are 0 to 4.
    throw new IllegalArgumentException("Unknown table type: " + tableType);
  }

}
