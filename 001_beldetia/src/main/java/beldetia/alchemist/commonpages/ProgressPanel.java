package beldetia.alchemist.commonpages;

import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.AlchemistTask;
import beldetia.alchemist.utils.AlchemistErrorDialog;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.alchemist.utils.SimpleAlchemistMoleculeView;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

/**
 * The last page of a wizard: it runs the job and shows its progress and result. It has three
 * states: 0 shows the settings of the job (message 0), 1 the progress (captions, a progress bar,
 * message 1, a Stop button and custom components), 2 the summary of the job and the result panel,
 * where the first molecules of the output file can be shown. Each run uses a clone of the task.
 */
public class ProgressPanel extends AlchemistPage {

    private static final long serialVersionUID = 1L;

    /** The state before the job. */
    public static final int STATE_READY = 0;
    /** The state while the job runs. */
    public static final int STATE_RUNNING = 1;
    /** The state after the job. */
    public static final int STATE_FINISHED = 2;

    private static final int REFRESH_RATE = 250;
    private static final int RESULT_COUNT = 20;
    private static final int RESULT_COLUMNS = 4;

    /** The task each run clones. */
    protected final AlchemistTask task;
    /** The panel of the current state, in the center of the content panel. */
    protected JPanel dummyPanel = new JPanel();
    /** The current state. */
    protected int currentState = STATE_READY;

    private final Action doneAction;
    private AlchemistTask currentTask = null;
    private String outputFilePath = null;
    private Timer timer = null;

    private JPanel contentPanel;
    private JPanel readyPanel;
    private JPanel runningPanel;
    private JPanel finishedPanel;
    private JPanel customComponents;
    private JScrollPane settingsScroll;
    private final JTextArea[] messages = new JTextArea[2];
    private final JLabel[] captions = new JLabel[2];
    private JProgressBar progressBar;
    private JTextArea summary;
    private JPanel resultPanel;
    private JScrollPane resultScrollPanel;
    private SimpleAlchemistMoleculeView resultView;
    private JPanel resultCustomHolder;
    private JButton resultButton = null;
    private boolean resultCustomSet = false;

    /**
     * @param doneAction enabled when the job has ended
     * @param task the job
     */
    public ProgressPanel(Action doneAction, AlchemistTask task) {
        this.doneAction = doneAction;
        this.task = task;
        initialize();
    }

