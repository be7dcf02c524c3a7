package beldetia.jchem.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.license.LicenseException;
import beldetia.util.ConnectionHandler;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Creating, listing and deleting structure tables with their property
 * table, on an embedded Derby database.
 */
public class TableInfoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ConnectionHandler ch;

    @Before
    public void open() throws Exception {
        ch = TestDatabase.open(tmp.getRoot());
    }

    @After
    public void close() throws Exception {
        TestDatabase.close(ch, tmp.getRoot());
    }

    @Test
    public void createListAndDeleteTablesOfEachType() throws Exception {
        DatabaseProperties dp = new DatabaseProperties(ch);
        assertNotNull(dp.getProperty("propertytable.identifier"));
        assertTrue(TableInfo.isTableExists(ch, dp.getCacheRegistrationTableName()));

        String[] names = {"mols", "rxns", "anys", "queries"};
        int[] types = {0, 1, 2, 4};
        String[] tables = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            tables[i] = TestDatabase.createTable(ch, names[i], types[i], false);
        }
        List<String> listed = dp.getStructureTableNames();
        assertEquals(names.length, listed.size());
        for (int i = 0; i < tables.length; i++) {
            assertTrue(listed.contains(tables[i]));
            assertEquals(types[i], dp.getTableType(tables[i]));
            assertTrue(TableInfo.isTableExists(ch, TableInfo.getLogTableName(tables[i])));
            assertEquals(0, RegenerationChecker.isRegenerationNeeded(tables[i], dp));
        }
        assertEquals(listed, DatabaseProperties.getExistingTables(ch));

        for (String t : tables) {
            TableInfo.deleteTable(ch, t);
            assertFalse(TableInfo.isTableExists(ch, t));
            assertFalse(TableInfo.isTableExists(ch, TableInfo.getLogTableName(t)));
        }
        assertTrue(dp.getStructureTableNames().isEmpty());
    }

    @Test
    public void deletingByUnqualifiedNameRemovesTheProperties() throws Exception {
        TestDatabase.createTable(ch, "plain", 0, false);
        TableInfo.deleteTable(ch, "plain");
        assertTrue(new DatabaseProperties(ch).getStructureTableNames().isEmpty());
    }

    @Test
    public void markushTableNeedsLicence() throws Exception {
        try {
            TestDatabase.createTable(ch, "markush", 3, false);
            fail("Markush table created without licence");
        } catch (LicenseException e) {
            // the licence check refuses
        }
        assertFalse(TableInfo.isTableExists(ch, "markush"));
        assertTrue(new DatabaseProperties(ch).getStructureTableNames().isEmpty());
    }

    @Test
    public void propertiesLongerThanTheValueColumnAreKept() throws Exception {
        DatabaseProperties dp = new DatabaseProperties(ch);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 100; i++) {
            sb.append("<step").append(i).append("/>");
        }
        dp.setTableProperty("APP.X", "standardizerConfig", sb.toString());
        assertEquals(sb.toString(), dp.getTableProperty("APP.X", "standardizerConfig"));
        dp.setTableProperty("APP.X", "standardizerConfig", "short");
        assertEquals("short", dp.getTableProperty("APP.X", "standardizerConfig"));
        dp.setTableProperty("APP.X", "standardizerConfig", null);
        assertEquals(null, dp.getTableProperty("APP.X", "standardizerConfig"));
    }
}
