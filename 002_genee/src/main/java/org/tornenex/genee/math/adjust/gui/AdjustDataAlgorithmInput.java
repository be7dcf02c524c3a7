/*
 * Dialog action that builds a chain of adjustments for a dataset. Before the window opens it fills
 * the row and column combo boxes with the numeric metadata names of the current project's original
 * dataset. On execute it copies the chosen dataset and applies, in fixed order, ceiling, floor,
 * log2 or inverse log2 per row, then row metadata subtraction and division, then the column ones,
 * then quantile and rank normalization. The result goes into a new project wrapped in a result
 * tree node.
 */
package org.tornenex.genee.math.adjust.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.tree.MutableTreeNode;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.Spearman;
import org.tornenex.genee.gui.AbstractInputAction;
import org.tornenex.genee.gui.ProgressNotifier;
import org.tornenex.genee.gui.parameters.CheckBoxInputLabel;
import org.tornenex.genee.gui.parameters.CheckBoxParameter;
import org.tornenex.genee.gui.parameters.ComboBoxParameter;
import org.tornenex.genee.gui.parameters.HiddenInputLabel;
import org.tornenex.genee.gui.parameters.TextFieldInputParameter;
import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.util.ParserHelper;
import org.tornenex.genee.math.adjust.AdjustDatasetOperation;
import org.tornenex.genee.math.adjust.Ceiling;
import org.tornenex.genee.math.adjust.Floor;
import org.tornenex.genee.math.adjust.InverseLog2;
import org.tornenex.genee.math.adjust.LogScale;
import org.tornenex.genee.math.stat.QuantileNorm;
import org.tornenex.genee.math.stat.function.FloatListFunction;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetRowView;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;

/**
 * Data Adjust Algorithm Input
 */
public class AdjustDataAlgorithmInput extends AbstractInputAction {

    /**
     * These labels double as the keys under which execute finds each user choice in its map.
     */
    public static final String CEILING = "Ceiling";
    public static final String DIVIDE_COLUMN_BY = "Divide each column by";
    public static final String DIVIDE_ROW_BY = "Divide each row by";
    public static final String FLOOR = "Floor";
    public static final String INVERSE_LOG2 = "Inverse log\u2082";
    public static final String LOG2 = "Log\u2082";
    public static final String QUANTILE_NORMALIZATION = "Quantile normalization";
    public static final String RANK_NORMALIZATION = "Rank rormalization";
    public static final String SUBTRACT_COLUMN_BY = "Subtract from each column";
    public static final String SUBTRACT_ROW_BY = "Subtract from each row";

    public AdjustDataAlgorithmInput() {
        super("Adjust");

        setDescription("Select one or more operations. Operations are performed in order listed.");

        CheckBoxInputLabel ceilingLabel = new CheckBoxInputLabel(CEILING);
        // The text field is tied to the checkbox that forms its label, and a blank field means no
        // ceiling.
        addParameter(ceilingLabel, new TextFieldInputParameter().setDependsOn((JCheckBox) ceilingLabel.getComponent()), false);

        CheckBoxInputLabel floorLabel = new CheckBoxInputLabel(FLOOR);
        addParameter(floorLabel, new TextFieldInputParameter().setDependsOn((JCheckBox) floorLabel.getComponent()), false);

        // Spanned rows hide the label and let the checkbox carry the name itself.
        addSpannedParameter(new HiddenInputLabel(LOG2), new CheckBoxParameter(LOG2), false);
        addSpannedParameter(new HiddenInputLabel(INVERSE_LOG2), new CheckBoxParameter(INVERSE_LOG2), false);

        addParameter(SUBTRACT_ROW_BY, new ComboBoxParameter(String.class), false);
        addParameter(DIVIDE_ROW_BY, new ComboBoxParameter(String.class), false);

        addParameter(SUBTRACT_COLUMN_BY, new ComboBoxParameter(String.class), false);
        addParameter(DIVIDE_COLUMN_BY, new ComboBoxParameter(String.class), false);

        addSpannedParameter(new HiddenInputLabel(QUANTILE_NORMALIZATION), new CheckBoxParameter(QUANTILE_NORMALIZATION), false);
        addSpannedParameter(new HiddenInputLabel(RANK_NORMALIZATION), new CheckBoxParameter(RANK_NORMALIZATION), false);

    }


    @Override
    public boolean beforeWindowShown() {
        Project p = Application.getProject();
        Dataset dataset = p.getOriginalDataset();
        // Number.class is passed so the choices are numeric metadata; AdjustDatasetOperation casts
        // each vector entry to Number.
        List<String> columnNames = MetadataUtil.getColumnNames(dataset.getColumnMetadata(), Number.class);
        // "(None)" comes first and is the sentinel that execute treats as no operation.
        columnNames.add(0, "(None)");
        List<String> rowNames = MetadataUtil.getColumnNames(dataset.getRowMetadata(), Number.class);
        rowNames.add(0, "(None)");

        getInputPanelBuilder().getInputParameter(SUBTRACT_COLUMN_BY).init(columnNames.toArray());
        getInputPanelBuilder().getInputParameter(DIVIDE_COLUMN_BY).init(columnNames.toArray());
        getInputPanelBuilder().getInputParameter(SUBTRACT_ROW_BY).init(rowNames.toArray());
        getInputPanelBuilder().getInputParameter(DIVIDE_ROW_BY).init(rowNames.toArray());
        return true;
    }


