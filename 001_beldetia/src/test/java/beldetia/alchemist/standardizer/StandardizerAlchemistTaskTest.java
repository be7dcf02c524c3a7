package beldetia.alchemist.standardizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.alchemist.configbuilder.ConfigElementFactory;
import beldetia.alchemist.configbuilder.ConfigurationReaderFactory;
import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigurationWriter;
import beldetia.alchemist.configbuilder.standardizer.configelements.RemoveFragmentElement;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.formats.MolImporter;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StandardizerAlchemistTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void standardizesInputFilesWithTheBuiltConfiguration() throws Exception {
        ConfigElementFactory factory = new ConfigElementFactory(
                "/beldetia/alchemist/configbuilder/standardizer/StandardizerConfiguration.xml");
        RemoveFragmentElement removal = (RemoveFragmentElement) factory.create(RemoveFragmentElement.class);
        removal.setMethod("keepLargest");
        ConfigElement[] elements = {removal, factory.create("Aromatize")};
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        new StandardizerConfigurationWriter(xml).writeConfiguration(elements);
        assertEquals(2, ConfigurationReaderFactory.createStandardizerConfigurationReader(xml.toString())
                .readConfiguration().length);

        File in = folder.newFile("in.smi");
        Files.write(in.toPath(), "C1=CC=CC=C1O.[Na+].[Cl-]\nCCN.O\n".getBytes(StandardCharsets.UTF_8));
        File out = new File(folder.getRoot(), "out.mrv");
        AlchemistState state = new AlchemistState();
        state.setProperty("FileListHandlerPanel_InputFileList", new Object[] {in});
        state.setProperty(StandardizerAlchemistController.PROPERTY_KEY_CONFIGURATION, xml.toString());
        state.setProperty(StandardizerOutputConfigPanel.PROPERTY_KEY_SINGLE_FILE_PATH, out.getPath());
        state.setProperty(StandardizerOutputConfigPanel.PROPERTY_KEY_FILE_FORMAT, "mrv");
        state.setProperty(StandardizerOutputConfigPanel.PROPERTY_KEY_IGNORE_ERRORS, Boolean.FALSE);

        StandardizerAlchemistTask task = (StandardizerAlchemistTask) new StandardizerAlchemistTask(state).clone();
        task.go(Thread.NORM_PRIORITY);
        long end = System.currentTimeMillis() + 30000;
        while (!task.isEnded() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(task.isEnded());
        assertEquals(2, task.getStandardizedMolecules());
        assertTrue(task.getMessage().contains("Molecules standardized: \t2"));

        List<Molecule> molecules = new ArrayList<Molecule>();
        MolImporter importer = new MolImporter(out.getPath());
        for (Molecule m; (m = importer.read()) != null;) {
            molecules.add(m);
        }
        importer.close();
        assertEquals(2, molecules.size());
        assertEquals(7, molecules.get(0).getAtomCount());
        int aromatic = 0;
        for (int i = 0; i < molecules.get(0).getBondCount(); i++) {
            aromatic += molecules.get(0).getBond(i).getType() == MolBond.AROMATIC ? 1 : 0;
        }
        assertEquals(6, aromatic);
        assertEquals(3, molecules.get(1).getAtomCount());
    }

    @Test
    public void typedOutputPathWritesTheFormatOfItsExtension() throws Exception {
        // the output page takes the format from its chooser, whose first filter is the binary sketch
        StandardizerOutputConfigPanel page = new StandardizerOutputConfigPanel();
        AlchemistState state = new AlchemistState();
        page.enterPage(state);
        java.awt.Container box = (java.awt.Container) ((java.awt.Container) page.getComponent(0)).getComponent(0);
        ((JTextField) box.getComponent(1)).setText(new File(folder.getRoot(), "out.sdf").getPath());
        page.leavePage(state);
        assertEquals("sdf", state.getProperty(StandardizerOutputConfigPanel.PROPERTY_KEY_FILE_FORMAT));
    }
}