    /**
     * Builds the panels of the three states.
     */
    protected void initialize() {
        setLayout(new BorderLayout());
        contentPanel = new JPanel(new BorderLayout());
        add(contentPanel, BorderLayout.CENTER);

        for (int i = 0; i < 2; i++) {
            messages[i] = new JTextArea();
            messages[i].setEditable(false);
            messages[i].setOpaque(false);
            messages[i].setTabSize(12);
            captions[i] = new JLabel(" ");
            captions[i].setAlignmentX(Component.CENTER_ALIGNMENT);
        }

        readyPanel = new JPanel(new BorderLayout());
        readyPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        settingsScroll = new JScrollPane(messages[0]);
        settingsScroll.setBorder(BorderFactory.createEmptyBorder());

        progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);
        customComponents = new JPanel();
        customComponents.setLayout(new BoxLayout(customComponents, BoxLayout.Y_AXIS));
        customComponents.setOpaque(false);
        JButton stop = new JButton(new AbstractAction("Stop") {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                if (currentTask != null) {
                    currentTask.stop();
                }
            }
        });
        JPanel progress = new JPanel();
        progress.setLayout(new BoxLayout(progress, BoxLayout.Y_AXIS));
        progress.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        progress.add(captions[0]);
        progress.add(Box.createVerticalStrut(6));
        progress.add(progressBar);
        progress.add(Box.createVerticalStrut(6));
        progress.add(captions[1]);
        progress.add(messages[1]);
        stop.setAlignmentX(Component.CENTER_ALIGNMENT);
        progress.add(stop);
        JPanel center = new JPanel(new BorderLayout());
        center.add(progress, BorderLayout.NORTH);
        center.add(customComponents, BorderLayout.CENTER);
        runningPanel = new JPanel(new BorderLayout());
        runningPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        runningPanel.add(center, BorderLayout.CENTER);

        summary = new JTextArea();
        summary.setEditable(false);
        summary.setOpaque(false);
        summary.setTabSize(16);
        resultView = new SimpleAlchemistMoleculeView(1, RESULT_COLUMNS, true, true);
        resultScrollPanel = new JScrollPane(resultView);
        resultScrollPanel.setPreferredSize(new Dimension(400, 200));
        resultPanel = new JPanel(new BorderLayout());
        resultPanel.add(resultScrollPanel, BorderLayout.CENTER);
        resultCustomHolder = new JPanel(new BorderLayout());
        finishedPanel = new JPanel(new BorderLayout(4, 4));
        finishedPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        finishedPanel.add(summary, BorderLayout.NORTH);
        finishedPanel.add(resultPanel, BorderLayout.CENTER);
        finishedPanel.add(resultCustomHolder, BorderLayout.SOUTH);

        setPanelState(STATE_READY);
    }

    /**
     * @return the panel holding the panel of the current state
     */
    protected JPanel getContentPanel() {
        return contentPanel;
    }

    /**
     * Shows the panel of a state.
     */
    public void setPanelState(int state) {
        currentState = state;
        contentPanel.remove(dummyPanel);
        dummyPanel = state == STATE_RUNNING ? runningPanel : state == STATE_FINISHED ? finishedPanel : readyPanel;
        if (state == STATE_READY) {
            readyPanel.add(settingsScroll, BorderLayout.CENTER);
        } else if (state == STATE_RUNNING) {
            runningPanel.add(settingsScroll, BorderLayout.NORTH);
        }
        if (state == STATE_FINISHED && !resultCustomSet) {
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(getResultButton(), BorderLayout.EAST);
            resultCustomHolder.removeAll();
            resultCustomHolder.add(panel, BorderLayout.CENTER);
        }
        contentPanel.add(dummyPanel, BorderLayout.CENTER);
        contentPanel.revalidate();
        contentPanel.repaint();
    }

    @Override
    public void enterPage(AlchemistState state) {
        resultCustomSet = false;
        setPanelState(STATE_READY);
    }

    @Override
    public void leavePage(AlchemistState state) {
        stopRefresh();
    }

    /**
     * Runs the job at normal priority.
     */
    public void runTask() {
        runTask(Thread.NORM_PRIORITY);
    }

    /**
     * Runs a clone of the task in a thread of the given priority.
     */
    public void runTask(int priority) {
        setProgressValue(0);
        setMessage("Initializing...", 1);
        try {
            setCurrentTask((AlchemistTask) task.clone());
            getCurrentTask().go(priority);
            startRefresh();
        } catch (CloneNotSupportedException e) {
            AlchemistErrorDialog.showError("Cannot start the job", e);
        }
    }

    /**
     * @return the task of the current run, or null before the first run
     */
    protected AlchemistTask getCurrentTask() {
        return currentTask;
    }

    protected void setCurrentTask(AlchemistTask task) {
        currentTask = task;
    }

    /**
     * Refreshes the progress regularly until the job ends, then shows the result.
     */
    protected void startRefresh() {
        stopRefresh();
        timer = new Timer(REFRESH_RATE, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                refreshInformations();
                if (currentTask != null && currentTask.isEnded()) {
                    stopRefresh();
                    taskEnded();
                }
            }
        });
        timer.start();
    }

    private void stopRefresh() {
        if (timer != null) {
            timer.stop();
            timer = null;
        }
    }

    private void taskEnded() {
        summary.setText(currentTask.getMessage());
        setPanelState(STATE_FINISHED);
        if (doneAction != null) {
            doneAction.setEnabled(true);
        }
    }

    /**
     * Shows the progress of the running job.
     */
    public void refreshInformations() {
        if (currentTask == null) {
            return;
        }
        long length = currentTask.getLengthOfTask();
        setProgressValue(length <= 0 ? 0 : (int) Math.min(100, currentTask.getCurrent() * 100 / length));
        setCaption("Time elapsed: " + currentTask.calcTime(), 0);
    }

    public void setProgressValue(int value) {
        progressBar.setValue(value);
    }

    /**
     * Sets message 0 (the settings of the job) or 1 (below the progress bar).
     */
    public void setMessage(String message, int index) {
        messages[index].setText(message);
    }

    /**
     * Sets caption 0 (above) or 1 (below the progress bar).
     */
    public void setCaption(String caption, int index) {
        captions[index].setText(caption);
    }

    /**
     * Adds a component below the progress.
     */
    public void addProgressCustomComponent(JComponent component) {
        component.setAlignmentX(Component.CENTER_ALIGNMENT);
        customComponents.add(component);
    }

    /**
     * Sets the file whose molecules the result button shows.
     */
    public void setOutputFilePath(String path) {
        outputFilePath = path;
    }

    /**
     * Sets the panel below the result, e.g. with the result button.
     */
    public void setResultCustomPanel(JPanel panel) {
        resultCustomSet = true;
        resultCustomHolder.removeAll();
        resultCustomHolder.add(panel, BorderLayout.CENTER);
        resultCustomHolder.revalidate();
    }

    /**
     * @return the panel showing the result
     */
    protected JPanel getResultPanel() {
        return resultPanel;
    }

    /**
     * @return the scroll pane of the result view
     */
    protected JScrollPane getResultScrollPanel() {
        return resultScrollPanel;
    }

    /**
     * @return the view of the result molecules
     */
    protected SimpleAlchemistMoleculeView getResultView() {
        return resultView;
    }

    /**
     * @return the button showing the first molecules of the output file
     */
    protected JButton getResultButton() {
        if (resultButton == null) {
            resultButton = new JButton(new AbstractAction("Show Results") {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(ActionEvent e) {
                    showResults();
                }
            });
        }
        return resultButton;
    }

    private void showResults() {
        if (outputFilePath == null) {
            return;
        }
        List<Molecule> list = new ArrayList<Molecule>();
        try {
            MolImporter importer = new MolImporter(outputFilePath);
            try {
                Molecule molecule;
                while (list.size() < RESULT_COUNT && (molecule = importer.read()) != null) {
                    list.add(molecule);
                }
            } finally {
                importer.close();
            }
        } catch (Exception e) {
            AlchemistErrorDialog.showError("Cannot read " + outputFilePath, e);
        }
        resultView.setMolecules(list, RESULT_COLUMNS);
        resultPanel.revalidate();
    }
}
