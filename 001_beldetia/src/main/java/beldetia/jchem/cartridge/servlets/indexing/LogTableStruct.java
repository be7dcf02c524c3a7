package beldetia.jchem.cartridge.servlets.indexing;

import beldetia.jchem.cartridge.ColumnDescriptor;

import java.sql.Types;

/**
 * The columns of the update log table of an index table, which tells the
 * structure caches of the JChem Servers which rows changed.
 */
public class LogTableStruct {

    public static final ColumnDescriptor[] columns = new ColumnDescriptor[] {
        new ColumnDescriptor("update_id", Types.NUMERIC, 10, null, true),
        new ColumnDescriptor("update_info", Types.VARCHAR, 120),
        new ColumnDescriptor("cache_id", Types.VARCHAR, 32)
    };

    private LogTableStruct() {
    }
}
