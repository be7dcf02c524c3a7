/*
 * Static helpers built around the Vector abstraction. Adapter methods wrap a Vector as a
 * FloatList, a List or an OrientedVector, or build a Vector over a List or an array; the float and
 * List adapters read the source vector on every call rather than copying it. Index-map builders
 * map each value, or each tuple of values read across parallel vectors at the same position and
 * wrapped in an Identifier, to the position or positions where it occurs. getCombinations groups
 * positions by such tuples and sorts the groups with each vector's comparator. The
 * class-to-comparator table is the only shared state: it is filled once in the static block and
 * read by getDefaultComparator.
 */
package org.tornenex.genee.matrix;

import beldetia.struc.Molecule;

import com.google.common.collect.Sets;
import com.jidesoft.comparator.FastComparableComparator;

import gnu.trove.list.array.TIntArrayList;

import java.net.URL;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.tornenex.genee.compound.MolarConcentration;
import org.tornenex.genee.gui.Combination;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.math.FloatListStatUtils;
import org.tornenex.genee.matrix.rankedlist.RankedList;

public class VectorUtil {

	/**
	 * Insertion order matters because getDefaultComparator returns the first entry whose key is
	 * assignable from the requested class. For example, Integer.class skips String and stops at
	 * Number, while the primitive float.class is not assignable to Number and only matches the
	 * Float.TYPE entry.
	 */
	private static final Map<Class<?>, Comparator> classToComparator = new LinkedHashMap<Class<?>, Comparator>();

	static {
		classToComparator.put(String.class, Comparators.getStringCaseInsensitiveOrder());
		classToComparator.put(Number.class, ComparableComparator.INSTANCE);
		classToComparator.put(Float.TYPE, ComparableComparator.INSTANCE);
		classToComparator.put(Integer.TYPE, ComparableComparator.INSTANCE);
		classToComparator.put(Date.class, ComparableComparator.INSTANCE);
		classToComparator.put(MolarConcentration.class, ComparableComparator.INSTANCE);
		classToComparator.put(URL.class, new Comparators.ObjectComparator());
	   // An Exception thrown while registering the Molecule entry is swallowed, so the table is
	   // simply left without that key.
	   try {
   	 classToComparator.put(Molecule.class, new Comparators.ObjectComparator());
   } catch (Exception x) {

   }
	}

	/**
	 * Private so the class is used only through its static methods.
	 */
	private VectorUtil() { }


	/**
	 * The array is filled once, here, so later changes to column are not seen by the returned
	 * class vector.
	 */
	public static DefaultClassVector asClassVector(Vector column) {
		Object x[] = new Object[column.size()];
		for (int i = 0, nrows = column.size(); i < nrows; i++) x[i] = column.getValue(i);
		return new DefaultClassVector(x);
	}
	
	/**
	 * Each read goes through to the vector. Any non-Number value, null included, reads as NaN; for
	 * example, ["a", 2, null] reads as NaN, 2.0, NaN. setValue stores the float, boxed as Float,
	 * into the wrapped vector.
	 */
	public static FloatList asFloatList(final Vector vector) {
		return new FloatList() {
			public float getValue(int index) {
				Object number = vector.getValue(index);
				return number instanceof Number ? ((Number)number).floatValue() : Float.NaN;
			}
			public void setValue(int index, float value) { vector.setValue(index, value); }
			public int size() { return vector.size(); }
		};
	}

	/**
	 * The returned List is a read-only live view: AbstractList's set and add throw
	 * UnsupportedOperationException. The unchecked cast means a wrong T only fails with
	 * ClassCastException where the element is used.
	 */
	public static <T> List<T> asList(final org.tornenex.genee.matrix.Vector vector) {
		return new AbstractList<T>() {
			@SuppressWarnings("unchecked")
         public T get(int index) { return (T)vector.getValue(index); }
			public int size() { return vector.size(); }
		};
	}
	
