package beldetia.jchem.gui;

import static org.junit.Assert.assertEquals;

import beldetia.common.util.IntVector;
import beldetia.formats.MolImporter;
import beldetia.jchem.db.TestDatabase;
import beldetia.jchem.db.UpdateHandler;
import beldetia.marvin.beans.MViewPane;
import beldetia.util.ConnectionHandler;

import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The result browser shows the structures of a table, which keeps molfiles compressed.
 */
public class ResultBrowserPanelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Object field(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void showsStoredMolfiles() throws Exception {
        showsHit(true);
    }

    /**
     * A static hit list, the one the single-argument constructor makes, is loaded as well.
     */
    @Test
    public void showsStaticHitList() throws Exception {
        showsHit(false);
    }

    private void showsHit(boolean dynamicHitList) throws Exception {
        ConnectionHandler ch = TestDatabase.open(tmp.getRoot());
        ResultBrowserPanel panel = null;
        try {
            String table = TestDatabase.createTable(ch, "mols", 0, false);
            UpdateHandler uh = new UpdateHandler(ch, UpdateHandler.INSERT, table, null);
            uh.setStructure(MolImporter.importMol("c1ccccc1O").toFormat("mol"));
            int id = uh.execute(true);
            uh.close();

            panel = new ResultBrowserPanel(ch, dynamicHitList);
            panel.setTableName(table);
            IntVector hits = new IntVector();
            hits.add(id);
            panel.setHits(hits);
            MViewPane view = (MViewPane) field(panel, ResultBrowserPanel.class, "mpan");
            String[] labels = (String[]) field(view, MViewPane.class, "labels");
            for (int i = 0; i < 100 && labels[0] == null; i++) {
                Thread.sleep(50);
            }
            assertEquals("ID: " + id, labels[0]);
        } finally {
            if (panel != null) {
                panel.close();
            }
            TestDatabase.close(ch, tmp.getRoot());
        }
    }
}
