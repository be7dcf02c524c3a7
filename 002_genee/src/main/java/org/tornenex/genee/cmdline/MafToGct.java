/*
 * Builds a site-by-sample matrix from MAF mutation files. Each add reads one file as a table and
 * takes the sample name from the file name. It then records that sample under every site, keyed by
 * Hugo_Symbol, Start_Position and Variant_Classification. save lays out one row per site and one
 * column per sample, sets 1 where a sample has the site, and writes the result as gct. Both
 * methods are synchronized on the instance, so add and save share the two fields one call at a
 * time.
 */
package org.tornenex.genee.cmdline;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.io.excel.Array2DContentHandler;
import org.tornenex.genee.io.excel.ExcelReader;
import org.tornenex.genee.io.matrix.MafHeader;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.ProjectIO;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.Identifier;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;

public class MafToGct implements MafConcat {

	/**
	 * The order of add calls gives the column order in save. A sample name that is added twice
	 * appears twice.
	 */
	private List<String> sampleNames = new ArrayList<String>();
	/**
	 * Each site maps to a set, so a site repeated within one file records its sample only once.
	 */
	private Map<Identifier,Set<String>> siteToSamples = new HashMap<Identifier, Set<String>>();

	@Override
	public synchronized  void add(String mafFile) throws IOException {

		// read the file
		String data[][] = ((Array2DContentHandler) new ExcelReader(mafFile, new Array2DContentHandler()).getContentHandler()).getData();
		// The file name passes through getBaseFileName twice, and the result becomes the sample's
		// column id.
		String sample = IOUtil.getBaseFileName(IOUtil.getBaseFileName(mafFile));
		sampleNames.add(sample);

		// add record to siteToSample
		MafHeader header = new MafHeader(Arrays.asList(data[0]));
		// A file missing any of the three key columns is rejected before any of its rows are
		// recorded.
		if (header.Hugo_Symbol == -1) {
			throw new IOException("Hugo_Symbol not found in "+mafFile+". Fields are "+Arrays.asList(data[0]));
		}
		if (header.Start_Position == -1) {
			throw new IOException("Start_Position not found in "+mafFile+". Fields are "+Arrays.asList(data[0]));
		}
		if (header.Variant_Classification == -1) {
			throw new IOException("Variant_Classification not found in "+mafFile+". Fields are "+Arrays.asList(data[0]));
		}
		// Row 0 is the header, so data rows start at 1. Each field is trimmed before building the
		// key, so values that differ only by surrounding spaces count as the same site.
		for(int i = 1; i < data.length; ++i) {
			String[] row = data[i];

			Identifier id = new Identifier<String> (
					row[header.Hugo_Symbol].trim(),
					row[header.Start_Position].trim(),
					row[header.Variant_Classification].trim()
			);
			Set<String> samples = siteToSamples.get(id);
			if (samples == null) {
				samples = new HashSet<String>();
				siteToSamples.put(id, samples);
			}
			samples.add(sample);
		}
	}

	@Override
	public synchronized  void save(String file) throws IOException {

		// create a dataset
		Dataset dataset = new RowMajorArray2DDataset("", siteToSamples.size(), sampleNames.size());
		// The dataset has one row per distinct site and one column per added sample.
		System.out.println(file + " " + siteToSamples.size() + " sites");

		// create a vector for the sample names
		Vector sampleIdVector = dataset.getColumnMetadata().add("id", String.class);
		for(int i = 0; i < sampleNames.size(); ++i) {
			sampleIdVector.setValue(i, sampleNames.get(i));
		}

		// create a hash map for looking up sample index faster
		Map<String,Integer> idToIndex = VectorUtil.createValueToIndexMap(sampleIdVector);

		// create row vectors for the id
		Vector gene = dataset.getRowMetadata().add("Hugo_Symbol", String.class);
		Vector Start_Position = dataset.getRowMetadata().add("Start_Position", String.class);
		Vector Variant_Classification = dataset.getRowMetadata().add("Variant_Classification", String.class);

		// fill in the dataset (and the row metadata)
		int rowIndex = 0;
		// Rows follow HashMap iteration order, so row order is not tied to the order in which
		// files or sites were added.
		for (Identifier site : siteToSamples.keySet()) {
			Set<String> samples = siteToSamples.get(site);

			// set the id
			gene.setValue(rowIndex, site.get(0));
			Start_Position.setValue(rowIndex, site.get(1));
			Variant_Classification.setValue(rowIndex, site.get(2));

			// set the values
			for (String sample : samples) {
				// Only cells for samples that have the site are written, and each is set to 1.
				dataset.setValue(rowIndex, idToIndex.get(sample), 1F);
			}

			// increment the row index
			++rowIndex;
		}

		// save as a gct file
		ProjectIO.writeProject(new DefaultProject(dataset), "gct", file);
	}
}
