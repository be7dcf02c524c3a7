package beldetia.jchem.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.TransferDialogData;
import beldetia.util.DotfileUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The table manager window and its dialogs (needs a display).
 */
public class JChemFrameTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void display() {
        assumeFalse(GraphicsEnvironment.isHeadless());
        System.setProperty(DotfileUtil.DOTDIR_PROPERTY, tmp.getRoot().getPath());
    }

    @After
    public void clearDotDir() {
        System.clearProperty(DotfileUtil.DOTDIR_PROPERTY);
    }

    private static void collect(Component c, Class<?> type, List<Component> out) {
        if (type.isInstance(c)) {
            out.add(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                collect(child, type, out);
            }
        }
    }

    @Test
    public void windowOffersTheToolsOnTheDefaultDatabase() {
        JChemFrame frame = new JChemFrame();
        try {
            List<Component> buttons = new ArrayList<Component>();
            collect(frame.getContentPane(), JButton.class, buttons);
            assertEquals(7, buttons.size());
            for (Component b : buttons) {
                assertNotNull(((AbstractButton) b).getIcon());
            }
            assertEquals(2, frame.getJMenuBar().getMenuCount());
            assertTrue(frame.getSettings().getProperty("connection.jdbcUrl").startsWith("jdbc:derby:"));
            assertNull(frame.getConnection());
        } finally {
            frame.dispose();
        }
    }

    @Test
    public void createDialogGivesTheTableOptions() {
        TableCreateDialog d = new TableCreateDialog(null, false, null);
        ((JTextField) JChemFrame.getComponentByName(d, "TableNameTextField")).setText("rxns");
        ((JComboBox) JChemFrame.getComponentByName(d, "TableTypeComboBox")).setSelectedIndex(1);
        ((JButton) JChemFrame.getComponentByName(d, "CreateButton")).doClick();
        StructureTableOptions options = d.getData();
        assertEquals("rxns", options.name);
        assertEquals(1, options.tableType);
        assertEquals(StructureTableOptions.FP_DEFAULT_BITS_PER_PATTERN[1], options.fp_numberOfOnes);
        assertNull(options.standardizerConfig);
    }

    @Test
    public void transferDialogChoicesAreKeptInTheSettings() {
        TransferDialogData tdd = new TransferDialogData(TableInfo.DELETE);
        tdd.tables = new Vector<String>(java.util.Arrays.asList("APP.A", "APP.B"));
        tdd.selectedTable = "APP.B";
        TransferDialog d = new TransferDialog(null, TableInfo.DELETE);
        d.setData(tdd);
        ((JTextField) JChemFrame.getComponentByName(d, "WhereTextField")).setText("cd_id > 3");
        ((JButton) JChemFrame.getComponentByName(d, "OKButton")).doClick();
        TransferDialogData chosen = d.getData();
        assertEquals("APP.B", chosen.selectedTable);
        assertFalse(chosen.isDrop);
        assertEquals("cd_id > 3", chosen.deleteWhereString);
        java.util.Properties settings = new java.util.Properties();
        chosen.save(settings);
        TransferDialogData restored = TransferDialogData.getFromSettings(settings, TableInfo.DELETE);
        assertEquals("APP.B", restored.selectedTable);
        assertEquals("cd_id > 3", restored.deleteWhereString);
    }
}
