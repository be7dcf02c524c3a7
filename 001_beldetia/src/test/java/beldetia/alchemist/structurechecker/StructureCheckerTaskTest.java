package beldetia.alchemist.structurechecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.alchemist.utils.AlchemistState;
import beldetia.checkers.FixMode;
import beldetia.checkers.IsotopeChecker;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.ValenceErrorChecker;
import beldetia.checkers.runner.configuration.writer.XMLBasedConfigurationWriter;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StructureCheckerTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static List<String> lines(File f) throws Exception {
        return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
    }

    private static JButton findButton(Container container, String text) {
        for (Component c : container.getComponents()) {
            if (c instanceof JButton && text.equals(((JButton) c).getText())) {
                return (JButton) c;
            }
            if (c instanceof Container) {
                JButton b = findButton((Container) c, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    @Test
    public void fixesAcceptsAndDiscardsWithReport() throws Exception {
        IsotopeChecker isotope = new IsotopeChecker();
        isotope.getDescriptor().setFixMode(FixMode.FIX);
        isotope.getDescriptor().setFixerClassName("beldetia.fixers.ConvertToElementalFormFixer");
        ValenceErrorChecker valence = new ValenceErrorChecker();
        valence.getDescriptor().setFixMode(FixMode.DO_NOT_FIX);
        ByteArrayOutputStream config = new ByteArrayOutputStream();
        new XMLBasedConfigurationWriter().writeConfiguration(Arrays.<StructureChecker>asList(isotope, valence), config);

        File in = folder.newFile("in.smi");
        Files.write(in.toPath(), "[13CH4]\nCCO\nC[N](C)(C)C\n".getBytes(StandardCharsets.UTF_8));
        File out = new File(folder.getRoot(), "out.smi");
        File problems = new File(folder.getRoot(), "problems.smi");
        File report = new File(folder.getRoot(), "report.txt");
        AlchemistState state = new AlchemistState();
        state.setProperty("FileListHandlerPanel_InputFileList", new Object[] {in});
        state.setProperty(StructureCheckerController.PROPERTY_KEY_CONFIGURATION, config.toString());
        state.setProperty("OutputFilePath", out.getPath());
        state.setProperty("OutputFormat", "smiles");
        state.setProperty("ProblemFilePath", problems.getPath());
        state.setProperty("ProblemFormat", "smiles");
        state.setProperty("IgnoreFixers", Boolean.FALSE);
        state.setProperty("AskOnProblem", Boolean.FALSE);
        state.setProperty("LogFilePath", report.getPath());
        state.setProperty("IgnoreErrors", Boolean.FALSE);
        state.setProperty("IgnoreOCRErrors", Boolean.FALSE);

        StructureCheckerTask task = (StructureCheckerTask) new StructureCheckerTask(state).clone();
        task.go(Thread.NORM_PRIORITY);
        long end = System.currentTimeMillis() + 30000;
        while (!task.isEnded() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(task.isEnded());
        assertEquals(Arrays.asList("C", "CCO"), lines(out));
        assertEquals(Arrays.asList("C[N](C)(C)C"), lines(problems));
        String text = String.join("\n", lines(report));
        assertTrue(text, text.contains("1\tIsotope Checker\tFixed by Convert To Elemental Form Fixer"));
        assertTrue(text, text.contains("3\tValence Error Checker\tNot fixed"));
        assertTrue(task.getMessage(), task.getMessage().contains("Structures fixed automatically:\t1"));
    }

    @Test
    public void finishIsRefusedWithoutLicense() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final StructureCheckerController[] controller = new StructureCheckerController[1];
        SwingUtilities.invokeAndWait(() -> controller[0] = new StructureCheckerController());
        final String[] message = new String[1];
        Thread closer = new Thread(() -> {
            for (int i = 0; i < 200 && message[0] == null; i++) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isVisible()) {
                        message[0] = ((JDialog) w).getTitle();
                        SwingUtilities.invokeLater(w::dispose);
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // the Finish action disables the wizard's Cancel before it calls finishPressed
        final JButton cancel = findButton(controller[0].getAlchemist().getApplicationFrame(), "Cancel");
        SwingUtilities.invokeAndWait(() -> cancel.getAction().setEnabled(false));
        closer.start();
        SwingUtilities.invokeAndWait(() -> controller[0].finishPressed());
        closer.join();
        assertEquals("License Error", message[0]);
        assertTrue(findButton(controller[0].getAlchemist().getApplicationFrame(), "Finish").isEnabled());
        assertTrue("the wizard can be cancelled after the refusal", cancel.isEnabled());
        SwingUtilities.invokeAndWait(() -> controller[0].getAlchemist().getApplicationFrame().dispose());
    }
}
