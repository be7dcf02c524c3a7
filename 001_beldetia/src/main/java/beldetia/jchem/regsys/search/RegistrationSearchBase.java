package beldetia.jchem.regsys.search;

import beldetia.formats.MolFormatException;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.PropertyNotSetException;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Helpers for subclasses that query JChem structure tables; ch must be set before either method is
 * used.
 */
public abstract class RegistrationSearchBase {

    protected ConnectionHandler ch;

    /**
     * Searches the <code>tableName</code> structure table for <code>mol</code> and returns the matching IDs.
     */
    protected int[] idsInDatabase(Molecule mol, String tableName, String whereConstraint)
            throws MolFormatException, DatabaseSearchException, SQLException, IOException,
                   PropertyNotSetException {
        JChemSearch s = new JChemSearch();
        s.setQueryStructure(mol);
        s.setConnectionHandler(ch);
        s.setStructureTable(tableName);
        JChemSearchOptions so = new JChemSearchOptions(SearchConstants.DUPLICATE);
        // The constraint is appended after the table name as given, so it must carry its own
        // keyword, e.g. "WHERE ...". Null means no filter.
        if (whereConstraint != null)
            so.setFilterQuery("SELECT CD_ID FROM " + tableName + " " + whereConstraint);

        s.setSearchOptions(so);
        s.setRunMode(JChemSearch.RUN_MODE_SYNCH_COMPLETE);
        s.run();

        return s.getResults();
    }

    /**
     * Insert a new row into a component table
     *
     * @param cmpdID        the external identifier of the compound
     * @param strID         the external identifier of the component structure
     * @param type          the type of the component, can be null
     * @param componentType the role of the component in the compound
     * @param pctg          the percentage of the component in the compound
     * @param tableName     the table in which the insertion is done
     */
    protected void insertIntoComponents(int cmpdID,
                                        int strID,
                                        String type,
                                        String componentType,
                                        float pctg,
                                        String tableName)
            throws SQLException {
        // Values are positional. The ID comes from the sequence named tableName_SEQ, which must
        // exist. Six values are inserted when type is given and five when it is null.
        String query = "INSERT INTO " + tableName + " VALUES(" + tableName + "_SEQ.NEXTVAL, " + cmpdID + ", " + strID + ", ";
        if (type != null) query += "?, ";
        query += "?, " + pctg + ")";
        PreparedStatement st = ch.getConnection().prepareStatement(query);
        try {
        // Placeholders are numbered in order: with a type, type is 1 and componentType is 2;
        // without one, componentType is 1.
        int parameterIndex = 1;
        if (type != null) st.setString(parameterIndex++, type);
        st.setString(parameterIndex, componentType);
        st.executeQuery();
        } finally {
            st.close();
        }
    }
}
