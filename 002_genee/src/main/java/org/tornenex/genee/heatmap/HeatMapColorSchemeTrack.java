package org.tornenex.genee.heatmap;

/**
 * Supports multiple color schemes in the Heat Map.
 *
 * For each value of a row metadata field, a color scheme is kept; the color scheme associated
 * with a particular metadata field value can be retrieved.
 */
public interface HeatMapColorSchemeTrack {

	public String getSeparateColorSchemesForRowMetadataField();
	public void setSeparateColorSchemesForRowMetadataField(String rowMetadataField);

	/**
	 * Returns the color scheme kept for this row metadata field value.
	 */
	public HeatMapColorScheme getColorScheme(Object value);

}
