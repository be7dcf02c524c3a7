/*
 * Reads cache registrations from a table named after a property table and turns each row into a
 * CacheRegistrationInfo. The constants hold column names and property keys used for cache
 * registration.
 */
package beldetia.jchem.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class CacheRegistrationBase {
    public static final String CACHE_ID_FIELD_NAME = "cache_id";
    public static final String CACHE_TIME_FIELD_NAME = "registration_time";
    public static final String CACHE_PROTECTED_FIELD_NAME = "is_protected";
    public static final int CACHE_ID_LENGTH = 32;
    
    public static final String CACHE_UPDATE_ID_FIELD_NAME = "update_id";
    public static final String CACHE_UPDATE_INFO_FIELD_NAME = "update_info";
    
    public static final String PROP_CACHE_REGISTRATION_TABLE_NAME = "cache.registration_table";
    public static final String PROP_CACHE_VALIDITY_TIMESTAMP = "cache.validity_timestamp";

    protected Connection con;
    protected String propertyTable;
    protected String cacheTable;
    
    public CacheRegistrationBase(Connection con, String propertyTable) throws SQLException {
        this.con = con;
        this.propertyTable = propertyTable;
        // The registration table name is the property table name plus "_CR", so "PROPS" gives
        // "PROPS_CR".
        this.cacheTable = propertyTable + "_CR";
    }

    public CacheRegistrationInfo[] getCacheRegistrationInfos() throws SQLException {
        List ret = new ArrayList();
        // The connection stays owned by the caller; only the statement and result set made here
        // are closed.
        Statement stmt = con.createStatement();
        try {
            String sqlCaches = "SELECT cache_id, is_protected, registration_time FROM " + cacheTable;
            ResultSet rs = stmt.executeQuery(sqlCaches);
            try {
                while (rs.next()) {
                    // Any nonzero is_protected value counts as protected, and registration_time is
                    // kept as its string form.
                    ret.add(new CacheRegistrationInfo(rs.getString(1), rs.getInt(2) != 0, rs.getString(3)));
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        // The list is copied into an array of exactly the row count, so an empty table yields an
        // empty array.
        CacheRegistrationInfo cri[] = new CacheRegistrationInfo[ret.size()];
        ret.toArray(cri);
        return cri;
    }
}
