/*
 * Maps heat map cell values to colors, either against one fixed global range or against statistics
 * of each row, and stores scheme settings in Java Preferences. A project supplies the data:
 * setProject registers a listener so that each project change rebuilds the sorted and filtered
 * view, the per-row statistics and the condition datasets through updateDataset. getColor returns
 * the missing color for NaN and optionally takes log2. In relative mode it then picks a RowStats
 * (one per distinct column metadata value when a separating field is set), refreshes that row's
 * cached figures and sets the supplier's bounds before asking the supplier for the color. Most
 * setters end by notifying ChangeListeners, and paint changes also repaint the lazily created
 * legend.
 */
package org.tornenex.genee.heatmap;

import gnu.trove.list.array.TIntArrayList;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.tornenex.genee.io.util.ImageUtil;
import org.tornenex.genee.math.adjust.LogScaleUnivariateFunction;
import org.tornenex.genee.math.stat.function.MedianAbsoluteDeviation;
import org.tornenex.genee.math.stat.function.StandardDeviation;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetRowView;
import org.tornenex.genee.matrix.DatasetSeriesAdapter;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;

public class DefaultHeatMapColorScheme implements HeatMapColorScheme {
    /**
     * Does the actual value-to-color lookup; in relative mode getColor overwrites its min and max
     * on every call, so they hold whatever the last drawn row needed.
     */
    private ColorSupplier colorSupplier;
    private String customName;
    /**
     * The sorted and filtered view, possibly narrowed to one series and wrapped in log2, rebuilt
     * by updateDataset whenever a project is set.
     */
    private transient Dataset dataset;
    private transient String datasetName;
    private boolean discrete;
    /**
     * NaN bounds mean "take from the data": updateGlobalMin and updateGlobalMax replace NaN with
     * the dataset's extreme once a dataset exists, and keep that value afterwards.
     */
    private float globalMax = Float.NaN;
    private float globalMin = Float.NaN;
    private transient HeatMapColorSchemeLegend legend;
    /**
     * Insertion-ordered, so listeners are called in registration order, and registering the same
     * listener twice has no extra effect.
     */
    private Set<ChangeListener> listeners = new LinkedHashSet<ChangeListener>();
    private boolean logScale;
    private Color missingColor = Color.LIGHT_GRAY;
    private Set<DefaultElementPainter.Condition> conditions = new LinkedHashSet<DefaultElementPainter.Condition>();
    private transient Project project;
    private transient ProjectListener projectListener;
    private boolean relative;
    /**
     * Fixed bounds used by relative modes other than ROW_MIN_MAX, such as a z-score range of -3 to
     * 3.
     */
    private float rowNormalizedMax = 3f;
    private float rowNormalizedMin = -3f;
    private int rowScalingMode = ROW_MIN_MAX;
    /**
     * The single RowStats used when no separating column metadata vector exists; it is also stored
     * under the null key of valueToRowStats.
     */
    private RowStats rowStats;
    private String separateColorSchemesForColumnMetadataField;
    private HashMap<Object, RowStats> valueToRowStats;
    /**
     * Column metadata vector named by separateColorSchemesForColumnMetadataField; when non-null,
     * each column's value in it selects its RowStats.
     */
    private Vector vector;

    public DefaultHeatMapColorScheme() {
        // No fixed bounds, so the scheme starts relative and scales by row.
        this(true, Float.NaN, Float.NaN);
    }

    public DefaultHeatMapColorScheme(float min, float max) {
        // Fixed global range, not relative.
        this(false, min, max);
    }

    private DefaultHeatMapColorScheme(boolean relative, float min, float max) {
        this.relative = relative;
        globalMin = min;
        globalMax = max;
        colorSupplier = new MultiGradientColorSupplier();
        colorSupplier.setMax(max);
        colorSupplier.setMin(min);
        // Created once and kept so that setProject and dispose can remove the same instance they
        // added.
        projectListener = new ProjectListener() {
            public void projectChanged(ProjectEvent e) {
                updateDataset();
            }
        };
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(l);
    }

    public void addCondition(DefaultElementPainter.Condition p) {
        conditions.add(p);
        // Rebuilding binds the new condition to its dataset before listeners are told.
        updateDataset();
        notifyListeners();
    }

    public boolean containsConditions() {
        return conditions.size() > 0;
    }

