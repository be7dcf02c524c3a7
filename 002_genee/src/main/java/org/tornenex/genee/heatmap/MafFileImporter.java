/*
 * Turns a mutation table read through ExcelReader into a gene-by-sample heat map dataset, then
 * joins optional tables from the same folder and builds a displayed project in a background task.
 * read strips quotes and finds key columns by header name. It orders rows and columns by first
 * appearance and fills each cell from a fraction column, or with 1 when there is none. When a
 * homozygousix column exists, its values become an extra series. openMafFile calls read, merges
 * mutsig q-values, homozygous-deletion rows and GISTIC rows, relabels and sorts rows by Source,
 * and sets filters and per-Source color schemes before adding the node to the application.
 */
package org.tornenex.genee.heatmap;

import gnu.trove.list.array.TIntArrayList;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEEFolderNode;
import org.tornenex.genee.application.History;
import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.chart.ShapeUtil;
import org.tornenex.genee.filter.BetweenFloatFilter;
import org.tornenex.genee.filter.CombinedFilter;
import org.tornenex.genee.filter.Filters;
import org.tornenex.genee.filter.GTE;
import org.tornenex.genee.filter.LTE;
import org.tornenex.genee.gui.BackgroundTask;
import org.tornenex.genee.heatmap.menu.file.StringTableModel;
import org.tornenex.genee.io.excel.Array2DContentHandler;
import org.tornenex.genee.io.excel.ExcelReader;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.ParserHelper;
import org.tornenex.genee.io.util.ProjectIO;
import org.tornenex.genee.matrix.AbstractDataset;
import org.tornenex.genee.matrix.Comparators;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;

public class MafFileImporter {

	/**
	 * Serves as the project name passed to readProject for the homozygous-deletion table, as an
	 * entry in the Source sort order and as the key for its color scheme.
	 */
	private static final String HOMOZYGOUS_DEL = "Homozygous Del";

