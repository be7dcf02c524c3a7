package beldetia.alchemist.reactor.reactioneditor;

import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.utils.AlchemistErrorDialog;
import beldetia.alchemist.utils.AlchemistFileChooserForJChem;
import beldetia.alchemist.utils.AlchemistMoleculePainter;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MSketchPane;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

/**
 * Edits a reaction file: the list of its reactions, the selected reaction in a sketcher and its
 * properties in a table (the reserved ones first, see {@link Properties}). Opening and saving
 * report "ReactionEditorPanel_FileChanged" with the file path; the path is kept in the state
 * under "ReactionEditorPanel_FilePath".
 */
public class ReactionEditorPanel extends AlchemistPage {

    private static final long serialVersionUID = 1L;

    public static final String PROPERTY_KEY_FILE_CHANGED = "ReactionEditorPanel_FileChanged";
    public static final String PROPERTY_KEY_FILE_PATH = "ReactionEditorPanel_FilePath";

    private final DefaultListModel<RxnMolecule> reactions = new DefaultListModel<RxnMolecule>();
    private final JList<RxnMolecule> list = new JList<RxnMolecule>(reactions);
    private final MSketchPane sketch = new MSketchPane();
    private final DefaultTableModel properties = new DefaultTableModel(new Object[] {"Property", "Value"}, 0);
    private JFileChooser chooser = null;
    private String filePath = null;
    private int shown = -1;
    private boolean filling = false;

