package beldetia.jchem.cartridge.servlets.indexing;

import beldetia.jchem.db.MDTableHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The definition of a molecular descriptor of an index (name, type,
 * settings, comment) or of a screening configuration of a descriptor (name,
 * settings).
 */
public class MdParams {

    private final String name;
    private final String type;
    private final String settings;
    private final String comment;

    public MdParams(String name, String type, String settings, String comment) {
        this.name = name;
        this.type = type;
        this.settings = settings;
        this.comment = comment;
    }

    /**
     * The descriptor of the given short name (e.g. MSCR) with its default settings.
     */
    public static MdParams createDefaultMdConf(String mdName) {
        return new MdParams(mdName, mdName, "", "Default " + mdName + " descriptor");
    }

    /**
     * Reads definitions from a query, or from the rows of a table given by its
     * name: descriptors from the columns (name, type, settings, comment),
     * configurations from (name, settings).
     *
     * @param descriptors whether the rows define descriptors (or configurations)
     */
    public static MdParams[] extractInstanceArray(Connection conn, String definitionLocator, boolean descriptors)
            throws SQLException {
        String sql = definitionLocator.trim();
        if (!sql.toLowerCase().startsWith("select ")) {
            sql = "select * from " + sql;
        }
        List<MdParams> l = new ArrayList<MdParams>();
        Statement stmt = conn.createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {
                if (descriptors) {
                    l.add(new MdParams(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)));
                } else {
                    l.add(new MdParams(rs.getString(1), null, rs.getString(2), null));
                }
            }
        } finally {
            stmt.close();
        }
        return l.toArray(new MdParams[l.size()]);
    }

    /**
     * Creates the table of this descriptor, updated on every insert.
     */
    public void createMdTable(MDTableHandler mdTableHandler) throws SQLException {
        mdTableHandler.createMDTable(name, type, settings, comment, true);
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getSettings() {
        return settings;
    }

    public String getComment() {
        return comment;
    }
}