	/**
	 * Every call except isRowVector is forwarded to the wrapped vector. This includes equals,
	 * hashCode and properties, so orientation is the only state the wrapper adds.
	 */
	public static OrientedVector asOrientedVector(final org.tornenex.genee.matrix.Vector vector, final boolean rowVector) {
		return new OrientedVector() {
			public boolean equals(Object object) { return vector.equals(object); }

			public Class<?> getColumnClass() { return vector.getColumnClass(); }

			public Comparator<Object> getComparator() { return vector.getComparator(); }

			public String getName() { return vector.getName(); }

			public Object getProperty(Object key) { return vector.getProperty(key); }

			public Collection<Object> getPropertyKeys() { return vector.getPropertyKeys(); }

			public Object getValue(int index) { return vector.getValue(index); }

			public int hashCode() { return vector.hashCode(); }

			public boolean isRowVector() { return rowVector; }

			public void removeProperty(Object key) { vector.removeProperty(key); }

			public void setColumnClass(Class<?> columnClass) { vector.setColumnClass(columnClass); }

			@SuppressWarnings("unchecked")
         public void setComparator(Comparator<Object> comparator) { vector.setComparator(comparator); }

			public void setProperty(Object key, Object value) { vector.setProperty(key, value); }

			public void setValue(int index, Object value) { vector.setValue(index, value); }

			public int size() { return vector.size(); }

			public String toString() { return vector.toString(); }
		};
	}

	/**
	 * Values come straight from the caller's list and cannot be written, since setValue and
	 * setColumnClass throw. The comparator starts null and the properties map belongs to this view
	 * alone.
	 */
	public static Vector asVector(final String name, final List<?> values) {
		return new Vector() {
			private Comparator<Object> comparator;
			private Map<Object, Object> properties = new HashMap<Object, Object>();

			// The column class is that of the first non-null element, so [null, "a", 3] gives
			// String even though a later value is an Integer. An empty or all-null list gives
			// Object.class.
			public Class<?> getColumnClass() {
				for (int i = 0, size = values.size(); i < size; i++) {
					Object value = values.get(i);
					if (value != null) return value.getClass();
				}
				return Object.class;
			}
			public Comparator<Object> getComparator() { return comparator; }
			public String getName() { return name; }
			public Object getProperty(Object key) { return properties.get(key); }
			public Collection<Object> getPropertyKeys() { return properties.keySet(); }
			public Object getValue(int index) { return values.get(index); }
			public void removeProperty(Object key) { properties.remove(key); }
			public void setColumnClass(Class<?> columnClass) { throw new UnsupportedOperationException(); }
			@SuppressWarnings("unchecked")
         public void setComparator(Comparator<Object> comparator) { this.comparator = comparator; }
			public void setProperty(Object key, Object value) { properties.put(key, value); }
			public void setValue(int index, Object value) { throw new UnsupportedOperationException(); }
			public int size() { return values.size(); }
		};
	}

	/**
	 * Same as the List version, except that setValue writes straight into the caller's array, so
	 * changes are visible through both.
	 */
	public static Vector asVector(final String name, final Object[] values) {
		return new Vector() {
			private Comparator<Object> comparator;
			private Map<Object, Object> properties = new HashMap<Object, Object>();

			public Class<?> getColumnClass() {
				for (int i = 0, size = values.length; i < size; i++) {
					Object value = values[i];
					if (value != null) return value.getClass();
				}
				return Object.class;
			}
			public Comparator<Object> getComparator() { return comparator; }
			public String getName() { return name; }
			public Object getProperty(Object key) { return properties.get(key); }
			public Collection<Object> getPropertyKeys() { return properties.keySet(); }
			public Object getValue(int index) { return values[index]; }
			public void removeProperty(Object key) { properties.remove(key); }
			public void setColumnClass(Class<?> columnClass) { throw new UnsupportedOperationException(); }
			@SuppressWarnings("unchecked")
         public void setComparator(Comparator<Object> comparator) { this.comparator = comparator; }
			public void setProperty(Object key, Object value) { properties.put(key, value); }
			public void setValue(int index, Object value) { values[index] = value; }
			public int size() { return values.length; }
		};
	}