    public HeatMapColorScheme copy() {
        // Starts from a default relative scheme and overwrites fields; listeners, project, legend
        // and custom name are not carried over, so the copy has no dataset until a project is set.
        DefaultHeatMapColorScheme colorScheme = new DefaultHeatMapColorScheme();
        // The supplier kind is chosen before setColors so the copied paint lands on a matching
        // supplier.
        colorScheme.colorSupplier = !isDiscrete() ?
            new MultiGradientColorSupplier() : new DiscreteColorSupplier();
        colorScheme.discrete = isDiscrete();
        colorScheme.relative = isRelative();
        colorScheme.separateColorSchemesForColumnMetadataField = getSeparateColorSchemesForColumnMetadataField();
        colorScheme.rowScalingMode = getRowScalingMode();
        colorScheme.missingColor = getMissingColor();
        colorScheme.globalMin = getGlobalMin();
        colorScheme.globalMax = getGlobalMax();
        colorScheme.rowNormalizedMin = getRowNormalizedMin();
        colorScheme.rowNormalizedMax = getRowNormalizedMax();
        colorScheme.logScale = isLogScale();
        colorScheme.datasetName = getDatasetName();
        // With no dataset yet these only push the copied bounds into the supplier, and do nothing
        // for a relative copy.
        colorScheme.updateGlobalMin();
        colorScheme.updateGlobalMax();
        colorScheme.setColors(getColors(), getFractions());
        for (DefaultElementPainter.Condition c : conditions) {
            colorScheme.conditions.add(c.copy());
        }
        return colorScheme;
    }

    public void dispose() {
        // Only detaches the listener; the project reference stays.
        if (project != null) {
            project.removeProjectListener(projectListener);
        }
    }

    public ChangeListener[] getChangeListeners() {
        return listeners.toArray(new ChangeListener[0]);
    }

    /**
     * Builds a new list of the enabled conditions whose test passes for this cell, in insertion
     * order.
     */
    public Collection<DefaultElementPainter.Condition> getConditions(int row, int column) {
        List<DefaultElementPainter.Condition> passed = new ArrayList<DefaultElementPainter.Condition>();
        for (DefaultElementPainter.Condition c : conditions) {
            if (c.isEnabled()) {
                if (c.apply(row, column)) {
                    passed.add(c);
                }
            }
        }
        return passed;
    }

    public Color getColor(int row, int column, float value) {
        // Missing values skip log scaling and row statistics entirely.
        if (Float.isNaN(value)) {
            return missingColor;
        }
        if (logScale) {
            // Row statistics read a dataset already wrapped in Log2Dataset when logScale is on, so
            // value and statistics share the same scale.
            value = LogScaleUnivariateFunction.log2(value);
        }
        if (relative) {
            // The column's metadata value is used as the map key; without a separating vector the
            // shared RowStats is used.
            RowStats rowStats = vector != null ?
                valueToRowStats.get(vector.getValue(column)) : this.rowStats;
            // Recomputes only when this row differs from the last row this RowStats saw, so
            // drawing a row cell by cell costs one pass over the row.
            rowStats.maybeUpdate(row);
            // ROW_MIN_MAX maps each row's own min and max onto the gradient; every other mode uses
            // the fixed row-normalized bounds. Only ROW_Z_SCORE and ROW_Z_MAD also shift and
            // divide the value.
            if (rowScalingMode != ROW_MIN_MAX) {
                colorSupplier.setMin(rowNormalizedMin);
                colorSupplier.setMax(rowNormalizedMax);
            }
            else if (rowScalingMode == ROW_MIN_MAX) {
                colorSupplier.setMin(rowStats.rowCachedMin);
                colorSupplier.setMax(rowStats.rowCachedMax);
            }
            // Example: row mean 2, standard deviation 0.5 and value 3 give (3 - 2) / 0.5 = 2,
            // which is then compared against rowNormalizedMin and rowNormalizedMax.
            if (rowScalingMode == ROW_Z_SCORE) {
                value -= rowStats.standardDeviation.getMean();
                value /= rowStats.rowScalingCachedStdev;
            }
            else if (rowScalingMode == ROW_Z_MAD) {
                // Example: row median 1, MAD 0.25 and value 1.5 give (1.5 - 1) / 0.25 = 2.
                value -= rowStats.medianAbsoluteDeviation.getMedian();
                value /= rowStats.rowScalingCachedMAD;
            }
        }
        // In global mode the supplier still holds the global bounds set by updateGlobalMin,
        // updateGlobalMax or the setters.
        return colorSupplier.getColor(row, column, value);
    }