	/**
	 * Returns a map with the keys dataset, geneToIndex, valueColumn and homozygousIndex.
	 * openMafFile reads these exact keys and casts their values, so renaming a key or changing a
	 * value type breaks it. Row 0 of the sheet must be the header.
	 */
	public static Map<String, Object> read(String file) throws IOException {
		ExcelReader excelReader = new ExcelReader(file, new Array2DContentHandler());
		String[][] data = ((Array2DContentHandler) excelReader.getContentHandler()).getData();
		int rowCount = data.length;
		// Quotes are stripped in place before any header lookup, so a header cell holding a quoted
		// Hugo_Symbol still matches.
		for (int i = 0; i < rowCount; i++) {
			String[] row = data[i];
			int ncols = row.length;
			for (int j = 0; j < ncols; j++) {
				row[j] = IOUtil.stripQuotes(row[j]);
			}
		}
		// Header lookups use exact, case-sensitive names, and indexOf takes the first column when
		// a name repeats.
		List<String> header = Arrays.asList(data[0]);
		TIntArrayList additionalColumns = new TIntArrayList();

		int geneSymbolColumn = header.indexOf("Hugo_Symbol");
		if (geneSymbolColumn == -1) {
			throw new IOException("Hugo_Symbol not found");
		}
		// The sample column falls back to Array_ID only when Tumor_Sample_Barcode is absent.
		int sampleIdColumn = header.indexOf("Tumor_Sample_Barcode");
		if (sampleIdColumn == -1) {
			System.out.println("Using Array_ID");
			sampleIdColumn = header.indexOf("Array_ID");
		}
		if (sampleIdColumn == -1) {
			throw new IOException("Array_ID not found");
		}
		// cancer_cell_frac is preferred over i_tumor_f. If neither exists, valueColumn stays -1
		// and every mutation is written as 1.
		int valueColumn = header.indexOf("cancer_cell_frac");
		if (valueColumn == -1) {
			valueColumn = header.indexOf("i_tumor_f");
		}
		// LinkedHashSet drops repeats but keeps first-appearance order, so a gene mutated in three
		// samples yields one row and rows and columns follow the file's order.
		Set<String> sampleIdsSet = new LinkedHashSet<String>();
		Set<String> geneIdsSet = new LinkedHashSet<String>();
		for (int i = 1; i < rowCount; i++) {
			String[] row = data[i];
			String gene = row[geneSymbolColumn];
			String sample = row[sampleIdColumn];
			sampleIdsSet.add(sample);
			geneIdsSet.add(gene);
		}
		String[] genes = geneIdsSet.toArray(new String[] {});
		String[] samples = sampleIdsSet.toArray(new String[] {});

		AbstractDataset dataset = new RowMajorArray2DDataset(new File(file).getName(), genes.length, samples.length);
		// Cells start as NaN so gene-sample pairs with no mutation line stay missing, which
		// openMafFile's scheme paints white.
		DatasetUtil.fill(dataset, Float.NaN);

		// When the homozygousix column exists it becomes a second series. The main loop writes
		// series j at index j + 1 because series 0 holds the main values.
		TIntArrayList additionalSeries = new TIntArrayList();
		String homozygousSeries = "homozygousix";
		int homozygousIndex = header.indexOf(homozygousSeries);
		if (homozygousIndex != -1) {
			dataset.addSeries(homozygousSeries, Number.class);
			additionalSeries.add(homozygousIndex);
		} else {
			System.out.println(homozygousSeries + " not found.");
		}
		// The row count was set from genes.length, so geneVector.size() equals it and the loop
		// copies every gene in set order.
		Vector geneVector = MetadataUtil.addRowVector(dataset.getRowMetadata(), "Id", String.class);
		int geneCount = geneVector.size();
		for (int i = 0; i < geneCount; i++) {
			geneVector.setValue(i, genes[i]);
		}
		Vector sampleVector = MetadataUtil.addRowVector(dataset.getColumnMetadata(), "Id", String.class);
		int sampleCount = sampleVector.size();
		for (int i = 0; i < sampleCount; i++) {
			sampleVector.setValue(i, samples[i]);
		}
		List<Vector> sampleVectors = new ArrayList<Vector>();
		int additionalColumnCount = additionalColumns.size();
		for (int j = 0; j < additionalColumnCount; j++) {
			String field = header.get(additionalColumns.getQuick(j));
			sampleVectors.add(MetadataUtil.addColumnVector(dataset.getColumnMetadata(), field, String.class));
		}
		// These maps turn a gene or sample name back into its row or column. Every name in the
		// data rows went into the sets above, so the lookups below always find an index.
		Map<Object, Integer> sampleToIndex = VectorUtil.createValueToIndexMap(sampleVector);
		Map<Object, Integer> geneToIndex = VectorUtil.createValueToIndexMap(geneVector);
		for (int i = 1; i < rowCount; i++) {
			String[] row = data[i];
			String gene = row[geneSymbolColumn];
			String sample = row[sampleIdColumn];
			int rowIndex = geneToIndex.get(gene);
			int columnIndex = sampleToIndex.get(sample);
			float value;
			// A present but empty or unparsable fraction becomes -1 instead of NaN, so the cell
			// still counts as a mutation while staying apart from real fractions. For example, a
			// blank cancer_cell_frac gives -1 and 0.35 gives 0.35. openMafFile draws the -1 cells
			// as white boxes with a black border.
			if (valueColumn != -1) {
				value = ParserHelper.parseFloatNaN(row[valueColumn]);
				if (Float.isNaN(value)) {
					value = -1f;
				}
			} else {
				value = 1f;
			}
			// If one gene-sample pair appears on several rows, the later row overwrites the
			// earlier value.
			dataset.setValue(rowIndex, columnIndex, value);
			int seriesCount = additionalSeries.size();
			for (int j = 0; j < seriesCount; j++) {
				dataset.setObjectValue(rowIndex, columnIndex, ParserHelper.parseFloat(row[additionalSeries.getQuick(j)]), j + 1);
			}
			for (int j = 0; j < additionalColumnCount; j++) {
				sampleVectors.get(j).setValue(columnIndex, row[additionalColumns.getQuick(j)]);
			}
		}
		MetadataUtil.maybeConvertMetadataClass(dataset, true);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("dataset", dataset);
		map.put("geneToIndex", geneToIndex);
		map.put("valueColumn", valueColumn);
		map.put("homozygousIndex", homozygousIndex);
		return map;
	}

