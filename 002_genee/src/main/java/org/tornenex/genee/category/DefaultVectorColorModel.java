/*
 * Assigns colors to the values of metadata vectors, keeping per-vector state keyed by vector name.
 * Vectors whose "Continuous Key" flag is set get a gradient HeatMapColorScheme. It is built on
 * first use from the vector's min and max. All other vectors get a value-to-color map that is
 * filled on first lookup. The color comes from fixed keyword colors, or a color the same value
 * already has in another vector, or the next entry of a shared qualitative palette. The setters
 * override both kinds and notify listeners; lazy creation does not, and copy snapshots another
 * model's colors for every vector of a MetadataModel.
 */
package org.tornenex.genee.category;

import java.awt.Color;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.tornenex.genee.heatmap.DefaultHeatMapColorScheme;
import org.tornenex.genee.heatmap.HeatMapColorScheme;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;

public class DefaultVectorColorModel
        extends AbstractVectorVisualMapper<Color>
        implements VectorColorModel {

    /**
     * Low, middle and high gradient stops; when a vector's range spans zero,
     * createContinuousColorMap pins the middle color to the value 0.
     */
    public static final Color[] DEFAULT_CONTINUOUS_COLORS = new Color[]{
            new Color(229, 245, 249),
            new Color(53, 216, 201),
            new Color(44, 162, 95)
    };

    /**
     * Fixed colors for yes-like and sex values, chosen in getMappedValue before any palette color
     * is used.
     */
    private static final Color YES_COLOR = new Color(216, 179, 101);
    private static final Color FEMALE  = new Color(255, 153, 255);
    private static final Color MALE    = new Color(102, 204, 255);



    /**
     * Next position in the qualitative palette, shared by all vectors, so categories in different
     * columns get different colors until the palette wraps; clear leaves it alone and clearAll
     * resets it.
     */
    private int colorIndex;
    /**
     * Value-to-color maps keyed by vector name; LinkedHashMap keeps insertion order, so the
     * cross-column search in getMappedValue checks vectors in the order their maps were first
     * created.
     */
    private HashMap<String, Map<Object, Color>> vectorNameToColorMap = new LinkedHashMap<String, Map<Object, Color>>();
    private HashMap<String, HeatMapColorScheme> vectorNameToColorScheme = new HashMap<String, HeatMapColorScheme>();


    /**
     * Forgets one vector's colors and scheme so they are rebuilt on next use; colorIndex keeps
     * counting, so rebuilt categories take fresh palette entries.
     */
    public void clear(final Vector vector) {
        vectorNameToColorMap.remove(vector.getName());
        vectorNameToColorScheme.remove(vector.getName());
    }

    public void clearAll() {
        vectorNameToColorMap.clear();
        vectorNameToColorScheme.clear();
        colorIndex = 0;
    }

    /**
     * True only once a color has been stored for this exact value, whether by getMappedValue,
     * setMappedValue or copy.
     */
    @Override
    public boolean containsDiscreteColor(final Vector vector,
                                         final Object value) {
        final Map<Object, Color> metadataValueToColorMap = vectorNameToColorMap.get(vector.getName());
        if (metadataValueToColorMap == null) {
            return false;
        }
        Color c = metadataValueToColorMap.get(value);
        return c != null;
    }

    /**
     * Returns the stored scheme, or builds one from the vector's current range and caches it,
     * without firing an event.
     */
    @Override
    public HeatMapColorScheme getContinuousColorScheme(final Vector vector) {
        HeatMapColorScheme cs = vectorNameToColorScheme.get(vector.getName());
        if (cs == null) {
            cs = createContinuousColorMap(vector);
        }
        return cs;
    }

    /**
     * Resolves a color in this order: continuous gradient, the value's cached color, white for
     * null, keyword colors on the trimmed text, a color this value already has in any vector, then
     * the next palette color. Every discrete result is cached under the raw value, so later
     * lookups of that value return the same color.
     */
    @Override
    public Color getMappedValue(final Vector vector, Object value) {
        if (MetadataUtil.getBoolean(vector, "Continuous Key")) {
            HeatMapColorScheme cs = vectorNameToColorScheme.get(vector.getName());
            if (cs == null) {
                cs = createContinuousColorMap(vector);
            }
            // Non-numeric values reach the scheme as NaN.
            float val = (value instanceof Number) ? ((Number) value).floatValue() : Float.NaN;
            return cs.getColor(0, 0, val);
        }

        Map<Object, Color> metadataValueToColorMap = vectorNameToColorMap.get(vector.getName());
        if (metadataValueToColorMap == null) {
            metadataValueToColorMap = new HashMap<Object, Color>();
            vectorNameToColorMap.put(vector.getName(), metadataValueToColorMap);
        }
        Color color = metadataValueToColorMap.get(value);

        if (color == null) {
            if (value == null) {
                color = Color.WHITE;
            } else {
                // Keyword tests use the formatted, trimmed text, but the cache key stays the raw
                // value, so "Y" and " y" each get their own entry holding YES_COLOR.
                String stringValue = Formatter.toString(value).trim();
                if ("na".equalsIgnoreCase(stringValue) || "nan".equalsIgnoreCase(stringValue)) {
                    color = Color.LIGHT_GRAY;
                } else if ("".equals(stringValue) || "wt".equalsIgnoreCase(stringValue) ||
                        "n".equalsIgnoreCase(stringValue) || "0".equals(stringValue)) {
                    color = Color.WHITE;
                } else if ("y".equalsIgnoreCase(stringValue) || "1".equals(stringValue)) {
                    color = YES_COLOR;
                } else if ("male".equalsIgnoreCase(stringValue) || "m".equalsIgnoreCase(stringValue)) {
                    color = MALE;
                } else if ("female".equalsIgnoreCase(stringValue) || "f".equalsIgnoreCase(stringValue)) {
                    color = FEMALE;
                }

                // Check maps from other columns
                if (color == null) {
                    // The current vector's map is searched too but cannot hold the value yet; a
                    // hit elsewhere reuses that color, so one value looks the same across columns.
                    for (Map<Object, Color> existingMetadataValueToColorMap : vectorNameToColorMap.values()) {
                        color = existingMetadataValueToColorMap.get(value);
                        if (color != null) {
                            break;
                        }
                    }
                }
                if (color == null) {
                    // The modulo wraps the palette: with a palette of length n, the (n+1)th new
                    // category gets the first color again.
                    color = QualitativeColorSchemes.TWENTY_COLORS[colorIndex % QualitativeColorSchemes.TWENTY_COLORS.length];
                    colorIndex++;
                }
            }
            metadataValueToColorMap.put(value, color);
        }
        return color;
    }

    /**
     * Replaces the scheme and fires a change event, unlike the lazy creation in the getters.
     */
    @Override
    public void setContinuousColorScheme(final Vector vector,
                                         final HeatMapColorScheme colorScheme) {
        vectorNameToColorScheme.put(vector.getName(), colorScheme);
        fireVectorVisualMapperListenerChanged(new VectorVisualMapperEvent(this));
    }

    @Override
    public void setMappedValue(final Vector vector,
                               final Object value,
                               final Color color) {
        Map<Object, Color> map = vectorNameToColorMap.get(vector.getName());
        if (map == null) {
            map = new HashMap<Object, Color>();
            vectorNameToColorMap.put(vector.getName(), map);
        }
        map.put(value, color);
        fireVectorVisualMapperListenerChanged(new VectorVisualMapperEvent(this));
    }

    /**
     * Builds the gradient over [min, max] and caches it before adjusting stops, so the cached
     * object also gets the change. Example: min -2 and max 6 give span 8 and zeroFraction 2/8 =
     * 0.25, placing the middle color at 0 rather than at the midpoint. If max - min overflows to
     * infinity, a tiny fixed fraction is used instead. Ranges that do not cross zero keep the
     * stops set by setColors(colors).
     */
    private HeatMapColorScheme createContinuousColorMap(final Vector vector) {
        final float min = VectorUtil.getMin(vector);
        final float max = VectorUtil.getMax(vector);
        final HeatMapColorScheme cs = new DefaultHeatMapColorScheme(min, max);
        final Color[] colors = DEFAULT_CONTINUOUS_COLORS;
        cs.setColors(colors);
        vectorNameToColorScheme.put(vector.getName(), cs);
        if (min < 0 && max > 0) {
            float span = max - min;
            float zeroFraction = (0 - min) / span;
            if (Float.isInfinite(span)) {
                zeroFraction = 0.00001f;
            }
            cs.setColors(colors, new float[]{0, zeroFraction, 1});
        }
        return cs;
    }

    /**
     * Builds a new model holding another model's colors for every vector in metadata. Continuous
     * schemes are copied with their global min and max set to the source's min and max. For other
     * vectors each distinct value goes through the source's getMappedValue, so a
     * DefaultVectorColorModel source also records any colors it assigns now. The new model's
     * colorIndex starts at 0.
     */
    public static DefaultVectorColorModel copy(final MetadataModel metadata,
                                               final VectorColorModel colorModel) {
        DefaultVectorColorModel newColorModel = new DefaultVectorColorModel();
        int size = metadata.getMetadataCount();
        for (int i = 0; i < size; i++) {
            final String columnName = metadata.getColumnName(i);
            if (MetadataUtil.getBoolean(metadata.get(i), "Continuous Key")) {
                HeatMapColorScheme colorScheme = colorModel.getContinuousColorScheme(metadata.get(i));
                if (colorScheme != null) {
                    HeatMapColorScheme copy = colorScheme.copy();
                    copy.setGlobalMin(colorScheme.getMin());
                    copy.setGlobalMax(colorScheme.getMax());
                    newColorModel.vectorNameToColorScheme.put(columnName, copy);
                }
            } else {
                final Set<Object> possibleValues = VectorUtil.getValues(metadata.get(metadata.getColumnIndex(columnName)));
                for (Object category : possibleValues) {
                    final Color color = colorModel.getMappedValue(metadata.get(i), category);
                    Map<Object, Color> map = newColorModel.vectorNameToColorMap.get(columnName);
                    if (map == null) {
                        map = new HashMap<Object, Color>();
                        newColorModel.vectorNameToColorMap.put(columnName, map);
                    }
                    map.put(category, color);
                }
            }
        }
        return newColorModel;
    }
}