    @Override
    protected MutableTreeNode execute(Map<String, Object> map, ProgressNotifier status) throws Exception {
        Dataset dataset = (Dataset) map.get("dataset");
		ArrayList<FloatListFunction> adjustFunctions = new ArrayList<FloatListFunction>();

        // Unboxing needs a Boolean under each checkbox key; a missing entry would throw
        // NullPointerException.
        boolean log2 = (Boolean) map.get(LOG2);
        boolean inverseLog2 = (Boolean) map.get(INVERSE_LOG2);

        // The literal "Ceiling" matches the CEILING constant, so both name the same entry.
        String ceilingString = (String) map.get("Ceiling");
        String floorString = (String) map.get("Floor");

        // A blank or absent value skips the step. Text that does not parse becomes an
        // IllegalArgumentException with a readable message.
        if (ceilingString != null && !"".equals(ceilingString)) {
            try {
                final float ceiling = ParserHelper.parseFloat(ceilingString);
                final Ceiling c = new Ceiling();
                c.setCeiling(ceiling);
                adjustFunctions.add(c);
            } catch (NumberFormatException nfe) {
                throw new IllegalArgumentException("Ceiling is not a number.");
            }
        }

        if (floorString != null && !"".equals(floorString)) {
            try {
                final float floor = ParserHelper.parseFloat(floorString);
                final Floor c = new Floor();
                c.setFloor(floor);
                adjustFunctions.add(c);
            } catch (NumberFormatException nfe) {
                throw new IllegalArgumentException("Floor is not a number.");
            }
        }

        // Log2 and inverse log2 exclude each other, and if both are checked only log2 is added.
        // Because ceiling and floor are added first, their thresholds apply to the values before
        // the log step.
        if (log2) {
            adjustFunctions.add(new LogScale());
        } else if (inverseLog2) {
            adjustFunctions.add(new InverseLog2());
        }

        // the adjustments change a copy: the dataset of the heat map they start from keeps its values
        dataset = DatasetUtil.deepCopy(dataset);

        // Each function runs over every row before the next function starts. One row view is
        // reused and moved with setIndex, and the functions write into the copy through it.
        for (FloatListFunction adj : adjustFunctions) {
            DatasetRowView rowView = new DatasetRowView(dataset);
            int rows = dataset.getRowCount();
            for (int i = 0; i < rows; i++) {
                rowView.setIndex(i);
                adj.evaluate(rowView);
            }
        }

        String divideColumnBy = (String) map.get(DIVIDE_COLUMN_BY);
        String substractColumnBy = (String) map.get(SUBTRACT_COLUMN_BY);
        String divideRowBy = (String) map.get(DIVIDE_ROW_BY);
        String substractRowBy = (String) map.get(SUBTRACT_ROW_BY);

        // The transposed view turns rows into columns, so the column-walking operation takes one
        // row metadata value per row. With a row value of 5, the row [7, 9] becomes [2, 4]. The
        // work happens in the anonymous subclass constructor, and the instance is discarded.
        if (substractRowBy != null && !substractRowBy.equals("(None)")) {
            new AdjustDatasetOperation(DatasetUtil.transposeView(dataset), dataset.getRowMetadata().get(substractRowBy)) {
                @Override
                public float operation(float value, float computed) {
                    return value - computed;
                }
            };
        }

        // This runs after the subtraction, so a row ends up as (x - a) / b, and a metadata value
        // of 0 gives infinities or NaN.
        if (divideRowBy != null && !divideRowBy.equals("(None)")) {
            new AdjustDatasetOperation(DatasetUtil.transposeView(dataset), dataset.getRowMetadata().get(divideRowBy)) {
                @Override
                public float operation(float value, float computed) {
                    return value / computed;
                }
            };
        }

        // Column metadata lines up with the dataset's columns directly, so no transpose is needed.
        if (substractColumnBy != null && !substractColumnBy.equals("(None)")) {
            new AdjustDatasetOperation(dataset, dataset.getColumnMetadata().get(substractColumnBy)) {
                @Override
                public float operation(float value, float computed) {
                    return value - computed;
                }
            };
        }

        if (divideColumnBy != null && !divideColumnBy.equals("(None)")) {
            new AdjustDatasetOperation(dataset, dataset.getColumnMetadata().get(divideColumnBy)) {
                @Override
                public float operation(float value, float computed) {
                    return value / computed;
                }
            };
        }

        // When both are checked, quantile normalization runs first and rank normalization works on
        // its output.
        boolean performColumnRankNormalization = (Boolean) map.get(RANK_NORMALIZATION);
        boolean performQuantileNormalization = (Boolean) map.get(QUANTILE_NORMALIZATION);

        if (performQuantileNormalization) QuantileNorm.qnorm(dataset);
        // The cast works only if the copy is a RowMajorArray2DDataset; otherwise it throws
        // ClassCastException.
        if (performColumnRankNormalization) Spearman.columnRankNormalize(((RowMajorArray2DDataset)dataset).getArray());

        // The adjusted copy becomes a new project, built with the project from the map passed in
        // alongside it.
        Project p = new DefaultProject(dataset, (Project) map.get("project"));

        return new ProjectGENEEResultTreeNode(p, getHistory(map));
    }
}
