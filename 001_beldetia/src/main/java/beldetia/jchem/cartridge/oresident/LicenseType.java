/*
 * Fetches license records from the admin server over RMI and hands them to the database as an
 * array of SQL objects. getLicenses first checks that the real user is the cartridge owner. It
 * then calls getLicensesByType, which looks up "AdminServer" through RmiDirectory and turns each
 * row map into a LicenseType. Each LicenseType becomes a STRUCT, and the STRUCTs are wrapped in an
 * ARRAY. The class also implements SQLData, so the driver can read and write the same eight string
 * attributes directly.
 */
package beldetia.jchem.cartridge.oresident;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.rmi.Admin;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;

import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;
import java.util.ArrayList;
import java.util.Map;

import oracle.sql.ARRAY;
import oracle.sql.STRUCT;

/**
 * This is the class for nested tables containing licensing records.
 */
public class LicenseType implements SQLData {

    /**
     * SQL object type built for each record; the attribute order in convertToStruct must match
     * this type's declaration.
     */
    private static final String LICENSETYPE_TYPE_NAME  = "LICENSE_RECORD";

    private static final String LICENSETYPE_TABLE_TYPE_NAME
        = "LICENSE_TABLE";

    /** Internal, used by oracle */
    private String sql_type;

    /**
     * convertToStruct, readSQL and writeSQL all use these eight fields in this same order;
     * reordering any one of them shifts every attribute after it.
     */
    private String software;
    private String license_term;
    private String licensee;
    private String licensed_unit_count;
    private String expiration_date;
    private String support_expiration_date;
    private String license_comment;
    private String restrictions;

    private static STRUCT convertToStruct(LicenseType lt) throws Exception {
        return JFunctions.createSqlStruct(
            LICENSETYPE_TYPE_NAME,
            new Object[] {
                lt.software,
                lt.license_term,
                lt.licensee,
                lt.licensed_unit_count,
                lt.expiration_date,
                lt.support_expiration_date,
                lt.license_comment,
                lt.restrictions
            }
        );
    }

    /**
     * Converts the handler result to the corresponding LicenseType array
     */
    private static LicenseType[] convertFromHandler(ArrayList licenses) {
        // A null list gives a null array, and an empty list gives an empty array.
        if (licenses == null) {
            return null;
        }

        final LicenseType[] licenseType = new LicenseType[licenses.size()];

        Map licenseRow;

        // Each element is cast to a Map keyed by human-readable labels. A missing label leaves its
        // field null, and a non-String value throws ClassCastException.
        for (int i = 0; i < licenses.size(); ++i) {
            licenseRow = (Map)licenses.get(i);

            licenseType[i] = new LicenseType();
            licenseType[i].software = (String)licenseRow.get("Software");
            licenseType[i].license_term = (String)licenseRow.get("License Term");
            licenseType[i].licensee = (String)licenseRow.get("Licensee");
            // The unit count is taken from the "Number of users" entry and kept as a string, not
            // parsed.
            licenseType[i].licensed_unit_count
                = ((String)licenseRow.get("Number of users"));
            licenseType[i].expiration_date
                = (String)licenseRow.get("Expiration Date");
            licenseType[i].support_expiration_date
                = (String)licenseRow.get("Support Expiration Date");
            licenseType[i].license_comment = (String)licenseRow.get("Comment");
            licenseType[i].restrictions = (String)licenseRow.get("Restrictions");
        }

        return licenseType;
    }

    /**
     * Returns the license information about the JChemCartridge.
     *
     * @return LicenseType[] Array of licenses.
     */
    public static LicenseType[] getLicensesByType() throws Exception {
        final Admin admin = (Admin)RmiDirectory.instance().getServer("AdminServer");

        // Both query arguments are null, and only the licenseMapList of the reply is used.
        return convertFromHandler(
            admin.getLicenses(null, null).licenseMapList
        );
    }

    /**
     * Returns the license information about the JChemCartridge. Only the
     * JChem Cartridge owner may call it.
     *
     * @return ARRAY Array of license records.
     */
    public static ARRAY getLicenses() throws Exception {
        // Plain String.equals, so the owner and real user names must match exactly, including
        // case; the check runs before any RMI call is made.
        if (!JavaStoredProcSession.getCurrent().getJccOwner().equals(
                 JavaStoredProcSession.getCurrent().getRealUser()
             )) {
            throw new Exception(
                "Only the JChem Cartridge owner will be allowed "
                    + "to use this function."
            );
        }

        LicenseType[] lt = getLicensesByType();

        final STRUCT[] structArray = new STRUCT[lt.length];

        // One STRUCT is built per record, keeping the order returned by the admin server.
        for (int i = 0; i < lt.length; ++i) {
            structArray[i] = convertToStruct(lt[i]);
        }

        return
            JFunctions.convertToARRAY(structArray, LICENSETYPE_TABLE_TYPE_NAME);
    }

    public String getSQLTypeName() throws SQLException {
        return sql_type;
    }

    public void readSQL(SQLInput stream, String typeName) throws SQLException {
        // Stores the type name so getSQLTypeName returns it; it stays null until the driver calls
        // readSQL.
        sql_type = typeName;

        software = stream.readString();
        license_term = stream.readString();
        licensee = stream.readString();
        licensed_unit_count = stream.readString();
        expiration_date = stream.readString();
        support_expiration_date = stream.readString();
        license_comment = stream.readString();
        restrictions = stream.readString();
    }

    public void writeSQL(SQLOutput stream) throws SQLException {
        stream.writeString(software);
        stream.writeString(license_term);
        stream.writeString(licensee);
        stream.writeString(licensed_unit_count);
        stream.writeString(expiration_date);
        stream.writeString(support_expiration_date);
        stream.writeString(license_comment);
        stream.writeString(restrictions);
    }
}
