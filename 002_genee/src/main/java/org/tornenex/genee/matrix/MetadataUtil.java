/*
 * Static helpers over MetadataModel and its Vector columns, which add columns with default display
 * properties, copy columns and their properties between models, and build column views filtered by
 * property, class or name. Display behaviour is carried by Boolean or other values stored under
 * the key constants on each vector, and getBoolean reads them back. maybeConvertMetadataClass
 * retypes string columns. It tries Number (only when asked), then URL, then Date, and the first
 * full success wins. Colors held in an optional VectorColorModel are moved from each old string
 * value to its converted value. setMetadataVisibility picks default text, color and tooltip
 * visibility from the fixed name sets, which are read but never changed here.
 */
package org.tornenex.genee.matrix;

import com.google.common.base.Predicate;

import gnu.trove.list.array.TIntArrayList;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.net.URL;
import java.text.DateFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.tornenex.genee.category.VectorColorModel;
import org.tornenex.genee.io.util.ParserHelper;
import org.tornenex.genee.stats.Sorting;

/**
 * There are two types of metadata: row and column. A chip, or array of data, has 1) metadata about the probe and 2)
 * metadata about the sample to which the chip was exposed.
 * <p/>
 */
public class MetadataUtil {


  /**
   * Property keys stored on each Vector; getBoolean treats any non-null non-Boolean value under a
   * key as true.
   */
  public static final String TEXT_VISIBLE_KEY = "Text Visible";
  public static final String COLOR_VISIBLE_KEY = "Color Visible";
  public static final String TOOLTIP_VISIBLE_KEY = "Tooltip Visible";
  public static final String CHART_STYLE_KEY = "Chart Style";
  public static final String CHART_COLOR_KEY = "Chart Color";
  public static final String CHART_COLOR_ENABLED_KEY = "Chart Color Enabled";
  public static final String SHOW_IN_DATASET_KEY = "In Dataset";
  public static final String TEXT_COLOR_VISIBLE_KEY = "Text Color Visible";
  /**
   * true if this value may be represented on a continuous scale for color. False for say multinomial keys and boolean
   * keys, true for intger and floating types
   */
  public static final String CONTINUOUS_KEY = "Continuous Key";
  /**
   * Chart style codes; the four values are distinct powers of two (2, 4, 64, 8).
   */
  public static final int STYLE_LINES = 2;
  public static final int STYLE_POINTS = 4;
  public static final int STYLE_BARS = 32 * 2;
  public static final int STYLE_RANGE_HORIZONTAL = 4 * 2;

  /**
   * Names that setMetadataVisibility shows as color, provided the column holds more than one
   * value.
   */
  private static final Set<String> DEFAULT_METADATA_COLOR = new HashSet<String>(
      Arrays.asList("cell_id", "pert_idose", "pert_dose", "pert_itime", "pert_time", "signature"));
  /**
   * Names that the add methods create with tooltip and color or text visibility set to false.
   */
  private static final Set<String> DEFAULT_METADATA_HIDE_ALL = new HashSet<String>(Arrays.asList("array id", "gene id"));
  /**
   * Names that setMetadataVisibility shows as text; the repeated entries ("id", "pert_desc")
   * collapse in the set, and names also in the color set take the text treatment.
   */
  private static final Set<String> DEFAULT_METADATA_TEXT = new HashSet<String>(Arrays.asList("id", "Id", "Name", "ID",
      "pert_desc", "pert_dose", "pert_dose_unit", "pert_time", "pert_time_unit", "baseline_expr_log2", "pr_id", "id",
      "pr_gene_symbol", "pr_is_lm", "is_lm", "pert_id", "pert_iname", "pert_desc", "Description", "gene_space",
      "pert_type"));

  /**
   * Only static members, so no instances are made.
   */
  private MetadataUtil() {
  }

  public static Vector addColumnVector(MetadataModel model, String name, Class<?> c) {
    return addColumnVector(model, name, c, false);
  }

