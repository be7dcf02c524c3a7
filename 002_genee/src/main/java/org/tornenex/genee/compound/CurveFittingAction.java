/*
 * Groups dataset rows into curves by chosen row-metadata fields. For each curve and column, it
 * either integrates the median response over the x variable with the trapezoid rule or fits a
 * four-parameter dose-response model by Nelder-Mead minimization of the sum of squares. The
 * constructor and beforeWindowShown build and refresh the input form; execute reads that form's
 * map, fills a new dataset with one row per curve, and returns it in a tree node whose heat map
 * draws curve elements. The sum-of-squares classes share one model formula and differ only in
 * which of A (bottom), B (hill slope), C (IC50) and D (top) come from the optimizer's point and
 * which are held fixed.
 */
package org.tornenex.genee.compound;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;

import gnu.trove.list.array.TFloatArrayList;
import gnu.trove.list.array.TIntArrayList;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.MutableTreeNode;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.optimization.ConvergenceChecker;
import org.apache.commons.math3.optimization.GoalType;
import org.apache.commons.math3.optimization.PointValuePair;
import org.apache.commons.math3.optimization.direct.NelderMeadSimplex;
import org.apache.commons.math3.optimization.direct.SimplexOptimizer;
import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.stat.descriptive.rank.Max;
import org.apache.commons.math3.stat.descriptive.rank.Min;
import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.ComponentCustomizer;
import org.tornenex.genee.application.GENEEFolderNode;
import org.tornenex.genee.application.History;
import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.gui.AbstractInputAction;
import org.tornenex.genee.gui.ProgressNotifier;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.gui.parameters.CheckBoxInputLabel;
import org.tornenex.genee.gui.parameters.CheckBoxListParameter;
import org.tornenex.genee.gui.parameters.CheckBoxParameter;
import org.tornenex.genee.gui.parameters.HiddenInputLabel;
import org.tornenex.genee.gui.parameters.MetadataComboBoxInputParameter;
import org.tornenex.genee.gui.parameters.TextFieldInputParameter;
import org.tornenex.genee.heatmap.CurveElementList;
import org.tornenex.genee.heatmap.CurveElementPainter;
import org.tornenex.genee.heatmap.DefaultCurveElement;
import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.ParserHelper;
import org.tornenex.genee.math.FloatListStatUtils;
import org.tornenex.genee.math.stat.CollapseDataset;
import org.tornenex.genee.math.stat.function.UnivariateFloatFunction;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.Identifier;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.TroveFloatList;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;

/**
 * Input action whose form values arrive in execute keyed by the parameter-name constants below.
 */