	/**
	 * No duplicate check: a repeated value keeps the index of its last occurrence, while keys stay
	 * in first-seen order. For example, [a, b, a] gives {a=2, b=1}.
	 */
	public static <T> Map<T, Integer> buildIndexMap(Vector vector) {
		Map<T, Integer> map = new LinkedHashMap<T, Integer>();
		for (int i = 0, size = vector.size(); i < size; i++) map.put((T)vector.getValue(i), i); 
		return map;
	}
	
	/**
	 * Only keys present in src are set; dest properties with other keys are left in place.
	 */
	public static void copyProperties(Vector src, Vector dest) {
		Collection<Object> keys = src.getPropertyKeys();
		for (Object key : keys) dest.setProperty(key, src.getProperty(key));
	}
	
	public static int countNonNull(Vector vector) {
		int n=0;
		for(int i=0, count=vector.size(); i<count; i++) {
	    Object value= vector.getValue(i);
	    if (value!= null) n++;
    }
		return n;
	}

	/**
	 * Each field name is resolved through model.get, so the tuple's element order follows the
	 * order of fields.
	 */
	public static Identifier createIdentifier(MetadataModel model, String[] fields, int itemIndex) {

		 //stuff items into array
		 
		 int nvectors = fields.length;
		 Vector[] vectors = new Vector[nvectors];

		 for (int j = 0; j < nvectors; j++) {
			 vectors[j]= model.get(fields[j]);
		 }

		 return createIdentifier(model, vectors, itemIndex);

	}

	@SuppressWarnings("unchecked")
	public static Identifier createIdentifier(MetadataModel model, Vector[] vectors, int itemIndex) {
		int nvectors = vectors.length;
		Object[] array = new Object[nvectors];
		for (int j = 0; j < nvectors; j++) {
			Vector vector = vectors[j];
			array[j] = vector.getValue(itemIndex);
		}
		return new Identifier(array);			
	}

	/**
	 * Identity grouping: each position i maps to a one-element key [i] and a one-element index
	 * list [i]. A size of 0 gives an empty map.
	 */
	public static Map<Identifier, TIntArrayList> createIdentityValuesToIndicesMap(final int size) {
		Map<Identifier, TIntArrayList> idToIndices = new LinkedHashMap<Identifier, TIntArrayList>();
		for (int i = 0; i < size; i++) {
			TIntArrayList list = new TIntArrayList(1);
			list.add(i);
			idToIndices.put(new Identifier<Integer>(new Integer[] {i}), list);								
		}	
		return idToIndices;
	}

	/**
	 * Positions are bucketed by the Formatter string of their value, so distinct objects that
	 * format to the same text share one list. Each list holds ascending indices; HashMap key order
	 * is not defined.
	 */
	public static Map<String, TIntArrayList> createStringValueToIndicesMap(Vector vector) {
		Map<String, TIntArrayList> map = new HashMap<String, TIntArrayList> ();
		for (int j = 0, cols = vector.size(); j < cols; j++) {
			Object value = vector.getValue(j);
			String val = Formatter.toString(value);
			TIntArrayList list = map.get(val);
			if (list == null) {
				list = new TIntArrayList();
				map.put(val, list);									
			}
			list.add(j);
		}		
		return map;
	}


	/**
	 * Create a values to index map that strips duplicates.
	 * 
	 * @param vectors
	 * @return
	 */
	@SuppressWarnings("unchecked")
   public static Map<Identifier, Integer> createValuesToIndexMapStripDuplicates(final Vector[] vectors) {
		// The row count comes from vectors[0], so an empty array fails at that access and every
		// vector must be at least that long.
		if (vectors == null) throw new NullPointerException("Vectors array is null.");

		Set<Identifier> dups = new HashSet<Identifier>();
		Map<Identifier, Integer> idToIndex = new LinkedHashMap<Identifier, Integer>();
			
		int nvectors = vectors.length;
		int rows = vectors[0].size();
		for (int i = 0; i < rows; i++) {
			Object[] array = new Object[nvectors];
			for (int j = 0; j < nvectors; j++) array[j] = vectors[j].getValue(i);
			Identifier id = new Identifier(array); 
			// A tuple seen a second time is only marked here; put still overwrites its index. All
			// marked tuples are removed after the loop, so every occurrence is dropped. For
			// example, rows (a),(b),(a) give {b=1}.
			if (idToIndex.containsKey(id)) dups.add(id);
			idToIndex.put(id, i);
		}
		
		//now remove any duplicates
		
		for(Identifier id : dups) idToIndex.remove(id);		
		return idToIndex;			
	}	