    public ReactionEditorPanel(PropertyChangeListener listener) {
        if (listener != null) {
            getNotifier().addPropertyChangeListener(listener);
        }
        setLayout(new BorderLayout());
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.add(new AbstractAction("New") {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                newFile();
            }
        });
        toolBar.add(new AbstractAction("Open...") {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                if (getChooser().showOpenDialog(ReactionEditorPanel.this) == JFileChooser.APPROVE_OPTION) {
                    openFile(getChooser().getSelectedFile().getAbsolutePath());
                }
            }
        });
        toolBar.add(new AbstractAction("Save") {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                if (filePath == null) {
                    saveAs();
                } else {
                    save(filePath);
                }
            }
        });
        toolBar.add(new AbstractAction("Save As...") {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                saveAs();
            }
        });
        toolBar.addSeparator();
        toolBar.add(new AbstractAction("Add Reaction") {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                addReaction(new RxnMolecule());
            }
        });
        toolBar.add(new AbstractAction("Remove Reaction") {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                removeSelectedReaction();
            }
        });

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new ReactionRenderer());
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    show(list.getSelectedIndex());
                }
            }
        });
        properties.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                if (!filling) {
                    storeProperties();
                }
            }
        });
        JTable table = new JTable(properties);
        JScrollPane tableScroll = new JScrollPane(table);
        tableScroll.setPreferredSize(new Dimension(400, 150));

        JPanel right = new JPanel(new BorderLayout());
        right.add(sketch, BorderLayout.CENTER);
        right.add(tableScroll, BorderLayout.SOUTH);
        JScrollPane listScroll = new JScrollPane(list);
        listScroll.setPreferredSize(new Dimension(260, 400));
        add(toolBar, BorderLayout.NORTH);
        add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, listScroll, right), BorderLayout.CENTER);
    }

    private JFileChooser getChooser() {
        if (chooser == null) {
            chooser = new AlchemistFileChooserForJChem();
        }
        return chooser;
    }

    // reactions ---------------------------------------------------------------

    /**
     * @return the reactions, with the edits of the one shown
     */
    public RxnMolecule[] getReactions() {
        storeShown();
        RxnMolecule[] r = new RxnMolecule[reactions.size()];
        reactions.copyInto(r);
        return r;
    }

    public void addReaction(RxnMolecule reaction) {
        storeShown();
        reactions.addElement(reaction);
        list.setSelectedIndex(reactions.size() - 1);
    }

    public void removeSelectedReaction() {
        int i = list.getSelectedIndex();
        if (i >= 0) {
            shown = -1;
            reactions.remove(i);
            list.setSelectedIndex(Math.min(i, reactions.size() - 1));
            if (reactions.isEmpty()) {
                show(-1);
            }
        }
    }

    /**
     * Shows a reaction in the sketcher and the table; -1 clears them.
     */
    private void show(int index) {
        if (index == shown && index >= 0) {
            return;
        }
        storeShown();
        shown = index;
        RxnMolecule reaction = index >= 0 ? reactions.get(index) : null;
        sketch.setMol(reaction != null ? reaction.cloneMolecule() : null);
        filling = true;
        try {
            properties.setRowCount(0);
            if (reaction != null) {
                for (String name : Properties.RESERVED) {
                    properties.addRow(new Object[] {name, reaction.getProperty(name)});
                }
                for (int i = 0; i < reaction.getPropertyCount(); i++) {
                    String key = reaction.getPropertyKey(i);
                    if (!Properties.isReserved(key)) {
                        properties.addRow(new Object[] {key, reaction.getProperty(key)});
                    }
                }
                properties.addRow(new Object[] {null, null});
            }
        } finally {
            filling = false;
        }
    }

    /**
     * Puts the drawing of the sketcher back in the list, with the properties of the table.
     */
    private void storeShown() {
        if (shown < 0 || shown >= reactions.size()) {
            return;
        }
        RxnMolecule old = reactions.get(shown);
        Molecule drawn = sketch.getMol();
        RxnMolecule edited = drawn == null || drawn.isEmpty() ? new RxnMolecule() : RxnMolecule.getReaction(drawn);
        // a drawing without a reaction arrow leaves the reaction as it was
        if (edited != null && edited != old) {
            for (int i = 0; i < old.getPropertyCount(); i++) {
                String key = old.getPropertyKey(i);
                edited.setProperty(key, old.getProperty(key));
            }
            reactions.set(shown, edited);
        }
    }

    /**
     * Writes the table into the properties of the reaction shown; an empty value removes one.
     */
    private void storeProperties() {
        if (shown < 0 || shown >= reactions.size()) {
            return;
        }
        RxnMolecule reaction = reactions.get(shown);
        List<String> keys = new ArrayList<String>();
        for (int i = 0; i < reaction.getPropertyCount(); i++) {
            keys.add(reaction.getPropertyKey(i));
        }
        for (String key : keys) {
            reaction.setProperty(key, null);
        }
        for (int i = 0; i < properties.getRowCount(); i++) {
            Object key = properties.getValueAt(i, 0);
            Object value = properties.getValueAt(i, 1);
            if (key != null && !key.toString().trim().isEmpty() && value != null
                    && !value.toString().isEmpty()) {
                reaction.setProperty(key.toString().trim(), value.toString());
            }
        }
        list.repaint();
        Object last = properties.getRowCount() > 0 ? properties.getValueAt(properties.getRowCount() - 1, 0) : null;
        if (last != null && !last.toString().trim().isEmpty()) {
            filling = true;
            try {
                properties.addRow(new Object[] {null, null});
            } finally {
                filling = false;
            }
        }
    }

    // files -------------------------------------------------------------------

    public String getFilePath() {
        return filePath;
    }

    public void newFile() {
        shown = -1;
        reactions.clear();
        show(-1);
        setFilePath(null);
    }

    /**
     * Reads the reactions of a file; molecules that are not reactions are skipped.
     */
    public void openFile(String path) {
        List<RxnMolecule> read = new ArrayList<RxnMolecule>();
        try (MolImporter importer = new MolImporter(path)) {
            Molecule m;
            while ((m = importer.read()) != null) {
                RxnMolecule r = RxnMolecule.getReaction(m);
                if (r != null) {
                    read.add(r);
                }
            }
        } catch (IOException e) {
            AlchemistErrorDialog.showError(this, "Cannot open " + path, e);
            return;
        }
        shown = -1;
        reactions.clear();
        for (RxnMolecule r : read) {
            reactions.addElement(r);
        }
        show(-1);
        if (!read.isEmpty()) {
            list.setSelectedIndex(0);
        }
        setFilePath(path);
    }

    /**
     * Writes the reactions in the format of the file name's extension (the document format if
     * the extension is not known).
     */
    public boolean save(String path) {
        MFileFormat format = MFileFormatUtil.getFormatByExtension(extension(path));
        String fmt = format != null ? format.getName() : MFileFormat.MRV.getName();
        try (MolExporter exporter = new MolExporter(path, fmt)) {
            for (RxnMolecule r : getReactions()) {
                exporter.write(r);
            }
        } catch (IOException e) {
            AlchemistErrorDialog.showError(this, "Cannot save " + path, e);
            return false;
        }
        setFilePath(path);
        return true;
    }

    private void saveAs() {
        if (getChooser().showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            String path = getChooser().getSelectedFile().getAbsolutePath();
            if (extension(path).isEmpty()) {
                path += ".mrv";
            }
            save(path);
        }
    }

    private static String extension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    private void setFilePath(String path) {
        String old = filePath;
        filePath = path;
        getNotifier().firePropertyChange(PROPERTY_KEY_FILE_CHANGED, old, path == null ? "untitled" : path);
    }

    // AlchemistPage -----------------------------------------------------------

    /**
     * Opens the file used last, if it is still there.
     */
    @Override
    public void enterPage(AlchemistState state) {
        Object path = state.getProperty(PROPERTY_KEY_FILE_PATH);
        if (path instanceof String && new File((String) path).isFile()) {
            openFile((String) path);
        }
    }

    @Override
    public void leavePage(AlchemistState state) {
        if (filePath != null) {
            state.setPersistentProperty(PROPERTY_KEY_FILE_PATH, filePath);
        }
    }

    /**
     * Draws each reaction with its name.
     */
    private static class ReactionRenderer extends JPanel implements ListCellRenderer<RxnMolecule> {
        private static final long serialVersionUID = 1L;
        private RxnMolecule reaction;

        ReactionRenderer() {
            setPreferredSize(new Dimension(240, 100));
        }

        public Component getListCellRendererComponent(JList<? extends RxnMolecule> list, RxnMolecule value,
                int index, boolean isSelected, boolean cellHasFocus) {
            reaction = value;
            setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
            return this;
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (reaction != null) {
                AlchemistMoleculePainter.drawMolecule(2, 2, reaction, g, getWidth() - 4, getHeight() - 18);
                String name = reaction.getProperty(Properties.NAME);
                if (name != null) {
                    g.setColor(Color.DARK_GRAY);
                    g.drawString(name, 4, getHeight() - 4);
                }
            }
            g.setColor(Color.LIGHT_GRAY);
            g.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1);
        }
    }
}