public class CurveFittingAction extends AbstractInputAction {
    /**
     * Registers the x-variable combo (numeric metadata only), the curve-definition checklist, the
     * two optional fixed-value fields (each enabled by its own checkbox label), and the AUC
     * checkbox. Selecting AUC disables the fixed top and bottom inputs, matching execute, which
     * reads them only when AUC is off.
     */
    public CurveFittingAction() {
        super("IC\u2085\u2080 (Beta)");
        curveXVariableInputParameter = new MetadataComboBoxInputParameter(true);
        curveXVariableInputParameter.setClassFilter(Number.class);
        addParameter(CONCENTRATION_OR_TIME, curveXVariableInputParameter, true);

        rowMetadataSelectorParameter = new CheckBoxListParameter();
        addParameter(CURVE_DEF_PARAMETER, rowMetadataSelectorParameter, true);

        CheckBoxInputLabel fixedTopLabel = new CheckBoxInputLabel(TOP_FIXED_PARAMETER);
        addParameter(fixedTopLabel, new TextFieldInputParameter().setDependsOn((JCheckBox) fixedTopLabel.getComponent()), false);

        CheckBoxInputLabel fixedBottomLabel = new CheckBoxInputLabel(BOTTOM_FIXED_PARAMETER);
        addParameter(fixedBottomLabel, new TextFieldInputParameter().setDependsOn((JCheckBox) fixedBottomLabel.getComponent()), false);

        final CheckBoxParameter aucCheckBox = new CheckBoxParameter(AUC);
        addParameter(new HiddenInputLabel(AUC), aucCheckBox, true);
        aucCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                getInputPanelBuilder().setEnabled(TOP_FIXED_PARAMETER, !aucCheckBox.isSelected());
                getInputPanelBuilder().setEnabled(BOTTOM_FIXED_PARAMETER, !aucCheckBox.isSelected());
            }
        });
    }

    /**
     * These strings are both form labels and the keys execute uses to read values back from its
     * map, so renaming one changes both.
     */
    private static final String CONCENTRATION_OR_TIME = "Curve x variable";
    private static final String CURVE_DEF_PARAMETER = "Each curve has the same";
    private static final String TOP_FIXED_PARAMETER = "Fix top to";
    private static final String BOTTOM_FIXED_PARAMETER = "Fix bottom to";
    private static final String AUC = "Compute AUC using trapezoid rule";

    private MetadataComboBoxInputParameter curveXVariableInputParameter;
    private CheckBoxListParameter rowMetadataSelectorParameter;
    /**
     * Lets the "dose" default apply on the first showing only, or later when the combo has no
     * selection, so a user's earlier choice survives reopening.
     */
    private boolean firstTime = true;

    /**
     * Refreshes the choices from the current project's original row metadata, sorted
     * case-insensitively, and defaults the curve definition to "id" when nothing is checked.
     * Returns true in every case, including when there is no project.
     */
    public boolean beforeWindowShown() {
        Project project = Application.getProject();
        if (project != null) {
            String[] rowFields = MetadataUtil.getNames(project.getOriginalDataset().getRowMetadata()).toArray(new String[0]);
            Arrays.sort(rowFields, String.CASE_INSENSITIVE_ORDER);

            rowMetadataSelectorParameter.init(rowFields);

            if (rowMetadataSelectorParameter.isSelectionEmpty()) {
                rowMetadataSelectorParameter.setValueFromString("id", false);
            }

            curveXVariableInputParameter.init(project);
            if (firstTime || curveXVariableInputParameter.getSelectedIndex() == -1) {
                curveXVariableInputParameter.setValueFromString("dose", false);
                firstTime = false;
            }
        }
        return true;
    }

    @Override
    protected MutableTreeNode execute(Map<String, Object> map, ProgressNotifier status) throws Exception {
        // Besides the form parameters, the map also supplies "dataset" here and "Operation" for
        // the folder name at the end.
        Dataset dataset = (Dataset) map.get("dataset");

        String concentrationOrTimeField = (String) map.get(CONCENTRATION_OR_TIME);
        // The checked fields arrive as Object[] and are cast one by one to String; a non-String
        // entry fails with ClassCastException.
        Object [] tmp = (Object[]) map.get(CURVE_DEF_PARAMETER);
        String [] curveDefinitionFields = new String[tmp.length];
        for (int i = 0; i < curveDefinitionFields.length; i++) {
            curveDefinitionFields[i] = (String)tmp[i];
        }
        Vector[] vectors = new Vector[curveDefinitionFields.length];
        for (int i = 0; i < vectors.length; i++) {
            vectors[i] = dataset.getRowMetadata().get(curveDefinitionFields[i]);
            // A missing field is reported as a NullPointerException that lists the available
            // metadata names.
            if (vectors[i] == null) {
                throw new NullPointerException(curveDefinitionFields[i] + " not found. Available metadata fields: " + MetadataUtil.getNames(dataset.getRowMetadata()));
            }
        }
        // Every row used later must hold a Number here, because the value is cast to Number and
        // unboxed; a null or non-numeric value throws.
        Vector concentrationOrTimeVector = dataset.getRowMetadata().get(concentrationOrTimeField);
        if (concentrationOrTimeVector == null) {
            throw new NullPointerException(concentrationOrTimeField + " not found. Available metadata fields: " + MetadataUtil.getNames(dataset.getRowMetadata()));
        }

        Map<Identifier, TIntArrayList> curveDefinitionFieldsToDatasetRowIndices;
        // With no fields checked, each row becomes its own curve, keyed by its row index.
        // Otherwise, rows are grouped by the values of the chosen vectors through
        // VectorUtil.createValuesToIndicesMap.
        if (vectors.length == 0) {
            // Each row is its own "curve".
            curveDefinitionFieldsToDatasetRowIndices = new HashMap<Identifier, TIntArrayList>();
            int nrows = dataset.getRowCount();
            for (int i = 0; i < nrows; i++) {
                TIntArrayList list = new TIntArrayList(1);
                list.add(i);
                curveDefinitionFieldsToDatasetRowIndices.put(new Identifier<>(new Integer[] {i}), list);
            }
        } else {
            curveDefinitionFieldsToDatasetRowIndices = VectorUtil.createValuesToIndicesMap(vectors);
        }

        // Fixed values stay NaN (meaning free) when a field is blank or AUC mode is on; the fit
        // branch later tests NaN to decide which parameters the optimizer varies.
        boolean auc = (Boolean)map.get(AUC);
        double topFixed = Double.NaN;
        double bottomFixed = Double.NaN;
        if (!auc) {
            String topString = (String) map.get(TOP_FIXED_PARAMETER);
            if (topString != null && !"".equals(topString)) {
                try {
                    topFixed = ParserHelper.parseFloat(topString);
                } catch (NumberFormatException nfe) {
                    throw new IllegalArgumentException("Top is not a number.");
                }
            }
            String bottomString = (String) map.get(BOTTOM_FIXED_PARAMETER);
            if (bottomString != null && !"".equals(bottomString)) {
                try {
                    bottomFixed = ParserHelper.parseFloat(bottomString);
                } catch (NumberFormatException nfe) {
                    throw new IllegalArgumentException("Bottom is not a number.");
                }
            }
        }

        // One output row per curve and the same columns as the input. Rows are filled in the
        // key-set order of the grouping map, and the same map is passed to
        // CollapseDataset.setMetadata, so values and row metadata line up.
        RowMajorArray2DDataset newDataset = new RowMajorArray2DDataset(dataset.getName(),
                curveDefinitionFieldsToDatasetRowIndices.size(),
                dataset.getColumnCount());

        // The curve series exists only in fit mode; in AUC mode the index is -1 and is never used.
        int curveSeriesIndex = (!auc) ? newDataset.addSeries("Curve", CurveElementList.class) : -1;

        int ncols = newDataset.getColumnCount();

        int newDatasetRowIndex = 0;
        Iterator<Identifier> curveIterator = curveDefinitionFieldsToDatasetRowIndices.keySet().iterator();
        while (curveIterator.hasNext()) {
            Identifier id = curveIterator.next();
            TIntArrayList rowIndices = curveDefinitionFieldsToDatasetRowIndices.get(id);

            // For each column, the curve's non-NaN values are pooled by x value in a TreeMap, so x
            // comes out ascending, which both trapz and plotting rely on. For example, values 2, 4
            // and 6 at x = 1 give median 4, with their stdev kept as the error bar.
            for (int j = 0; j < ncols; j++) {
                // Make concentration-value lists
                Map<Float, TFloatArrayList> concentrationToValues = new TreeMap<Float, TFloatArrayList>();
                int size = rowIndices.size();
                for (int i = 0; i < size; i++) {
                    int rowIndex = rowIndices.getQuick(i);
                    float conc = ((Number)concentrationOrTimeVector.getValue(rowIndex)).floatValue();
                    float value = dataset.getValue(rowIndex, j);
                    if (!Float.isNaN(value)) {
                        TFloatArrayList values = concentrationToValues.get(conc);
                        if (values == null) {
                            values = new TFloatArrayList();
                            concentrationToValues.put(conc, values);
                        }
                        values.add(value);
                    }
                }

                double[] x = new double[concentrationToValues.size()];
                double[] y = new double[x.length];
                float[] yError = new float[x.length];
                int index = 0;
                for (Float conc : concentrationToValues.keySet()) {
                    x[index] = conc;
                    TroveFloatList l = new TroveFloatList(concentrationToValues.get(conc));
                    y[index] = FloatListStatUtils.median(l);
                    yError[index] = FloatListStatUtils.stdev(l);
                    index++;
                }

                // A column where the curve has no non-NaN values gets NaN instead of a fit or an
                // area.
                if (x.length > 0) {
                    if (auc) {
                        newDataset.setValue(newDatasetRowIndex, j, (float) trapz(x, y));
                    } else {
                        int maxEval = 8000;
                        // The checker ends the search when the sum of squares drops below 1e-9 or
                        // at iteration maxEval-1 (7999). optimize is given Integer.MAX_VALUE
                        // evaluations, so this iteration cap is the limit that applies.
                        SimplexOptimizer opt = new SimplexOptimizer(new ConvergenceChecker<PointValuePair>() {
                            public boolean converged(int iteration, PointValuePair previous, PointValuePair current) {
                                double ss = current.getValue();
                                return ss < 1e-9 || iteration == (maxEval-1);
                            }
                        });
                        // Initial guesses are bottom = smallest median, top = largest median, IC50
                        // = mean x, and slope 1 when top is at least bottom. For example, y = {10,
                        // 50, 90} at x = {1, 10, 100} starts at bottom 10, top 90 and IC50 37.
                        double bottomStart = new Min().evaluate(y);
                        double topStart = new Max().evaluate(y);
                        double ic50Start = new Mean().evaluate(x);
                        double hillSlopeStart = (topStart - bottomStart) >= 0 ? 1 : -1;
                        FourParamDoseResponseSumOfSquares ssFunction;
                        double[] start;
                        // The order of each start array must match the subclass's getA..getD
                        // indices: both fixed gives [B, C]; fixed bottom gives [B, C, D]; fixed
                        // top gives [A, B, C]; none gives [A, B, C, D]. Changing one without the
                        // other misassigns parameters.
                        if (!Double.isNaN(bottomFixed) && !Double.isNaN(topFixed)) {
                            // We have to fit hill slope and ic50
                            ssFunction = new FixedMinMaxFourParamDoseResponseSumOfSquares(bottomFixed, topFixed, x, y);
                            start = new double[] { hillSlopeStart, ic50Start };
                        } else if (!Double.isNaN(bottomFixed)) {
                            // We have to fit hill slope, ic50 and top
                            ssFunction = new FixedMinFourParamDoseResponseSumOfSquares(bottomFixed, x, y);
                            start = new double[] { hillSlopeStart, ic50Start, topStart };
                        } else if (!Double.isNaN(topFixed)) {
                            // We have to fit hill slope, ic50 and bottom
                            ssFunction = new FixedMaxFourParamDoseResponseSumOfSquares(topFixed, x, y);
                            start = new double[] { bottomStart, hillSlopeStart, ic50Start };
                        } else {
                            start = new double[] { bottomStart, hillSlopeStart, ic50Start, topStart };
                            ssFunction = new FourParamDoseResponseSumOfSquares(x, y);
                        }

                        // The simplex dimension equals the number of free parameters, so fixed
                        // values are never moved.
                        NelderMeadSimplex simplex = new NelderMeadSimplex(start.length);
                        opt.setSimplex(simplex);
                        PointValuePair optResult = opt.optimize(Integer.MAX_VALUE, ssFunction, GoalType.MINIMIZE, start);
                        double[] optArray = optResult.getPoint();

                        // Fitted values are read through the same accessors the model used, so
                        // fixed bottom and top come back unchanged. ss is recomputed at the
                        // optimum and would be Double.MAX_VALUE if any free coordinate were
                        // negative.
                        final double A = ssFunction.getA(optArray);
                        final double B = ssFunction.getB(optArray);
                        final double C = ssFunction.getC(optArray);
                        final double D = ssFunction.getD(optArray);
                        final double ss = ssFunction.value(optArray);
                        // Set the IC50
                        newDataset.setValue(newDatasetRowIndex, j, (float) C);
                        // Set the actual function
                        DefaultCurveElement element = new DefaultCurveElement() {
                            public String toString() {
                                StringBuilder sb = new StringBuilder(super.toString());
                                sb.append("<br>Bottom: ");
                                sb.append(Formatter.format(A));
                                sb.append("<br>Top: ");
                                sb.append(Formatter.format(D));
                                sb.append("<br>HillSlope: ");
                                sb.append(Formatter.format(B));
                                sb.append("<br>IC50: ");
                                sb.append(Formatter.format(C));
                                sb.append("<br>sum-of-squares: ");
                                sb.append(Formatter.format(ss));
                                return sb.toString();
                            }
                        };
                        // The curve shows the sorted x values and their medians, with stdev as y
                        // error, the fitted model as its function, and the IC50 marked as a
                        // special x.
                        element.setX(IOUtil.toFloat(x));
                        element.setY(IOUtil.toFloat(y), yError);
                        element.setFunction(new FourParamDoseResponseUnivariateFloatFunction(A, B, C, D));
                        element.setSpecialX((float) C);
                        // The curve object goes into the curve series of the same cell that holds
                        // the IC50 value.
                        newDataset.setObjectValue(newDatasetRowIndex, j, element, curveSeriesIndex);
                    }
                } else {
                    newDataset.setValue(newDatasetRowIndex, j, Float.NaN);
                }
            }

            // Advances once per curve, after all columns, keeping row order tied to the map's key
            // iteration.
            newDatasetRowIndex++;
        }
        // Column metadata is copied as is; row metadata is built from the grouping so each output
        // row describes its curve.
        MetadataUtil.copy(dataset.getColumnMetadata(), newDataset.getColumnMetadata());
        CollapseDataset.setMetadata(dataset.getRowMetadata(), newDataset.getRowMetadata(), curveDefinitionFields, curveDefinitionFieldsToDatasetRowIndices);


        History history = getHistory(map);

        // Shows results in 50-by-50 cells painted as curves; inherits returns false.
        ComponentCustomizer c = new ComponentCustomizer() {
            public void customize(Component c) {
                HeatMapPanel heatMapPanel = (HeatMapPanel) c;
                heatMapPanel.setRowSize(50);
                heatMapPanel.setColumnSize(50);
                CurveElementPainter painter = new CurveElementPainter();
                heatMapPanel.setElementPainter(painter);
            }

            public boolean inherits() {
                return false;
            }
        };

        ProjectGENEEResultTreeNode node = new ProjectGENEEResultTreeNode(new DefaultProject(newDataset), history, c);

        return new GENEEFolderNode((String) map.get("Operation"), history, node);
    }

    /**
     * Sums the trapezoids between consecutive points, so x must be ascending and y at least as
     * long as x; fewer than two points gives 0. For example, x = {0, 1, 2} and y = {0, 2, 2} give
     * 0.5*1*2 + 0.5*1*4 = 3.
     */
    public static double trapz(double []x, double [] y) {
        double sum = 0;
        for (int k = 0; k < x.length - 1; k++)
            sum += 0.5 * (x[k+1] - x[k]) * (y[k+1]+y[k]);
        return sum;
    }

    /**
     * Builds one form row with a checkbox, a metadata combo, an "equals" label and a text field,
     * and registers all three inputs under hidden labels with the given names. The checkbox
     * enables or disables the rest of the row.
     */
    private MetadataComboBoxInputParameter createFields(String checkBoxFieldName, String metadataFieldName, String textFieldFieldName) {
        final CheckBoxParameter checkbox = new CheckBoxParameter(checkBoxFieldName);
        checkbox.setBorder(null);
        final MetadataComboBoxInputParameter metadataParameter = new MetadataComboBoxInputParameter(true);
        // Use custom panel for the checkbox row.
        final JPanel substractBackgroundPanel = new JPanel(new FormLayout("left:p, 6px, p, 6px, p, 6px, p", "p"));

        substractBackgroundPanel.add(checkbox, CC.xy(1, 1));
        substractBackgroundPanel.add(metadataParameter.getJComponent(), CC.xy(3, 1));
        substractBackgroundPanel.add(new JLabel("equals"), CC.xy(5, 1));
        TextFieldInputParameter textField = new TextFieldInputParameter(10);
        substractBackgroundPanel.add(textField, CC.xy(7, 1));

        checkbox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The recursive call also reaches the checkbox, since it is a child of the panel,
                // so it is re-enabled right after to stay clickable.
                UIUtil.setChildrenEnabledRecursively(substractBackgroundPanel, checkbox.isSelected());
                checkbox.setEnabled(true);
            }
        });
        // Set enable/disable based on 'checkbox'
        UIUtil.setChildrenEnabledRecursively(substractBackgroundPanel, checkbox.isSelected());
        checkbox.setEnabled(true);
        getInputPanelBuilder().addToParameterMap(new HiddenInputLabel(checkBoxFieldName), checkbox, false);
        getInputPanelBuilder().addToParameterMap(new HiddenInputLabel(metadataFieldName), metadataParameter, false);
        getInputPanelBuilder().addToParameterMap(new HiddenInputLabel(textFieldFieldName), textField, false);
        getInputPanelBuilder().getFormBuilder().addSpanned(substractBackgroundPanel);
        getInputPanelBuilder().getFormBuilder().nextRow();
        return metadataParameter;
    }


    /**
     * Top (D) is fixed; the optimizer's point is [A, B, C].
     */
    private static class FixedMaxFourParamDoseResponseSumOfSquares extends FourParamDoseResponseSumOfSquares {
        private double D;
        public FixedMaxFourParamDoseResponseSumOfSquares(double D, double[] doseOrTime, double[] response) {
            super(doseOrTime, response);
            this.D = D;
        }

        protected double getA(double [] point) {
            return point[0];
        }

        protected double getB(double [] point) {
            return point[1];
        }

        protected double getC(double [] point) {
            return point[2];
        }

        protected double getD(double [] point) {
            return D;
        }
    }

    /**
     * Bottom (A) is fixed; the optimizer's point is [B, C, D].
     */
    private static class FixedMinFourParamDoseResponseSumOfSquares extends FourParamDoseResponseSumOfSquares {
        private double A;
        public FixedMinFourParamDoseResponseSumOfSquares(double A, double[] doseOrTime, double[] response) {
            super(doseOrTime, response);
            this.A = A;
        }

        protected double getA(double [] point) {
            return A;
        }

        protected double getB(double [] point) {
            return point[0];
        }

        protected double getC(double [] point) {
            return point[1];
        }

        protected double getD(double [] point) {
            return point[2];
        }
    }

    /**
     * Bottom and top are fixed; the optimizer's point is [B, C], so only slope and IC50 are
     * fitted.
     */
    private static class FixedMinMaxFourParamDoseResponseSumOfSquares extends FourParamDoseResponseSumOfSquares {
        private double D;
        private double A;

        public FixedMinMaxFourParamDoseResponseSumOfSquares(double A, double D, double[] doseOrTime, double[] response) {
            super(doseOrTime, response);
            this.A = A;
            this.D = D;
        }

        protected double getA(double[] point) {
            return A;
        }

        protected double getB(double [] point) {
            return point[0];
        }

        protected double getC(double [] point) {
            return point[1];
        }

        protected double getD(double [] point) {
            return D;
        }
    }

    /**
     * Sum of squared residuals of the model y = (A-D)/(1+(x/C)^B) + D over the data, with the
     * point laid out as [A, B, C, D]. Subclasses change only the accessors, so value works for any
     * layout.
     */
    private static class FourParamDoseResponseSumOfSquares implements MultivariateFunction {
        private double [] doseOrTime;
        private double [] response;

        public FourParamDoseResponseSumOfSquares(double [] doseOrTime, double [] response) {
            this.doseOrTime = doseOrTime;
            this.response = response;
        }

        public double value(double[] point) {
            double A = getA(point);
            double B = getB(point);
            double C = getC(point);
            double D = getD(point);
            // Any negative coordinate of the point returns Double.MAX_VALUE, which pushes the
            // simplex back toward non-negative values. Only free coordinates are checked; fixed
            // values are not.
            int length = point.length;
            for (int i = 0;  i < length; i++) {
                if (point[i] < 0)
                    return Double.MAX_VALUE;
            }

            double ss = 0.0;
            int length1 = doseOrTime.length;
            for (int i = 0; i < length1; i++) {
                double x = doseOrTime[i];
                // At x = C, (x/C)^B is 1, so y = (A+D)/2, halfway between bottom and top, which is
                // why C is reported as the IC50. For example, A = 0, D = 100 and x = C give 50.
                double y = (A-D)/(1 + Math.pow(x/C,B)) + D;

                double actual = response[i];
                double square = Math.pow((actual - y), 2);
                ss += square;
            }
            return ss;
        }

        protected double getA(double [] point) {
            return point[0];
        }

        protected double getB(double [] point) {
            return point[1];
        }

        protected double getC(double [] point) {
            return point[2];
        }

        protected double getD(double [] point) {
            return point[3];
        }
    }

    /**
     * Evaluates the same model with the fitted constants, for drawing the curve; the arithmetic is
     * done in double and cast to float.
     */
    private static class FourParamDoseResponseUnivariateFloatFunction implements UnivariateFloatFunction {
        private double A, B, C, D;

        public FourParamDoseResponseUnivariateFloatFunction(double a, double b, double c, double d) {
            A = a;
            B = b;
            C = c;
            D = d;
        }

        public float evaluate(float x) {
            double y = (A-D)/(1 + Math.pow(x/C,B)) + D;
            return (float)y;
        }

        /**
         * Writes the formula as text with each constant passed through Formatter.format.
         */
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("(");
            sb.append(Formatter.format(A));
            sb.append(" - ");
            sb.append(Formatter.format(D));
            sb.append(") / 1 + x/");
            sb.append(Formatter.format(C));
            sb.append("^");
            sb.append(Formatter.format(B));
            sb.append(" + ");
            sb.append(Formatter.format(D));
            return sb.toString();
        }

    }
}