  /**
   * For a column named "array id" both TOOLTIP_VISIBLE_KEY and COLOR_VISIBLE_KEY are stored as
   * false, and for other names as true. CONTINUOUS_KEY is only set for Number subclasses and is
   * otherwise left unset rather than false.
   */
  public static Vector addColumnVector(MetadataModel model, String name, Class<?> c, boolean ensureUnique) {
    name = ensureUnique ? createUniqueName(model, name) : name;
    Vector v = model.add(name, c);
    boolean hide = DEFAULT_METADATA_HIDE_ALL.contains(name);
    v.setProperty(TOOLTIP_VISIBLE_KEY, !hide);
    v.setProperty(COLOR_VISIBLE_KEY, !hide);
    if (Number.class.isAssignableFrom(c)) {
      v.setProperty(CONTINUOUS_KEY, true);
    }
    return v;
  }


  public static Vector addRowVector(MetadataModel model, String name, Class<?> c) {
    return addRowVector(model, name, c, false);
  }

  /**
   * Add a vector with the given name & class. If ensureUnique is true and a vector already
   * exists with the given name, a unique name will created based on that name.
   *
   * @param model
   * @param name
   * @param c
   * @param ensureUnique
   * @return the new Vector
   */
  public static Vector addRowVector(MetadataModel model, String name, Class<?> c, boolean ensureUnique) {
    // Same as addColumnVector except that TEXT_VISIBLE_KEY is set instead of COLOR_VISIBLE_KEY.
    name = ensureUnique ? createUniqueName(model, name) : name;
    Vector v = model.add(name, c);
    boolean hide = DEFAULT_METADATA_HIDE_ALL.contains(name);
    v.setProperty(TOOLTIP_VISIBLE_KEY, !hide);
    v.setProperty(TEXT_VISIBLE_KEY, !hide);
    if (Number.class.isAssignableFrom(c)) {
      v.setProperty(CONTINUOUS_KEY, true);
    }
    return v;
  }


  /**
   * Add the named vectors from srcModel to destModel.
   *
   * @param srcModel
   * @param destModel
   * @param fields
   * @throws NullPointerException if any vector is not found.
   */
  public static void addVectors(MetadataModel srcModel, MetadataModel destModel, String[] fields) {
    // Only the column class, comparator and properties are carried over, not the values; a missing
    // field gives a null src and so the NullPointerException.
    for (String field : fields) {
      Vector src = srcModel.get(field);
      Vector copy = destModel.add(field, src.getColumnClass());
      copy.setComparator(src.getComparator());
      VectorUtil.copyProperties(src, copy);
    }
  }

  /**
   * A live read-only view: each get and size call goes to the model, so later column changes show
   * through, and add or set throw from AbstractList.
   */
  public static List<Vector> asList(final MetadataModel model) {
    return new AbstractList<Vector>() {
      @Override
      public Vector get(int index) {
        return model.get(index);
      }

      @Override
      public int size() {
        return model.getMetadataCount();
      }
    };
  }

  public static void copy(MetadataModel src, MetadataModel dest) {
    // Values are copied item by item at the same row index, so both models must hold the same
    // number of items.
    if (src.getItemCount() != dest.getItemCount()) {
      throw new IllegalArgumentException("Item count not equal in source and destination. " + src.getItemCount() +
          " != " + dest.getItemCount());
    }
    int itemCount = src.getItemCount();
    int metadataColumns = src.getMetadataCount();
    // Create columns
    for (int j = 0; j < metadataColumns; j++) {
      Vector srcColumn = src.get(j);
      // An existing destination column with the same name is reused and keeps its own class, but
      // still receives the source properties and comparator.
      Vector destColumn = dest.get(src.getColumnName(j));
      if (destColumn == null) {
        destColumn = dest.add(src.getColumnName(j), src.get(j).getColumnClass());
      }
      copyProperties(srcColumn, destColumn);
    }
    // Copy values.
    for (int j = 0; j < metadataColumns; j++) {
      // Columns are matched by name because their order in dest can differ from src.
      int destColumnIndex = dest.getColumnIndex(src.getColumnName(j));
      int srcColumnIndex = src.getColumnIndex(src.getColumnName(j));
      for (int i = 0; i < itemCount; i++) {
        dest.setValue(i, destColumnIndex, src.getValue(i, srcColumnIndex));
      }
    }
  }


