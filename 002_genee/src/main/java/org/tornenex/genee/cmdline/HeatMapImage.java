/*
 * Renders a heat map of a dataset to an image file from the command line. main parses
 * HeatMapImageCmdLineArgs with jewel-cli and prints help when given no arguments. The constructor
 * reads the dataset through CmdLineUtil.read and wraps it in a DefaultProject. createImage runs
 * drawImage on the event thread and waits for it to finish. drawImage loads annotation files into
 * the metadata and folds any sort or filter into the dataset. It then limits the metadata to the
 * requested fields, optionally clusters and sorts rows, and sets colors and cell sizes. Finally it
 * saves the panel, with an optional title above it, through ImageUtil.
 */
package org.tornenex.genee.cmdline;

import gnu.trove.list.array.TFloatArrayList;
import gnu.trove.list.array.TIntArrayList;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.script.ScriptException;
import javax.swing.JLabel;

import org.tornenex.genee.gui.Drawable;
import org.tornenex.genee.gui.DrawableWrapper;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.gui.actions.ToolRunner;
import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.SortKeys;
import org.tornenex.genee.heatmap.SortOrder;
import org.tornenex.genee.heatmap.menu.CreateComputedVectorAction;
import org.tornenex.genee.heatmap.menu.VerticalDrawableArray;
import org.tornenex.genee.io.excel.AddToMetadataContentHandler;
import org.tornenex.genee.io.excel.ExcelReader;
import org.tornenex.genee.io.util.ImageUtil;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetAdapter;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataModelColumnView;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.Cli;
import uk.co.flamingpenguin.jewel.cli.CliFactory;
import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Option;

public class HeatMapImage {

