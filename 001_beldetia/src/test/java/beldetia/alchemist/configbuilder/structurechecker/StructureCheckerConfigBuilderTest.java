package beldetia.alchemist.configbuilder.structurechecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.alchemist.AlchemistProfile;
import beldetia.alchemist.configbuilder.ConfigBuilderPanel;
import beldetia.alchemist.configbuilder.ConfigBuilderPanelFactory;
import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.alchemist.configbuilder.ConfigurationReaderFactory;
import beldetia.alchemist.configbuilder.structurechecker.configelements.StructureCheckerWrapper;
import beldetia.alchemist.configbuilder.structurechecker.configelements.SubstructureCheckerWrapper;
import beldetia.checkers.BondLengthChecker;
import beldetia.checkers.FixMode;
import beldetia.checkers.SubstructureChecker;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.swing.AbstractButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StructureCheckerConfigBuilderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static AbstractButton findButton(Container container, String text) {
        for (Component c : container.getComponents()) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
                return (AbstractButton) c;
            }
            if (c instanceof Container) {
                AbstractButton b = findButton((Container) c, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    @Test
    public void buildSaveAndReopenConfiguration() throws Exception {
        ConfigBuilderPanel panel = StructureCheckerConfigBuilderAlchemist.createStructureCheckerPanel(
                ConfigBuilderPanelFactory.DEFAULT_STRUCTURECHECKER_ELEMENT_CONFIGURATION_PATH,
                new File(folder.getRoot(), "userdefinedcheckers.xml").getPath(), null, new AlchemistProfile(), false);
        assertFalse(panel.isValidConfiguration());

        StructureCheckerWrapper bondLength = new StructureCheckerWrapper();
        bondLength.setItem(new BondLengthChecker());
        panel.addElement(bondLength);
        StructureCheckerWrapper length = (StructureCheckerWrapper) panel.getConfiguration()[0];
        ((BondLengthChecker) length.getItem()).setDetectTooShortBonds(false);
        findButton(panel, "Fix").doClick();
        assertEquals(FixMode.FIX, length.getFixMode());
        assertTrue(length.isValid());
        assertEquals("beldetia.fixers.CleanFixer", length.getFixerClassName());

        SubstructureCheckerWrapper substructure = new SubstructureCheckerWrapper();
        substructure.setItem(new SubstructureChecker());
        panel.addElement(substructure);
        assertFalse(panel.isValidConfiguration());
        ((SubstructureChecker) ((StructureCheckerWrapper) panel.getConfiguration()[1]).getItem())
                .setReactionSmarts("[#6][N+](=O)[O-]");
        assertTrue(panel.isValidConfiguration());

        File file = new File(folder.getRoot(), "config.xml");
        FileOutputStream out = new FileOutputStream(file);
        panel.writeConfiguration(new StructureCheckerConfigurationWriter(out));
        out.close();

        panel.clear();
        assertEquals(0, panel.getConfiguration().length);
        panel.readConfiguration(new StructureCheckerConfigurationReader(new FileInputStream(file)));
        ConfigElement[] read = panel.getConfiguration();
        assertEquals(2, read.length);
        StructureCheckerWrapper first = (StructureCheckerWrapper) read[0];
        assertFalse(((BondLengthChecker) first.getItem()).isDetectTooShortBonds());
        assertEquals(FixMode.FIX, first.getFixMode());
        assertEquals("beldetia.fixers.CleanFixer", first.getFixerClassName());
        assertTrue(read[1] instanceof SubstructureCheckerWrapper);
        assertEquals("[#6][N+](=O)[O-]", ((SubstructureChecker) ((StructureCheckerWrapper) read[1]).getItem())
                .getReactionSmarts());
        assertTrue(panel.isValidConfiguration());
        assertEquals(2, ConfigurationReaderFactory.createStructureCheckerConfigurationReader(file)
                .readConfiguration().length);
    }
}