  /**
   * Keys present only on destColumn are kept; keys on both are overwritten with the source value.
   */
  public static void copyProperties(Vector srcColumn, Vector destColumn) {
    Collection<Object> keys = srcColumn.getPropertyKeys();
    for (Object key : keys) {
      destColumn.setProperty(key, srcColumn.getProperty(key));
    }
    destColumn.setComparator(srcColumn.getComparator());
  }

  /**
   * The suffix always goes onto the original name: if "score" and "score-1" exist, the result is
   * "score-2", never "score-1-1".
   */
  public static String createUniqueName(MetadataModel metadata, String name) {
    int counter = 1;
    String uniqueName = name;
    while (metadata.getColumnIndex(uniqueName) != -1) {
      uniqueName = name + "-" + counter;
      counter++;
    }
    return uniqueName;
  }


  /**
   * Returns a MetadataModel which has only the columns whose models have the given property set to true or to a
   * non-Boolean value, ordered by the key + "_order" property if present, else by column index.
   *
   * @param metadata
   * @param key
   * @return
   */
  public static MetadataModel filter(MetadataModel metadata, Object key) {
    // Each kept column becomes a (sort key, column index) pair. A Boolean false drops the column,
    // and any other non-null value keeps it. The order property must be a Number, or the cast
    // throws. Example: three kept columns where only column 2 has order 0.5 give keys 0, 1, 0.5
    // and view order 0, 2, 1.
    List<Sorting.FloatIntPair> indicesAndSort = new ArrayList<Sorting.FloatIntPair>();
    Object orderKey = key + "_order";
    int ncols = metadata.getMetadataCount();
    for (int j = 0; j < ncols; j++) {
      Vector v = metadata.get(j);
      Object val = v.getProperty(key);
      if (val != null) {
        if (val instanceof Boolean) {
          if ((Boolean) val) {
            Number order = (Number) v.getProperty(orderKey);
            indicesAndSort.add(new Sorting.FloatIntPair(order != null ? order.floatValue() : j, j));
          }
        } else {
          Number order = (Number) v.getProperty(orderKey);
          indicesAndSort.add(new Sorting.FloatIntPair(order != null ? order.floatValue() : j, j));
        }
      }
    }
    // Sorting uses Sorting.FloatIntPair's own comparison, and the index is then read back from
    // each pair.
    Collections.sort(indicesAndSort);
    int[] indices = new int[indicesAndSort.size()];
    int size = indices.length;
    for (int i = 0; i < size; i++) {
      indices[i] = indicesAndSort.get(i).getIndex();
    }
    // A view over the original model, not a copy, so its columns are the same Vector objects.
    MetadataModelColumnView view = new MetadataModelColumnView(metadata, indices);
    return view;
  }

  /**
   * Return indices where all vectors meet their predicates.
   *
   * @param vectors The vectors to check over; all of same length.
   * @param predicates The predicates that each value in each vector must meet.
   * @return
   */
  public static int[] find(Vector[] vectors, Predicate[] predicates) {
    // The row count comes from vectors[0], so an empty vectors array throws. predicates[j] is
    // applied to vectors[j], and a row stops being checked at its first failing predicate.
    TIntArrayList indices = new TIntArrayList();
    int size = vectors[0].size();
    for (int i = 0; i < size; i++) {
      boolean matches = true;
      int length = vectors.length;
      for (int j = 0; j < length; j++) {
        if (!predicates[j].apply(vectors[j].getValue(i))) {
          matches = false;
          break;
        }
      }
      if (matches) {
        indices.add(i);
      }
    }
    return indices.toArray();
  }

