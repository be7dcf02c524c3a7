/*
 * Abstract base for a menu action that gathers parameters in a dialog and runs an operation with
 * them. The dialog is built on the first actionPerformed from the parameters subclasses have added
 * to the shared InputPanelBuilder. It is then reused, so configuration setters such as setHelpUrl,
 * setDescription and setShowSelectedAndMasked only matter before that first call. On OK,
 * createInputMap validates the values and adds the active node, project, group and sliced dataset.
 * The subclass execute then runs in a BackgroundTask or on the calling thread, and succeeded
 * receives the result before the context keys are stripped again. A separate public execute(Map)
 * runs the operation without the dialog.
 */
package org.tornenex.genee.gui;

import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jidesoft.swing.StyledLabel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.tree.MutableTreeNode;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEETreeNode;
import org.tornenex.genee.application.GENEEWindow;
import org.tornenex.genee.application.GENEEWindowNotifier;
import org.tornenex.genee.application.History;
import org.tornenex.genee.application.HistoryParameter;
import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.gui.actions.GeneeToolRunner;
import org.tornenex.genee.gui.parameters.DefaultInputLabel;
import org.tornenex.genee.gui.parameters.ExcludeMaskedCheckBoxParameter;
import org.tornenex.genee.gui.parameters.IncludeSelectedColumnsCheckBox;
import org.tornenex.genee.gui.parameters.IncludeSelectedRowsCheckBox;
import org.tornenex.genee.gui.parameters.InputLabel;
import org.tornenex.genee.gui.parameters.InputPanelBuilder;
import org.tornenex.genee.gui.parameters.InputParameter;
import org.tornenex.genee.gui.parameters.InputParameterUtils;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.util.TrackerUtil;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;

/**
 * T is the result type returned by the subclass execute and handed to succeeded.
 */
public abstract class AbstractGenericInputAction<T> extends AbstractAction implements GENEEWindowNotifier {
    /**
     * Keys for context entries that createInputMap puts next to the parameter values; cleanup
     * removes all five again.
     */
    public static final String ACTIVE_NODE_KEY = "active.node";

    public static final String DATASET_KEY = "dataset";

    public static final String OPERATION_KEY = "Operation";

    public static final String PROJECT_INFO_GROUP_KEY = "project.info.group";

    public static final String PROJECT_KEY = "project";

    /**
     * Snapshot of parameter values taken the first time the dialog is shown; Reset restores from
     * it, so it is null until then.
     */
    private Map<String, Object> defaultInputMap;

    private String description;

    private ExcludeMaskedCheckBoxParameter excludeMaskedColumnsCheckBox;

    private ExcludeMaskedCheckBoxParameter excludeMaskedRowsCheckBox;

    private URL helpUrl;

    /**
     * Used only when the include check boxes are created; afterwards
     * setIncludeSelectedCheckBoxSelected changes the boxes directly.
     */
    private boolean includeSelectedCheckBoxesDefaultValue = true;

    private IncludeSelectedColumnsCheckBox includeSelectedColumnsCheckBox;

    private IncludeSelectedRowsCheckBox includeSelectedRowsCheckBox;

    private InputPanelBuilder inputPanel = new InputPanelBuilder();

    private GENEEWindow inputWindow;

    /**
     * Packing happens once, so later showings keep whatever size the user gave the dialog.
     */
    private boolean isPacked = false;

    private String name;

    private JButton okBtn;

    private JButton resetBtn;

    private boolean resetButtonVisible = true;

    private boolean runInBackground = true;

    /**
     * Read only while the dialog is being built, so it must be set before the first
     * actionPerformed.
     */
    private boolean selectedAndMaskedCheckBoxesVisible = false;

    public AbstractGenericInputAction(String name) {
        // The Action name gets a trailing ellipsis character, while the name field keeps the bare
        // text for the dialog title and the background task; createInputMap strips the ellipsis
        // again for OPERATION_KEY.
        super(name + "\u2026");
        this.name = name;
    }

