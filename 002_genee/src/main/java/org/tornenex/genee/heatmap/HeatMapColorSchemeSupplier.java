/*
 * Keeps one color scheme per row-metadata value in rowValueToColorScheme and forwards almost every
 * HeatMapColorScheme call to currentColorScheme. The null key holds the scheme created in the
 * constructor. getColor reads each row's value from vector and switches currentColorScheme,
 * copying an existing scheme for any value not yet seen. vector is rebuilt by updateDataset from
 * the project's sorted, filtered dataset on setProject, on
 * setSeparateColorSchemesForRowMetadataField and on every project change event. Condition changes,
 * project changes and field changes notify the change listeners; the plain delegating setters do
 * not.
 */
package org.tornenex.genee.heatmap;

import java.awt.Color;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.tornenex.genee.heatmap.DefaultElementPainter.Condition;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.Vector;

/**
 * Supports multiple color schemes in the Heat Map.
 * <p/>
 * For each value of a row metadata field, a separate color scheme is kept; calls are delegated
 * to the color scheme for the current value.
 */
public class HeatMapColorSchemeSupplier implements HeatMapColorScheme {

	/**
	 * The color scheme for the current value.
	 */
	private HeatMapColorScheme currentColorScheme;

	/**
	 * LinkedHashSet keeps listeners in registration order for notifyListeners and ignores a second
	 * add of the same listener.
	 */
	private Set<ChangeListener> listeners = new LinkedHashSet<>();
	private Project project;
	/**
	 * Created once in the constructor and moved between projects by setProject, so only the
	 * current project triggers updateDataset.
	 */
	private ProjectListener projectListener;

	/**
	 * The mapping of values for the rowMetadataField to color scheme.
	 */
	private Map<Object, HeatMapColorScheme> rowValueToColorScheme = new HashMap<>();

	/**
	 * The name of the row metadata field used to select the color scheme.
	 */
	private String separateColorSchemesForRowMetadataField;

	/**
	 * The current value.
	 */
	private Object value;

	/**
	 * The row vector representing the separateColorSchemesForRowMetadataField.
	 */
	private Vector vector;
	/**
	 * Records the first value given to setCurrentValue, so setFirstRowValue can switch back to it.
	 */
	private Object firstValue;

	/**
	 * The null-keyed default keeps the map non-empty, which the copy-on-miss in getColor and
	 * setCurrentValue needs for iterator().next().
	 */
	public HeatMapColorSchemeSupplier() {
		
		projectListener = new ProjectListener() {

			@Override
			public void projectChanged(ProjectEvent e) {
				// Re-reads the row vector so that the row indices passed to getColor match the
				// project's current dataset.
				updateDataset();

			}
		};

		currentColorScheme = new DefaultHeatMapColorScheme();
		rowValueToColorScheme.put(null, currentColorScheme);
	}

	@Override
	public void addChangeListener(ChangeListener l) {
		listeners.add(l);
	}

	@Override
	public void addCondition(Condition condition) {
		currentColorScheme.addCondition(condition);
		notifyListeners();
	}

