/*
 * Snapshots one metadata column's display settings: color and text visibility, tooltip visibility,
 * chart style, discrete or continuous key, name, value class and an optional custom sort order.
 * The constructor reads these through MetadataUtil and the column's properties. The static
 * configure writes them back as properties and reinstalls a CustomSortOrderComparator when a sort
 * order was stored. Name and column class are captured and exposed by the accessors, but configure
 * does not apply them.
 */
package org.tornenex.genee.io.persistence;

import java.util.Arrays;
import java.util.Comparator;

import org.tornenex.genee.matrix.Comparators;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;

/**
 * Dumb helper class to make persisting column settings easier
 */
public class VectorPersistence {
   private boolean colorText;
   private boolean categoryVisible;
   /**
    * -1 holds only for the no-arg constructor; the column constructor replaces it with whatever
    * the column's Chart Style property holds.
    */
   private Integer chartStyle = -1;
   private boolean discrete;
   private boolean textVisible;
   private boolean toolTipVisible;
   /**
    * Never read or written anywhere in this class.
    */
   @Deprecated private boolean chartVisible;

   private String name;
   private Object[] customSortOrder;
   private Class<?> columnClass;

    public VectorPersistence() {}

   public VectorPersistence(Vector column) {

       categoryVisible = MetadataUtil.isColorVisible(column);
       chartStyle = (Integer)column.getProperty("Chart Style");
       // Stored as the inverse of Continuous Key; configure inverts it again, so a continuous
       // column round-trips as discrete false and Continuous Key true.
       discrete = !MetadataUtil.getBoolean(column, "Continuous Key");
       textVisible = MetadataUtil.isTextVisible(column);
       toolTipVisible = MetadataUtil.isToolTipVisible(column);
       colorText = MetadataUtil.getBoolean(column, "Text Color Visible");
       name = column.getName();
       Comparator comparator = column.getComparator();
       // Only a column that uses a CustomSortOrderComparator records its values, in the order
       // VectorUtil returns them; for any other comparator this stays null and configure leaves
       // the comparator unchanged.
       customSortOrder = comparator instanceof Comparators.CustomSortOrderComparator ?
          VectorUtil.getValues(column).toArray() :
          null;
       columnClass = column.getColumnClass();
   }

   public Integer getChartStyle() {
      return chartStyle;
   }

   public Class<?> getColumnClass() {
      return columnClass;
   }

   public Object[] getCustomSortOrder() {
      return customSortOrder;
   }

   public String getName() {
      return name;
   }

   public boolean isCategoryVisible() {
      return categoryVisible;
   }

   public boolean isColorText() {
      return colorText;
   }

   public boolean isDiscrete() {
      return discrete;
   }

   /**
    * textVisible has no setter, so only the column constructor can set it to true.
    */
   public boolean isTextVisible() {
      return textVisible;
   }

   public boolean isToolTipVisible() {
      return toolTipVisible;
   }

   public void setChartStyle(Integer chartStyle) {
      this.chartStyle = chartStyle;
   }

   public void setColorText(boolean colorText) {
      this.colorText = colorText;
   }

   public void setColumnClass(Class<?> columnClass) {
      this.columnClass = columnClass;
   }

   public void setCustomSortOrder(Object[] customSortOrder) {
      this.customSortOrder = customSortOrder;
   }

   public void setDiscrete(boolean discrete) {
      this.discrete = discrete;
   }

   public void setName(String name) {
      this.name = name;
   }

   public void setToolTipVisible(boolean toolTipVisible) {
      this.toolTipVisible = toolTipVisible;
   }

   /**
    * persist must be non-null because it is dereferenced without a check, unlike the null-tolerant
    * configure methods of the other persistence classes.
    */
   public static void configure(Vector column, VectorPersistence persist) {
       column.setProperty("Color Visible", persist.isCategoryVisible());
       column.setProperty("Chart Style", persist.getChartStyle());
       column.setProperty("Text Color Visible", persist.isColorText());
       // The stored values become the explicit order of the new comparator, so a column saved with
       // values B, A, C sorts B before A before C again.
       if (persist.getCustomSortOrder() != null) {
           column.setComparator(
                 new Comparators.CustomSortOrderComparator(
                    Arrays.asList(persist.getCustomSortOrder())
                 )
           );
       }
       column.setProperty("Continuous Key", !persist.isDiscrete());
       column.setProperty("Text Visible", persist.isTextVisible());
       column.setProperty("Tooltip Visible", persist.isToolTipVisible());
   }

}
