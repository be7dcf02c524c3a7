package beldetia.alchemist.configbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigurationWriter;
import beldetia.alchemist.configbuilder.standardizer.configelements.Clean2DElement;
import beldetia.formats.MolImporter;
import beldetia.jchem.db.TableInfo;
import beldetia.reaction.Standardizer;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class ConfigBuilderPanelTest {

    @Test
    public void tableStandardizationRunsTheActionsOfTheEditor() throws Exception {
        // the table manager's standardization editor tags its configuration with the category
        // of the table; a structure table applies the configuration as its target standardizer
        ConfigBuilderPanel panel = ConfigBuilderPanelFactory.createStandardizerPanel();
        panel.setDefaultTag("molecule");
        panel.addElement(new ConfigElementFactory(
                ConfigBuilderPanelFactory.DEFAULT_STANDARDIZER_ELEMENT_CONFIGURATION_PATH).create("RemoveFragment"));
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        panel.writeConfiguration(new StandardizerConfigurationWriter(xml));

        Molecule salt = MolImporter.importMol("CC(=O)[O-].[Na+]", "smiles");
        TableInfo.standardize(salt, new Standardizer(xml.toString()), true);
        assertEquals(4, salt.getAtomCount());
    }

    @Test
    public void savedCleanTemplatesReadBack() throws Exception {
        // a configuration opened in the editor and saved again keeps its clean templates
        ConfigBuilderPanel panel = ConfigBuilderPanelFactory.createStandardizerPanel();
        panel.readConfiguration(ConfigurationReaderFactory.createStandardizerConfigurationReader(
                "<StandardizerConfiguration><Actions><Clean ID=\"Clean2D\" Dim=\"2\" Type=\"TemplateBased\""
                + " Templates=\"c1ccccc1\\nC1CCCCC1\"/></Actions></StandardizerConfiguration>"));
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        panel.writeConfiguration(new StandardizerConfigurationWriter(xml));
        panel.readConfiguration(ConfigurationReaderFactory.createStandardizerConfigurationReader(xml.toString()));
        assertEquals(2, ((Clean2DElement) panel.getConfiguration()[0]).getTemplateMolecules().size());
        assertTrue(panel.isValidConfiguration());
    }
}
