/*
 * Holds a snapshot of heat map color scheme settings in plain fields so they can be stored and
 * applied again later. The constructor copies the values from a live scheme, and configure copies
 * them back onto a scheme, doing nothing when the persistence object is null. The no-arg
 * constructor keeps the defaults: NaN global bounds, a row-normalized range of -3 to 3, a light
 * gray missing color and null colors and fractions.
 */
package org.tornenex.genee.io.persistence;

import java.awt.Color;

import org.tornenex.genee.heatmap.HeatMapColorScheme;

/**
 * Dumb class to persist HeatMapColorScheme settings
 */
public class HeatMapColorSchemePersistence {
	
   private float customGlobalMax = Float.NaN;
   private float customGlobalMin = Float.NaN;
   /**
    * Neither the constructor nor configure touches these two deprecated modes, so they stay 0.
    */
   @Deprecated private int maxGlobalScalingMode;
   @Deprecated private int minGlobalScalingMode;
   private boolean relative;
   private float rowNormalizedMax = 3.0f;
   private float rowNormalizedMin = -3.0f;
   private int rowScalingMode;
   private Color missingColor = Color.LIGHT_GRAY;
   private boolean logScale;
   private Color[] colors;
   private float[] fractions;

   public HeatMapColorSchemePersistence() { 
   }

   public HeatMapColorSchemePersistence(HeatMapColorScheme hmcs) {
      customGlobalMax = hmcs.getGlobalMax();
      customGlobalMin = hmcs.getGlobalMin();
      relative = hmcs.isRelative();
      rowNormalizedMax = hmcs.getRowNormalizedMax();
      rowNormalizedMin = hmcs.getRowNormalizedMin();
      rowScalingMode = hmcs.getRowScalingMode();
      missingColor = hmcs.getMissingColor();
      logScale = hmcs.isLogScale();
      colors = hmcs.getColors();
      fractions = hmcs.getFractions();
   }

   public static void configure(HeatMapColorScheme hmcs, HeatMapColorSchemePersistence persistence) {
      if (persistence != null) {
         hmcs.setGlobalMax(persistence.customGlobalMax);
         hmcs.setGlobalMin(persistence.customGlobalMin);
         hmcs.setRelative(persistence.relative);
         hmcs.setRowNormalizedMax(persistence.rowNormalizedMax);
         hmcs.setRowNormalizedMin(persistence.rowNormalizedMin);
         hmcs.setRowScalingMode(persistence.rowScalingMode);
         hmcs.setMissingColor(persistence.missingColor);
         hmcs.setLogScale(persistence.logScale);
         // Colors and fractions are applied in one call because they are paired arrays, one
         // fraction per color stop.
         hmcs.setColors(persistence.colors, persistence.fractions);
      }
   }
}