  /**
   * Returns true if the column has the property set to Boolean true value. False is returned
   * if the key is not in the column's property set. If the value is a boolean, returns that
   * value; else if not null returns true.
   *
   * @param column
   * @param key
   * @return true if the column has the property set to Boolean true value. False alas if the key
   *         is not in the column's property set. If the value is a boolean, returns that
   *         value; else if not null returns true.
   */
  public static boolean getBoolean(Vector column, Object key) {
    // Examples: Boolean.FALSE gives false, a missing key (null) gives false, and a String such as
    // "x" gives true.
    Object val = column.getProperty(key);
    if (val instanceof Boolean) {
      return (Boolean) val;
    }
    return val != null;
  }

  /**
   * The first column whose name matches ignoring case wins, and null means no match.
   */
  public static Vector getByIName(MetadataModel model, String name) {
    int n = model.getMetadataCount();
    for (int i = 0; i < n; i++) {
      Vector v = model.get(i);
      if (name.equalsIgnoreCase(v.getName())) {
        return v;
      }
    }
    return null;
  }

  /**
   * Columns whose COLOR_VISIBLE_KEY is false or unset are left out; CHART_STYLE_KEY below works
   * the same way.
   */
  public static MetadataModel getCategoryColumns(MetadataModel metadata) {
    return MetadataUtil.filter(metadata, COLOR_VISIBLE_KEY);
  }

  public static MetadataModel getChartColumns(MetadataModel metadata) {
    return MetadataUtil.filter(metadata, CHART_STYLE_KEY);
  }


  /**
   * c must be a supertype of the column class, so Number.class matches a Number column and
   * Object.class matches every column. Names come back sorted ignoring case, not in model order.
   */
  public static List<String> getColumnNames(MetadataModel metadata, Class<?> c) {
    List<String> list = new ArrayList<String>();
    int cols = metadata.getMetadataCount();
    for (int j = 0; j < cols; j++) {
      if (c.isAssignableFrom(metadata.get(j).getColumnClass())) {
        list.add(metadata.getColumnName(j));
      }
    }
    Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
    return list;
  }

  public static MetadataModel getColumns(MetadataModel metadata, Class<?> c) {
    // Unlike getColumnNames, the view keeps the model's column order.
    TIntArrayList indices = new TIntArrayList();
    int ncols = metadata.getMetadataCount();
    for (int j = 0; j < ncols; j++) {
      if (c.isAssignableFrom(metadata.get(j).getColumnClass())) {
        indices.add(j);
      }
    }
    return new MetadataModelColumnView(metadata, indices.toArray());
  }

  /**
   * Indices follow the order of names, and a repeated name yields its index twice. With
   * removeNotFoundNames false, the first unknown name throws.
   */
  public static int[] getIndices(MetadataModel model, List<String> names, boolean removeNotFoundNames) {
    TIntArrayList indices = new TIntArrayList();
    for (String name : names) {
      int index = model.getColumnIndex(name);
      if (index != -1) {
        indices.add(index);
      } else if (!removeNotFoundNames) {
        throw new IllegalArgumentException(name + " not found.");
      }
    }
    return indices.toArray();
  }

  /**
   * The first matching column in model order, or null if none matches.
   */
  public static String getMetadataName(MetadataModel metadata, Class<?> c) {
    int size = metadata.getMetadataCount();
    for (int i = 0; i < size; i++) {
      if (c.isAssignableFrom(metadata.get(i).getColumnClass())) {
        return metadata.getColumnName(i);
      }
    }
    return null;
  }


  /**
   * Prefix match ignoring case. The result holds column indices in model order, and an empty text
   * matches every column.
   */
  public static List<Integer> getMetadataStartsWith(MetadataModel metadata, String text) {
    text = text.toLowerCase();
    List<Integer> list = new ArrayList<Integer>();
    int ncols = metadata.getMetadataCount();
    for (int i = 0; i < ncols; i++) {
      String name = metadata.getColumnName(i);
      String lc = name.toLowerCase();
      if (lc.startsWith(text)) {
        list.add(i);
      }
    }
    return list;
  }

  /**
   * Sorted ignoring case, so the list position no longer equals the column index.
   */
  public static List<String> getNames(MetadataModel metadata) {
    List<String> names = new ArrayList<String>();
    int size = metadata.getMetadataCount();
    for (int i = 0; i < size; i++) {
      names.add(metadata.getColumnName(i));
    }
    Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
    return names;
  }

