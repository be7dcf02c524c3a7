package beldetia.jchem.cartridge.servlets.indexing;

import beldetia.jchem.cartridge.ColumnDescriptor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Brings the columns of an existing table to a new definition.
 */
public class TableStructChangeSupport {

    private TableStructChangeSupport() {
    }

    /**
     * The columns of a table as the data dictionary describes them.
     */
    public static List<ColumnDescriptor> getActualColDefList(Connection conn, String owner, String tableName)
            throws SQLException {
        List<ColumnDescriptor> l = new ArrayList<ColumnDescriptor>();
        String sql = "select column_name, data_type, data_precision, data_length, data_default, nullable"
            + " from all_tab_columns where owner = ? and table_name = ? order by column_id";
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            ps.setString(1, owner.toUpperCase());
            ps.setString(2, tableName.toUpperCase());
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                l.add(new ColumnDescriptor(rs));
            }
        } finally {
            ps.close();
        }
        return l;
    }

    /**
     * The statements adding the missing columns and changing the columns
     * defined otherwise; columns not in the new definition are kept.
     */
    public static List<String> getRestructuringSqls(String tableQName, List<ColumnDescriptor> actualCols,
            ColumnDescriptor[] newCols) {
        List<String> sqls = new ArrayList<String>();
        for (ColumnDescriptor newCol : newCols) {
            int ix = actualCols.indexOf(newCol);
            if (ix == -1) {
                sqls.add("ALTER TABLE " + tableQName + " ADD (" + newCol + ")");
            } else if (!actualCols.get(ix).isSame(newCol)) {
                sqls.add("ALTER TABLE " + tableQName + " MODIFY (" + newCol + ")");
            }
        }
        return sqls;
    }
}