	/**
	 * Runs read and all merging off the event thread through BackgroundTask. succeeded then
	 * attaches the file and adds the node to the application tree.
	 */
	public static void openMafFile(final String file) {
		new BackgroundTask<ProjectGENEEResultTreeNode>("Import MAF File") {
			@Override
			protected ProjectGENEEResultTreeNode doInBackground() throws Exception {
				Map<String, Object> map = read(file);
				File dir = new File(file).getParentFile();
				Dataset _dataset = (Dataset) map.get("dataset");
				@SuppressWarnings("unchecked")
				Map<Object, Integer> geneToIndex = (Map<Object, Integer>) map.get("geneToIndex");
				int valueColumn = (Integer) map.get("valueColumn");
				int homozygousIndex = (Integer) map.get("homozygousIndex");
				
				// Holds the dataset name taken from the file name. It is later used to find rows
				// whose Source is this MAF table.
				String mafFileName = _dataset.getName();
				
				// Looking for :
				// mutsig, gistic, homozygous_deletion
				if (dir.isDirectory()) {
					// Every file in the MAF's folder is checked by its lowercased name. Because of
					// the else-if chain, a name containing both mutsig and gistic counts only as
					// mutsig, and when several files match the same word the last one listed wins.
					File[] files = dir.listFiles();
					File gistic = null;
					File mutsig = null;
					File homDeletions = null;
					for (File f: files) {
						String name = f.getName().toLowerCase();
						if (name.contains("mutsig")) mutsig = f;
						else
						if (name.contains("gistic")) gistic = f;
						else
						if (name.contains("homozygous_deletion")) homDeletions = f;
					}
					// Each optional merge sits in its own try block, so a failing file is printed
					// and skipped while the import goes on.
					if (mutsig != null) {
						try {
							Array2DContentHandler array2DContentHandler = (Array2DContentHandler) new ExcelReader(IOUtil.getPath(mutsig), new Array2DContentHandler())
							.getContentHandler();
							String[][] mutsigData = array2DContentHandler.getData();

							// q-value starts as NaN for every gene. Mutsig rows are read with the
							// gene in column 0 and the q-value in column 1, and genes not in the
							// MAF are ignored.
							Vector qValueVector = MetadataUtil.addRowVector(_dataset.getRowMetadata(), "q-value", Float.class);
							int qValueCount = qValueVector.size();
							for (int i = 0; i < qValueCount; i++) {
								qValueVector.setValue(i, Float.NaN);
							}
							int mutsigRowCount = mutsigData.length;
							for ( int i=1; i<mutsigRowCount; i++) {
								String[] row = mutsigData[i];
								String gene = row[0];
								float qValue = ParserHelper.parseFloatNaN(row[1]);
								Integer index = geneToIndex.get(gene);
								if (index != null) {
									qValueVector.setValue(index, qValue);
								}
							}
						}
						catch (Exception x) { x.printStackTrace(); }
					}
					if (homDeletions != null) {
						try {
							ExcelReader excelReader = new ExcelReader(homDeletions.getCanonicalPath(), null, new Array2DContentHandler());
							Array2DContentHandler array2DContentHandler = (Array2DContentHandler) excelReader.getContentHandler();
							String[][] array2d = array2DContentHandler.getData();
							// The first header cell is renamed Id to match the MAF's column Id
							// field. The index after Cytoband goes to readProject, so a missing
							// Cytoband header gives 0.
							array2d[0][0] = "Id";
							int lastMetadataColumnIndex = Arrays.asList(array2d[0]).indexOf("Cytoband");
							StringTableModel tableModel = new StringTableModel(array2d);
							Dataset d = ProjectIO.readProject(tableModel, lastMetadataColumnIndex + 1, 1, HOMOZYGOUS_DEL).getOriginalDataset();
							// Rows of both datasets are combined, matching the MAF's column Id
							// field against the new table's first column field. The result keeps
							// the MAF dataset's name.
							List<String> matchOn = Arrays.asList("Id", d.getColumnMetadata().get(0).getName());
							Dataset result = DatasetUtil.concatenateRows(_dataset, d, matchOn.get(0), matchOn.get(1), _dataset.getName());
							_dataset = result;
						}
						catch (Exception x) { x.printStackTrace(); }
					}
					if (gistic != null) {
						try {
							ExcelReader excelReader = new ExcelReader(gistic.getCanonicalPath(), null, new Array2DContentHandler());
							Array2DContentHandler array2DContentHandler = (Array2DContentHandler) excelReader.getContentHandler();
							String[][] array2d = array2DContentHandler.getData();
							// Columns 1 and 5 are renamed Id and q-value, so GISTIC q-values land
							// in the same row field as the mutsig ones. A header shorter than six
							// cells throws inside the try and the GISTIC merge is skipped.
							array2d[0][1] = "Id";
							array2d[0][5] = "q-value";
							int lastMetadataColumnIndex = Arrays.asList(array2d[0]).indexOf("AmplitudeThreshold");
							StringTableModel tableModel = new StringTableModel(array2d);
							Dataset d = ProjectIO.readProject(tableModel, lastMetadataColumnIndex + 1, 1, "GISTIC").getOriginalDataset();
							
							List<String> matchOn = Arrays.asList("Id", d.getColumnMetadata().get(0).getName());
							Dataset result = DatasetUtil.concatenateRows(_dataset, d, matchOn.get(0), matchOn.get(1), _dataset.getName());
							_dataset = result;
						}
						catch (Exception x) { x.printStackTrace(); } 
					}
				}
				// Both fields are looked up by name. When Source is absent, no relabeling, Source
				// sorting or per-Source color schemes are set up.
				Vector sourceVector = _dataset.getRowMetadata().get("Source");
				Vector uniqueNameVector = _dataset.getRowMetadata().get("UniqueName");
				
				if (sourceVector != null) {
					int sourceCount = sourceVector.size();
					for (int i = 0; i < sourceCount; i++) {
						String value = (String) sourceVector.getValue(i);
						// Rows whose Source is the MAF's own name are renamed MAF. mafFileName
						// then takes the same label, so the sort order and color-scheme key match
						// those rows.
						if (mafFileName.equals(value)) {
							sourceVector.setValue(i, "MAF");
						}
					}
					mafFileName = "MAF";
					String amp = "GISTIC Amp";
					String del = "GISTIC Del";
					if (uniqueNameVector != null) {
						for (int i=0; i<sourceCount; i++) {
							String value = (String) uniqueNameVector.getValue(i);
							if (value != null) {
								// GISTIC rows are split by UniqueName prefix into GISTIC Amp and
								// GISTIC Del, the same labels used as color-scheme keys below.
								if (value.startsWith("Amplification Peak")) {
									sourceVector.setValue(i, amp);
								}
								else
								if (value.startsWith("Deletion Peak")) {
									sourceVector.setValue(i, del);
								}
							}
						}
					}
					sourceVector.removeProperty("Text Visible");
					// Source values are ranked MAF, homozygous deletions, GISTIC Amp, GISTIC Del,
					// in that order.
					sourceVector.setComparator(new Comparators.CustomSortOrderComparator(Arrays.asList(mafFileName, HOMOZYGOUS_DEL, amp, del)));
				}
				Project project = new DefaultProject(_dataset);
				List<ProjectSortKey> rowSortOrder = new ArrayList<ProjectSortKey>();
				
				if (sourceVector != null) {
					rowSortOrder.add(new SortKeys.VectorSortKey("Source", SortOrder.ASCENDING, true));
				}
				// When q-value row metadata exists, rows get a range filter on it with its lower
				// bound set to 0.
				if (_dataset.getRowMetadata().get("q-value") != null) {
					CombinedFilter filter = new CombinedFilter();
					Filters.RangeFilter rangeFilter = new Filters.RangeFilter("q-value");
					rangeFilter.f1.setValue(0f);
					filter.add(rangeFilter);
					project.setRowFilter(filter);
				}
				if (rowSortOrder.size() > 0) {
					project.setRowSortOrder(rowSortOrder);
				}
				if (sourceVector != null) {
					project.setRowGroupBy(new ProjectSortKey[] { new SortKeys.VectorSortKey("Source", SortOrder.DESCENDING, true) });
				}
				// Columns are ordered by a waterfall key that reads the project it is given.
				project.setColumnSortOrder(Arrays.asList(new SortKeys.WaterFallSortKey(project, SortOrder.DESCENDING)));
				ProjectGENEEResultTreeNode node = new ProjectGENEEResultTreeNode(project, new History("Open file"));
				HeatMapColorScheme mafSColorScheme = new DefaultHeatMapColorScheme();
				// Cells passing a 0 to 2 filter on the homozygousix series get a teal circle mark.
				if (homozygousIndex != -1) {
					BetweenFloatFilter bt = new BetweenFloatFilter();
					bt.f1.setValue(0f);
					bt.f2.setValue(2f);
					org.tornenex.genee.heatmap.DefaultElementPainter.Condition predAndShape = new DefaultElementPainter.Condition(bt, ShapeUtil.getShape(
							1, 12f), -1, "homozygousix");
					predAndShape.setEnabled(true);
					predAndShape.setMarkColor(new Color(0x33cccc));
					predAndShape.setMark(DefaultElementPainter.Condition.MARK_CIRCLE);
					mafSColorScheme.addCondition(predAndShape);
				}
				// GTE and LTE bounds of -1 select exactly the cells that read set to -1 for an
				// unreadable fraction. Those cells are drawn as white boxes with a 2-pixel black
				// border, while fractions from 0 to 1 use the fixed three-color gradient.
				if (valueColumn != -1) {
					BetweenFloatFilter bt = new BetweenFloatFilter();
					bt.f1 = new GTE();
					bt.f2 = new LTE();
					bt.f1.setValue(-1f);
					bt.f2.setValue(-1f);
					DefaultElementPainter.Condition cond = new DefaultElementPainter.Condition(bt, ShapeUtil.getShape(1, 12f), -1,
							_dataset.getName());
					cond.setEnabled(true);
					cond.setFillColor(Color.WHITE);
					cond.setBorderColor(Color.BLACK);
					cond.setBorderStroke(new BasicStroke(2f));
					mafSColorScheme.addCondition(cond);
					mafSColorScheme.setMissingColor(Color.WHITE);
					mafSColorScheme.setRelative(false);
					mafSColorScheme.setGlobalMin(0);
					mafSColorScheme.setGlobalMax(1);
					mafSColorScheme.setColors(new Color[] { new Color(254, 217, 142), new Color(204, 76, 2), Color.BLACK });
				} else {
					mafSColorScheme.setMissingColor(Color.WHITE);
					mafSColorScheme.setRelative(false);
					mafSColorScheme.setGlobalMax(1);
					mafSColorScheme.setGlobalMin(0);
					mafSColorScheme.setColors(new Color[] { Color.WHITE, Color.BLACK });
				}
				HeatMapPanel p = (HeatMapPanel) node.getDisplayInfo().getComponent();
				HeatMapColorSchemeSupplier cs = (HeatMapColorSchemeSupplier) p.getColorScheme();
				// With Source present, each label gets its own scheme. setCurrentValue picks the
				// label and the next setColorScheme applies to it, so each pair must stay in that
				// order. Homozygous deletions use a -1 to 0 range running from blue to white.
				if (sourceVector == null) {
					cs.setColorScheme(mafSColorScheme);
				} else {
					cs.setSeparateColorSchemesForRowMetadataField("Source");
					cs.setCurrentValue(mafFileName);
					cs.setColorScheme(mafSColorScheme);
					cs.setCurrentValue("GISTIC Del");
					HeatMapColorScheme gisticDel = new DefaultHeatMapColorScheme(0, 1);
					gisticDel.setColors(new Color[] { Color.WHITE, Color.BLUE });
					cs.setColorScheme(gisticDel);
					cs.setCurrentValue("GISTIC Amp");
					HeatMapColorScheme gisticAmp = new DefaultHeatMapColorScheme(0, 1);
					gisticAmp.setColors(new Color[] { Color.WHITE, Color.RED });
					cs.setColorScheme(gisticAmp);
					cs.setCurrentValue(HOMOZYGOUS_DEL);
					HeatMapColorScheme homoDeletions = new DefaultHeatMapColorScheme(-1, 0);
					homoDeletions.setColors(new Color[] { Color.BLUE, Color.WHITE });
					cs.setColorScheme(homoDeletions);
				}
				p.setColorScheme(cs);
				return node;
			}

			@Override
			protected void succeeded(ProjectGENEEResultTreeNode node) {
				// A null node gets no file and nothing is added. The file is set only if it still
				// exists when the task ends.
				if (node != null) {
					File f = new File(file);
					if (f.exists()) {
						node.setFile(f);
					}
					Application.add(new GENEEFolderNode("Open File", node.getAuditTrail().last(), node));
				}
			}
		}.execute();
	}

}
