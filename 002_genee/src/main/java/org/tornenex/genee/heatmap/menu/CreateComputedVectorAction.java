/*
 * Opens a dialog that takes an annotation name and a JavaScript formula, then evaluates that
 * formula once per row or once per column of the project's dataset. Each result is stored in a new
 * metadata vector, and a metadata-changed event is fired. The rows flag picks the axis everywhere:
 * which metadata model, which dataset view and which selection restricts the computation.
 * Double-clicking a function or field name appends it to the formula. Computation runs inside a
 * BlockingThread started from the OK button, through createComputedField and setValuesFromFormula.
 */
package org.tornenex.genee.heatmap.menu;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEEWindow;
import org.tornenex.genee.gui.BlockingThread;
import org.tornenex.genee.gui.FormBuilder;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.util.TrackerUtil;
import org.tornenex.genee.matrix.AbstractDatasetView;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetColumnView;
import org.tornenex.genee.matrix.DatasetRowView;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;
import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.autocomplete.BasicCompletion;
import org.fife.ui.autocomplete.DefaultCompletionProvider;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;

public class CreateComputedVectorAction extends AbstractAction {

    /**
     * True targets row metadata and one evaluation per dataset row; false targets columns.
     */
    private boolean rows;

    /**
     * Offered in autocompletion and the function list. The list's double-click handler maps the
     * clicked index back into this array, so the two share an order. setValuesFromFormula binds
     * each name that appears in the formula before evaluation.
     */
    private static final String[] FUNCTIONS = new String[]{
            "CV",
            "COUNT",
            "MAD",
            "MAX",
            "MEAN",
            "MEDIAN",
            "MIN",
            "PERCENTILE",
            "STDEV",
            "SUM",
            "VARIANCE"
    };

    public CreateComputedVectorAction(boolean rows) {
        // Gives "Create Row Annotation" or "Create Column Annotation", stored under the Action
        // NAME key "Name" and read back as the window title and tracking label.
        super("Create " + (rows ? "Row" : "Column") + " Annotation");
        this.rows = rows;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        final Project project = Application.getProject();
        final GENEEWindow window = Application.getWindowManager().createInputWindow((String) getValue
                ("Name"), null);

        final JTextField annotationNameTextField = new JTextField(12);
        FormBuilder fb = new FormBuilder();
        fb.nextRow();
        JLabel annotationNameLabel = new JLabel("Annotation name:");
        fb.addFirstColumn(annotationNameLabel);
        fb.add(annotationNameTextField);

        fb.nextRow();
        fb.addLabel("Formula:");
        final JButton okButton = new JButton("OK");
        // OK stays disabled until the shared document listener sees a non-blank name and an
        // accepted formula.
        okButton.setEnabled(false);
        final RSyntaxTextArea textArea = new RSyntaxTextArea(10, 50);
        // One listener watches both the name field and the formula area, so any edit to either
        // rechecks the OK button against a fresh view of the original dataset.
        DocumentListener dl = new DocumentListener() {
            private void setEnabled() {
                Dataset dataset = project.getOriginalDataset();
                AbstractDatasetView datasetView = rows ? new DatasetRowView(dataset) :
                                                  new DatasetColumnView(dataset);
                okButton.setEnabled(
                        !annotationNameTextField.getText().trim().equals("") &&
                        isFormulaValid(textArea.getText().trim(), datasetView, rows ? project
                                .getOriginalDataset().getRowMetadata() : project
                                .getOriginalDataset().getColumnMetadata()));
            }

            public void removeUpdate(DocumentEvent e) {
                setEnabled();
            }

            public void insertUpdate(DocumentEvent e) {
                setEnabled();
            }

            public void changedUpdate(DocumentEvent e) {
                setEnabled();
            }
        };
        annotationNameTextField.getDocument().addDocumentListener(dl);
        textArea.getDocument().addDocumentListener(dl);
        textArea.setHighlightCurrentLine(false);
        textArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_JAVASCRIPT);
        DefaultCompletionProvider provider = new DefaultCompletionProvider();
        for (String key : FUNCTIONS) {
            provider.addCompletion(new BasicCompletion(provider, key));
        }
        AutoCompletion ac = new AutoCompletion(provider);
        ac.install(textArea);
        fb.add(UIUtil.createNoBorderScrollPane(textArea));
        fb.nextRow();
        // When ticked, the function runs on a slice limited to the selected columns (row mode) or
        // the selected rows (column mode).
        final JCheckBox spaceCheckBox = new JCheckBox("Compute function in space of selected " +
                (rows ? "columns" : "rows") + " only", false);
        fb.addSpanned(spaceCheckBox);
        JPanel p1 = fb.getPanel();

