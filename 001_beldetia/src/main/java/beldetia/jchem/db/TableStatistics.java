package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Printable statistics of a structure table (or cartridge index table): its
 * size, structure type, fingerprint settings, Chemical Terms columns and
 * molecular descriptors.
 */
public class TableStatistics {

    private final boolean indexTable;

    public TableStatistics(boolean indexTable) {
        this.indexTable = indexTable;
    }

    public String getPrintableStats(ConnectionHandler ch, String tableName) throws SQLException {
        DatabaseProperties dbProps = new DatabaseProperties(ch, indexTable);
        StringBuilder sb = new StringBuilder();
        sb.append("Table: ").append(tableName).append('\n');
        PreparedStatement ps = ch.getConnection().prepareStatement("SELECT COUNT(*) FROM " + tableName);
        try {
            ResultSet rs = ps.executeQuery();
            rs.next();
            sb.append("Number of rows: ").append(rs.getInt(1)).append('\n');
        } finally {
            ps.close();
        }
        appendProperty(sb, dbProps, tableName, "Table type", "tableType");
        appendProperty(sb, dbProps, tableName, "Fingerprint bits", "fingerprint.numberOfBits");
        appendProperty(sb, dbProps, tableName, "Fingerprint bits per pattern", "fingerprint.numberOfOnes");
        appendProperty(sb, dbProps, tableName, "Fingerprint pattern length", "fingerprint.numberOfEdges");
        appendProperty(sb, dbProps, tableName, "Standardizer configuration", "standardizerConfig");
        String[] ctCols = dbProps.getChemTermColumns(tableName);
        sb.append("Chemical Terms columns: ").append(ctCols.length).append('\n');
        for (String col : ctCols) {
            sb.append("  ").append(col).append(": ").append(dbProps.getChemTermForColumn(tableName, col)).append('\n');
        }
        String[] mds = dbProps.getMolecularDescriptors(tableName);
        sb.append("Molecular descriptors: ").append(mds.length).append('\n');
        for (String md : mds) {
            sb.append("  ").append(md).append('\n');
        }
        return sb.toString();
    }

    private static void appendProperty(StringBuilder sb, DatabaseProperties dbProps, String tableName, String label,
            String key) throws SQLException {
        String value = dbProps.getTableProperty(tableName, key);
        sb.append(label).append(": ").append(value == null ? "-" : value).append('\n');
    }
}