  /**
   * Kept in model order, including columns whose TEXT_VISIBLE_KEY holds any non-Boolean value.
   */
  public static MetadataModel getTextColumns(MetadataModel metadata) {
    TIntArrayList indices = new TIntArrayList();
    int ncols = metadata.getMetadataCount();
    for (int j = 0; j < ncols; j++) {
      if (isTextVisible(metadata.get(j))) {
        indices.add(j);
      }
    }
    return new MetadataModelColumnView(metadata, indices.toArray());
  }

  /**
   * An entry is null where the name has no column, since get by name returns null for missing
   * columns as addVectors and copy rely on.
   */
  public static Vector[] getVectors(MetadataModel metadata, String[] names) {
    Vector[] vectors = new Vector[names.length];
    int ncols = names.length;
    for (int j = 0; j < ncols; j++) {
      vectors[j] = metadata.get(names[j]);
    }
    return vectors;
  }

  public static boolean isColorVisible(Vector column) {
    return getBoolean(column, COLOR_VISIBLE_KEY);
  }

  public static boolean isTextColorVisible(Vector column) {
    return getBoolean(column, TEXT_COLOR_VISIBLE_KEY);
  }

  public static boolean isTextVisible(Vector column) {
    return getBoolean(column, TEXT_VISIBLE_KEY);
  }

  public static boolean isToolTipVisible(Vector column) {
    return getBoolean(column, TOOLTIP_VISIBLE_KEY);
  }

  /**
   * Row metadata is converted first and then column metadata, without a color model, so no colors
   * are moved.
   */
  public static void maybeConvertMetadataClass(Dataset dataset, boolean convertStringsToNumbers) {
    int metadataColumns = dataset.getRowMetadata().getMetadataCount();
    for (int j = 0; j < metadataColumns; j++) {
      maybeConvertMetadataClass(dataset.getRowMetadata(), null, convertStringsToNumbers, j, true);
    }

    metadataColumns = dataset.getColumnMetadata().getMetadataCount();
    for (int j = 0; j < metadataColumns; j++) {
      maybeConvertMetadataClass(dataset.getColumnMetadata(), null, convertStringsToNumbers, j, false);
    }
  }

  public static boolean maybeConvertMetadataClass(MetadataModel metadata,
                                                  VectorColorModel colorModel,
                                                  boolean convertStringsToNumbers,
                                                  int columnIndex,
                                                  boolean isRows) {
    // The conversions are tried in a fixed order and the first success returns true. A column
    // whose values are not Strings fails each cast, which is caught inside each attempt, so the
    // result is false.
    Vector vector = metadata.get(columnIndex);
    if (convertStringsToNumbers && maybeConvertStringToNumber(vector, colorModel, false)) {
      // Only column metadata converted to numbers becomes color-visible. It is marked continuous
      // only when VectorUtil.getValues(vector, 3) returns 3 or more.
      if (!isRows) {
        vector.setProperty(MetadataUtil.COLOR_VISIBLE_KEY, true);
        if (VectorUtil.getValues(vector, 3) >= 3) {
          vector.setProperty(MetadataUtil.CONTINUOUS_KEY, true);
        }
      }
      return true;
    } else if (maybeConvertStringToURL(vector, colorModel)) {
      return true;
    } else if (maybeConvertStringToDate(vector, colorModel)) {
      return true;
    } else {

      return false;
    }
  }