	@Override
	public boolean containsConditions() {
		// Checks every per-value scheme, not only the current one.
		for (HeatMapColorScheme cs : rowValueToColorScheme.values()) {
			if (cs.containsConditions()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public HeatMapColorScheme copy() {

		// Only the schemes and the row field are carried over; listeners, project, vector and the
		// current value start empty, and the copy of the null-key scheme becomes current.
		HeatMapColorSchemeSupplier supplier = new HeatMapColorSchemeSupplier();
		for (Object value : rowValueToColorScheme.keySet()) {
			supplier.rowValueToColorScheme.put(value, rowValueToColorScheme.get(value).copy());
		}
		supplier.currentColorScheme = supplier.rowValueToColorScheme.get(null);
		supplier.separateColorSchemesForRowMetadataField = separateColorSchemesForRowMetadataField;
		return supplier;
	}

	@Override
	public void dispose() {
		// Detaches from the project and disposes every per-value scheme, not just the current one.
		if(project != null) {
			project.removeProjectListener(projectListener);
		}
		for (HeatMapColorScheme cs : rowValueToColorScheme.values()) {
			cs.dispose();
		}
	}

	@Override
	public ChangeListener[] getChangeListeners() {
		return listeners.toArray(new ChangeListener[0]);
	}

	@Override
	public Color getColor(int row, int col, float value) {
		// With no row field set, every cell is colored by whatever scheme is current.
		if (separateColorSchemesForRowMetadataField != null) {
			// Needs vector to have been filled by updateDataset, which only happens once a project
			// is set.
			Object tmp = vector.getValue(row);
			// Reference comparison against the last seen row value.
			if (this.value != tmp) {
				// Consecutive rows that share one value object skip the map lookup; for rows 0 to
				// 2 holding "A" and row 3 holding "B", lookups run at row 0 and row 3 only.
				this.value = tmp;
				this.currentColorScheme = rowValueToColorScheme.get(this.value);

				// A value with no scheme yet gets a copy of the first scheme the map iterates,
				// bound to this project and stored, so later rows with that value reuse it.
				if (currentColorScheme == null) {
					// Make a clone of the first color scheme and use that as a default.
					this.currentColorScheme = rowValueToColorScheme.values().iterator().next().copy();
					this.currentColorScheme.setProject(this.project);
					this.rowValueToColorScheme.put(this.value, currentColorScheme);
				}
			}
		}
		return this.currentColorScheme.getColor(row, col, value);
	}

	@Override
	public Color[] getColors() {
		return currentColorScheme.getColors();
	}

	@Override
	public Collection<Condition> getConditions(int row, int col) {
		return currentColorScheme.getConditions(row,col);
	}

	@Override
	public Dataset getDataset() {
		return currentColorScheme.getDataset();
	}

	@Override
	public String getDatasetName() {
		return currentColorScheme.getDatasetName();
	}

	/**
	 * Restores the value recorded by the first setCurrentValue call.
	 */
	public void setFirstRowValue() {
		setCurrentValue(this.firstValue);
	}

	@Override
	public float[] getFractions() {
		return currentColorScheme.getFractions();
	}

	@Override
	public float getGlobalMax() {
		return currentColorScheme.getGlobalMax();
	}

	@Override
	public float getGlobalMin() {
		return currentColorScheme.getGlobalMin();
	}

	@Override
	public JComponent getLegend() {
		return currentColorScheme.getLegend();
	}

	@Override
	public float getMax() {
		return currentColorScheme.getMax();
	}

	@Override
	public float getMin() {
		return currentColorScheme.getMin();
	}

	@Override
	public Color getMissingColor() {
		return currentColorScheme.getMissingColor();
	}

	@Override
	public String getName() {
		return currentColorScheme.getName();
	}

	@Override
	public Collection<Condition> getPredicateAndShapes() {
		return currentColorScheme.getPredicateAndShapes();
	}

	@Override
	public float getRowNormalizedMax() {
		return currentColorScheme.getRowNormalizedMax();
	}

	@Override
	public float getRowNormalizedMin() {
		return currentColorScheme.getRowNormalizedMin();
	}

	@Override
	public int getRowScalingMode() {
		return currentColorScheme.getRowScalingMode();
	}

	@Override
	public String getSeparateColorSchemesForColumnMetadataField() {
		return currentColorScheme.getSeparateColorSchemesForColumnMetadataField();
	}


	public String getSeparateColorSchemesForRowMetadataField() {
		return separateColorSchemesForRowMetadataField;
	}

	/**
	 * Returns the live map, so entries put or removed through it change which schemes this
	 * supplier uses.
	 */
	public Map<Object, HeatMapColorScheme> getValueToColorScheme() {
		return rowValueToColorScheme;
	}

	@Override
	public boolean isDiscrete() {
		return currentColorScheme.isDiscrete();
	}

	@Override
	public boolean isLogScale() {
		return currentColorScheme.isLogScale();
	}

	@Override
	public boolean isRelative() {
		return currentColorScheme.isRelative();
	}

	public void notifyListeners() {
		// Every listener receives one shared event whose source is this supplier.
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener l : listeners) {
			l.stateChanged(e);
		}
	}

	@Override
	public void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}

	@Override
	public void removeCondition(Condition condition) {
		// Only the current value's scheme loses the condition, yet listeners are still notified.
		currentColorScheme.removeCondition(condition);
		notifyListeners();
	}

	@Override
	public void setColors(Color[] colors) {
		// Applies to the current value's scheme only and sends no change notification.
		currentColorScheme.setColors(colors);

	}

	@Override
	public void setColors(Color[] colors, float[] fractions) {
		currentColorScheme.setColors(colors, fractions);
	}

	/**
	 * Stores cs under the current value (null before any value is chosen) and then calls
	 * setProject, which passes the project to all schemes, refreshes vector and notifies
	 * listeners.
	 */
	public void setColorScheme(HeatMapColorScheme cs) {

		this.rowValueToColorScheme.put(value, cs);
		this.currentColorScheme = cs;

		setProject(project);
	}

	/**
	 * Does the same lookup and copy-on-miss as getColor, but always performs the map lookup.
	 */
	public void setCurrentValue(Object value) {

		// firstValue stays open while it is null, so passing null first lets a later non-null
		// value become the first.
		if(firstValue == null) {
			firstValue = value;
		}
		this.value = value;
		this.currentColorScheme = rowValueToColorScheme.get(value);
		if (currentColorScheme == null) {
			// Make a clone of the first color scheme and use that as a default.
			this.currentColorScheme = rowValueToColorScheme.values().iterator().next().copy();
			this.currentColorScheme.setProject(this.project);
			this.rowValueToColorScheme.put(value, currentColorScheme);
		}
	}

	@Override
	public void setDatasetName(String datasetName) {
		currentColorScheme.setDatasetName(datasetName);

	}

	@Override
	public void setDiscrete(boolean discrete) {
		currentColorScheme.setDiscrete(discrete);
	}

	@Override
	public void setGlobalMax(float globalMax) {
		currentColorScheme.setGlobalMax(globalMax);
	}

	@Override
	public void setGlobalMin(float globalMin) {
		currentColorScheme.setGlobalMin(globalMin);

	}

	@Override
	public void setLogScale(boolean logScale) {
		currentColorScheme.setLogScale(logScale);

	}

	@Override
	public void setMissingColor(Color missingColor) {
		currentColorScheme.setMissingColor(missingColor);

	}

	@Override
	public void setName(String name) {
		currentColorScheme.setName(name);
	}

	@Override
	public void setProject(Project p) {

		// Removing before reassigning lets the old project stop calling updateDataset; passing the
		// same project removes and re-adds the one listener.
		if(project != null) {
			project.removeProjectListener(projectListener);
		}
		this.project = p;

		if (project != null) {
			project.addProjectListener(projectListener);
		}
		else {
			System.out.println("Project is null.");
		}

		// Every per-value scheme gets the same project, including when it is null.
		for (HeatMapColorScheme cs : rowValueToColorScheme.values()) {
			cs.setProject(p);

		}
		updateDataset();
		notifyListeners();

	}

	@Override
	public void setRelative(boolean relative) {
		currentColorScheme.setRelative(relative);


	}

	@Override
	public void setRowNormalizedMax(float max) {
		currentColorScheme.setRowNormalizedMax(max);

	}

	@Override
	public void setRowNormalizedMin(float min) {
		currentColorScheme.setRowNormalizedMin(min);

	}

	@Override
	public void setRowScalingMode(int mode) {
		currentColorScheme.setRowScalingMode(mode);

	}

	@Override
	public void setSeparateColorSchemesForColumnMetadataField(String columnMetadataField) {
		currentColorScheme.setSeparateColorSchemesForColumnMetadataField(columnMetadataField);

	}

	public void setSeparateColorSchemesForRowMetadataField(String rowMetadataField) {

		// Passing null turns off per-row switching in getColor.
		separateColorSchemesForRowMetadataField = rowMetadataField;
		updateDataset();
		notifyListeners();

	}
	
	// Refreshes the row vector for the selected row metadata field from the project's dataset.
	private void  updateDataset() {

		// Without a project, vector keeps its previous contents.
		if (project != null) {
			Dataset dataset = project.getSortedFilteredDataset();

			vector = dataset.getRowMetadata().get(separateColorSchemesForRowMetadataField);
		}
	}

}
