package beldetia.marvin.beans;

import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.modules.checker.CheckerStatusbarComponent;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The sketcher bean: a panel that shows a structure and lets the user edit it. The structure
 * given and returned are copies, so the caller's molecule is not changed by editing. With user
 * settings naming a checker configuration file, the structure is checked while it is edited.
 */
public class MSketchPane extends JPanel {

    private static final long serialVersionUID = 1L;

    private final SketchPanel sketchPanel = new SketchPanel();

    public MSketchPane() {
        super(new BorderLayout());
        add(sketchPanel, BorderLayout.CENTER);
        setPreferredSize(new Dimension(480, 400));
    }

    /**
     * Creates a sketcher with the given settings.
     */
    public MSketchPane(UserSettings settings) {
        this();
        File checkerConfig = settings.getCheckerConfigFile();
        if (checkerConfig != null && checkerConfig.isFile()) {
            try {
                CheckerStatusbarComponent.getInstance(sketchPanel).getRunner().setConfigurationReader(
                        new XMLBasedConfigurationReader(new FileInputStream(checkerConfig)));
            } catch (FileNotFoundException e) {
                // the structure is not checked
            }
        }
    }

    /**
     * @return a copy of the structure
     */
    public Molecule getMol() {
        return sketchPanel.getMol().cloneMolecule();
    }

    /**
     * Shows a copy of a structure.
     */
    public void setMol(Molecule molecule) {
        sketchPanel.setMol(molecule == null ? null : molecule.cloneMolecule());
    }

    /**
     * @return the editing panel
     */
    public JComponent getMolPanel() {
        return sketchPanel;
    }

    /**
     * Forgets the changes, so they cannot be taken back.
     */
    public void clearHistory() {
        sketchPanel.clearHistory();
    }

    /**
     * Closes the windows the sketcher opened; it opens none besides its own panel.
     */
    public void closeWindows() {
    }
}