    public Color[] getColors() {
        return colorSupplier.getColors();
    }

    public Dataset getDataset() {
        return dataset;
    }

    public String getDatasetName() {
        return datasetName;
    }

    public float[] getFractions() {
        return colorSupplier.getFractions();
    }

    public float getGlobalMax() {
        return globalMax;
    }

    public float getGlobalMin() {
        return globalMin;
    }

    public HeatMapColorSchemeLegend getLegend() {
        // Built on first request; until then repaintLegend does nothing.
        if (legend == null) {
            legend = new HeatMapColorSchemeLegend(this);
        }
        return legend;
    }

    /**
     * In ROW_MIN_MAX mode the range differs per row, so a fixed -1 to 1 is reported here instead
     * of the supplier's current row range.
     */
    public float getMax() {
        float max;
        if (relative) {
            if (getRowScalingMode() == ROW_MIN_MAX) {
                return 1f;
            }
            // Other relative modes report the fixed row-normalized bound; global mode reports the
            // supplier's bound.
            max = getRowNormalizedMax();
        }
        else {
            max = colorSupplier.getMax();
        }
        return max;
    }

    public float getMin() {
        float min;
        if (relative) {
            // Mirrors getMax: -1 for ROW_MIN_MAX, rowNormalizedMin for other relative modes, the
            // supplier's minimum otherwise.
            if (getRowScalingMode() == ROW_MIN_MAX) {
                return -1f;
            }
            min = getRowNormalizedMin();
        }
        else {
            min = colorSupplier.getMin();
        }
        return min;
    }

    public Color getMissingColor() {
        return missingColor;
    }

    public String getName() {
        // A name set through setName overrides the mode-based name.
        if (customName != null) {
            return customName;
        }
        return relative ? "relative" : "global";
    }

    public Collection<DefaultElementPainter.Condition> getPredicateAndShapes() {
        // Returns the internal set itself, so changes made through it skip updateDataset and
        // listener notification.
        return conditions;
    }

    public float getRowNormalizedMax() {
        return rowNormalizedMax;
    }

    public float getRowNormalizedMin() {
        return rowNormalizedMin;
    }

    public int getRowScalingMode() {
        return rowScalingMode;
    }

    public String getSeparateColorSchemesForColumnMetadataField() {
        return separateColorSchemesForColumnMetadataField;
    }

    public boolean isDiscrete() {
        return discrete;
    }

    public boolean isLogScale() {
        return logScale;
    }

    public boolean isRelative() {
        return relative;
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(l);
    }

    public void removeCondition(DefaultElementPainter.Condition p) {
        conditions.remove(p);
        updateDataset();
        notifyListeners();
    }

    /**
     * Spreads the colors evenly from 0 to 1: three colors give step 0.5 and fractions 0, 0.5, 1. A
     * single color gives step 1/0, which is infinite in float arithmetic, but fractions[0] is
     * still 0.
     */
    public void setColors(Color[] colors) {
        float[] fractions = new float[colors.length];
        float step = 1f / (colors.length - 1);
        float f = 0f;
        for (int i = 0; i < colors.length; i++) {
            fractions[i] = f;
            f += step;
        }
        this.setColors(colors, fractions);
        notifyListeners();
    }

    public void setColors(Color[] colors, float[] fractions) {
        // Fractions come first in the supplier call, then colors, matching the argument order of
        // this method in reverse.
        colorSupplier.setPaint(fractions, colors);
        repaintLegend();
        notifyListeners();
    }

    public void setDatasetName(String datasetName) {
        this.datasetName = datasetName;
        updateDataset();
        notifyListeners();
    }

    public void setDiscrete(boolean discrete) {
        // Unchanged values return without notifying; otherwise bounds and paint are carried into a
        // supplier of the new kind.
        if (this.discrete != discrete) {
            this.discrete = discrete;
            ColorSupplier oldColorSupplier = colorSupplier;
            ColorSupplier newColorSupplier = discrete ? new DiscreteColorSupplier() : new MultiGradientColorSupplier();
            newColorSupplier.setMin(oldColorSupplier.getMin());
            newColorSupplier.setMax(oldColorSupplier.getMax());
            newColorSupplier.setPaint(oldColorSupplier.getFractions(), oldColorSupplier.getColors());
            colorSupplier = newColorSupplier;
            updateDataset();
            repaintLegend();
            notifyListeners();
        }
    }