        fb = new FormBuilder(new JPanel(), 4);
        fb.nextRow();
        JLabel functionLabel = new JLabel("Functions:");
        // Matching label widths keep the two stacked form panels aligned.
        functionLabel.setPreferredSize(annotationNameLabel.getPreferredSize());
        fb.addFirstColumn(functionLabel);

        final JList functionList = new JList(FUNCTIONS);
        functionList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Appends at the end of the text, not at the caret, adding a space unless the text
                // is empty or already ends in one; "MEAN" plus a double-click on MAX gives "MEAN
                // MAX".
                if (e.getClickCount() == 2) {
                    int index = functionList.locationToIndex(e.getPoint());
                    String s = "";
                    try {
                        if (textArea.getDocument().getLength() > 0) {
                            String last = textArea.getText(textArea.getDocument().getLength()
                                    - 1, 1);
                            if (!last.equals(" "))
                                s = " ";
                        }
                    }
                    catch (BadLocationException e1) {
                        e1.printStackTrace();
                    }
                    textArea.append(s + FUNCTIONS[index]);
                }
            }
        });
        functionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        fb.add(UIUtil.createNoBorderScrollPane(functionList));
        fb.nextColumn();
        fb.addLabel("Fields:");

        MetadataModel model = rows ? project.getOriginalDataset().getRowMetadata() :
                              project.getOriginalDataset().getColumnMetadata();
        // Spaces become underscores, matching the names setValuesFromFormula binds in the engine,
        // so "Gene Name" is referenced as Gene_Name.
        final List<String> fieldNames = new ArrayList<>();
        int nmetadata = model.getMetadataCount();
        for (int metadataIndex = 0; metadataIndex < nmetadata; metadataIndex++) {
            String name = model.getColumnName(metadataIndex);
            name = name.replace(' ', '_');
            fieldNames.add(name);
        }
        final JList fieldsList = new JList<>(fieldNames.toArray(new String[0]));
        // A fixed prototype sets the cell width, so the list does not size itself to the longest
        // field name.
        fieldsList.setPrototypeCellValue("AAAAAAAAAAAA");
        fieldsList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    int index = fieldsList.locationToIndex(e.getPoint());
                    String s = "";
                    try {
                        if (textArea.getDocument().getLength() > 0) {
                            String last = textArea.getText(textArea.getDocument().getLength()
                                    - 1, 1);
                            if (!last.equals(" "))
                                s = " ";
                        }
                    }
                    catch (BadLocationException e1) {
                        e1.printStackTrace();
                    }

                    textArea.append(s + fieldNames.get(index));
                }
            }
        });
        fieldsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        fb.add(new JScrollPane(fieldsList));
        fb.nextRow();
        JPanel p2 = fb.getPanel();

        // Stacks the formula panel above the function and field lists.
        JPanel p = new JPanel(new FormLayout("p:g", "p:g, p:g"));
        p.add(p1, CC.xy(1, 1));
        p.add(p2, CC.xy(1, 2));
        window.getContentPane().add(p);

        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                window.dispose();
            }
        });
        // Rechecks the name, then reads the text and checkbox before the background work begins.
        // The window closes at once rather than waiting for the result.
        okButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                final String name = annotationNameTextField.getText().trim();
                if (name.equals("")) {
                    UIUtil.showErrorDialog(textArea, "Please enter an annotation name.");
                    return;
                }
                final String text = textArea.getText().trim();
                final boolean selection = spaceCheckBox.isSelected();
                new BlockingThread("Computing annotation", false) {
                    protected void doInBackground() throws Exception {
                        TrackerUtil.trackPageView((String) CreateComputedVectorAction.this.getValue("Name"));
                        // Exceptions from the script engine propagate out of doInBackground.
                        createComputedField(project, name, text, rows, selection);
                    }
                };

                window.dispose();
            }
        });

        JPanel buttonBar = UIUtil.buildOKCancelBar(okButton, cancelButton);
        window.getContentPane().add(buttonBar, BorderLayout.SOUTH);

        window.pack();
        window.setVisible(true);
    }

    /**
     * In selection mode the dataset becomes a slice view, and the new vector is added to that
     * view's metadata model. The vector first gets Object as its class, then takes the class of
     * the value VectorUtil.firstNullNull returns, if that value is not null. For example, a
     * numeric formula whose results become Float gives a Float column.
     */
    public static void createComputedField(Project project, String fieldName, String formula,
                                           boolean isRows, boolean selectionOnly) throws Exception {
        Dataset dataset = project.getOriginalDataset();
        if (selectionOnly)
            dataset = isRows ? DatasetUtil.sliceView(dataset, null, project
                    .getModelColumnIndices(true, false)) :
                      DatasetUtil.sliceView(dataset, project.getModelRowIndices(true, false),
                              null);
        MetadataModel model = isRows ? dataset.getRowMetadata() : dataset.getColumnMetadata();
        AbstractDatasetView datasetView = isRows ? new DatasetRowView(dataset) : new
                DatasetColumnView(dataset);
        Vector v = MetadataUtil.addRowVector(model, fieldName, Object.class);
        v.setProperty("formula", formula);
        setValuesFromFormula(v, model, datasetView, formula);

        Object value = VectorUtil.firstNullNull(v);
        if (value != null) {
            v.setColumnClass(value.getClass());
        }

        if (isRows) {
            project.fireRowMetadataChanged();
        } else {
            project.fireColumnMetadataChanged();
        }

    }

    /**
     * A new engine is created on every call. Each item is evaluated in turn: metadata values are
     * bound, the view is moved to that item, the helper prelude is re-evaluated, and then the
     * formula runs.
     */
    public static void setValuesFromFormula(Vector vector, MetadataModel model,
                                            AbstractDatasetView datasetView, String formula)
            throws Exception {

        ScriptEngineManager mgr = new ScriptEngineManager();
        // If the runtime has no engine under this name, getEngineByName returns null and the first
        // put throws NullPointerException.
        ScriptEngine engine = mgr.getEngineByName("JavaScript");

        Set<String> functions = new HashSet<String>();
        for (String f : FUNCTIONS) {
            // This is a case-sensitive substring test, so "MAX - MIN" selects MAX and MIN.
            // PERCENTILE is left out because the prelude always defines it as a function taking an
            // argument.
            if (!f.equals("PERCENTILE") && formula.contains(f))
                functions.add(f);
        }

        // The helpers reach the view through this static field, so it must be set before any
        // evaluation.
        JavascriptFunctions.datasetView = datasetView;

        int count = model.getItemCount();
        for (int i = 0; i < count; i++) {
            int nmetadata = model.getMetadataCount();
            for (int metadataIndex = 0; metadataIndex < nmetadata; metadataIndex++) {
                String name = model.getColumnName(metadataIndex);
                name = name.replace(' ', '_');
                // Each metadata field is bound under its underscored name to this item's value,
                // replacing the previous item's binding.
                engine.put(name, model.get(metadataIndex).getValue(i));
            }
            // Moving the view before the prelude runs makes both the dataset binding and the
            // helper calls see item i.
            datasetView.setIndex(i);
            engine.put("dataset", datasetView);

            StringBuilder sb = new StringBuilder();
            // Each selected name is assigned the result of a no-argument JavascriptFunctions call
            // made now, for item i, so the formula uses MEAN as a plain value. PERCENTILE is
            // called with one argument, as PERCENTILE(x).
            sb.append("PERCENTILE = function(){   return org.tornenex.genee.heatmap.menu" +
                    ".JavascriptFunctions.PERCENTILE(arguments[0]);}; ");
            for (String f : functions) {
                sb.append("" + f + "=org.tornenex.genee.heatmap.menu.JavascriptFunctions." +
                        f + "();");
            }

            engine.eval(sb.toString());
            Object result = engine.eval(formula);
            // Doubles are narrowed to Float; other result types are stored unchanged.
            if (result instanceof Double) result = (Float) (((Double) result).floatValue());
            vector.setValue(i, result);
        }
    }

    private boolean isFormulaValid(String text, AbstractDatasetView datasetView, MetadataModel
            model) {
        return true;

    }


}
