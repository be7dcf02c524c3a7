package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.checkers.CheckerSeverity;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.BasicCheckerRunner;
import beldetia.checkers.runner.CheckerRunner;
import beldetia.checkers.runner.configuration.reader.ActionStringBasedConfigurationReader;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Checks the structure of a sketch panel with a checker runner and shows the result in the
 * panel's status bar; the atoms and bonds of the problems are highlighted (errors red, warnings
 * orange). A check runs in its own thread; the panel reports it through its
 * "StructureCheckerRunning" property. The structure is checked again after each change.
 */
public final class CheckerStatusbarComponent extends JLabel {

    private static final long serialVersionUID = 1L;

    private static final Map<SketchPanel, WeakReference<CheckerStatusbarComponent>> INSTANCES =
            new WeakHashMap<SketchPanel, WeakReference<CheckerStatusbarComponent>>();

    private final SketchPanel panel;
    private final CheckerRunner runner = new BasicCheckerRunner(new ActionStringBasedConfigurationReader(""));
    private int generation = 0;

    private CheckerStatusbarComponent(SketchPanel panel) {
        super("Structure check: not run");
        this.panel = panel;
        panel.getStatusBar().add(this);
        panel.addPropertyChangeListener("mol", evt -> performCheck());
    }

    /**
     * @return the checker component of the panel, created on the first call
     */
    public static synchronized CheckerStatusbarComponent getInstance(SketchPanel panel) {
        WeakReference<CheckerStatusbarComponent> ref = INSTANCES.get(panel);
        CheckerStatusbarComponent component = ref == null ? null : ref.get();
        if (component == null) {
            component = new CheckerStatusbarComponent(panel);
            INSTANCES.put(panel, new WeakReference<CheckerStatusbarComponent>(component));
        }
        return component;
    }

    /**
     * @return the runner; its configuration decides what is checked
     */
    public CheckerRunner getRunner() {
        return runner;
    }

    /**
     * Checks the structure shown, in a new thread.
     */
    public void performCheck() {
        final int current;
        synchronized (this) {
            current = ++generation;
        }
        final Molecule molecule = panel.getMol();
        panel.setCheckerRunning(true);
        setText("Structure check: running...");
        Thread thread = new Thread(() -> {
            List<StructureCheckerResult> results;
            synchronized (runner) {
                runner.setMolecule(molecule);
                results = runner.checkAndWait();
            }
            final List<StructureCheckerResult> found = results;
            SwingUtilities.invokeLater(() -> {
                if (isCurrent(current)) {
                    show(found);
                    panel.setCheckerRunning(false);
                }
            });
        }, "Structure check");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Drops the result of a running check.
     */
    public void cancelCheck() {
        synchronized (this) {
            generation++;
        }
        if (panel.isCheckerRunning()) {
            setText("Structure check: canceled");
            panel.setCheckerRunning(false);
        }
    }

    private synchronized boolean isCurrent(int value) {
        return value == generation;
    }

    private void show(List<StructureCheckerResult> results) {
        Map<Object, Color> highlight = new HashMap<Object, Color>();
        StringBuilder text = new StringBuilder();
        for (StructureCheckerResult result : results) {
            boolean error = result.getSource() != null
                    && result.getSource().getDescriptor().getSeverity() == CheckerSeverity.ERROR;
            Color color = error ? Color.RED : Color.ORANGE;
            for (MolAtom atom : result.getAtoms()) {
                highlight.put(atom, color);
            }
            for (MolBond bond : result.getBonds()) {
                highlight.put(bond, color);
            }
            text.append(text.length() > 0 ? "; " : "").append(result.getDescription());
        }
        setText(results.isEmpty() ? "Structure check: no problem found" : "Structure check: " + text);
        setForeground(results.isEmpty() ? Color.DARK_GRAY : Color.RED.darker());
        panel.setHighlight(highlight);
    }
}
