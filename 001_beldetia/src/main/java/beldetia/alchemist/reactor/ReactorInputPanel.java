package beldetia.alchemist.reactor;

import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.utils.AlchemistErrorDialog;
import beldetia.alchemist.utils.AlchemistFileChooserForJChem;
import beldetia.alchemist.utils.AlchemistFileTextBox;
import beldetia.alchemist.utils.AlchemistMoleculePainter;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * The page that reads a reaction file (a reaction library) and lists its reactions. Loading runs
 * in the background; the notifier reports "ReactorInputPanel_Initialized" with "Panel_Disabled"
 * when a load starts and "Panel_Normal" when it has ended, and
 * "ReactorInputPanel_ReactionList" when the list changed. On leaving, the selected reaction and
 * the reverse option go to the state ("ReactorInputPanel_SelectedReaction",
 * "ReactorInputPanel_Reversed").
 */
public class ReactorInputPanel extends AlchemistPage {

    private static final long serialVersionUID = 1L;

    public static final String PROPERTY_KEY_INITIALIZED = "ReactorInputPanel_Initialized";
    public static final String PROPERTY_KEY_REACTION_LIST = "ReactorInputPanel_ReactionList";
    public static final String PROPERTY_KEY_SELECTED_REACTION = "ReactorInputPanel_SelectedReaction";
    public static final String PROPERTY_KEY_REVERSED = "ReactorInputPanel_Reversed";
    public static final String PANEL_DISABLED = "Panel_Disabled";
    public static final String PANEL_NORMAL = "Panel_Normal";

    private static final String PROPERTY_KEY_FILE = "ReactorInputPanel_File";

    private final AlchemistFileTextBox fileBox;
    private final DefaultListModel<RxnMolecule> listModel = new DefaultListModel<RxnMolecule>();
    private final JList<RxnMolecule> list = new JList<RxnMolecule>(listModel);
    private final JCheckBox reverse = new JCheckBox("Reverse reaction");
    private RxnMolecule[] reactions = new RxnMolecule[0];
    private String reactionFilePath = null;
    private volatile boolean initializing = false;
    private boolean settingPath = false;
    private int loadCount = 0;

    public ReactorInputPanel() {
        setLayout(new BorderLayout(4, 4));
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        setTopText("Reaction", "Choose the reaction file.");
        fileBox = new AlchemistFileTextBox(AlchemistFileTextBox.OPEN, createChooser(), getNotifier(),
                "Reaction file:", false, PROPERTY_KEY_FILE);
        getNotifier().addPropertyChangeListener(PROPERTY_KEY_FILE, new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (!settingPath) {
                    load(fileBox.getFilePath());
                }
            }
        });
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new ReactionCellRenderer());
        add(fileBox, BorderLayout.NORTH);
        add(new JScrollPane(list), BorderLayout.CENTER);
        add(reverse, BorderLayout.SOUTH);
    }

    private static AlchemistFileChooserForJChem createChooser() {
        try {
            return new AlchemistFileChooserForJChem();
        } catch (Exception e) {
            // no chooser without a display
            return null;
        }
    }

    /**
     * @return the reactions read from the file, empty if none
     */
    public RxnMolecule[] getReactions() {
        return reactions;
    }

    public String getReactionFilePath() {
        return reactionFilePath;
    }

    /**
     * Reads the reactions of a file in the background.
     */
    public void setReactionFilePath(String path) {
        settingPath = true;
        try {
            fileBox.setFilePath(path);
        } finally {
            settingPath = false;
        }
        load(path);
    }

    /**
     * While initializing, a file that cannot be read is not reported in a dialog.
     */
    public void setInitializing(boolean initializing) {
        this.initializing = initializing;
    }

    public void setReverseOptionVisible(boolean visible) {
        reverse.setVisible(visible);
    }

    private void load(final String path) {
        reactionFilePath = path;
        final int count = ++loadCount;
        getNotifier().firePropertyChange(PROPERTY_KEY_INITIALIZED, null, PANEL_DISABLED);
        Thread loader = new Thread(new Runnable() {
            public void run() {
                final List<RxnMolecule> read = new ArrayList<RxnMolecule>();
                Exception failure = null;
                if (path != null && new File(path).isFile()) {
                    try (MolImporter importer = new MolImporter(path)) {
                        Molecule m;
                        while ((m = importer.read()) != null) {
                            RxnMolecule rxn = RxnMolecule.getReaction(m);
                            if (rxn != null) {
                                read.add(rxn);
                            }
                        }
                    } catch (Exception e) {
                        failure = e;
                    }
                }
                final Exception error = failure;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (count != loadCount) {
                            return;
                        }
                        reactions = read.toArray(new RxnMolecule[read.size()]);
                        listModel.clear();
                        for (RxnMolecule r : reactions) {
                            listModel.addElement(r);
                        }
                        if (reactions.length > 0) {
                            list.setSelectedIndex(0);
                        }
                        if (error != null && !initializing) {
                            AlchemistErrorDialog.showError(ReactorInputPanel.this,
                                    "Cannot read reaction file " + path, error);
                        }
                        getNotifier().firePropertyChange(PROPERTY_KEY_REACTION_LIST, null, reactions);
                        getNotifier().firePropertyChange(PROPERTY_KEY_INITIALIZED, null, PANEL_NORMAL);
                        getNotifier().firePropertyChange(PROPERTY_KEY_PAGE_CHANGED, null, Boolean.TRUE);
                    }
                });
            }
        }, "ReactorInputPanel loader");
        loader.setDaemon(true);
        loader.start();
    }

    @Override
    public boolean isCorrect() {
        return list.getSelectedValue() != null;
    }

    @Override
    public void enterPage(AlchemistState state) {
    }

    @Override
    public void leavePage(AlchemistState state) {
        state.setProperty(PROPERTY_KEY_SELECTED_REACTION, list.getSelectedValue());
        state.setProperty(PROPERTY_KEY_REVERSED, reverse.isVisible() && reverse.isSelected());
    }

    /**
     * Draws each reaction with its name.
     */
    private static class ReactionCellRenderer extends JPanel implements ListCellRenderer<RxnMolecule> {
        private static final long serialVersionUID = 1L;
        private RxnMolecule reaction;

        ReactionCellRenderer() {
            setPreferredSize(new Dimension(300, 110));
        }

        public Component getListCellRendererComponent(JList<? extends RxnMolecule> list, RxnMolecule value,
                int index, boolean isSelected, boolean cellHasFocus) {
            reaction = value;
            setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
            String name = value == null ? null : value.getProperty("NAME");
            setToolTipText(name != null ? name : value == null ? null : value.getName());
            return this;
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (reaction != null) {
                AlchemistMoleculePainter.drawMolecule(2, 2, reaction, g, getWidth() - 4, getHeight() - 18);
                String name = reaction.getProperty("NAME");
                if (name == null) {
                    name = reaction.getProperty("Synthesis Code");
                }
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