    /**
     * Building happens only while inputWindow is null; later invocations skip straight to the
     * hook, the Reset button visibility and showing the existing dialog.
     */
    public void actionPerformed(ActionEvent e) {
        if (inputWindow == null) {
            inputWindow = Application.createDialog(name, this);
            JButton cancelBtn = new JButton("Cancel");
            okBtn = new JButton("OK");
            // One listener serves OK and Cancel and tells them apart by event source: Cancel
            // disposes the dialog and any other source runs ok().
            ActionListener okCancelListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (e.getSource() == cancelBtn) {
                        inputWindow.dispose();
                    } else {
                        ok();
                    }
                }
            };
            resetBtn = new JButton("Reset");
            resetBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    reset();
                }
            });
            okBtn.addActionListener(okCancelListener);
            cancelBtn.addActionListener(okCancelListener);
            JButton commandLineBtn = null;
            boolean showCommandButton = false;
            if (showCommandButton) {
                commandLineBtn = new JButton("Command");
                ActionListener listener = new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        try {
                            Map<String, Object> map = createInputMap();
                            cleanup(map);
                            History history = getInputPanelBuilder().createHistory(map);
                            StringBuilder sb = new StringBuilder();
                            sb.append("java -Xmx6g -cp " + Application.getName() + ".jar ");
                            sb.append(GeneeToolRunner.class.getName());
                            sb.append(" ");
                            sb.append(getClass());
                            sb.append(" path-to-data");
                            List<HistoryParameter> params = history.getParameters();
                            for (HistoryParameter parameter : params) {
                                sb.append(" ");
                                sb.append(parameter.getKey());
                                sb.append("=");
                                sb.append(parameter.getValue());
                            }
                            UIUtil.showMessageDialog(getInputPanelBuilder().getFormBuilder().getPanel(), sb
                                    .toString());
                        } catch (Exception e1) {
                            UIUtil
                                    .showErrorDialog(inputPanel.getFormBuilder().getPanel(), e1.getMessage());
                        }
                    }
                };
                commandLineBtn.addActionListener(listener);
            }
            JButton helpBtn = null;
            JPanel btnPanel;
            // The Help button and its bar layout exist only if a help URL was set before the
            // dialog was first built.
            if (helpUrl != null) {
                helpBtn = new JButton("Help");
                helpBtn.setIcon(IconManager.loadIcon("16x16/help.gif"));
                ActionListener helpListener = new ActionListener() {
                    // The help window is created on the first click and reused on later clicks.
                    GENEEWindow helpWindow;

                    public void actionPerformed(ActionEvent e) {
                        if (helpWindow == null) {
                            helpWindow = Application.createDialog(inputWindow.getContentPane(), "Help");
                            JEditorPane pane = new JEditorPane();
                            pane.setContentType("text/html");
                            pane.setEditable(false);
                            // If the page cannot be loaded, the stack trace is printed and the
                            // empty pane is still shown.
                            try {
                                pane.setPage(helpUrl);
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                            helpWindow.getContentPane().add(new JScrollPane(pane));
                            helpWindow.setSize(500, 600);
                        }
                        helpWindow.setVisible(true);
                    }
                };
                helpBtn.addActionListener(helpListener);
                btnPanel = UIUtil.buildHelpOKCancelBar(helpBtn, okBtn, cancelBtn);
            } else {
                btnPanel = UIUtil.buildOKCancelBar(okBtn, cancelBtn);
            }
            // Wraps the OK/Cancel bar with a right-aligned Reset bar below it, so both sit
            // together at the bottom of the dialog.
            JPanel tmp = new JPanel(new BorderLayout());
            tmp.add(btnPanel);
            tmp.add(ButtonBarFactory.buildRightAlignedBar(resetBtn), BorderLayout.SOUTH);
            btnPanel = tmp;
            inputWindow.getContentPane().add(
                    UIUtil.createNoBorderScrollPane(inputPanel.getFormBuilder().getPanel()),
                    BorderLayout.CENTER);
            inputWindow.getContentPane().add(btnPanel, BorderLayout.SOUTH);
            if (description != null) {
                JPanel descriptionPanel = new JPanel(new BorderLayout());
                StyledLabel descriptionLabel = new StyledLabel(description);
                descriptionLabel.setLineWrap(true);
                descriptionPanel.add(descriptionLabel, BorderLayout.NORTH);
                JSeparator sep = new JSeparator();
                descriptionPanel.add(sep, BorderLayout.CENTER);
                inputWindow.getContentPane().add(descriptionPanel, BorderLayout.NORTH);
            }
            // The include and exclude boxes are appended after the subclass parameters, so they
            // must be configured before the first show.
            if (selectedAndMaskedCheckBoxesVisible) {
                includeSelectedRowsCheckBox = new IncludeSelectedRowsCheckBox("Selected rows",
                        includeSelectedCheckBoxesDefaultValue);
                includeSelectedColumnsCheckBox = new IncludeSelectedColumnsCheckBox("Selected columns",
                        includeSelectedCheckBoxesDefaultValue);
                // The separator is added only if the form already has components, so an otherwise
                // empty form does not start with a line.
                if (inputPanel.getFormBuilder().getPanel().getComponentCount() > 0) {
                    inputPanel.getFormBuilder().addSpanned(new JSeparator());
                    inputPanel.getFormBuilder().nextRow();
                }
                inputPanel.getFormBuilder().addFirstColumn(new JLabel("Include:"));
                inputPanel.getFormBuilder().add(includeSelectedColumnsCheckBox);
                inputPanel.getFormBuilder().nextSmallRow();
                inputPanel.getFormBuilder().add(includeSelectedRowsCheckBox);
                inputPanel.getFormBuilder().nextSmallRow();
                excludeMaskedRowsCheckBox = new ExcludeMaskedCheckBoxParameter(true);
                excludeMaskedColumnsCheckBox = new ExcludeMaskedCheckBoxParameter(false);
                inputPanel.getFormBuilder().addSpanned(new JSeparator());
                inputPanel.getFormBuilder().nextRow();
                inputPanel.getFormBuilder().addFirstColumn(new JLabel("Exclude:"));
                inputPanel.getFormBuilder().add(excludeMaskedColumnsCheckBox);
                inputPanel.getFormBuilder().nextSmallRow();
                inputPanel.getFormBuilder().add(excludeMaskedRowsCheckBox);
                inputPanel.getFormBuilder().nextSmallRow();
            }
        }
        // A subclass can veto showing; on false the dialog stays built but hidden.
        if (!beforeWindowShown()) {
            return;
        }
        // The snapshot is taken after beforeWindowShown, so values set by that hook are included.
        // Validation messages go to a throwaway list. If reading fails, an empty map makes Reset
        // restore only the check boxes.
        if (defaultInputMap == null) {
            try {
                defaultInputMap = inputPanel.getParameterValueMap(new ArrayList<String>());
            } catch (Exception x) {
                defaultInputMap = new HashMap<String, Object>();
            }
        }
        // reset button is invisible if there are no input parameters
        resetBtn.setVisible(resetButtonVisible && inputPanel.getParameterNames().size() > 0);
        if (!isPacked) {
            inputWindow.pack();
            isPacked = true;
        }
        // Makes Enter trigger OK.
        inputWindow.getRootPane().setDefaultButton(okBtn);
        inputWindow.setVisible(true);
        okBtn.requestFocus();
    }

    public void addIndentedParameter(InputLabel inputLabel, InputParameter<?> inputParameter,
            boolean required, int level) {
        inputPanel.addIndentedParameter(inputLabel, inputParameter, required, level);
    }

    /**
     * Wraps the name in a DefaultInputLabel and returns it so the caller can adjust the label
     * later.
     */
    public DefaultInputLabel addIndentedParameter(String name, InputParameter<?> inputParameter,
            boolean required, int level) {
        DefaultInputLabel inputLabel = new DefaultInputLabel(name);
        inputPanel.addIndentedParameter(inputLabel, inputParameter, required, level);
        return inputLabel;
    }

    public void addParameter(InputLabel inputLabel, InputParameter<?> inputParameter, boolean required) {
        inputPanel.add(inputLabel, inputParameter, required);
    }

    /**
     * Same as the four-argument form with no description.
     */
    public InputParameter<?> addParameter(String name, InputParameter<?> inputParameter, boolean required) {
        return addParameter(name, inputParameter, null, required);
    }

    public InputParameter<?> addParameter(String name, InputParameter<?> inputParameter,
            String description, boolean required) {
        DefaultInputLabel inputLabel = new DefaultInputLabel(name);
        inputPanel.add(inputLabel, inputParameter, description, required);
        return inputParameter;
    }

    public void addSpannedParameter(InputLabel inputLabel, InputParameter<?> inputParameter,
            boolean required) {
        // The trailing true asks the builder to lay the parameter out spanned across the form.
        inputPanel.add(inputLabel, inputParameter, null, required, true);
    }

    /**
     * Hook checked both before showing the dialog and again at the start of ok(); returning false
     * cancels either step.
     */
    public boolean beforeWindowShown() {
        return true;
    }

    /**
     * Runs the validation hook first, then reads every parameter into the map, with both steps
     * appending messages to the same list. Any message aborts with one IllegalArgumentException
     * whose text joins the messages with newlines, for example errors "A" and "B" give "A\nB".
     */
    public Map<String, Object> createInputMap() throws Exception {
        List<String> errors = new ArrayList<String>();
        beforeGetParameterValues(errors);
        Map<String, Object> map = inputPanel.getParameterValueMap(errors);

        if (errors.size() > 0) {
            StringBuilder buf = new StringBuilder();
            int size = errors.size();
            for (int i = 0; i < size; i++) {
                if (i > 0) {
                    buf.append("\n");
                }
                buf.append(errors.get(i));
            }
            throw new IllegalArgumentException(buf.toString());
        }

        // Each flag is true only if its box exists, is enabled and is selected, so with the boxes
        // hidden all four flags are false.
        boolean includeSelectedColumns = includeSelectedColumnsCheckBox != null
                && includeSelectedColumnsCheckBox.isEnabled() && includeSelectedColumnsCheckBox.isSelected();
        boolean includeSelectedRows = includeSelectedRowsCheckBox != null
                && includeSelectedRowsCheckBox.isEnabled() && includeSelectedRowsCheckBox.isSelected();
        boolean excludeMaskedRows = excludeMaskedRowsCheckBox != null
                && excludeMaskedRowsCheckBox.isEnabled() && excludeMaskedRowsCheckBox.isSelected();
        boolean excludeMaskedColumns = excludeMaskedColumnsCheckBox != null
                && excludeMaskedColumnsCheckBox.isEnabled() && excludeMaskedColumnsCheckBox.isSelected();

        GENEETreeNode activeNode = Application.getWindowManager().getNode();
        map.put(ACTIVE_NODE_KEY, activeNode);

        // Only a project node gets the project entries. Its original dataset is narrowed to the
        // rows and columns that the project returns for the four flags, and a missing dataset
        // aborts with a NullPointerException.
        if (activeNode instanceof ProjectGENEEResultTreeNode) {
            ProjectGENEEResultTreeNode node = (ProjectGENEEResultTreeNode) activeNode;
            Dataset dataset = node.getProject().getOriginalDataset();
            if (dataset == null) {
                throw new NullPointerException("Dataset is null.");
            }
            dataset = DatasetUtil.sliceView(dataset, node.getProject().getModelRowIndices(
                    includeSelectedRows, excludeMaskedRows), node.getProject().getModelColumnIndices(
                    includeSelectedColumns, excludeMaskedColumns));
            map.put(PROJECT_INFO_GROUP_KEY, node.getGroup());
            map.put(PROJECT_KEY, node.getProject());
            map.put(DATASET_KEY, dataset);
            customizeMap(node.getProject(), map);
        }

        // Worked example: an action created as "Cluster" has the Action name "Cluster…", and
        // OPERATION_KEY receives "Cluster".
        String operation = (String) getValue(Action.NAME);
        if (operation != null && operation.endsWith("\u2026")) {
            operation = operation.substring(0, operation.length() - "\u2026".length());
        }
        map.put(OPERATION_KEY, operation);

        return map;
    }

    /**
     * Runs the operation without the dialog. It starts from the panel's current parameter values
     * and overlays the given map. For a project node, dots in the given keys become spaces, so
     * "row.metric" is stored as "row metric". The dataset is the unsliced original. No active-node
     * or operation entry is added, the call stays on the calling thread with a null notifier, and
     * succeeded is not called.
     */
    public T execute(Map<String, Object> map) throws Exception {
        Map<String, Object> defaultValuesMap = inputPanel.getParameterValueMap(new ArrayList<String>());
        GENEETreeNode activeNode = Application.getWindowManager().getNode();

        if (activeNode instanceof ProjectGENEEResultTreeNode) {
            ProjectGENEEResultTreeNode node = (ProjectGENEEResultTreeNode) activeNode;
            Dataset dataset = node.getProject().getOriginalDataset();
            defaultValuesMap.put(PROJECT_INFO_GROUP_KEY, node.getGroup());
            defaultValuesMap.put(PROJECT_KEY, node.getProject());
            defaultValuesMap.put(DATASET_KEY, dataset);
            for (String key : map.keySet()) {
                Object value = map.get(key);
                defaultValuesMap.put(key.replace('.', ' '), value);
            }
            customizeMap(node.getProject(), defaultValuesMap);
        } else {
            defaultValuesMap.putAll(map);
        }

        TrackerUtil.trackPageView((String) getValue(Action.NAME));
        return execute(defaultValuesMap, null);
    }

    public InputPanelBuilder getInputPanelBuilder() {
        return inputPanel;
    }

    public String getName() {
        return name;
    }

    /**
     * The rows box is only non-null together with its columns partner because both are created in
     * the same block, so checking one is enough.
     */
    public void notifyHidden() {
        if (includeSelectedRowsCheckBox != null) {
            includeSelectedRowsCheckBox.notifyHidden();
            includeSelectedColumnsCheckBox.notifyHidden();
        }
        if (excludeMaskedRowsCheckBox != null) {
            excludeMaskedRowsCheckBox.notifyHidden();
            excludeMaskedColumnsCheckBox.notifyHidden();
        }
    }

    public void notifyShowing() {
        if (includeSelectedRowsCheckBox != null) {
            includeSelectedRowsCheckBox.notifyShowing();
            includeSelectedColumnsCheckBox.notifyShowing();
        }
        if (excludeMaskedRowsCheckBox != null) {
            excludeMaskedRowsCheckBox.notifyShowing();
            excludeMaskedColumnsCheckBox.notifyShowing();
        }
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Once the boxes exist both are set immediately; before that the value is remembered for their
     * creation.
     */
    public void setIncludeSelectedCheckBoxSelected(boolean selected) {
        if (includeSelectedColumnsCheckBox != null) {
            includeSelectedColumnsCheckBox.setSelected(selected);
            includeSelectedRowsCheckBox.setSelected(selected);
        } else {
            includeSelectedCheckBoxesDefaultValue = selected;
        }
    }

    public void setParameterValue(String parameter, Object value) {
        inputPanel.setParameterValue(parameter, value);
    }

    public void setRunInBackground(boolean runInBackground) {
        this.runInBackground = runInBackground;
    }

    /**
     * Override to add validation messages; any message added makes createInputMap throw before
     * values are used.
     */
    protected void beforeGetParameterValues(List<String> errors) {
        // override
    }

    /**
     * Hook for extra project-specific entries, called only for project nodes after the standard
     * context keys are in the map.
     */
    protected void customizeMap(Project project, Map<String, Object> map) {
    }

    /**
     * Requires the dialog to have been built by actionPerformed, since inputWindow is null before
     * then.
     */
    protected void dispose() {
        inputWindow.dispose();
    }

    /**
     * progressNotifier is the running BackgroundTask when run in the background, and null when run
     * on the calling thread.
     */
    protected abstract T execute(Map<String, Object> map, ProgressNotifier progressNotifier) throws Exception;

    protected History getHistory(Map<String, Object> parameterValueMap) {
        return inputPanel.createHistory(parameterValueMap);
    }

    protected void pack() {
        if (inputWindow != null) {
            inputWindow.pack();
        }
    }

    protected void setHelpUrl(URL helpUrl) {
        this.helpUrl = helpUrl;
    }

    /**
     * Has no effect until the dialog is built, because okBtn is created there.
     */
    protected void setOkButtonEnabled(boolean enabled) {
        if (okBtn != null) {
            okBtn.setEnabled(enabled);
        }
    }

    protected void setResetButtonVisible(boolean visible) {
        this.resetButtonVisible = visible;
    }

    protected void setShowSelectedAndMasked(boolean visible) {
        this.selectedAndMaskedCheckBoxesVisible = visible;
    }

    /**
     * The map still holds the context keys during this call; _succeeded strips them only
     * afterwards.
     */
    protected abstract void succeeded(Map<String, Object> map, MutableTreeNode activeNode, T result);

    private void _succeeded(Map<String, Object> map, T result) {
        // The node comes from the map captured when OK was pressed, not from the current
        // selection, so a selection change during a background run does not redirect the result.
        MutableTreeNode activeNode = (MutableTreeNode) map.get(ACTIVE_NODE_KEY);
        succeeded(map, activeNode, result);
        cleanup(map);
    }

    /**
     * Leaves only parameter values in the map, such as for building the command text from history.
     */
    private void cleanup(Map<String, Object> map) {
        map.remove(ACTIVE_NODE_KEY);
        map.remove(OPERATION_KEY);
        map.remove(DATASET_KEY);
        map.remove(PROJECT_KEY);
        map.remove(PROJECT_INFO_GROUP_KEY);
    }

    /**
     * beforeWindowShown is checked again before reading values. Validation failures thrown by
     * createInputMap reach the outer catch while the dialog is still visible, because hiding only
     * happens after a map is obtained.
     */
    private void ok() {
        try {
            if (!beforeWindowShown()) {
                return;
            }
            final Map<String, Object> map = createInputMap();
            if (map == null) {
                return;
            }
            if (inputWindow != null) {
                inputWindow.setVisible(false);
            }

            // Background runs report tracking and call execute inside the task, then _succeeded
            // from the task's succeeded. Synchronous runs do the same inline and show any error
            // over the now hidden form.
            if (runInBackground) {
                BackgroundTask<T> task = new BackgroundTask<T>(name) {
                    protected T doInBackground() throws Exception {
                        TrackerUtil.trackPageView((String) AbstractGenericInputAction.this.getValue(Action.NAME));
                        return AbstractGenericInputAction.this.execute(map, this);
                    }

                    protected void succeeded(T result) {
                        _succeeded(map, result);
                    }
                };
                task.execute();
            } else {
                try {
                    TrackerUtil.trackPageView((String) getValue(Action.NAME));
                    T result = execute(map, null);
                    _succeeded(map, result);
                } catch (Exception x) {
                    x.printStackTrace();
                    UIUtil.showErrorDialog(inputPanel.getFormBuilder().getPanel(), x.getMessage());
                }
            }
        } catch (Exception e) {
            UIUtil.showErrorDialog(inputPanel.getFormBuilder().getPanel(), e.getMessage());
        }
    }

    /**
     * All four check boxes go back to selected regardless of
     * includeSelectedCheckBoxesDefaultValue. Each snapshot value is converted to its string form
     * and fed back to the parameter, and null values or keys with no parameter are skipped.
     * defaultInputMap is always set here because the Reset button only exists after
     * actionPerformed has filled it.
     */
    private void reset() {
        if (excludeMaskedRowsCheckBox != null) {
            excludeMaskedRowsCheckBox.setSelected(true);
        }
        if (excludeMaskedColumnsCheckBox != null) {
            excludeMaskedColumnsCheckBox.setSelected(true);
        }
        if (includeSelectedRowsCheckBox != null) {
            includeSelectedRowsCheckBox.setSelected(true);
        }
        if (includeSelectedColumnsCheckBox != null) {
            includeSelectedColumnsCheckBox.setSelected(true);
        }
        for (String key : defaultInputMap.keySet()) {
            InputParameter parameter = getInputPanelBuilder().getInputParameter(key);
            Object val = defaultInputMap.get(key);
            if (parameter != null && val != null) {
                String s = InputParameterUtils.toStringValue(val);
                parameter.setValueFromString(s);
            }
        }
    }
}