  public static boolean maybeConvertStringToNumber(Vector vector, VectorColorModel colorModel, boolean updateColors) {

    // Parsed values go into a temporary array first, so the vector stays unchanged unless the
    // whole parse succeeds.
    Double[] newValues = new Double[vector.size()];

    try {
      // Null and empty strings stay null. A string that parseDoubleNaN returns NaN for is still
      // stored as NaN. Conversion needs at least one non-NaN value, so a column of only NaN or
      // empty values is rejected.
      boolean nonNaN = false;
      int nrows = newValues.length;
      for (int i = 0; i < nrows; i++) {
        String s = (String) vector.getValue(i);
        if (s != null && !s.equals("")) {
          double f = ParserHelper.parseDoubleNaN(s);
          if (!Double.isNaN(f)) {
            nonNaN = true;
          }
          newValues[i] = f;
        }
      }
      if (!nonNaN) {
        return false;
      }
    } catch (Throwable x) {
      return false;
    }

    vector.setColumnClass(Number.class);
    int nrows = newValues.length;
    for (int i = 0; i < nrows; i++) {
      // updateColor runs before setValue because it needs the old string value to look up the
      // existing color.
      if (updateColors) {
        updateColor(vector, vector.getValue(i), newValues[i], colorModel);
      }
      vector.setValue(i, newValues[i]);
    }
    return true;

  }

  public static void setColumnMetadataVisibility(MetadataModel model) {
    setMetadataVisibility(model, false);
  }

  public static void setRowMetadataVisibility(MetadataModel model) {
    setMetadataVisibility(model, true);
  }

  /**
   * Writes a tab-separated header of column names, then one line per item. A null value prints as
   * "null". A missing or unwritable file becomes a RuntimeException, and the writer is closed in
   * finally either way.
   */
  public static void toSampleInfoFile(MetadataModel model, File f) {
    PrintWriter pw = null;
    try {
      pw = new PrintWriter(f);
      int ncols = model.getMetadataCount();
      for (int j = 0; j < ncols; j++) {
        if (j > 0) {
          pw.print("\t");
        }
        pw.print(model.get(j).getName());
      }
      pw.println();

      int nitems = model.getItemCount();
      for (int i = 0; i < nitems; i++) {
        int ncols1 = model.getMetadataCount();
        for (int j = 0; j < ncols1; j++) {
          if (j > 0) {
            pw.print("\t");
          }
          pw.print(model.get(j).getValue(i));
        }
        pw.println();
      }
    } catch (FileNotFoundException e) {
      throw new RuntimeException(e);
    } finally {
      if (pw != null) {
        pw.close();
      }
    }
  }

  /**
   * Names are matched with exact case, names without a column are ignored, and the view keeps
   * model order.
   */
  public static MetadataModel without(MetadataModel model, String... names) {
    TIntArrayList indices = new TIntArrayList();
    Set<String> set = new HashSet<String>(Arrays.asList(names));
    int size = model.getMetadataCount();
    for (int i = 0; i < size; i++) {
      if (!set.contains(model.getColumnName(i))) {
        indices.add(i);
      }
    }
    return new MetadataModelColumnView(model, indices.toArray());
  }


  /**
   * Columns are paired by name, and source columns that have no namesake in dest are skipped.
   */
  static void copyProperties(MetadataModel src, MetadataModel dest) {
    int count = src.getMetadataCount();
    for (int i = 0; i < count; i++) {
      int destIndex = dest.getColumnIndex(src.getColumnName(i));
      if (destIndex != -1) {
        copyProperties(src.get(i), dest.get(destIndex));
      }
    }
  }

  private static boolean maybeConvertStringToDate(Vector vector, VectorColorModel colorModel) {

    // Unlike number parsing, any non-empty string that DateFormat.getInstance() cannot parse
    // throws, and the catch then rejects the whole column.
    Date[] array = new Date[vector.size()];
    boolean nonNull = false;
    DateFormat format = DateFormat.getInstance();

    try {

      int nrows = array.length;
      for (int i = 0; i < nrows; i++) {
        String s = (String) vector.getValue(i);
        if (s != null && !s.equals("")) {
          nonNull = true;
          array[i] = format.parse(s);
        }
      }
      if (!nonNull) {
        return false;
      }
      vector.setColumnClass(Date.class);
      int nrows1 = array.length;
      for (int i = 0; i < nrows1; i++) {
        updateColor(vector, vector.getValue(i), array[i], colorModel);
        vector.setValue(i, array[i]);
      }
      return true;
    } catch (Throwable x) {
      return false;
    }
  }

