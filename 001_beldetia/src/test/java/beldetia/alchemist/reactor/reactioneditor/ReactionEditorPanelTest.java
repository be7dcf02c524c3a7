package beldetia.alchemist.reactor.reactioneditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.alchemist.utils.AlchemistState;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReactionEditorPanelTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void openEditSaveAndReopen() throws Exception {
        File library = folder.newFile("library.rdf");
        try (MolExporter exporter = new MolExporter(library.getPath(), "rdf")) {
            Molecule r = MolImporter.importMol("[CH2:1][OH:2]>>[CH:1]=[O:2]", "smiles");
            r.setProperty("NAME", "Alcohol oxidation");
            exporter.write(r);
            exporter.write(MolImporter.importMol("CCO", "smiles"));
        }
        final List<Object> titles = new ArrayList<Object>();
        ReactionEditorPanel panel = new ReactionEditorPanel(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals("ReactionEditorPanel_FileChanged")) {
                    titles.add(evt.getNewValue());
                }
            }
        });
        AlchemistState state = new AlchemistState();
        state.setProperty("ReactionEditorPanel_FilePath", library.getPath());
        panel.enterPage(state);
        // the plain molecule of the file is not a reaction
        assertEquals(1, panel.getReactions().length);
        assertEquals("Alcohol oxidation", panel.getReactions()[0].getProperty("NAME"));

        panel.addReaction((RxnMolecule) MolImporter.importMol("[CH:1]=[O:2]>>[C:1](=[O:2])O", "smiles"));
        File saved = new File(folder.getRoot(), "edited.mrv");
        assertTrue(panel.save(saved.getPath()));
        panel.leavePage(state);
        assertEquals(saved.getPath(), state.getProperty("ReactionEditorPanel_FilePath"));

        panel.newFile();
        assertEquals(0, panel.getReactions().length);
        panel.openFile(saved.getPath());
        RxnMolecule[] reopened = panel.getReactions();
        assertEquals(2, reopened.length);
        assertEquals("Alcohol oxidation", reopened[0].getProperty("NAME"));
        assertEquals(1, reopened[1].getReactantCount());
        assertEquals(saved.getPath(), titles.get(titles.size() - 1));
    }
}