    /**
     * In relative mode the value is only stored; updateGlobalMax pushes it to the supplier once
     * the scheme is global again.
     */
    public void setGlobalMax(float globalMax) {
        this.globalMax = globalMax;
        if (!relative) {
            colorSupplier.setMax(globalMax);
        }
        notifyListeners();
    }

    public void setGlobalMin(float value) {
        globalMin = value;
        if (!relative) {
            colorSupplier.setMin(globalMin);
        }
        notifyListeners();
    }

    public void setLogScale(boolean logScale) {
        this.logScale = logScale;
        // Rebuilding wraps the dataset in log2 or unwraps it; global bounds are recomputed only
        // while they are still NaN.
        updateDataset();
        notifyListeners();
    }

    public void setMissingColor(Color missingColor) {
        this.missingColor = missingColor;
        notifyListeners();
    }

    public void setName(String name) {
        this.customName = name;
        notifyListeners();
    }

    public void setProject(Project p) {
        // Moves the listener from the old project to the new one so only the current project
        // triggers rebuilds.
        if (project != null) {
            project.removeProjectListener(projectListener);
        }
        this.project = p;
        if (project != null) {
            project.addProjectListener(projectListener);
        }
        else {
            System.out.println("Project is null.");
        }
        // With a null project updateDataset leaves the old dataset and statistics as they are.
        updateDataset();
        notifyListeners();
    }

    public void setRelative(boolean relative) {
        this.relative = relative;
        // Turning relative off derives or reapplies global bounds; turning it on leaves them,
        // since getColor sets the supplier's bounds per row.
        if (dataset != null) {
            updateGlobalMin();
            updateGlobalMax();
        }
        notifyListeners();
    }

    public void setRowNormalizedMax(float rowNormalizedMax) {
        this.rowNormalizedMax = rowNormalizedMax;
        // The supplier is updated right away whatever the mode.
        colorSupplier.setMax(rowNormalizedMax);
        repaintLegend();
        notifyListeners();
    }

    public void setRowNormalizedMin(float rowNormalizedMin) {
        this.rowNormalizedMin = rowNormalizedMin;
        colorSupplier.setMin(rowNormalizedMin);
        repaintLegend();
        notifyListeners();
    }

    /**
     * Resets the supplier to the row-normalized bounds; ROW_MIN_MAX overrides them on each
     * getColor call.
     */
    public void setRowScalingMode(int mode) {
        rowScalingMode = mode;
        // Rebuilding creates fresh RowStats, so figures cached for the old mode are not reused by
        // maybeUpdate for the same row.
        updateDataset();
        colorSupplier.setMin(rowNormalizedMin);
        colorSupplier.setMax(rowNormalizedMax);
        repaintLegend();
        notifyListeners();
    }

    public void setSeparateColorSchemesForColumnMetadataField(String separateColorSchemesForColumnMetadataField) {
        this.separateColorSchemesForColumnMetadataField = separateColorSchemesForColumnMetadataField;
        updateDataset();
        notifyListeners();
    }

    protected void repaintLegend() {
        if (legend != null) {
            legend.revalidate();
            legend.repaint();
        }
    }

    /**
     * Does nothing in relative mode; otherwise a NaN bound is derived once from the dataset, e.g.
     * values from -2 to 5 give a maximum of 5, and then applied.
     */
    protected void updateGlobalMax() {
        if (relative) {
            return;
        }
        if (Float.isNaN(globalMax) && dataset != null) {
            globalMax = DatasetUtil.max(dataset);
        }
        colorSupplier.setMax(globalMax);
        repaintLegend();
    }

    protected void updateGlobalMin() {
        if (relative) {
            return;
        }
        if (Float.isNaN(globalMin) && dataset != null) {
            globalMin = DatasetUtil.min(dataset);
        }
        colorSupplier.setMin(globalMin);
        repaintLegend();
    }

