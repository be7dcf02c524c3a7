/*
 * Turns the application's launch arguments into an opened heat-map project. open() runs the load
 * in a BackgroundTask. It normalises the data URL's query with decodeUrl, gathers query parameters
 * with getUrlParams and merges in the unparsed arguments, then calls createProject. createProject
 * reads the file and applies color bars, text columns, dendrograms, metadata visibility and sort
 * orders taken from the arguments and parameters. Back in open(), optional color, up and dn
 * parameters pick a color scheme and add Signature and Median row columns for sorting. The result
 * is wrapped in a folder node that succeeded() adds to the application, and the args object is the
 * only shared state.
 */
package org.tornenex.genee.heatmap;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEEFolderNode;
import org.tornenex.genee.application.History;
import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.clustering.hierarchical.AtrGtrDendrogram;
import org.tornenex.genee.gui.BackgroundTask;
import org.tornenex.genee.gui.actions.AnnotateAction;
import org.tornenex.genee.io.excel.AddToMetadataContentHandler;
import org.tornenex.genee.io.excel.ExcelReader;
import org.tornenex.genee.io.matrix.ProjectReader;
import org.tornenex.genee.io.matrix.gct.GctReader;
import org.tornenex.genee.io.matrix.gctx.GctxProjectReader;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.ProjectIO;
import org.tornenex.genee.math.stat.function.Median;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetRowView;
import org.tornenex.genee.matrix.DefaultClassVector;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;

/**
 * Opens the data given in the application arguments.
 */
public class ApplicationArgsLauncher {

    /**
     * Set once in the constructor and read by open() and createProject.
     */
    private Application.ApplicationArgs args;

    public ApplicationArgsLauncher(Application.ApplicationArgs args) {
        this.args = args;
    }

    /**
     * Callers can use this to decide whether open() has anything to load.
     */
    public boolean containsData() {
        return args.getData() != null;
    }

    /**
     * Rebuilds the URL with each query name and value decoded and then re-encoded, so every pair
     * ends up in one uniform encoding; "?rowSortOrder=name;desc" becomes
     * "?rowSortOrder=name%3Bdesc". A string with no query comes back unchanged. A string that is
     * not a URL throws MalformedURLException, and open() then keeps the original string.
     */
    private static String decodeUrl(String s) throws IOException {
        URL url = new URL(s);
        String query = url.getQuery();
        if (query == null) {
            return s;
        }
        // Splitting each pair with limit 2 keeps everything after the first '=' as the value. A
        // token with no '=' makes pair[1] throw, and open() then keeps the original string.
        String[] tokens = query.split("&");
        StringBuilder q = new StringBuilder();
        for (int i = 0; i < tokens.length; i++) {
            String[] pair = tokens[i].split("=", 2);
            if (i > 0) {
                q.append("&");
            }
            q.append(URLEncoder.encode(URLDecoder.decode(pair[0], "UTF-8"), "UTF-8"));
            q.append("=");
            q.append(URLEncoder.encode(URLDecoder.decode(pair[1], "UTF-8"), "UTF-8"));
        }
        StringBuilder sb = new StringBuilder();
        // The rebuilt string carries only protocol, host, optional port, path and the re-encoded
        // query.
        sb.append(url.getProtocol()).append("://").append(url.getHost());
        if (url.getPort() != -1) {
            sb.append(":" + url.getPort());
        }
        sb.append(url.getPath() + "?" + q);
        return sb.toString();
    }

    /**
     * Maps each query name to its values, keeping repeats in order; "?x=1&x=2&y=3" gives x=[1,2]
     * and y=[3]. Values stay URL-encoded. A string that is not a URL or has no query yields an
     * empty map, because the exception is swallowed. A failure partway keeps the pairs read before
     * it.
     */
    private static Map<String, List<String>> getUrlParams(String s) {
        Map<String, List<String>> nameToValue = new HashMap<String, List<String>>();
        try {
            URL url = new URL(s);
            String[] tokens = url.getQuery().split("&");
            for (int i = 0; i < tokens.length; i++) {
                // Without a split limit, only the text between the first and second '=' is kept as
                // the value.
                String[] pair = tokens[i].split("=");
                List<String> list = nameToValue.get(pair[0]);
                if (list == null) {
                    list = new ArrayList<String>();
                    nameToValue.put(pair[0], list);
                }
                list.add(pair[1]);
            }
        } catch (Exception e) {
            // Do nothing
        }
        return (nameToValue);
    }

