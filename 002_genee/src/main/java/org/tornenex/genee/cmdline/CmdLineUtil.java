/*
 * Turns command-line ids into a dataset. read chooses its path by file extension. A .gct file is
 * read whole through ProjectIO and may not be combined with ids. Any other file goes through a
 * GctxReader: each id list, or a single existing grp file of ids, is matched by text against the
 * "id" row or column metadata, and only the matching indices are read. getIndicesForValues does
 * the matching, using createTextToIndexMap. toComparisonString builds a two-group comparison
 * string from the sizes of two id lists.
 */
package org.tornenex.genee.cmdline;

import gnu.trove.list.array.TIntArrayList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.tornenex.genee.io.matrix.gctx.GctxReader;
import org.tornenex.genee.io.matrix.geneset.GeneSetIO;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.io.util.ProjectIO;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;

public class CmdLineUtil {

	private CmdLineUtil() {
	}

	/**
	 * When the list holds a single entry naming an existing file, the result is the members of the
	 * first gene set read from that file. Otherwise the list is returned as given. ids must not be
	 * null, since size() is called on it first.
	 */
	public static List<String> getIds(List<String> ids) throws IOException {
		if (ids.size() == 1 && new File(ids.get(0)).exists()) {
			// The members are copied into a new ArrayList, so the caller gets a list of its own
			// rather than the gene set's collection.
			ids = new ArrayList<String>(GeneSetIO.readGeneSetMatrix(ids.get(0)).get(0).getMembers());
		}
		return ids;
	}

	/**
	 * Maps the text of each value of the vector (as Formatter shows it) to its index: ids are text,
	 * so they are matched with the text of the values (a numeric id 7157 too).
	 */
	public static <T> Map<T, Integer> createTextToIndexMap(Vector vector) {
		String[] texts = new String[vector.size()];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = Formatter.toString(vector.getValue(i));
		}
		return VectorUtil.createValueToIndexMap(VectorUtil.asVector(vector.getName(), texts));
	}

	/**
	 * Returns the vector indices of the given values in the order of the values, with lookups done
	 * against the vector's text form. For example, vector values A, B, C and values [C, A] give
	 * [2, 0], and a repeated value gives a repeated index. An empty collection returns null, not
	 * an empty array.
	 */
	public static final int[] getIndicesForValues(Vector vector, Collection<?> values, boolean failIfNotFound) {
		if (vector == null) {
			throw new NullPointerException("vector is null");
		}
		if (values == null) {
			throw new NullPointerException("values is null");
		}
		if (values.size() == 0) {
			return null;
		}
		// The generic T of createTextToIndexMap is inferred as Object here. Lookups therefore use
		// equals on each value, so string ids only match when they equal the formatted text.
		final Map<Object, Integer> valueToIndex = createTextToIndexMap(vector);
		TIntArrayList indices = new TIntArrayList();
		for (Object value : values) {
			Integer index = valueToIndex.get(value);
			if (index != null) {
				indices.add(index);
			}
			else if (failIfNotFound) {
				throw new IllegalArgumentException(value + " not found.");
			}
		}
		// When failIfNotFound is false, unmatched values are skipped, but having no match at all
		// still throws.
		if (indices.size() == 0) {
			throw new IllegalArgumentException("No indices found for " + vector.getName());
		}
		return indices.toArray();
	}

	/**
	 * Reads the dataset from file. For non-gct files, rowIds and columnIds are each either null
	 * (no subsetting) or ids to keep. A missing id throws IllegalArgumentException, because
	 * failIfNotFound is true.
	 */
	public static Dataset read(String file, List<String> rowIds, List<String> columnIds)  throws Exception {
		// The extension check ignores case, so ".GCT" also takes the whole-file path.
		if (file.toLowerCase().endsWith(".gct")) {
			// && binds tighter than ||, so a non-empty row list or a non-empty column list is
			// enough to reject the gct file.
			if (rowIds != null && rowIds.size() > 0 || columnIds != null && columnIds.size() > 0) {
				throw new RuntimeException("Ids not supported for gct files");
			}
			return ProjectIO.readProject(file).getOriginalDataset();
		} else {

			// row ids
			int[] rowIndices = null;

			// The reader is created before the try, so if construction fails there is nothing to
			// close. From here on, finally closes it whether matching or reading throws.
			GctxReader reader = new GctxReader(file);
			try {
			if (rowIds != null) {
				// This is the same grp-file expansion as getIds: a single existing path is
				// replaced by its first gene set's members.
				if (rowIds.size() == 1 && new File(rowIds.get(0)).exists()) {
					rowIds = new ArrayList<String>(GeneSetIO.readGeneSetMatrix(rowIds.get(0)).get(0).getMembers());
				}
				// getRowsOrColumns(true) gives the row metadata and false gives the column
				// metadata. Ids are matched only against the field named "id".
				Vector ids = reader.getRowsOrColumns(true).get("id");
				rowIndices = getIndicesForValues(ids, rowIds, true);
			}

			// column ids
			int[] columnIndices = null;
			if (columnIds != null) {
				if (columnIds.size() == 1 && new File(columnIds.get(0)).exists() ) {
					columnIds = new ArrayList<String>(GeneSetIO.readGeneSetMatrix(columnIds.get(0)).get(0).getMembers());
				}
				Vector ids = reader.getRowsOrColumns(false).get("id");
				columnIndices = getIndicesForValues(ids, columnIds, true);
			}

			Dataset dataset = reader.read(rowIndices, columnIndices, true, true, false, false);

			return dataset;
			} finally {
				reader.close();
			}
		}
	}

	/**
	 * Only the list sizes matter. A's positions come first, then b's offset by a's size, in the
	 * form the comparison parameter reads. For example, 2 and 3 ids give "A:0,1B:2,3,4".
	 */
	public static String toComparisonString(List<String> aIds, List<String> bIds) {
		StringBuilder comparison = new StringBuilder();
		comparison.append("A:");
		for(int i = 0; i < aIds.size(); ++i) {
			if (i > 0) {
				comparison.append(",");
			}
			comparison.append(i);
		}

		// No separator is written before "B:", and the B positions continue after A's count. With
		// an empty aIds the result starts "A:B:0".
		comparison.append("B:");
		for(int i = 0; i < bIds.size(); ++i) {
			if (i > 0) {
				comparison.append(",");
			}
			comparison.append(i + aIds.size());
		}
		return comparison.toString();
	}
}
