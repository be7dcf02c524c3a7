package beldetia.jchem.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Importing a structure file into a table, exporting the table, and
 * inserting, updating and deleting single rows.
 */
public class ImportExportTest {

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

    private File sdf() throws Exception {
        File f = new File(tmp.getRoot(), "molecules.sdf");
        InputStream is = getClass().getResourceAsStream("molecules.sdf");
        OutputStream os = new FileOutputStream(f);
        byte[] buf = new byte[4096];
        for (int n; (n = is.read(buf)) > 0;) {
            os.write(buf, 0, n);
        }
        os.close();
        is.close();
        return f;
    }

    private static int importFile(ConnectionHandler ch, String table, File f) throws Exception {
        Importer importer = new Importer();
        importer.setConnectionHandler(ch);
        importer.setTableName(table);
        importer.setInput(f);
        importer.init();
        return importer.importMols();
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

    @Test
    public void importWithDuplicateFilteringAndExport() throws Exception {
        String table = TestDatabase.createTable(ch, "mols", 0, true);
        assertEquals(4, importFile(ch, table, sdf()));
        // the data field NAME fills the column of that name
        List<String> names = column("SELECT name FROM " + table + " ORDER BY cd_id");
        assertEquals("[ethanol, benzene, toluene, phenol]", names.toString());
        // importing again adds nothing: every structure is a duplicate
        assertEquals(0, importFile(ch, table, sdf()));
        assertEquals("4", column("SELECT COUNT(*) FROM " + table).get(0));

        TableInfo info = TableInfo.getTableInfo(ch, new Properties(), table);
        info.autoConnectFieldsForExport();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SQLToFileHandler exporter = new SQLToFileHandler(ch, table, out, info, 2, "", "\n");
        assertEquals(4, exporter.getResultSize());
        int written = 0;
        while (exporter.writeNext()) {
            written++;
        }
        exporter.close();
        assertEquals(4, written);
        MolImporter mi = new MolImporter(new ByteArrayInputStream(out.toByteArray()));
        List<String> exported = new ArrayList<String>();
        for (Molecule m; (m = mi.read()) != null;) {
            exported.add(m.getProperty("NAME"));
            assertTrue(m.getAtomCount() > 0);
        }
        mi.close();
        assertEquals(names, exported);
    }

    @Test
    public void importOnAConnectionWithoutAutoCommitCommitsTheLastRows() throws Exception {
        String table = TestDatabase.createTable(ch, "mols", 0, false);
        ch.getConnection().setAutoCommit(false);
        assertEquals(5, importFile(ch, table, sdf()));
        ch.getConnection().rollback();
        ch.getConnection().setAutoCommit(true);
        assertEquals("5", column("SELECT COUNT(*) FROM " + table).get(0));
    }

    @Test
    public void insertUpdateAndDeleteRows() throws Exception {
        String table = TestDatabase.createTable(ch, "singles", 0, false);
        UpdateHandler uh = new UpdateHandler(ch, UpdateHandler.INSERT, table, "name");
        uh.setStructure("CCN");
        uh.setValueForAdditionalColumn(1, "ethylamine");
        int id = uh.execute(true);
        uh.setStructure("c1ccccc1");
        uh.setValueForAdditionalColumn(1, "benzene");
        int id2 = uh.execute(true);
        uh.close();
        assertTrue(id > 0 && id2 > id);
        assertEquals("[C2H7N, C6H6]",
                column("SELECT cd_formula FROM " + table + " ORDER BY cd_id").toString());

        uh = new UpdateHandler(ch, UpdateHandler.UPDATE, table, "name");
        uh.setID(id);
        uh.setStructure("CCO");
        uh.setValueForAdditionalColumn(1, "ethanol");
        uh.execute();
        uh.close();
        assertEquals("C2H6O", column("SELECT cd_formula FROM " + table + " WHERE cd_id = " + id)
                .get(0));

        UpdateHandler.deleteRow(ch, table, id2);
        assertEquals("[ethanol]", column("SELECT name FROM " + table).toString());
    }

    /** A handler set up again by init fills its additional column once. */
    @Test
    public void initAgainKeepsEachAdditionalColumnOnce() throws Exception {
        String table = TestDatabase.createTable(ch, "again", 0, false);
        UpdateHandler uh = new UpdateHandler(ch, UpdateHandler.INSERT, table, "name");
        uh.init(ch, UpdateHandler.INSERT, table, "name");
        uh.setStructure("CCN");
        uh.setValueForAdditionalColumn(1, "ethylamine");
        uh.execute();
        uh.close();
        assertEquals("[ethylamine]", column("SELECT name FROM " + table).toString());
    }

    @Test
    public void queryTableStoresTheFormulaOfAnAromaticQuery() throws Exception {
        String table = TestDatabase.createTable(ch, "queries", 4, false);
        UpdateHandler uh = new UpdateHandler(ch, UpdateHandler.INSERT, table, null);
        uh.setStructure("Cc1ccccc1");
        uh.execute();
        uh.close();
        assertEquals("[C7H8]", column("SELECT cd_formula FROM " + table).toString());
    }
}
