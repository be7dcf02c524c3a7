package beldetia.marvin.sketch.swing;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The editing panel of the sketcher: the drawing of the structure, a line holding the structure
 * as extended SMILES where it is edited (Apply replaces the structure by the text, Clean
 * recalculates the coordinates, Undo takes back the last change) and a status bar. Each change
 * replaces the molecule by a new one and is reported as the property "mol".
 */
public class SketchPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Property fired while a structure check runs (true) and when it ends (false).
     */
    public static final String PROPERTY_KEY_CHECKER_RUNNING = "StructureCheckerRunning";

    private static final String TEXT_FORMAT = "cxsmiles";

    private Molecule molecule = new Molecule();
    private final Deque<Molecule> history = new ArrayDeque<Molecule>();
    private Map<Object, Color> highlight = Collections.emptyMap();
    private boolean checkerRunning = false;
    private final MolPainterCommon common = new MolPainterCommon();
    private final JTextField textField = new JTextField();
    private final JPanel statusBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
    private final JComponent canvas = new JComponent() {
        private static final long serialVersionUID = 1L;

        @Override
        protected void paintComponent(Graphics g) {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, getWidth(), getHeight());
            MolPainterCommon.paint((Graphics2D) g, molecule, 4, 4, getWidth() - 8, getHeight() - 8,
                    common.getDispopts(), common.getDispoptsExt(), highlight);
        }
    };

    public SketchPanel() {
        super(new BorderLayout());
        canvas.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
        JPanel edit = new JPanel(new BorderLayout(4, 4));
        edit.add(new JLabel("Structure:"), BorderLayout.WEST);
        edit.add(textField, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        buttons.add(new JButton(new AbstractAction("Apply") {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                applyText();
            }
        }));
        buttons.add(new JButton(new AbstractAction("Clean") {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                Molecule m = molecule.cloneMolecule();
                m.clean(2, null);
                edit(m);
            }
        }));
        buttons.add(new JButton(new AbstractAction("Undo") {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                undo();
            }
        }));
        edit.add(buttons, BorderLayout.EAST);
        textField.addActionListener(e -> applyText());
        JPanel south = new JPanel(new BorderLayout());
        south.add(edit, BorderLayout.NORTH);
        south.add(statusBar, BorderLayout.SOUTH);
        add(canvas, BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);
    }

    /**
     * @return the structure shown
     */
    public Molecule getMol() {
        return molecule;
    }

    /**
     * Shows a structure; the history is kept.
     */
    public void setMol(Molecule m) {
        replace(m == null ? new Molecule() : m);
    }

    /**
     * Replaces the structure by the one the text describes.
     */
    public void applyText() {
        String text = textField.getText().trim();
        try {
            Molecule m = text.isEmpty() ? new Molecule() : MolImporter.importMol(text);
            if (m.getDim() == 0 && m.getAtomCount() > 0) {
                m.clean(2, null);
            }
            edit(m);
        } catch (MolFormatException e) {
            JOptionPane.showMessageDialog(this, "Cannot read the structure: " + e.getMessage(), "Structure",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private void edit(Molecule m) {
        history.push(molecule);
        replace(m);
    }

    /**
     * Takes back the last change.
     */
    public void undo() {
        if (!history.isEmpty()) {
            replace(history.pop());
        }
    }

    /**
     * Forgets the changes, so they cannot be taken back.
     */
    public void clearHistory() {
        history.clear();
    }

    private void replace(Molecule m) {
        Molecule old = molecule;
        molecule = m;
        highlight = Collections.emptyMap();
        try {
            textField.setText(m.isEmpty() ? "" : MolExporter.exportToFormat(m, TEXT_FORMAT));
        } catch (MolExportException e) {
            textField.setText("");
        }
        canvas.repaint();
        firePropertyChange("mol", old, m);
    }

    /**
     * Draws the given atoms and bonds of the structure in their colors.
     */
    public void setHighlight(Map<Object, Color> highlight) {
        this.highlight = highlight == null ? Collections.<Object, Color>emptyMap() : highlight;
        canvas.repaint();
    }

    /**
     * @return the status bar, where modules add their components
     */
    public JPanel getStatusBar() {
        return statusBar;
    }

    /**
     * Reports that a structure check started or ended.
     */
    public void setCheckerRunning(boolean running) {
        boolean old = checkerRunning;
        checkerRunning = running;
        firePropertyChange(PROPERTY_KEY_CHECKER_RUNNING, old, running);
    }

    public boolean isCheckerRunning() {
        return checkerRunning;
    }
}