  private static boolean maybeConvertStringToURL(Vector vector, VectorColorModel colorModel) {

    // Any non-empty string that is not a valid URL throws from the URL constructor and rejects the
    // whole column. Null and empty entries stay null.
    URL[] array = new URL[vector.size()];
    boolean nonNull = false;

    try {

      int nrows = array.length;
      for (int i = 0; i < nrows; i++) {
        String s = (String) vector.getValue(i);
        if (s != null && !s.equals("")) {
          nonNull = true;
          array[i] = new URL(s);
        }
      }
      if (!nonNull) {
        return false;
      }
      vector.setColumnClass(URL.class);
      int nrows1 = array.length;
      for (int i = 0; i < nrows1; i++) {
        updateColor(vector, vector.getValue(i), array[i], colorModel);
        vector.setValue(i, array[i]);
      }
      return true;
    } catch (Throwable x) {
      return false;
    }
  }


  /**
   * Defaults apply only when there are more than one column, at least one column name is in either
   * name set, and there are more than two columns in all. Example: columns "id", "cell_id" and
   * "x", each holding several values: "id" shows as text, "cell_id" as color, and "x" is hidden.
   */
  private static void setMetadataVisibility(MetadataModel metadata, boolean rows) {
    boolean defaultsFound = false;
    if (metadata.getMetadataCount() > 1) {
      // The search stops at the first column with a known name.
      for (int metadataIndex = 0; metadataIndex < metadata.getMetadataCount() && !defaultsFound; metadataIndex++) {
        String name = metadata.get(metadataIndex).getName();
        if (DEFAULT_METADATA_TEXT.contains(name)) {
          defaultsFound = true;
        } else if (DEFAULT_METADATA_COLOR.contains(name)) {
          defaultsFound = true;
        }
      }
    }
    // With exactly two columns, such as "id" and "x", this branch is skipped, and row metadata
    // then gets no changes at all.
    if (defaultsFound && metadata.getMetadataCount() > 2) {
      for (int metadataIndex = 0; metadataIndex < metadata.getMetadataCount(); metadataIndex++) {
        String name = metadata.get(metadataIndex).getName();
        Vector v = metadata.get(metadataIndex);

        // A column holding no more than one distinct value is hidden even when its name is in a
        // default set.
        boolean moreThanOne = VectorUtil.containsMoreThanOneValue(v);
        boolean hide = false;
        if (moreThanOne) {
          // The text set is checked first, so names in both sets, such as "pert_dose", get text
          // rather than color.
          if (DEFAULT_METADATA_TEXT.contains(name)) {
            v.setProperty(TEXT_VISIBLE_KEY, true);
            v.removeProperty(COLOR_VISIBLE_KEY);
          } else if (DEFAULT_METADATA_COLOR.contains(name)) {
            v.removeProperty(TEXT_VISIBLE_KEY);
            v.setProperty(COLOR_VISIBLE_KEY, true);

            // Stored explicitly as false for non-Number columns, rather than left unset.
            v.setProperty(CONTINUOUS_KEY, Number.class.isAssignableFrom(v.getColumnClass()));
          } else {
            hide = true;
          }
        } else {
          hide = true;
        }
        if (hide) {
          v.removeProperty(COLOR_VISIBLE_KEY);
          v.removeProperty(TEXT_VISIBLE_KEY);
          v.removeProperty(TOOLTIP_VISIBLE_KEY);
        }
      }
    } else if (!rows && metadata.getMetadataCount() > 0) {
      metadata.get(0).setProperty(TEXT_VISIBLE_KEY, true);
      metadata.get(0).removeProperty(COLOR_VISIBLE_KEY);
      metadata.get(0).setProperty(TOOLTIP_VISIBLE_KEY, true);
    }
  }

  /**
   * Only a discrete color mapped to the old value is copied to the new value; the old mapping is
   * not removed here, and a null model or old value does nothing.
   */
  private static void updateColor(Vector vector, Object oldValue, Object newValue, VectorColorModel colorModel) {
    if (colorModel != null && oldValue != null && colorModel.containsDiscreteColor(vector, oldValue)) {
      Color color = colorModel.getMappedValue(vector, oldValue);
      colorModel.setMappedValue(vector, newValue, color);
    }
  }

}