    /**
     * Open the project file.
     */
    public void open() {
        // Computed once so the task title and the history label share the same name.
        String filename = IOUtil.getName(args.getData());
        new BackgroundTask<GENEEFolderNode>("Loading " + filename) {

            @Override
            protected GENEEFolderNode doInBackground() throws Exception {
                // With no data the task returns null, and succeeded() then adds nothing.
                if (args.getData() == null) {
                    return null;
                }
                History history = new History("Opened " + filename);
                String urlString = args.getData();
                // If decodeUrl fails, for example on a plain file path, the original string is
                // kept and loading continues.
                try {
                    urlString = decodeUrl(args.getData());
                } catch (Exception x) {
                    x.printStackTrace();
                }
                Map<String, List<String>> nameToValue = getUrlParams(urlString);
                // Unparsed argument values are appended after any query values of the same name,
                // so both sources feed the same lookups below.
                if (args.getUnparsed() != null) {
                    for (String name : args.getUnparsed().keySet()) {
                        List<String> list = nameToValue.get(name);
                        if (list == null) {
                            list = new ArrayList<String>();
                            nameToValue.put(name, list);
                        }
                        list.addAll((Collection) args.getUnparsed().get(name));
                    }
                }
                Project p = createProject(urlString, args, nameToValue);
                ProjectGENEEResultTreeNode node = new ProjectGENEEResultTreeNode(p, history);
                // Failures in the color, signature and median steps are printed and ignored, so
                // the project still opens without them.
                try {
                    List<String> color = nameToValue.get("color");
                    // Only a single color value selects a predefined scheme; zero or repeated
                    // values are ignored.
                    if (color != null && color.size() == 1) {
                        HeatMapColorSchemeOptionsPanel.loadPredefinedColorScheme(((HeatMapPanel) node.getDisplayInfo().getComponent()).getColorScheme(), color.get(0));
                    }
                    List<String> up = nameToValue.get("up");
                    List<String> dn = nameToValue.get("dn");
                    // Either list alone adds the Signature column. Ids missing from the row "id"
                    // metadata are skipped, and an id in both lists ends up "dn" because dn is
                    // applied second.
                    if (up != null || dn != null) {
                        Vector sig = MetadataUtil.addRowVector(p.getOriginalDataset().getRowMetadata(), "Signature", String.class);
                        Map<String, Integer> idToIndex = VectorUtil.createValueToIndexMap(p.getOriginalDataset().getRowMetadata().get("id"));
                        if (up != null) {
                            for (String id : up) {
                                Integer index = idToIndex.get(id);
                                if (index != null) {
                                    sig.setValue(index, "up");
                                }
                            }
                        }
                        if (dn != null) {
                            for (String id : dn) {
                                Integer index = idToIndex.get(id);
                                if (index != null) {
                                    sig.setValue(index, "dn");
                                }
                            }
                        }
                        // Fills a Median column with each row's median, reusing one row view that
                        // setIndex moves from row to row.
                        Vector median = MetadataUtil.addRowVector(p.getOriginalDataset().getRowMetadata(), "Median", Float.class);
                        Median medianFunction = new Median();
                        DatasetRowView view = new DatasetRowView(p.getOriginalDataset());
                        int nrows = p.getOriginalDataset().getRowCount();
                        for (int i = 0; i < nrows; i++) {
                            view.setIndex(i);
                            median.setValue(i, medianFunction.evaluate(view));
                        }
                        // Rows sort by Signature descending, then Median descending; this call
                        // follows createProject, so it is the last row sort order set during
                        // loading.
                        p.setRowSortOrder(Arrays.asList(new ProjectSortKey[]{
                            new SortKeys.VectorSortKey(sig.getName(), SortOrder.DESCENDING, true),
                            new SortKeys.VectorSortKey(median.getName(), SortOrder.DESCENDING, true)
                        }));
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                return new GENEEFolderNode("Open File", history, node);
            }

            @Override
            protected void succeeded(GENEEFolderNode node) {
                if (node != null) {
                    Application.add(node);
                }
            }
        }.execute();
    }

    /**
     * Create a project from a file.
     *
     * @param url          where to get the file contents
     * @param args         command-line arguments
     * @param nameToValue map from query parameter name to a list of values; allows repeated query parameters, e.g. ?x=1&x=2
     * @return the created project
     * @throws Exception if an error occurred creating the project
     */
    private static Project createProject(String url, Application.ApplicationArgs args, Map<String, List<String>> nameToValue) throws Exception {
        // An _fmt parameter with exactly one value picks the reader by that suffix; otherwise the
        // reader is chosen from the URL, and GctReader is the fallback when neither lookup finds
        // one.
        List<String> formatList = nameToValue.get("_fmt");
        ProjectReader reader = null;
        if (formatList != null && formatList.size() == 1) {
            String format = formatList.get(0);
            reader = ProjectIO.getProjectReaderBySuffix(format);
        } else {
            reader = ProjectIO.getProjectReader(url);
        }
        if (reader == null) {
            reader = new GctReader();
        }
        Project p = reader.read(url);
        Dataset dataset = p.getOriginalDataset();
        List<String> columnColorColumns = new ArrayList<String>();
        // A ".cls" file (any case) adds one class vector as a column color bar. Any other file is
        // read with ExcelReader, matched against the values of the first column metadata vector,
        // and every metadata column it adds is recorded by name.
        if (args.getColumnColorBarColumns() != null) {
            if (args.getColumnColorBarColumns().toLowerCase().endsWith(".cls")) {
                DefaultClassVector classVector = IOUtil.readCls(args.getColumnColorBarColumns());
                columnColorColumns.add(AnnotateAction.loadClassVector(dataset.getColumnMetadata(), classVector).getName());
            } else {
                columnColorColumns.addAll(((AddToMetadataContentHandler) new ExcelReader(args.getColumnColorBarColumns(), new AddToMetadataContentHandler(dataset.getColumnMetadata(), p.getColumnColorModel(), null, VectorUtil.createStringValueToIndicesMap(dataset.getColumnMetadata().get(0)), false)).getContentHandler()).getMetadataColumnNames());
            }
        }
        List<String> rowColorColumns = new ArrayList<String>();
        List<String> rowTextColumns = new ArrayList<String>();
        List<String> columnTextColumns = new ArrayList<String>();
        if (args.getRowColorBarColumns() != null) {
            // Row color bars, row text columns and column text columns load the same way, with the
            // handler's last flag true for row metadata and false for column metadata. The list
            // that receives the names decides below whether Color Visible or Text Visible is set.
            rowColorColumns.addAll(((AddToMetadataContentHandler) new ExcelReader(args.getRowColorBarColumns(),
                new AddToMetadataContentHandler(dataset.getRowMetadata(), p.getRowColorModel(), null, VectorUtil.createStringValueToIndicesMap(dataset.getRowMetadata().get(0)), true)).getContentHandler()).getMetadataColumnNames());
        }
        if (args.getRowTextColumns() != null) {
            rowTextColumns.addAll(((AddToMetadataContentHandler) new ExcelReader(args.getRowTextColumns(),
                new AddToMetadataContentHandler(dataset.getRowMetadata(), p.getRowColorModel(), null, VectorUtil.createStringValueToIndicesMap(dataset.getRowMetadata().get(0)), true)).getContentHandler()).getMetadataColumnNames());
        }
        if (args.getColumnTextColumns() != null) {
            columnTextColumns.addAll(((AddToMetadataContentHandler) new ExcelReader(args.getColumnTextColumns(),
                new AddToMetadataContentHandler(dataset.getColumnMetadata(), p.getColumnColorModel(), null, VectorUtil.createStringValueToIndicesMap(dataset.getColumnMetadata().get(0)), false)).getContentHandler()).getMetadataColumnNames());
        }
        // ATR and GTR dendrograms are matched by the "array id" column metadata and the "gene id"
        // row metadata, one id per column or row in dataset order.
        if (args.getAtr() != null) {
            String[] arrayIds = new String[dataset.getColumnCount()];
            int columns = dataset.getColumnCount();
            for (int j = 0; j < columns; j++) {
                arrayIds[j] = (String) dataset.getColumnMetadata().getValue(j, "array id");
            }
            p.setColumnDendrogram(new AtrGtrDendrogram(arrayIds, args.getAtr()));
        }
        if (args.getGtr() != null) {
            String[] geneIds = new String[dataset.getRowCount()];
            int rows = dataset.getRowCount();
            for (int i = 0; i < rows; i++) {
                geneIds[i] = (String) dataset.getRowMetadata().getValue(i, "gene id");
            }
            p.setRowDendrogram(new AtrGtrDendrogram(geneIds, args.getGtr()));
        }
        // The flag passed is false only when a GctxProjectReader read the file.
        MetadataUtil.maybeConvertMetadataClass(dataset, !(reader instanceof GctxProjectReader));
        // Default visibility settings are skipped for JNLP launches.
        if (!args.isJnlp()) {
            MetadataUtil.setRowMetadataVisibility(p.getOriginalDataset().getRowMetadata());
        }
        if (!args.isJnlp()) {
            MetadataUtil.setColumnMetadataVisibility(p.getOriginalDataset().getColumnMetadata());
        }
        // Row metadata whose name ends in "_query", in any case, is switched from text display to
        // color display.
        MetadataModel model = p.getOriginalDataset().getRowMetadata();
        int size = model.getMetadataCount();
        for (int i = 0; i < size; i++) {
            Vector v = model.get(i);
            if (v.getName().toLowerCase().endsWith("_query")) {
                v.removeProperty("Text Visible");
                v.setProperty("Color Visible", true);
            }
        }
        // Explicitly loaded columns override the defaults above: color-bar files get color only
        // and text files get text only. Text lists run after color lists, so a name in both ends
        // with text only.
        for (String name : rowColorColumns) {
            Vector v = dataset.getRowMetadata().get(name);
            v.removeProperty("Text Visible");
            v.setProperty("Color Visible", true);
        }
        for (String name : columnColorColumns) {
            Vector v = dataset.getColumnMetadata().get(name);
            v.removeProperty("Text Visible");
            v.setProperty("Color Visible", true);
        }
        for (String name : rowTextColumns) {
            Vector v = dataset.getRowMetadata().get(name);
            v.removeProperty("Color Visible");
            v.setProperty("Text Visible", true);
        }
        for (String name : columnTextColumns) {
            Vector v = dataset.getColumnMetadata().get(name);
            v.removeProperty("Color Visible");
            v.setProperty("Text Visible", true);
        }
        // Column "_query" vectors also show as color bars, numeric ones get a continuous key, and
        // their names are collected in rowQueryNames.
        model = p.getOriginalDataset().getColumnMetadata();
        List<String> rowQueryNames = new ArrayList<String>();
        int size1 = model.getMetadataCount();
        for (int i = 0; i < size1; i++) {
            Vector v = model.get(i);
            if (v.getName().toLowerCase().endsWith("_query")) {
                v.setProperty("Color Visible", true);
                v.removeProperty("Text Visible");
                if (IOUtil.isNumber(v.getColumnClass())) {
                    v.setProperty("Continuous Key", true);
                }
                rowQueryNames.add(model.getColumnName(i));
            }
        }
        // Adds a default descending sort on those names only when no rowSortOrder parameter was
        // given; with a_query and b_query present, rows sort by a_query and then by b_query.
        if (nameToValue.get("rowSortOrder") == null && rowQueryNames.size() > 0) {
            List<ProjectSortKey> rowSortKeys = new ArrayList<ProjectSortKey>();
            for (String name : rowQueryNames) {
                rowSortKeys.add(new SortKeys.VectorSortKey(name, SortOrder.DESCENDING, true));
            }
            p.setRowSortOrder(rowSortKeys);
        }
        // The rtext, ctext, rcolor and ccolor parameters switch on text or color display for the
        // named fields. These calls only add properties and never remove the other one.
        setDisplayProperties(nameToValue, "rtext", "Text Visible", p.getOriginalDataset().getRowMetadata());
        setDisplayProperties(nameToValue, "ctext", "Text Visible", p.getOriginalDataset().getColumnMetadata());
        setDisplayProperties(nameToValue, "rcolor", "Color Visible", p.getOriginalDataset().getRowMetadata());
        setDisplayProperties(nameToValue, "ccolor", "Color Visible", p.getOriginalDataset().getColumnMetadata());
        if (nameToValue.get("rowSortOrder") != null) {
            // Each rowSortOrder value is a field, the encoded semicolon "%3B" and then a
            // direction, split at the last occurrence of the delimiter. "name%3Bdesc" sorts by
            // name descending, and any direction other than "desc" means ascending; this format
            // depends on decodeUrl having re-encoded ';' as "%3B".
            String delim = "%3B";
            List<ProjectSortKey> rowSortKeys = new ArrayList<ProjectSortKey>();
            List<String> rowSortOrder = nameToValue.get("rowSortOrder");
            for (String sort : rowSortOrder) {
                int index = sort.lastIndexOf(delim);
                if (index != -1) {
                    String field = sort.substring(0, index);
                    String dir = sort.substring(index + delim.length());
                    Vector v = p.getOriginalDataset().getRowMetadata().get(field);
                    if (v != null) {
                        rowSortKeys.add(new SortKeys.VectorSortKey(field, "desc".equals(dir) ? SortOrder.DESCENDING : SortOrder.ASCENDING, true));
                    } else {
                        System.out.println(sort + " not found.");
                    }
                } else {
                    System.out.println(sort + " not found.");
                }
            }
            // If no value names a known field, the sort order set earlier stays in place.
            if (rowSortKeys.size() > 0) {
                p.setRowSortOrder(rowSortKeys);
            }
        }
        return (p);
    }

    /**
     * Sets the property to true on each metadata vector named by the flag's values; an absent flag
     * or an unknown field changes nothing.
     */
    private static void setDisplayProperties(Map<String, List<String>> nameToValue, String flag, String property, MetadataModel model) {
        if (nameToValue.get(flag) != null) {
            List<String> fields = nameToValue.get(flag);
            for (String field : fields) {
                Vector v = model.get(field);
                if (v != null) {
                    v.setProperty(property, true);
                }
            }
        }
    }
}
