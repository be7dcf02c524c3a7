package org.tornenex.genee.heatmap;

import java.awt.Color;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

import org.tornenex.genee.heatmap.DefaultElementPainter.Condition;
import org.tornenex.genee.matrix.Dataset;

public interface HeatMapColorScheme {
	/**
	 * Codes for getRowScalingMode and setRowScalingMode; no constant here has the value 0 or 1.
	 */
	static final int ROW_MIN_MAX = 2;
	static final int ROW_Z_SCORE = 3;
	static final int ROW_Z_MAD = 4;

	void addChangeListener(ChangeListener l);

	void addCondition(Condition condition);

	/**
	 * Returns true if this color scheme contains at least one condition.
	 *
	 * @return true if this color scheme contains at least one condition
	 */
	boolean containsConditions();

	/**
	 * HeatMapColorSchemeSupplier copies an existing scheme whenever it meets a new row value. If a
	 * copy shared mutable state with its source, editing one row value's scheme would also change
	 * the others.
	 */
	HeatMapColorScheme copy();

	/**
	 * This is called when the HeatMapColorScheme is no longer needed.
	 */
	void dispose();

	/**
	 * HeatMapColorSchemeSupplier uses row to look up that row's metadata value and pick the scheme
	 * to delegate to.
	 */
	Color getColor(int row, int col, float value);

	Color[] getColors();

	String getDatasetName();

	float[] getFractions();

	float getGlobalMax();

	float getGlobalMin();

	JComponent getLegend();

	float getMax();

	float getMin();

	/**
	 * Get color to use for a missing value.
	 *
	 * @return the color for missing values
	 */
	Color getMissingColor();

	String getName();

	float getRowNormalizedMax();

	float getRowNormalizedMin();

	int getRowScalingMode();

	String getSeparateColorSchemesForColumnMetadataField();

	/**
	 * Should a discretized color scheme be used?
	 *
	 * @return true if a discretized color scheme should be used
	 */
	boolean isDiscrete();

	boolean isLogScale();

	boolean isRelative();

	void removeChangeListener(ChangeListener l);

	void removeCondition(Condition condition);

	void setColors(Color[] colors);

	void setColors(Color[] colors, float[] fractions);

	void setDatasetName(String datasetName);

	void setDiscrete(boolean discrete);

	void setGlobalMax(float globalMax);

	void setGlobalMin(float globalMin);

	void setLogScale(boolean logScale);

	/**
	 * Set color to use for a missing value.
	 *
	 * @param missingColor the color for missing values
	 */
	void setMissingColor(Color missingColor);

	void setName(String name);

	/**
	 * HeatMapColorSchemeSupplier passes the project to every scheme it keeps, including each new
	 * copy.
	 */
	void setProject(Project p);

	void setRelative(boolean relative);

	void setRowNormalizedMax(float max);

	void setRowNormalizedMin(float min);

	void setRowScalingMode(int mode);

	void setSeparateColorSchemesForColumnMetadataField(String columnMetadataField);

	public ChangeListener[] getChangeListeners();

	public Dataset getDataset();

	/**
	 * Return conditions (predicate, color, shape combinations) set for this color scheme
	 */
	public Collection<Condition> getPredicateAndShapes();

	/**
	 * Get conditions for the specified row and column index.
	 */
	public Collection<Condition> getConditions(int rowIdx, int colIdx);
}
