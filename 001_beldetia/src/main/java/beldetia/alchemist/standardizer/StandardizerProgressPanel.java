/*
 * Shows the progress of a standardization run, extending ProgressPanel with an optional live
 * sample: the latest before and after molecules plus icons for the standardization steps applied
 * to them. initialize builds the sample checkbox, a framed panel and a two-cell molecule view
 * whose paint draws the icon list over the molecules. enterPage writes a summary from the input
 * list, output path and format read from AlchemistState, then attaches the view.
 * refreshInformations runs its work on the Swing event thread: it updates the count caption and,
 * at most every SAMPLE_REFRESH_RATE milliseconds, reloads the sample pair and icons. leavePage
 * detaches and clears the view and persists the checkbox. iconList is shared by the refresh and
 * paint code, and both synchronize on it.
 */
package beldetia.alchemist.standardizer;

import beldetia.alchemist.AlchemistTask;
import beldetia.alchemist.commonpages.ProgressPanel;
import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.alchemist.configbuilder.ConfigElementFactory;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.alchemist.utils.SimpleAlchemistMoleculeView;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class StandardizerProgressPanel extends ProgressPanel {
    private static final String PROPERTY_KEY_SHOW_SAMPLES = "StandardizerProgressPanel_ShowSamples";

    private static final long serialVersionUID = 2021632105551112742L;

    /**
     * Minimum interval between sample refreshes, in milliseconds (3 seconds).
     */
    private static final int SAMPLE_REFRESH_RATE = 3000;

    /**
     * Built from the standardizer configuration XML resource and used only to turn applied task
     * names into their default icons.
     */
    private static final ConfigElementFactory CONFIG_ELEMENT_FACTORY = new ConfigElementFactory(
            "/beldetia/alchemist/configbuilder/standardizer/StandardizerConfiguration.xml");

    /**
     * Static, so it is shared by every panel instance. Task names whose element creation throws
     * IllegalArgumentException never get an entry, so they are looked up again on each refresh and
     * give a null icon.
     */
    private static final Map<String, Icon> ICON_CACHE = new HashMap<String, Icon>();

    /**
     * Icons for the tasks applied to the current sample, in the order they appear in the task
     * list.
     */
    private final List<Icon> iconList = new ArrayList<Icon>();

    private SimpleAlchemistMoleculeView view;

    private JCheckBox sampleCheckBox;

    private JPanel panel;

    /**
     * Time of the last sample refresh; samples are refreshed at most every
     * SAMPLE_REFRESH_RATE milliseconds
     */
    private long lastChecked = 0;

    public StandardizerProgressPanel(Action doneAction, AlchemistTask task) {
        super(doneAction, task);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * beldetia.alchemist.commonpages.ProgressPanel#initialize()
     */
    @Override
    protected void initialize() {
        super.initialize();
        // Selecting or clearing the box shows or hides the sample panel immediately.
        this.sampleCheckBox = new JCheckBox("Show samples (may reduce performance)");
        this.sampleCheckBox.setAlignmentX(JCheckBox.CENTER_ALIGNMENT);
        this.sampleCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                StandardizerProgressPanel.this.panel.setVisible(StandardizerProgressPanel.this.sampleCheckBox
                        .isSelected());
            }
        });
        this.sampleCheckBox.setOpaque(false);

        this.panel = new JPanel();
        this.panel.setLayout(new BorderLayout());
        this.panel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        // The 1-pixel empty border over a gray background shows as a thin gray frame around the
        // molecule view.
        this.panel.setBackground(new Color(100, 100, 100));

        JPanel separator = new JPanel();
        separator.setPreferredSize(new Dimension(20, 20));
        separator.setOpaque(false);
        this.addProgressCustomComponent(separator);
        this.addProgressCustomComponent(this.sampleCheckBox);
        this.addProgressCustomComponent(separator);
        this.addProgressCustomComponent(this.panel);

        // One row and two cells: cell (0,0) shows the molecule before standardization and cell
        // (0,1) the one after.
        this.view = new SimpleAlchemistMoleculeView(1, 2, true, true) {
			private static final long serialVersionUID = -7867647232315978170L;

			@Override
            public void paint(Graphics g) {
                super.paint(g);

                synchronized (StandardizerProgressPanel.this.iconList) {

                    for (int i = 0; i < StandardizerProgressPanel.this.iconList.size(); i++) {
                        Icon img = StandardizerProgressPanel.this.iconList.get(i);
                        if (img != null) {
                            // Lays icons out in columns of ten, with i / 10 as the column and i %
                            // 10 as the row, each step being the icon size plus 3 pixels. For
                            // 16-pixel icons, i = 12 goes to column 1, row 2, so x = 19 + 3 = 22
                            // and y = 38 + 3 = 41.
                            img.paintIcon(this, g, (i / 10) * (img.getIconWidth() + 3) + 3,
                                    (i % 10) * (img.getIconHeight() + 3) + 3);
                        }
                    }
                }
            }
        };
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * beldetia.alchemist.commonpages.ProgressPanel#refreshInformations()
     */
    @Override
    public void refreshInformations() {
        super.refreshInformations();

        // Runs on the event thread because it updates Swing components; lastChecked is also only
        // read and written here.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                long standardizedMolecules = ((StandardizerAlchemistTask) StandardizerProgressPanel.this
                        .getCurrentTask()).getStandardizedMolecules();
                StandardizerProgressPanel.this.setCaption(standardizedMolecules + " molecules standardized",
                        1);
                if (StandardizerProgressPanel.this.sampleCheckBox.isSelected()) {
                    try {
                        // lastChecked starts at 0, so the first refresh always loads a sample.
                        // After that, with lastChecked = 10000, a new sample is loaded only once
                        // the clock passes 13000.
                        if (StandardizerProgressPanel.this.lastChecked
                                + StandardizerProgressPanel.SAMPLE_REFRESH_RATE < System.currentTimeMillis()) {
                            Molecule[] molecules = ((StandardizerAlchemistTask) StandardizerProgressPanel.this
                                    .getCurrentTask()).getMolecules();
                            if (molecules != null) {
                                // molecules[0] is the "before" molecule, and both the molecule
                                // number and the applied task list are read from it.
                                String number = molecules[0]
                                        .getProperty("StandardizerAlchemistTask_MoleculeNumber");
                                String applied = molecules[0]
                                        .getProperty("StandardizerAlchemistTask_AppliedTasks");

                                String[] tasks = null;
                                synchronized (StandardizerProgressPanel.this.iconList) {
                                    StandardizerProgressPanel.this.iconList.clear();

                                    // The applied tasks form a colon-separated string, for example
                                    // "A:B" becomes ["A", "B"]; with no property, the icon list
                                    // stays empty.
                                    if (applied != null)
                                        tasks = applied.split("\\:");

                                    if (tasks != null) {
                                        for (int i = 0; i < tasks.length; i++) {
                                            if (!StandardizerProgressPanel.ICON_CACHE.containsKey(tasks[i])) {
                                                try {
                                                    ConfigElement element = StandardizerProgressPanel.CONFIG_ELEMENT_FACTORY
                                                            .create(tasks[i]);
                                                    StandardizerProgressPanel.ICON_CACHE.put(tasks[i],
                                                            element.getDefaultIcon());
                                                } catch (IllegalArgumentException e) {
                                                    // Do nothing here
                                                }
                                            }
                                            // Added even when the cache has no icon. paint skips
                                            // nulls, but the slot still counts, so later icons
                                            // keep their positions.
                                            StandardizerProgressPanel.this.iconList
                                                    .add(StandardizerProgressPanel.ICON_CACHE.get(tasks[i]));
                                        }
                                    }
                                }
                                StandardizerProgressPanel.this.view.setMolecule(0, 0, molecules[0]);
                                StandardizerProgressPanel.this.view.setMolecule(0, 1, molecules[1]);
                                StandardizerProgressPanel.this.view.setMoleculeLabel(0, 0, "Before (no. "
                                        + (number == null ? "Unknown" : number) + ")");
                                StandardizerProgressPanel.this.view.setMoleculeLabel(0, 1, "After (no. "
                                        + (number == null ? "Unknown" : number) + ")");
                                StandardizerProgressPanel.this.view.repaint();
                            }
                            // Updated even when no molecules were available, so the next attempt
                            // waits the full interval.
                            StandardizerProgressPanel.this.lastChecked = System.currentTimeMillis();
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        });
    }

    @Override
    public void enterPage(AlchemistState state) {
        super.enterPage(state);
        Object[] inputFiles = (Object[]) state.getProperty("FileListHandlerPanel_InputFileList");
        String outputPath = (String) state.getProperty(StandardizerOutputConfigPanel.PROPERTY_KEY_SINGLE_FILE_PATH);
        String outputFormat = (String) state.getProperty(StandardizerOutputConfigPanel.PROPERTY_KEY_FILE_FORMAT);
        Boolean samplesVisible = (Boolean) state.getProperty(PROPERTY_KEY_SHOW_SAMPLES);
        // Defaults to showing samples when no choice has been persisted yet.
        this.sampleCheckBox.setSelected((samplesVisible == null) ? true : samplesVisible.booleanValue());

        this.panel.setVisible(this.sampleCheckBox.isSelected());

        StringBuilder builder = new StringBuilder();
        builder.append("Input files:");
        // Elements are cast to File here. Each input becomes a tab, its absolute path and a
        // newline, followed by the output path and format lines.
        for (int i = 0; i < inputFiles.length; i++) {
            builder.append('\t');
            builder.append(((File) inputFiles[i]).getAbsolutePath());
            builder.append('\n');
        }
        builder.append("\nOutput file:\t");
        builder.append(outputPath);
        builder.append("\n\nOutput format:\t");
        builder.append(outputFormat);
        builder.append('\n');
        this.setMessage(builder.toString(), 0);
        this.setOutputFilePath(outputPath);
        this.view.setMoleculeLabel(0, 0, "Before");
        this.view.setMoleculeLabel(0, 1, "After");
        // Attached on every entry and removed again in leavePage, so the view sits in the panel
        // only while the page is shown.
        this.panel.add(this.view);

        JPanel customResult = new JPanel();
        customResult.setOpaque(false);
        customResult.setLayout(new BorderLayout());
        customResult.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // Places the result button at the right edge of the custom result area.
        customResult.add(this.getResultButton(), BorderLayout.EAST);
        this.setResultCustomPanel(customResult);
    }

    @Override
    public void leavePage(AlchemistState state) {
        super.leavePage(state);
        this.panel.remove(this.view);
        this.view.clear();
        this.getResultView().clear();
        // Persisted so the next enterPage restores the same sample setting.
        state.setPersistentProperty(PROPERTY_KEY_SHOW_SAMPLES, this.sampleCheckBox.isSelected());
    }

    @Override
    public void setPanelState(int state) {
        super.setPanelState(state);
        // In the finished state the result button is enabled only when at least one molecule was
        // standardized.
        if (state == STATE_FINISHED) {
            this.getResultButton().setEnabled(
                    ((StandardizerAlchemistTask) this.getCurrentTask()).getStandardizedMolecules() > 0);
        }
    }
}