    /**
     * full picks the original dataset, otherwise the sorted and filtered one; a matching series
     * name narrows it to that series, and logScale adds the log2 wrapper last.
     */
    private Dataset getDataset(boolean full) {
        Dataset dataset = null;
        if (project != null) {
            dataset = full ? project.getOriginalDataset() : project.getSortedFilteredDataset();
            if (datasetName != null && DatasetUtil.getSeriesIndex(dataset, datasetName) != -1) {
                dataset = new DatasetSeriesAdapter(dataset, DatasetUtil.getSeriesIndex(dataset, datasetName));
            }
            if (logScale) {
                dataset = new Log2Dataset(dataset);
            }
        }
        return dataset;
    }

    private void notifyListeners() {
        // Every listener receives the same event, with this scheme as its source.
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : listeners) {
            l.stateChanged(e);
        }
    }

    private void updateDataset() {
        if (project != null) {
            // Statistics are built from the narrowed and possibly log2 dataset, while conditions
            // below use the unwrapped sorted and filtered dataset.
            dataset = getDataset(false);
            valueToRowStats = new HashMap<Object, RowStats>();
            vector = dataset.getColumnMetadata().get(separateColorSchemesForColumnMetadataField);
            // No separating vector found, so one RowStats covers all columns.
            if (vector == null) {
                rowStats = new RowStats(dataset, null);
                valueToRowStats.put(null, rowStats);
            }
            else {
                // Each distinct metadata value gets a RowStats over only its own column indices,
                // so columns are scaled only against columns sharing that value.
                Map<Object, TIntArrayList> valueToIndices = VectorUtil.createValueToIndicesMap(vector);
                for (Object value : valueToIndices.keySet()) {
                    valueToRowStats.put(value, new RowStats(dataset, valueToIndices.get(value).toArray()));
                }
            }
            Dataset tmp = project.getSortedFilteredDataset();
            for (DefaultElementPainter.Condition c : conditions) {
                // Each condition is bound to its own named series, or to the whole dataset when
                // that name is not a series.
                int index = DatasetUtil.getSeriesIndex(tmp, c.getDatasetName());
                c.setDataset(index == -1 ? tmp : new DatasetSeriesAdapter(tmp, index));
            }
            // Last, so global bounds see the rebuilt dataset.
            updateGlobalMin();
            updateGlobalMax();
        }
    }

    /**
     * Per-row cache of the figure the current rowScalingMode needs, read over a row view limited
     * to the given columns; it reads the outer scheme's mode on each update.
     */
    private class RowStats {
        /**
         * Starts at -1 so the first request for any row, including row 0, computes.
         */
        private transient float cachedRow = -1f;
        private transient DatasetRowView datasetRowView;
        private transient MedianAbsoluteDeviation medianAbsoluteDeviation = new MedianAbsoluteDeviation();
        private transient float rowCachedMax;
        private transient float rowCachedMin;
        private transient float rowScalingCachedMAD;
        private transient float rowScalingCachedStdev;
        private transient StandardDeviation standardDeviation = new StandardDeviation();

        private RowStats(Dataset dataset, int[] columnIndices) {
            this.datasetRowView = new DatasetRowView(dataset, columnIndices);
        }

        public void maybeUpdate(int row) {
            // Only the figure for the current mode is refreshed; figures for other modes keep
            // stale values from earlier rows.
            if (cachedRow != row) {
                cachedRow = row;
                datasetRowView.setIndex(row);
                if (rowScalingMode == ROW_Z_SCORE) {
                    // getColor reads the mean from this same StandardDeviation object, so it must
                    // be evaluated on the row first.
                    rowScalingCachedStdev = standardDeviation.evaluate(datasetRowView);
                }
                else if (rowScalingMode == ROW_Z_MAD) {
                    rowScalingCachedMAD = medianAbsoluteDeviation.evaluate(datasetRowView);
                }
                else {
                    // Sentinels ensure the first non-NaN value becomes both max and min; NaN cells
                    // are skipped.
                    rowCachedMax = -Float.MAX_VALUE;
                    rowCachedMin = Float.MAX_VALUE;
                    int ncols = datasetRowView.size();
                    for (int j = 0; j < ncols; j++) {
                        float d = datasetRowView.getValue(j);
                        if (!Float.isNaN(d)) {
                            rowCachedMax = d > rowCachedMax ? d : rowCachedMax;
                            rowCachedMin = d < rowCachedMin ? d : rowCachedMin;
                        }
                    }
                    // A flat row such as all 4 becomes min 3 and max 4, so the supplier never gets
                    // a zero-width range.
                    if (rowCachedMin == rowCachedMax) {
                        rowCachedMin = rowCachedMin - 1f;
                    }
                }
            }
        }
    }

    /**
     * Unset keys fall back to the defaults of a relative scheme in ROW_MIN_MAX mode.
     */
    public static HeatMapColorScheme load(String name, Class<?> c) {
        // Settings live under the package node of the given class, then the "color.scheme" child,
        // then the scheme's name.
        Preferences prefs = Preferences.userNodeForPackage(c);
        Preferences p = prefs.node("color.scheme");
        p = p.node(name);
        DefaultHeatMapColorScheme cs = new DefaultHeatMapColorScheme();
        cs.relative = p.getBoolean("relative", true);
        cs.rowScalingMode = p.getInt("rowScalingMode", ROW_MIN_MAX);
        try {
            // If decoding throws NumberFormatException, the light gray default stays.
            cs.missingColor = ImageUtil.decodeColor(p.get("missingColor", ""));
        }
        catch (NumberFormatException nfe) {
            // do nothing
        }
        // Defaults come from the new scheme, so absent bounds stay NaN and are later derived from
        // data.
        cs.globalMin = p.getFloat("customGlobalMin", cs.globalMin);
        cs.globalMax = p.getFloat("customGlobalMax", cs.globalMax);
        cs.rowNormalizedMin = p.getFloat("rowStdevMin", cs.rowNormalizedMin);
        cs.rowNormalizedMax = p.getFloat("rowStdevMax", cs.rowNormalizedMax);
        boolean discrete = p.getBoolean("discrete", false);
        // Absent counts give empty fraction and color arrays.
        int fractionsLength = p.getInt("n.fractions", 0);
        float[] fractions = new float[fractionsLength];
        for (int i = 0; i < fractions.length; i++) {
            fractions[i] = p.getFloat("fraction" + i, fractions[i]);
        }

        int colorsLength = p.getInt("n.colors", 0);
        Color[] colors = new Color[colorsLength];
        for (int i = 0; i < colors.length; i++) {
            try {
                colors[i] = ImageUtil.decodeColor(p.get("color" + i, ""));
            }
            catch (NumberFormatException nfe) {
                // An undecodable color becomes red so the color array stays aligned with the
                // fractions.
                colors[i] = Color.RED;
            }
        }

        // Switches the supplier kind first so the paint is set on the right supplier; false is a
        // no-op on a new scheme.
        cs.setDiscrete(discrete);
        cs.colorSupplier.setPaint(fractions, colors);
        // There is no dataset here, so in global mode this only pushes the loaded bounds into the
        // supplier.
        cs.updateGlobalMin();
        cs.updateGlobalMax();

        return cs;
    }

    /**
     * Writes the keys that load reads; name, conditions, log scale, dataset name and separating
     * field are not stored.
     */
    public static void save(HeatMapColorScheme colorScheme, String name, Class<?> c) {
        Preferences prefs = Preferences.userNodeForPackage(c);
        Preferences p = prefs.node("color.scheme");
        p = p.node(name);
        p.putBoolean("relative", colorScheme.isRelative());
        p.putInt("rowScalingMode", colorScheme.getRowScalingMode());
        p.put("missingColor", ImageUtil.toString(colorScheme.getMissingColor()));
        // NaN bounds are written as NaN and read back as NaN, so a data-derived bound stays
        // data-derived after loading.
        p.putFloat("customGlobalMin", colorScheme.getGlobalMin());
        p.putFloat("customGlobalMax", colorScheme.getGlobalMax());
        p.putFloat("rowStdevMin", colorScheme.getRowNormalizedMin());
        p.putFloat("rowStdevMax", colorScheme.getRowNormalizedMax());
        p.putBoolean("discrete", colorScheme.isDiscrete());

        float[] fractions = colorScheme.getFractions();
        p.putInt("n.fractions", fractions.length);
        for (int i = 0; i < fractions.length; i++) {
            // One key per index, fraction0, fraction1 and so on, counted by n.fractions.
            p.putFloat("fraction" + i, fractions[i]);
        }

        Color[] colors = colorScheme.getColors();
        p.putInt("n.colors", colors.length);
        for (int i = 0; i < colors.length; i++) {
            p.put("color" + i, ImageUtil.toString(colors[i]));
        }
    }
}
