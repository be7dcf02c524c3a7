package beldetia.alchemist.configbuilder;

import static org.junit.Assert.assertEquals;

import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigurationWriter;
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
}
