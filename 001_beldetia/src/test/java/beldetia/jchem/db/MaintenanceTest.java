package beldetia.jchem.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.jchem.interop.InteropEval;
import beldetia.util.ConnectionHandler;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Upkeep of structure tables: Chemical Terms columns, recalculation,
 * molecular descriptor tables and the update check; and the evaluation of
 * Chemical Terms for the database functions.
 */
public class MaintenanceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ConnectionHandler ch;
    private String table;

    @Before
    public void open() throws Exception {
        ch = TestDatabase.open(tmp.getRoot());
        StructureTableOptions options = new StructureTableOptions();
        options.name = "mols";
        options.extraColumnDefinitions = ", rings INTEGER";
        Map<String, String> ct = new HashMap<String, String>();
        ct.put("rings", "matchCount(\"c1ccccc1\")");
        options.chemTermColsConfig = ct;
        TableInfo.createTable(ch, options);
        table = TableInfo.getTableNameWithSchema(ch.getConnection(), "mols");
        UpdateHandler uh = new UpdateHandler(ch, UpdateHandler.INSERT, table, null);
        for (String s : new String[] {"CCO", "c1ccccc1", "c1ccc2ccccc2c1"}) {
            uh.setStructure(s);
            uh.execute();
        }
        uh.close();
    }

    @After
    public void close() throws Exception {
        TestDatabase.close(ch, tmp.getRoot());
    }

    private List<String> column(String sql) throws Exception {
        List<String> values = new ArrayList<String>();
        Statement st = ch.getConnection().createStatement();
        ResultSet rs = st.executeQuery(sql);
        while (rs.next()) {
            values.add(rs.getString(1));
        }
        st.close();
        return values;
    }

    private void execute(String sql) throws Exception {
        Statement st = ch.getConnection().createStatement();
        st.executeUpdate(sql);
        st.close();
    }

    @Test
    public void chemicalTermsColumnsAreCalculatedAndRecalculated() throws Exception {
        assertArrayEquals(new String[] {"RINGS"}, new DatabaseProperties(ch).getChemTermColumns(table));
        assertEquals("[0, 1, 2]", column("SELECT rings FROM " + table + " ORDER BY cd_id").toString());
        execute("UPDATE " + table + " SET rings = NULL");
        assertTrue(UpdateHandler.recalculateCTColumns(ch, table, new String[] {"RINGS"}, null));
        assertEquals("[0, 1, 2]", column("SELECT rings FROM " + table + " ORDER BY cd_id").toString());
    }

    @Test
    public void tableRecalculationAndUpdateCheck() throws Exception {
        execute("UPDATE " + table + " SET cd_formula = NULL");
        assertTrue(UpdateHandler.recalculateTable(ch, table, false, null, null, null, null));
        assertEquals("[C2H6O, C6H6, C10H8]",
                column("SELECT cd_formula FROM " + table + " ORDER BY cd_id").toString());
        // a database made by this version needs no update
        assertNull(new Updater(ch).getNextUpdateInfo());
    }

    @Test
    public void tableRecalculationCoversChemicalTermsColumns() throws Exception {
        // the table manager's Recalculate: a table with an unchanged column configuration
        execute("UPDATE " + table + " SET rings = NULL");
        assertTrue(UpdateHandler.recalculateTable(ch, table, false, null, null, null, null));
        assertEquals("[0, 1, 2]", column("SELECT rings FROM " + table + " ORDER BY cd_id").toString());
    }

    @Test
    public void descriptorTablesFollowTheStructureTable() throws Exception {
        MDTableHandler mdth = new MDTableHandler(ch, table);
        mdth.createMDTable("cfp", "ChemicalFingerprint", null, "fingerprint");
        assertArrayEquals(new String[] {"cfp"}, mdth.getMolecularDescriptors());
        mdth.incRegenerateDescriptorTable("cfp");
        String mdTable = MDTableHandler.getMDTableName(table, "cfp");
        assertEquals("3", column("SELECT COUNT(*) FROM " + mdTable).get(0));
        assertTrue(mdth.isMDTableValid("cfp"));
        assertTrue(UpdateHandler.recalculateMDTables(ch, table, null));
        // a deleted structure takes its descriptor row with it
        UpdateHandler.deleteRow(ch, table, 1);
        assertEquals("2", column("SELECT COUNT(*) FROM " + mdTable).get(0));
        mdth.deleteMDTable("cfp");
        assertEquals(0, mdth.getMolecularDescriptors().length);
    }

    @Test
    public void descriptorRecalculationCoversStructuresAddedLater() throws Exception {
        // a descriptor not updated on insert has no rows for the structures imported after it
        MDTableHandler mdth = new MDTableHandler(ch, table);
        mdth.createMDTable("cfp", "ChemicalFingerprint", null, "fingerprint");
        mdth.incRegenerateDescriptorTable("cfp");
        UpdateHandler uh = new UpdateHandler(ch, UpdateHandler.INSERT, table, null);
        uh.setStructure("CCN");
        uh.execute();
        uh.close();
        assertTrue(UpdateHandler.recalculateMDTables(ch, table, null));
        assertEquals("4", column("SELECT COUNT(*) FROM " + MDTableHandler.getMDTableName(table, "cfp")).get(0));
    }

    @Test
    public void chemicalTermsOfTheDatabaseFunctions() throws Exception {
        InteropEval eval = new InteropEval();
        assertEquals("2", eval.evaluate("c1ccc2ccccc2c1", null, "matchCount(\"c1ccccc1\")",
                null, false, true));
        assertEquals("1", eval.evaluate("CCO", null, "match(\"[#8]\")", null, false, true));
    }
}
