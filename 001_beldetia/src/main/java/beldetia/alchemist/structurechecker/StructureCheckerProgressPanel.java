/*
 * Runs the progress page of the structure checker. When the page is entered, it reads the wizard
 * settings from the shared AlchemistState, writes a summary of them to the message area, and
 * builds a result bar with a copy button and a show-report button. runTask clones the configured
 * task on the Swing event thread, adds an optional listener, starts the clone and starts
 * refreshing. While the task runs, refreshInformations and setPanelState copy the current task's
 * status text into the bottom line. The show-report button switches the result panel between the
 * default result scroll view and a log view filled from the current task's log, and leavePage
 * switches it back to the default view.
 */
package beldetia.alchemist.structurechecker;

import beldetia.alchemist.AlchemistTask;
import beldetia.alchemist.commonpages.ProgressPanel;
import beldetia.alchemist.structurechecker.log.StructureCheckerLog;
import beldetia.alchemist.structurechecker.log.StructureCheckerLogView;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.alchemist.utils.AlchemistUtilities;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class StructureCheckerProgressPanel extends ProgressPanel {

	private static final long serialVersionUID = 6593349912834138251L;

	/**
	 * Both labels also serve as action commands, since the button has no explicit command and
	 * falls back to its text. The show-report listener compares that text with SHOW_LOG to pick
	 * its branch, so changing a label changes the toggle logic.
	 */
	private static final String SHOW_LOG = "Show Report";
    
    private static final String CLOSE_LOG = "Close Report";
    
    /**
     * Holds the one component now in the editor panel, so setEditorComponent can remove it before
     * adding a new one.
     */
    private JComponent editorComponent = null;
    
    private JPanel editorPanel = null;
    
    private JButton showLogButton = null;
    
    private JButton copyLogButton = null;
    
    /**
     * Created lazily and reused across every open and close of the report.
     */
    private StructureCheckerLogView logView = null;
    
    public StructureCheckerProgressPanel(Action doneAction, AlchemistTask task) {
        super(doneAction, task);
    }
    
    @Override
    public void enterPage(AlchemistState properties) {
        super.enterPage(properties);
        
        // The input file list must be present: the loop below reads its length and casts each
        // element to File.
        Object[] inputFiles = (Object[]) properties.getProperty("FileListHandlerPanel_InputFileList");
        String outputPath = (String) properties.getProperty("OutputFilePath");
        String errorPath = (String) properties.getProperty("ProblemFilePath");
        Boolean ignoreFixers = (Boolean) properties.getProperty("IgnoreFixers");
        Boolean askOnProblem = (Boolean) properties.getProperty("AskOnProblem");
        String logFilePath = (String) properties.getProperty("LogFilePath");
        String logFieldName = (String) properties.getProperty("LogFieldName");
        String operationMode = (String) properties.getProperty("OperationMode");
        Integer checkerCount = (Integer) properties.getProperty("CheckerPanel_CheckerCount");
        
        // Unset flags take defaults: ignoreFixers becomes false and askOnProblem becomes true.
        if(ignoreFixers == null) {
            ignoreFixers = false;
        }
        
        if(askOnProblem == null) {
            askOnProblem = true;
        }
        
        StringBuilder builder = new StringBuilder();
        
        builder.append("Input files:");
        for(int i=0;i<inputFiles.length;i++) {
            builder.append('\t');
            builder.append(((File)inputFiles[i]).getAbsolutePath());
            builder.append('\n');
        }
        
        // A non-null errorPath selects the separated layout. For example, with errorPath set, the
        // text reads "Output type: Separated" and then "Accepted file:" with the output path. With
        // null, it reads "Single" and then "Output file:".
        builder.append("\nOutput type: \t");
        builder.append(errorPath != null ? "Separated" : "Single");
        builder.append(errorPath != null ? "\n\nAccepted file:\t" : "\nOutput file:\t");
        builder.append(outputPath);
        builder.append('\n');

        
        // The discarded line needs a non-empty path as well, so an empty errorPath still prints
        // "Separated" but leaves this line out.
        if(errorPath != null && !AlchemistUtilities.isEmpty(errorPath)) {
        	builder.append("\nDiscarded file: ");
        	builder.append(errorPath);
            builder.append('\n');            
        }
        
        builder.append("\nOperation mode: ");
        builder.append(operationMode);
        builder.append('\n');
        
        // A report file path takes priority over a log field name. When neither is set, the result
        // button is disabled because there is no report to show.
        if(logFilePath != null && !AlchemistUtilities.isEmpty(logFilePath)) {
            builder.append("\nReport file: \t");
            builder.append(logFilePath);
            builder.append('\n');
            getResultButton().setEnabled(true);
        } else if(logFieldName != null && !AlchemistUtilities.isEmpty(logFieldName)) {
        	builder.append("\nReport will be saved to structure as \"");
        	builder.append(logFieldName);
        	builder.append("\" field.\n");
        	getResultButton().setEnabled(true);
        } else {
            builder.append("\nNo report.\n");
            getResultButton().setEnabled(false);
        }
        
        builder.append("\nNumber of checkers: ");
        builder.append(checkerCount);
        builder.append('\n');
        
        setMessage(builder.toString(), 0);
        
        setOutputFilePath(outputPath);
        
        // Horizontal glue pushes both buttons to the right edge. The copy button stays hidden
        // until the report is opened.
        JPanel customResult = new JPanel();
        customResult.setOpaque(false);
        customResult.setLayout(new BoxLayout(customResult, BoxLayout.X_AXIS));
        customResult.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        customResult.add(Box.createHorizontalGlue());
        customResult.add(getCopyLogButton());
        customResult.add(Box.createHorizontalStrut(5));
        customResult.add(getResultButton());
        
        setResultCustomPanel(customResult);
    }
    
    @Override
    protected StructureCheckerTask getCurrentTask() {
        // This cast holds only if the clone stored by runTask is a StructureCheckerTask.
        return (StructureCheckerTask)super.getCurrentTask();
    }
    
    @Override
    public void runTask() {
        runTask(Thread.NORM_PRIORITY);
    }
    
    @Override
    public void runTask(int priority) {
        runTask(priority, null);
    }
    
    public void runTask(final int priority, final PropertyChangeListener listener) {
    	// The progress and the texts are reset at once. Cloning and starting wait for the event
    	// thread, and if cloning fails nothing starts and "Initializing..." stays on screen.
    	this.setProgressValue(0);
        this.setMessage("Initializing...", 1);
        this.setBottomText("Initializing...");
        
        // the task is run on a clone so the original can be started again
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                AlchemistTask clonedTask = null;
                try {
                    clonedTask = (AlchemistTask) task.clone();
                    setCurrentTask(clonedTask);
                    if(listener != null){
                        // The listener goes on the clone, not on the template task, so it hears
                        // only this run.
                        getCurrentTask().getPropertyChangeSupport().addPropertyChangeListener(listener);
                    }
                    getCurrentTask().go(priority);
                    // Refreshing starts after go, so refreshInformations reads the status of a
                    // task that is already running.
                    startRefresh();
                } catch (CloneNotSupportedException e) {
                    clonedTask = null;
                }
            }
        });
    }

    /**
     * Sets the operation on the template task, so it takes effect in clones made by later runTask
     * calls.
     */
    public void setDefaultOperation(StructureCheckerTask.UserOperation defaultUserOperation) {
    	((StructureCheckerTask)task).setDefaultUserOperation(defaultUserOperation);
    }
    
    protected JPanel getEditorPanel() {
        if(editorPanel == null) {
            editorPanel = new JPanel(new BorderLayout());
        }
        return editorPanel;
    }
    
    public void setEditorComponent(JComponent c) {
        // Removing the previous component first keeps at most one component in the CENTER slot.
        if(editorComponent != null) {
            getEditorPanel().remove(editorComponent);
        }
        editorComponent = c;
        getEditorPanel().add(editorComponent, BorderLayout.CENTER);
    }
    
    public void showEditorPanel() {
        // Puts the editor panel in place of dummyPanel and stores it in that field, so a later
        // swap removes the editor panel.
        getContentPanel().remove(dummyPanel);
        dummyPanel = getEditorPanel();
        getContentPanel().add(dummyPanel, BorderLayout.CENTER);
        revalidate();
        updateUI();
    }
    
    public void hideEditorPanel() {
        // Hides the editor by reapplying the current state through setPanelState instead of
        // removing the panel here.
        setPanelState(currentState);
    }
    
    @Override
    public void refreshInformations() {
    	super.refreshInformations();
        setBottomText(getCurrentTask().getStatusText());
    }

    @Override
    public void setPanelState(int panelState) {
        super.setPanelState(panelState);
        // The bottom line is visible only while running. Before any run there is no current task,
        // so the text is empty.
        setBottomTextVisible(panelState == STATE_RUNNING);
    	setBottomText(getCurrentTask() == null ? "" : getCurrentTask().getStatusText());
    }

	@Override
	public void leavePage(AlchemistState properties) {
		// This uses the showLogButton field directly, so getResultButton must already have run,
		// which enterPage does. It performs the same reset as the close branch of the show-report
		// listener.
		showLogButton.setText(SHOW_LOG);
		getCopyLogButton().setVisible(false);
		getResultPanel().setVisible(false);
		getResultPanel().remove(getLogView());
		getResultView().clear();
		getResultPanel().add(getResultScrollPanel());
		getResultPanel().setVisible(true);
	}
    
    private StructureCheckerLogView getLogView() {
    	if(logView == null) {
    		logView = new StructureCheckerLogView();
    	}
    	return logView;
    }
    
    private StructureCheckerLogView getInitializedLogView() {
    	// Loads the current task's log each time the report is opened, so the view shows the
    	// latest run.
    	getLogView().showLog(getCurrentTask().getLog());
    	return getLogView();
    }
    
    private JButton getCopyLogButton() {
    	if(copyLogButton == null) {
    		copyLogButton = new JButton(new AbstractAction("Copy to Clipboard") {

				public void actionPerformed(ActionEvent e) {
					// The log is written to memory by saveLog and turned into text with the
					// platform default charset. If saveLog throws an IOException, the exception is
					// ignored and the clipboard is not changed.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					try {
						StructureCheckerLog.saveLog(baos, getCurrentTask().getLog());
						StringSelection stringSelection = new StringSelection (baos.toString());
				    	Toolkit.getDefaultToolkit ().getSystemClipboard ().setContents (stringSelection, stringSelection);
					} catch (IOException e1) {
					}
				}
    		});
    		copyLogButton.setVisible(false);
    	}
    	return copyLogButton;
    }
    
    @Override
    protected JButton getResultButton() {
        if(showLogButton == null) {
        	showLogButton = new JButton(SHOW_LOG);
        	showLogButton.addActionListener(new ActionListener() {
        		
				public void actionPerformed(ActionEvent e) {
					// The first click on "Show Report" replaces the result scroll panel with the
					// log view and relabels the button. The next click, on "Close Report",
					// reverses this.
					if(e.getActionCommand().equalsIgnoreCase(SHOW_LOG)) {
						showLogButton.setText(CLOSE_LOG);
						getCopyLogButton().setVisible(true);
						// The result panel is hidden while its child is swapped and shown again
						// afterwards.
						getResultPanel().setVisible(false);
						getResultPanel().remove(getResultScrollPanel());
						getResultPanel().add(getInitializedLogView(), BorderLayout.CENTER);
						getResultPanel().setVisible(true);
					} else {
						showLogButton.setText(SHOW_LOG);
						getCopyLogButton().setVisible(false);
						getResultPanel().setVisible(false);
						getResultPanel().remove(getLogView());
						// The result view is cleared before its scroll panel is added back.
						getResultView().clear();
						getResultPanel().add(getResultScrollPanel());
						getResultPanel().setVisible(true);
					}
				}
        	});
        }
        return showLogButton;
    }
}