	@SuppressWarnings("unchecked")
   public static Map<Identifier, Integer> createValuesToIndexMap(final Vector[] vectors) {
		if (vectors == null) throw new NullPointerException("Vectors array is null.");

		Map<Identifier, Integer> idToIndex = new LinkedHashMap<Identifier, Integer>();
			
		int nvectors = vectors.length;
		int rows = vectors[0].size();
		for (int i = 0; i < rows; i++) {
			Object[] array = new Object[nvectors];
			for (int j = 0; j < nvectors; j++) array[j] = vectors[j].getValue(i);
			Identifier id = new Identifier(array); 
			// The first repeated tuple aborts the whole build, and the partial map is discarded.
			if (idToIndex.containsKey(id)) throw new IllegalArgumentException("Duplicate key: " + id);
			idToIndex.put(id, i);
		}
		return idToIndex;			
	}	

	@SuppressWarnings("unchecked")
   public static Map<Identifier, TIntArrayList> createValuesToIndicesMap(final Vector[] vectors) {

		if (vectors == null) throw new NullPointerException("Vectors array is null.");

		Map<Identifier,TIntArrayList> idToIndices = new LinkedHashMap<Identifier,TIntArrayList>();
			
		final int nvectors = vectors.length;
		// Unlike the other tuple builders, an empty vectors array is rejected explicitly here.
		if (nvectors == 0) throw new IllegalArgumentException();
		int rows = vectors[0].size();
		for (int i = 0; i < rows; i++) {
			Object[] array = new Object[nvectors];
			for (int j = 0; j < nvectors; j++) array[j] = vectors[j].getValue(i);
			Identifier id = new Identifier(array); 
			// Every row index is kept, ascending within each tuple, and keys are in first-seen
			// order. For example, rows (a),(b),(a) give {a=[0,2], b=[1]}.
			TIntArrayList indices = idToIndices.get(id);
			if (indices == null) {
				indices = new TIntArrayList();
				idToIndices.put(id, indices);
			}
			indices.add(i);
		}
		return idToIndices;			
	}

	/**
	 * Creates map of values to indices. Scans vector to create map
	 * so do not use on LARGE vectors. Throws on duplicate values.
	 * 
	 * @param vector
	 * @return
	 */
	public static <T> Map<T, Integer> createValueToIndexMap(Vector vector) {
		
		// null is accepted as a key like any other value, so a second null also throws.
		Map<T, Integer> map = new HashMap<T,Integer>();
		for (int i = 0, size = vector.size(); i < size; i++) {
			@SuppressWarnings("unchecked")
         T val = (T) vector.getValue(i);
			if (map.containsKey(val)) throw new IllegalArgumentException("Duplicate value: " + val + " in " + vector.getName());
			map.put(val, i);
		}
		return map;
	}

	/**
	 * Creates map of values to indices, leaving out values that occur more than once.
	 * 
	 * @param vector
	 * @return
	 */
	public static <T> Map<T, Integer> createValueToIndexMapStripDuplicates(Vector vector) {

		Map<T,Integer> map = new HashMap<T,Integer>();
		Set<T> dups = new HashSet<T>();
		
		for (int i = 0, size = vector.size(); i < size; i++) {
			T val = (T)vector.getValue(i);
			
			// Once a value repeats, all of its occurrences are removed after the scan. For
			// example, [x, y, x, z] gives {y=1, z=3}.
			if (map.containsKey(val)) dups.add(val);
			
			map.put(val, i);
		}
		
		for(T val : dups) map.remove(val);			
			
		return map;
	}