	/**
	 * Any exception from reading or drawing is reported by its message only and ends the process
	 * with status 1.
	 */
	public HeatMapImage(HeatMapImageCmdLineArgs argsp) {
		UIUtil.standaloneInit();
		try {
			Dataset dataset = CmdLineUtil.read(argsp.getInputDataset(), argsp.getRowIds(), argsp.getColumnIds());
			createImage(new DefaultProject(dataset), argsp);
		} catch (Exception e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * For callers that already hold a project: the arguments are parsed against HeatMapImageArgs
	 * alone, which has no dataset or id options. A parse failure propagates as jewel-cli's
	 * validation exception.
	 */
	public static void createImage(Project project, String[] args) throws Exception {

		// parse the command line args
		Cli<HeatMapImageArgs> cli = CliFactory.createCli(HeatMapImageArgs.class);
		HeatMapImageArgs argsp = cli.parseArguments(args);

		// create the image
		createImage(project, argsp);
	}

	/**
	 * With no arguments, prints the help and exits with status 0. Invalid arguments print the
	 * validation message, and main returns without drawing.
	 */
	public static void main(String[] args) throws IOException {

		try {
			// cli library
			Cli<HeatMapImageCmdLineArgs> cli = CliFactory.createCli(HeatMapImageCmdLineArgs.class);

			// show help?
			if (args.length == 0) {
				System.out.println(cli.getHelpMessage());
				System.exit(0);
			}

			// parse the command line args
			HeatMapImageCmdLineArgs argsp = cli.parseArguments(args);


			new HeatMapImage(argsp);

		} catch (ArgumentValidationException e) {
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Joins the shared dataset and id options with the image options. The application name
	 * "heatmap" is what jewel-cli shows in its help.
	 */
	@CommandLineInterface(application = "heatmap")
	public static interface HeatMapImageCmdLineArgs
			extends BasicCmdLineArgs, HeatMapImageArgs {
	}
	/**
	 * These are the image options on their own, so that createImage(Project, String[]) can parse
	 * them without a dataset argument.
	 */
	public static interface HeatMapImageArgs {

		@Option(shortName = "o", longName = "image-file", description = "the output image file")
		String getOutputFile();

		@Option(longName = "format", description = "the output image file format (jpeg, png, tiff, bmp, pdf). Default is png", defaultValue = "png")
		String getOutputFileFormat();

		@Option(longName = "sort-rows", description = "A function or a metadata name to sort the rows by", defaultToNull = true)
		String getSortRows();

		@Option(longName = "title", description = "the heat map title")
		String getTitle();

		@Option(longName = "cluster-rows", description = "cluster rows")
		boolean isClusterRows();

		@Option(longName = "cluster-columns", description = "cluster columns")
		boolean isClusterColumns();

		/**
		 * This unannotated is-method pairs with getTitle. jewel-cli answers whether --title was
		 * given, and drawImage adds a title label only then.
		 */
		boolean isTitle();

		@Option(longName = "column-dist", description = "the column distance metric. Default is" +
				" One minus pearson correlation. Choices are: City-block distance, Euclidean distance," +
				" Kendall's tau, One minus pearson correlation, and One minus spearman rank correlation",
				defaultValue = "One minus pearson correlation")
		String getColumnDistanceMetric();

		@Option(longName = "row-dist", description = "the row distance metric. Default is " +
				"One minus pearson correlation. See --column-dist for possible values.",
				defaultValue = "One minus pearson correlation")
		String getRowDistanceMetric();

		@Option(longName = "linkage", description = "the linkage method. Default is Average Linkage. " +
				"Choices are: Average Linkage, Complete Linkage, and Single Linkage",
				defaultValue = "Average Linkage")
		String getLinkageMethod();

		@Option(longName = "annotate-rows", description = "file to annotate the rows of the dataset", defaultToNull = true)
		String getAnnotateRows();

		@Option(longName = "annotate-columns", description = "file to annotate the columns of the dataset", defaultToNull = true)
		String getAnnotateColumns();

		@Option(longName = "row-size", description = "the heat map row size", defaultValue = "12")
		float getRowSize();

		@Option(longName = "column-size", description = "the heat map column size", defaultValue = "12")
		float getColumnSize();

		@Option(longName = "column-color", description = "the column metadata names to display as colors", defaultToNull = true)
		List<String> getColumnColorMetadataNames();

		@Option(longName = "row-color", description = "the row metadata names to display as colors", defaultToNull = true)
		List<String> getRowColorMetadataNames();

		@Option(longName = "column-text", description = "the column metadata names to display as text", defaultToNull = true)
		List<String> getColumnTextMetadataNames();

		@Option(longName = "row-text", description = "the row metadata names to display as text", defaultToNull = true)
		List<String> getRowTextMetadataNames();

		/**
		 * The bounds are strings rather than floats because drawImage strips backslashes before
		 * parsing. A negative bound can therefore be written "\-5", so the parser does not read it
		 * as an option.
		 */
		@Option(longName = "global-min", description = "min value for global color scheme", defaultValue = "-10")
		String getGlobalColorSchemeMin();
		boolean isGlobalColorSchemeMin();

		@Option(longName = "global-max", description = "max value for global color scheme", defaultValue = "10")
		String getGlobalColorSchemeMax();
		boolean isGlobalColorSchemeMax();

		@Option(longName = "global-color", description = "use global color scheme")
		boolean isGlobalColorScheme();

		/**
		 * Each token is value:hex. The value may carry quotes or a backslash before a minus sign,
		 * and both are removed before parsing.
		 */
		@Option(longName = "color-scheme", description = "string encoded color scheme of " +
				"value:hex pairs (e.g. \"\\-100:#0000FF,\\-80:#FFFFFF,80:#FFFFFF,100:#FF0000)\"", defaultToNull = true)
		String getStringColorScheme();
	}

	/**
	 * Draws the image on the event thread, where the heat map's views and their models (which
	 * hand their changes to that thread) are used.
	 */
	static void createImage(final Project project, final HeatMapImageArgs argsp) throws Exception {
		FutureTask<Void> task = new FutureTask<Void>(() -> {
			drawImage(project, argsp);
			return null;
		});
		UIUtil.invokeLater(task);
		try {
			// get blocks the calling thread until drawImage has finished on the event thread, so
			// the image exists once createImage returns.
			task.get();
		} catch (ExecutionException e) {
			// An Exception thrown by drawImage is rethrown unwrapped so callers see the original.
			// Any other cause stays wrapped in the ExecutionException.
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	/**
	 * The order matters: annotations must be in the metadata before fields are picked by name, and
	 * the dataset must be final before clustering and sorting. Metadata properties are set after
	 * the panel exists and are followed by change events, so the panel redraws with them.
	 */
	private static void drawImage(Project project, HeatMapImageArgs argsp) throws Exception {

		// read the row/column annotations

		if (argsp.getAnnotateRows() != null) {
			// The ExcelReader is built only for its effect: reading the file feeds the handler,
			// which adds the file's columns to the row metadata. Rows are matched through a map
			// from the string values of the first row metadata field to their indices.
			new ExcelReader(argsp.getAnnotateRows(),
					new AddToMetadataContentHandler(
							project.getOriginalDataset().getRowMetadata(),
							project.getRowColorModel(),
							null,
							VectorUtil.createStringValueToIndicesMap(project.getOriginalDataset().getRowMetadata().get(
									0)),
							true
					)
			);
		}
		if (argsp.getAnnotateColumns() != null) {
			new ExcelReader(argsp.getAnnotateColumns(),
					new AddToMetadataContentHandler(
							project.getOriginalDataset().getColumnMetadata(),
							project.getColumnColorModel(),
							null,
							VectorUtil.createStringValueToIndicesMap(project.getOriginalDataset().getColumnMetadata().get(
									0)),
							false
					)
			);
		}

		// A sorted or filtered project, such as the markers that marker selection keeps, is drawn
		// as it shows: its rows and columns in view order become its dataset, without the sort
		// and filter, whose fields the views below may leave out.
		Dataset shown = project.getSortedFilteredDataset();
		// The check is by identity, so this branch runs only when a sort or filter produced a
		// different dataset object. The filters and sort orders are cleared before the shown
		// dataset is set, so they are not applied again to data already in view order.
		if (shown != project.getOriginalDataset()) {
			project.setRowFilter(null);
			project.setColumnFilter(null);
			project.setRowSortOrder(new ArrayList<SortKeys.VectorSortKey>());
			project.setColumnSortOrder(new ArrayList<SortKeys.VectorSortKey>());
			project.setDataset(shown);
		}

		// row metadata order
		Collection<String> reorderedRowFields = new LinkedHashSet<String>();
		if (argsp.getRowColorMetadataNames() != null) {
			reorderedRowFields.addAll(argsp.getRowColorMetadataNames());
		}
		if (argsp.getRowTextMetadataNames() != null) {
			reorderedRowFields.addAll(argsp.getRowTextMetadataNames());
		}
		TIntArrayList order = new TIntArrayList();
		for(String name : reorderedRowFields) {
			final int index = project.getOriginalDataset().getRowMetadata().getColumnIndex(name);
			// Names missing from the metadata are skipped without error. With no names given, the
			// order array is empty.
			if (index != -1) {
				order.add(index);
			}
		}
		// The view exposes only the fields whose indices are in the order array, in that order.
		final MetadataModelColumnView rowMetadata = new MetadataModelColumnView(project.getOriginalDataset().getRowMetadata(), order.toArray());

		// column metadata order
		Collection<String> reorderedColumnFields = new LinkedHashSet<String>();
		if (argsp.getColumnColorMetadataNames() != null) {
			reorderedColumnFields.addAll(argsp.getColumnColorMetadataNames());
		}
		if (argsp.getColumnTextMetadataNames() != null) {
			reorderedColumnFields.addAll(argsp.getColumnTextMetadataNames());
		}
		order = new TIntArrayList();
		for(String name : reorderedColumnFields) {
			final int index = project.getOriginalDataset().getColumnMetadata().getColumnIndex(name);
			if (index != -1) {
				order.add(index);
			}
		}
		final MetadataModelColumnView columnMetadata = new MetadataModelColumnView(project.getOriginalDataset().getColumnMetadata(), order.toArray());

		// The adapter passes everything through to the original dataset except the two metadata
		// getters. These return the trimmed views, so the heat map shows only the requested
		// fields.
		project.setDataset(new DatasetAdapter(project.getOriginalDataset()) {
			@Override
			public MetadataModel getColumnMetadata() {
				return columnMetadata;
			}
			@Override
			public MetadataModel getRowMetadata() {
				return rowMetadata;
			}
		});

		// cluster the data?
		if (argsp.isClusterRows() || argsp.isClusterColumns()) {
			final ToolRunner runner = new ToolRunner("Hierarchical Clustering", project);
			// "Cluster columns" is always set, to false as well. Row parameters are set only when
			// rows are clustered, and the linkage method is always passed.
			runner.setParameterValue("Cluster columns", argsp.isClusterColumns());
			if (argsp.isClusterRows()) {
				runner.setParameterValue("Cluster rows", true);
				runner.setParameterValue("Row distance metric", argsp.getRowDistanceMetric());
			}
			if (argsp.isClusterColumns()) {
				runner.setParameterValue("Column distance metric", argsp.getColumnDistanceMetric());
			}
			runner.setParameterValue("Linkage method", argsp.getLinkageMethod());
			// The clustered project from the tool replaces the local project, so sorting, the
			// panel and the metadata properties below all use it.
			project = runner.execute()[0];
		}

		// sort the rows?
		String sortRows = argsp.getSortRows();
		// The sort text is first looked up as a row metadata name. If no such field exists, it is
		// treated as an expression and turned into a computed field named by the same text. A
		// script error is printed, and the sort order is still set.
		if (sortRows != null) {
			Vector vector = project.getOriginalDataset().getRowMetadata().get(sortRows);
			if (vector == null) {
				try {
					CreateComputedVectorAction.createComputedField(project, sortRows, sortRows, true, false);
				} catch (ScriptException e) {
					e.printStackTrace();
				}
			}
			// This sets a single descending key on that field, replacing any earlier row sort
			// order.
			project.setRowSortOrder(Arrays.asList(new SortKeys.VectorSortKey[]{new SortKeys.VectorSortKey(sortRows, SortOrder.DESCENDING, true)}));
		}

		HeatMapPanel heatMapPanel = new HeatMapPanel(project);

		// set the metadata
		setProps(project.getOriginalDataset().getColumnMetadata(), "Color Visible", argsp.getColumnColorMetadataNames());
		setProps(project.getOriginalDataset().getRowMetadata(), "Color Visible", argsp.getRowColorMetadataNames());
		setProps(project.getOriginalDataset().getRowMetadata(), "Text Visible", argsp.getRowTextMetadataNames());
		setProps(project.getOriginalDataset().getColumnMetadata(), "Text Visible", argsp.getColumnTextMetadataNames());
		// the heat map shows the annotations as set above
		project.fireRowMetadataChanged();
		project.fireColumnMetadataChanged();

		// set the global color scheme?
		if (argsp.isGlobalColorScheme()) {
			heatMapPanel.getColorScheme().setRelative(false);
			heatMapPanel.getColorScheme().setGlobalMax(Float.parseFloat(argsp.getGlobalColorSchemeMax().replace("\\", "")));
			heatMapPanel.getColorScheme().setGlobalMin(Float.parseFloat(argsp.getGlobalColorSchemeMin().replace("\\", "")));
		}

		// string encoded color scheme?
		if (argsp.getStringColorScheme() != null) {
			// Tokens without a colon are ignored. The smallest and largest values become the
			// global bounds, and each value's position between them becomes its color fraction.
			// For example, "\-100:#0000FF,100:#FF0000" gives min -100, max 100 and fractions 0 and
			// 1.
			String[] tokens = argsp.getStringColorScheme().trim().split(",");
			List<Color> colors = new ArrayList<Color>();
			TFloatArrayList values = new TFloatArrayList();
			float min = Float.MAX_VALUE;
			float max = -Float.MAX_VALUE;
			for (String token : tokens) {
				token = token.trim();
				int index = token.indexOf(':');
				if (index != -1) {
					String s = token.substring(0, index).replace("\"", "").replace("\\", "");
					float value = Float.parseFloat(s);
					String hex = token.substring(index + 1);
					values.add(value);
					min = Math.min(min, value);
					max = Math.max(max, value);
					// The hex digits are parsed in base 16 and passed to Color.decode as a decimal
					// string. For example, "#0000FF" becomes 255, "255", and so blue.
					colors.add(Color.decode(""+Integer.parseInt(hex.replace("#", ""), 16)));
				}
			}
			heatMapPanel.getColorScheme().setRelative(false);
			heatMapPanel.getColorScheme().setGlobalMax(max);
			heatMapPanel.getColorScheme().setGlobalMin(min);
			float[] fractions = new float[values.size()];
			for(int i = 0; i < fractions.length; ++i) {
				float value = values.getQuick(i);
				float f = (value - min) / (max - min);
				fractions[i] = f;
			}

			heatMapPanel.getColorScheme().setColors(colors.toArray(new Color[0]), fractions);
		}

		heatMapPanel.setRowSize(argsp.getRowSize());
		heatMapPanel.setColumnSize(argsp.getColumnSize());

		String imageFile = argsp.getOutputFile();
		Drawable drawable = heatMapPanel;

		// title?
		if (argsp.isTitle()) {
			JLabel label = new JLabel(argsp.getTitle());
			Dimension p = label.getPreferredSize();
			p.height += 10;
			label.setPreferredSize(p);
			drawable = new VerticalDrawableArray(new DrawableWrapper(label), heatMapPanel);
		}

		try {
			// This runs on the event thread, so a failed save prints its message and exits with
			// status 1 here rather than propagating to createImage.
			ImageUtil.saveImage(drawable, argsp.getOutputFileFormat(), new File(imageFile), true);
		} catch (IOException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * For example, names [B] over fields A, B, C sets key to false, true and false.
	 */
	private static void setProps(MetadataModel model, Object key, List<String> names) {
		if (names != null) {
			for (int i = 0, n = model.getMetadataCount(); i < n; ++i) {
				Vector v = model.get(i);
				v.setProperty(key, names.contains(v.getName()));
			}
		}
	}
}