	/**
	 * create map of values to all indices at which they occur
	 * 
	 * @param vector source vector
	 * @return map from values to indices
	 */
	public static <T> Map<T, TIntArrayList> createValueToIndicesMap(Vector vector) {
		Map<T, TIntArrayList>	map = new HashMap<T,TIntArrayList>();
		if (vector == null) throw new NullPointerException("vector is null");
		// Each list collects ascending positions of one value, using the value's own equals and
		// hashCode.
		for (int j = 0, cols = vector.size(); j < cols; j++) {
			T val = (T) vector.getValue(j);
			TIntArrayList list = map.get(val);
			if (list == null) {
				list = new TIntArrayList();
				map.put(val, list);									
			}
			list.add(j);
		}		
		return map;
	}

	/**
	 * Positions are grouped by the tuple of values read across all vectors. The result holds one
	 * Combination per distinct tuple, together with the positions where it occurs, sorted column
	 * by column. An empty or null array gives an empty list.
	 */
	public static List<Combination> getCombinations(Vector[] vectors) {
		List<Combination> combinations = new ArrayList<Combination>();
		if (vectors == null || vectors.length == 0) return combinations;

		int maxItems = 0;
		// The scan covers the longest vector, so positions beyond a shorter vector's end still
		// form tuples.
		for (Vector v : vectors) maxItems = Math.max(v.size(), maxItems);
	
		//iterate over all items	
		
		Map<Collection<Object>, Set<Integer>> valuesToColumnIndices = new LinkedHashMap<Collection<Object>,Set<Integer>>();		
		for (int j = 0; j < maxItems; j++) {
			//collect the values across columns into list
			Collection<Object> values = new ArrayList<Object>();
			for (Vector v : vectors) {
				// Missing entries are padded with null so that every tuple has vectors.length
				// elements. For example, with sizes 3 and 2, position 2 yields (v0[2], null).
				Object val = j < v.size() ? v.getValue(j) : null;
				values.add(val);
			}
			//bucket by the values collection
			Set<Integer> indices = valuesToColumnIndices.get(values);
			// ArrayList equals compares elements in order, so equal tuples from different
			// positions share one bucket.
			if (indices == null) {
				indices = new LinkedHashSet<Integer>();
				valuesToColumnIndices.put(values, indices);
			}
			indices.add(j);
		}
		for (Collection<Object> values : valuesToColumnIndices.keySet()) {
			Combination c = new Combination(values, valuesToColumnIndices.get(values));
			combinations.add(c);
		}
	
		// A vector without a comparator contributes null here, and CombinationComparator treats
		// that column as a tie. Because Collections.sort is stable, ties keep their first-seen
		// order.
		Comparator[] comparators = new Comparator[vectors.length];
		for (int i = 0, length = vectors.length; i < length; i++) {
			comparators[i] = vectors[i].getComparator();
		}
		Collections.sort(combinations, new CombinationComparator(comparators));
		return combinations;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
   public static Comparator getDefaultComparator(Class<?> c) {
		// Entries are checked in insertion order and the first supertype or exact match wins. A
		// class with no match gets a fresh ObjectComparator on each call.
		for (Class<?> test : classToComparator.keySet()) if (test.isAssignableFrom(c)) return classToComparator.get(test);
				
		return new Comparators.ObjectComparator();
	}
	
	/**
	 * Get indices in <tt>sourceVector</tt> of all elements equal to any of <tt>values</tt>.
	 * 
	 * @param sourceVector Support on this vector
	 * @param values
	 * @return
	 */
	public static int[] getIndices(Vector sourceVector, Collection<?> values) {
		 if (sourceVector == null) throw new NullPointerException("sourceVector is null.");
		 if (values == null) throw new NullPointerException("values is null.");
		 
		 TIntArrayList indices = new TIntArrayList();
 
		 // A full value-to-positions map is built once, so each lookup below is a hash lookup
		 // rather than a scan.
		 Map<Object, TIntArrayList> valueToIndices = createValueToIndicesMap(sourceVector);
		 
		 // The output follows the iteration order of values, and positions are ascending within
		 // each value. A repeated entry in values repeats its positions: source [a, b, a] with
		 // values [a, a] gives [0, 2, 0, 2].
		 for(Object val : values) {
			 TIntArrayList list = valueToIndices.get(val);
			 if (list != null) indices.addAll(list); 
		 }
				 
		 return indices.toArray();

	}

	/**
	 * Jaccard index of the non-null positions: the size of the intersection divided by the size of
	 * the union. For example, {0,1,2} and {1,2,3} give 2/4 = 0.5. When both vectors are all null
	 * the float division 0/0 yields NaN.
	 */
	public static float getJaccard(Vector v1, Vector v2) {
		Set<Integer> n1= getNonNullIndices(v1);
		Set<Integer> n2= getNonNullIndices(v2);
		float        intersection= Sets.intersection(n1, n2).size();
		float        union       = Sets.union(n1, n2).size();
		return intersection/ union;
	}
	
	public static float getMax(Vector vector) {
		// Non-numeric entries arrive as NaN through asFloatList.
		FloatList list= asFloatList(vector);
		return FloatListStatUtils.max(list);
	}

	public static float getMin(Vector vector) {
		FloatList list= asFloatList(vector);
		return FloatListStatUtils.min(list);
	}

	/**
	 * Returns the last index whose score is non-negative, or -1 if there is none.
	 * 
	 * @param rankedList
	 * @return
	 */
	public static int getNegativeToZeroIndex(RankedList rankedList) {
		// Scanning from the end, the first hit is the last non-negative score. For example, [3, 1,
		// 0, -2] gives 2. A NaN score fails f >= 0 and is skipped.
		for(int i = rankedList.size() - 1; i >= 0; i--) {
			float f = rankedList.getScore(i);
			if (f >= 0) return i;
		}
		return -1;
	}
	
	public static Set<Integer> getNonNullIndices(Vector vector) {
		Set<Integer> set= new HashSet<Integer>();
		for(int i=0, count=vector.size(); i<count; i++) {
	    Object value= vector.getValue(i);
	    if (value!= null) set.add(i);
    }
		return set;
	}

	/**
	 * Returns the first index whose score is not positive, or -1 if there is none.
	 * 
	 * @param rankedList
	 * @return
	 */
	public static int getPositiveToZeroIndex(RankedList rankedList) {
		// Scanning from the start, the first score at or below zero wins. For example, [3, 1, 0,
		// -2] gives 2, and [3, 1] gives -1. NaN fails f <= 0 and is skipped.
		for(int i = 0, size = rankedList.size(); i < size; i++) {
			float f = rankedList.getScore(i);
			if (f <= 0) return i;
		}
		return -1;
	}

	/**
	 * get set of distinct values, sorted when the vector has a comparator or comparable values
	 * 
	 * @param vector
	 * @return
	 */
	@SuppressWarnings("unchecked")
   public static <T> Set<T> getValues(Vector vector) {
		Set<T> set = null;
		
		// The vector's own comparator takes priority, then natural ordering when the column class
		// is Comparable; otherwise insertion order is kept. With a TreeSet, values that compare as
		// equal collapse into one element.
		if (vector.getComparator() != null) {
			set = new TreeSet(vector.getComparator());
		} else if (Comparable.class.isAssignableFrom(vector.getColumnClass())) {
			set = new TreeSet(FastComparableComparator.getInstance());
		} else {
			set = new LinkedHashSet<T>();
		}

		for (int i = 0, nrows = vector.size(); i < nrows; i++) {
			T val = (T) vector.getValue(i);
			set.add(val);
		}

		return set;
	}

	/**
	 * Discover if <tt>vector</tt> contains more than one non-null value
	 * 
	 * @param vector
	 * @return
	 */
	public static boolean containsMoreThanOneValue(Vector vector) {
		Set<Object> set= new HashSet<Object>();
		for(int i=0, size=vector.size(); i<size; i++) {
	  	 Object value= vector.getValue(i);
	  	 if (value!= null)	{	 
	  		 set.add(value);
	  		 // Returns as soon as a second distinct non-null value appears. Nulls are ignored, so
	  		 // [null, a, a] gives false.
	  		 if (set.size()>1) return true;
	  	 }
    }		
		return set.size() > 1;	
	}

	/**
	 * Counts the distinct non-null values of <tt>vector</tt>, stopping once <tt>maxValues</tt> is reached.
	 * 
	 * @param vector
	 * @param maxValues count at which to stop scanning
	 * @return number of distinct non-null values found
	 */
	public static int getValues(Vector vector, int maxValues) {
		Set<Object> set= new HashSet<Object>();
		for(int i=0, size=vector.size(); i<size; i++) {
	  	 Object value= vector.getValue(i);
	  	 if (value!= null)	{	 
	  		 set.add(value);
	  		 // The early stop only triggers when the count equals maxValues exactly. Since the
	  		 // count is at least 1 after any add, a maxValues of 0 or less never stops the scan
	  		 // and the full distinct count is returned.
	  		 if (set.size()==maxValues) return set.size();
	  	 }
    }		
				
		return set.size();	
	}

	public static int[] reorder(Vector vector, Map<?, Integer> valueToIndex) {
		TIntArrayList list = new TIntArrayList();
		for(int i = 0, size = vector.size(); i< size; i++) {
	    // Values absent from the map are skipped, so the result may be shorter than the vector and
	    // keeps the vector's order. For example, [c, a, x] with {a=0, c=2} gives [2, 0].
	    Integer index= valueToIndex.get(vector.getValue(i));
	    if (index== null) continue;
	    list.add(index);
    }
		return list.toArray();
	}

	/**
	 * Convert <tt>vector</tt> to a class vector of <tt>classA</tt> or <tt>classB</tt>.
	 * 
	 * @param vector
	 * @param classA
	 * @param classB
	 * @return
	 */
	public static DefaultClassVector toClassVector(Vector vector, String classA, String classB) {
		String x[] = new String[vector.size()];
		for (int j = 0, cols = vector.size(); j < cols; j++) {
			Object value = vector.getValue(j);
			// A value matching neither label, null included, leaves its slot null in the array.
			if (classA.equals(value)) {
				x[j] = classA;
			} else if (classB.equals(value)) {
				x[j] = classB;
			}
		}
		return new DefaultClassVector(x, new String[] {classA, classB});
	}

	/**
	 * Lexicographic ordering: columns are compared left to right with the comparator for that
	 * column.
	 */
	private static class CombinationComparator implements Comparator<Combination> {
		private Comparator[] comparators;

		public CombinationComparator(Comparator[] comparators) { this.comparators = comparators; }

	   @SuppressWarnings("unchecked")
		public int compare(Combination c1, Combination c2) {
			//scan list of values and return first result that isn't zero

			Iterator<Object> v1 = c1.getValues().iterator();
			Iterator<Object> v2 = c2.getValues().iterator();
			int index = 0;
			// Only c1's length is checked, so both value collections must have the same length.
			// Tuples built by getCombinations always have one entry per vector, which keeps index
			// within the comparators array.
			while (v1.hasNext()) {
				Object o1 = v1.next();
				Object o2 = v2.next();
				int result;
				if (comparators[index] != null) {
					result = comparators[index].compare(o1, o2);
				} else {
					result = 0;
				}
				if (result != 0) return result;
				index++;
			}
			return 0;
		}
	}

	/**
	 * Returns the first non-null value in index order, or null if the vector is empty or all null.
	 */
	public static Object firstNullNull(Vector v) {
		for(int i=0, size=v.size(); i<size; i++) {
	  	 Object val= v.getValue(i);
	  	 if (val!= null)
	       return val; 
    }		
		return null;
	}

}
