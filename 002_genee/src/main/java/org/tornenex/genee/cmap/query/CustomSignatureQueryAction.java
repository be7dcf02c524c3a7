/*
 * Collects up and down tag lists from the user, by GMT file, a pair of GRP files or typed text,
 * and scores every instance of the current dataset against each up/down pair. A radio choice swaps
 * the matching input panel into mainPanel. customizeMap checks the input for the chosen mode and
 * stores the files or typed sets in fields. execute then calls getGeneSetPairs, which reads those
 * fields, so customizeMap must run first. execute ranks every column of the dataset once, runs a
 * CMapQuery per pair and returns a folder holding one heat map node per pair.
 */
package org.tornenex.genee.cmap.query;

import com.jidesoft.swing.AutoResizingTextArea;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.tree.MutableTreeNode;

import org.tornenex.genee.application.GENEEFolderNode;
import org.tornenex.genee.application.History;
import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.cmap.CMapQueryResult;
import org.tornenex.genee.cmdline.CmdLineUtil;
import org.tornenex.genee.gui.AbstractInputAction;
import org.tornenex.genee.gui.FormBuilder;
import org.tornenex.genee.gui.OverlayHider;
import org.tornenex.genee.gui.ProgressNotifier;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.gui.parameters.FileInputParameter;
import org.tornenex.genee.gui.parameters.RadioButtonParameter;
import org.tornenex.genee.gui.parameters.TextFieldInputParameter;
import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.matrix.geneset.GeneSet;
import org.tornenex.genee.io.matrix.geneset.GeneSetIO;
import org.tornenex.genee.io.matrix.geneset.GeneSetPair;
import org.tornenex.genee.io.util.ToStringUtil;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.geneset.DefaultGeneSet;
import org.tornenex.genee.matrix.geneset.DefaultGeneSetMatrix;
import org.tornenex.genee.matrix.geneset.DefaultGeneSetPair;
import org.tornenex.genee.matrix.geneset.GeneSetMatrix;
import org.tornenex.genee.stats.Sorting;

public class CustomSignatureQueryAction extends AbstractInputAction {
    private static final String QUERY_NAME = "Query Name";
    private static final String INPUT_METHOD = "Input method";
    /**
     * Indexes of the radio choices, in the order of the labels given to inputMethodChooser; the
     * panel listener, customizeMap and getGeneSetPairs branch on them.
     */
    private static final int GMT_SELECTION = 0, GRP_SELECTION = 1, TXT_SELECTION = 2;
    /**
     * Set by customizeMap in GRP mode from the file inputs, cleared in text mode, and read by
     * getGeneSetPairs.
     */
    private File downFile;
    /**
     * Down sets, paired by index with upSets; built from typed text in customizeMap or read from
     * the GRP file in getGeneSetPairs.
     */
    private GeneSetMatrix downSets;
    private FileInputParameter downTagsFileInput;
    private DefaultOverlayable downTagsOverlayable;
    private JTextArea downTagsTextArea;
    private File upFile;
    private GeneSetMatrix upSets;
    private FileInputParameter upTagsFileInput;
    private DefaultOverlayable upTagsOverlayable;
    private JTextArea upTagsTextArea;
    private JPanel grpPanel;
    private JPanel textInputPanel;
    private FileInputParameter gmtFileInput;
    private JPanel gmtPanel;
    /**
     * The panel now inside mainPanel; the listener removes it before adding the new one, and
     * customizeMap uses it as the error dialog's parent.
     */
    private JPanel currentPanel;
    private File gmtFile;
    /**
     * Text is the starting choice, matching the text panel placed first in mainPanel.
     */
    private RadioButtonParameter inputMethodChooser = new RadioButtonParameter(new String[]{"GMT File", "GRP File", "Text"}, TXT_SELECTION);
    private JPanel mainPanel;

    public CustomSignatureQueryAction() {
        super("Query");
        addParameter(INPUT_METHOD, inputMethodChooser, true);
        addParameter(QUERY_NAME, new TextFieldInputParameter(), false);

        upTagsTextArea = new AutoResizingTextArea(2, 10, 20);
        downTagsTextArea = new AutoResizingTextArea(2, 10, 20);
        upTagsOverlayable = new DefaultOverlayable(UIUtil.createNoBorderScrollPane(upTagsTextArea));
        upTagsOverlayable.addOverlayComponent(StyledLabelBuilder.createStyledLabel("{Enter one tag per line:f:gray}"));
        downTagsOverlayable = new DefaultOverlayable(UIUtil.createNoBorderScrollPane(downTagsTextArea));
        downTagsOverlayable.addOverlayComponent(StyledLabelBuilder.createStyledLabel("{Enter one tag per line:f:gray}"));
        new OverlayHider(upTagsOverlayable, upTagsTextArea);
        new OverlayHider(downTagsOverlayable, downTagsTextArea);

        FormBuilder grpFormBuilder = new FormBuilder();
        grpFormBuilder.nextRow();
        grpFormBuilder.addLabel("Up GRP File:");
        upTagsFileInput = new FileInputParameter("", FileInputParameter.OPEN_FILE);
        grpFormBuilder.add(upTagsFileInput);
        grpFormBuilder.nextRow();
        grpFormBuilder.addLabel("Down GRP File:");
        downTagsFileInput = new FileInputParameter("", FileInputParameter.OPEN_FILE);
        grpFormBuilder.add(downTagsFileInput);
        grpPanel = grpFormBuilder.getPanel();

        FormBuilder gmtFormBuilder = new FormBuilder();
        gmtFormBuilder.nextRow();
        gmtFormBuilder.addLabel("GMT File:");
        gmtFileInput = new FileInputParameter("", FileInputParameter.OPEN_FILE);
        gmtFormBuilder.add(gmtFileInput);
        gmtPanel = gmtFormBuilder.getPanel();

        FormBuilder txtFormBuilder = new FormBuilder();
        txtFormBuilder.nextRow();
        txtFormBuilder.addLabel("Up tags:");
        txtFormBuilder.add(upTagsOverlayable);
        txtFormBuilder.nextRow();
        txtFormBuilder.addLabel("Down tags:");
        txtFormBuilder.add(downTagsOverlayable);
        textInputPanel = txtFormBuilder.getPanel();

        // Swaps the panel for the chosen mode into the centre of mainPanel and lays it out again
        // so the change shows at once.
        inputMethodChooser.getButtonGroupHelper().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JPanel visiblePanel = null;
                int selection = inputMethodChooser.getSelectedIndex();
                if (selection == GMT_SELECTION) {
                    visiblePanel = gmtPanel;
                } else if (selection == GRP_SELECTION) {
                    visiblePanel = grpPanel;
                } else if (selection == TXT_SELECTION) {
                    visiblePanel = textInputPanel;
                }
                mainPanel.remove(currentPanel);
                currentPanel = visiblePanel;
                mainPanel.add(visiblePanel);
                visiblePanel.revalidate();
                visiblePanel.repaint();
            }
        });

        // Starts on the text panel to agree with the default radio choice; mainPanel is created
        // here, after the listener, which reads it only when fired.
        currentPanel = textInputPanel;
        mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(currentPanel);
        getInputPanelBuilder().getFormBuilder().addSpanned(mainPanel);

        FormBuilder.setToMaxWidth(getInputPanelBuilder().getFormBuilder(), gmtFormBuilder, grpFormBuilder, txtFormBuilder);
    }

    /**
     * Returns GeneSetPairs collected by this class.
     */
    public GeneSetPair[] getGeneSetPairs(String queryName) {
        // GRP mode reads each file here into a matrix of sets; a null file is skipped and the
        // matrix already in the field is kept.
        int selection = inputMethodChooser.getSelectedIndex();
        if (selection == GRP_SELECTION) {
            if (downFile != null) {
                try {
                    downSets = GeneSetIO.readGeneSetMatrix(downFile);
                } catch (Exception e) {
                    // An unreadable file stops the query with the read error.
                    throw new IllegalArgumentException("Unable to read down tags file: " + e.getMessage(), e);
                }
            }
            if (upFile != null) {
                try {
                    upSets = GeneSetIO.readGeneSetMatrix(upFile);
                } catch (Exception e) {
                    throw new IllegalArgumentException("Unable to read up tags file: " + e.getMessage(), e);
                }
            }
        }
        // GMT mode pairs sets by name: a name ending in _up or _down, in any case, gives the base
        // name before that suffix. For example "DrugA_UP" and "DrugA_down" share the base "DrugA"
        // and fill slots 0 and 1. Sets with neither suffix are ignored, and a later set with the
        // same base and direction replaces the earlier one.
        if (selection == GMT_SELECTION) {
            try {
                GeneSetMatrix sets = GeneSetIO.readGeneSetMatrix(gmtFile);
                // Keeps base names in first-seen order, so pairs come out in file order.
                Map<String, GeneSet[]> baseNameToSets = new LinkedHashMap<String, GeneSet[]>();
                int nsets = sets.getNumGeneSets();
                for (int i = 0; i < nsets; i++) {
                    GeneSet set = sets.get(i);
                    String name = set.getName();
                    String lc = name.toLowerCase();
                    String baseName = null;
                    boolean down = false;
                    if (lc.endsWith("_down")) {
                        // The base name keeps its original case, so "DrugA_up" and "druga_down"
                        // end up under different keys.
                        baseName = name.substring(0, name.length() - "_down".length());
                        down = true;
                    } else if (lc.endsWith("_up")) {
                        baseName = name.substring(0, name.length() - "_up".length());
                    }
                    if (baseName != null) {
                        GeneSet[] upDown = baseNameToSets.get(baseName);
                        if (upDown == null) {
                            upDown = new GeneSet[2];
                            baseNameToSets.put(baseName, upDown);
                        }
                        upDown[down ? 1 : 0] = set;
                    }
                }
                List<GeneSetPair> pairs = new ArrayList<GeneSetPair>();
                for (String name : baseNameToSets.keySet()) {
                    GeneSet[] upDown = baseNameToSets.get(name);
                    GeneSet upSet = upDown[0];
                    GeneSet downSet = upDown[1];
                    // A base with only one half stops the whole query; this exception is caught
                    // below and rewrapped as a GMT read error.
                    if (upSet == null || downSet == null) {
                        throw new IllegalArgumentException("No matching up and down sets for " + name + ".");
                    }
                    // With no query name given, the first pair's set names form it, e.g.
                    // "DrugA_UP_DrugA_down"; queryName is then no longer empty, so every later
                    // pair reuses that same name.
                    if ("".equals(queryName)) {
                        queryName = upSet.getName() + "_" + downSet.getName();
                    }
                    pairs.add(new DefaultGeneSetPair(queryName, upSet, downSet));
                }
                return pairs.toArray(new GeneSetPair[0]);
            } catch (Exception e) {
                throw new IllegalArgumentException("Unable to read GMT file: " + e.getMessage(), e);
            }
        }
        // Text input arrives here with one up set and one down set built by customizeMap, GRP input
        // with the sets read above. Sets are paired by index, so downSets must hold at least as
        // many sets as upSets.
        GeneSetPair[] pairs = new GeneSetPair[upSets.getNumGeneSets()];
        int size = upSets.getNumGeneSets();
        for (int i = 0; i < size; i++) {
            GeneSet upSet = upSets.get(i);
            GeneSet downSet = downSets.get(i);
            // Same naming rule as in GMT mode: an empty name is taken from the first pair and
            // reused for the rest.
            if ("".equals(queryName)) {
                queryName = upSet.getName() + "_" + downSet.getName();
            }
            pairs[i] = new DefaultGeneSetPair(queryName, upSet, downSet);
        }
        return pairs;
    }

    @Override
    protected void customizeMap(Project p, Map<String, Object> map) {
        // Every problem is gathered before one dialog is shown, so the user sees all missing
        // inputs at once.
        List<String> problems = new ArrayList<String>();
        int selection = inputMethodChooser.getSelectedIndex();
        if (selection == GRP_SELECTION) {
            upFile = upTagsFileInput.getFile();
            // An empty file name means nothing was chosen; otherwise the file must exist.
            if (upFile.getName().equals("")) {
                problems.add("Please provide an up tags file.");
            } else if (!upFile.exists()) {
                problems.add("Up tags file not found.");
            }
            downFile = downTagsFileInput.getFile();
            if (downFile.getName().equals("")) {
                problems.add("Please provide a down tags file.");
            } else if (!downFile.exists()) {
                problems.add("Down tags file not found.");
            }
        } else if (selection == TXT_SELECTION) {
            // Clears files left from an earlier GRP query.
            upFile = downFile = null;
            String upTagsText = upTagsTextArea.getText().trim();
            Set<String> upTags = new HashSet<String>();
            // One tag per line. Each line is trimmed, which also drops a trailing carriage return;
            // blank lines are dropped and repeats collapse in the set. For example "TP53\n\n MYC
            // \nTP53" gives TP53 and MYC.
            String[] tokens = upTagsText.split("\n");
            for (String token : tokens) {
                token = token.trim();
                if (!"".equals(token)) {
                    upTags.add(token);
                }
            }
            if (upTags.size() == 0) {
                problems.add("Please provide up tags.");
            }
            String downTagsText = downTagsTextArea.getText().trim();
            Set<String> downTags = new HashSet<String>();
            tokens = downTagsText.split("\n");
            for (String token : tokens) {
                token = token.trim();
                if (!"".equals(token)) {
                    downTags.add(token);
                }
            }
            if (downTags.size() == 0) {
                problems.add("Please provide down tags.");
            }
            // Each side becomes a matrix holding one set named "up" or "down", so the default
            // query name is "up_down"; they are built even when a side is empty, because the error
            // is raised only after all checks.
            upSets = new DefaultGeneSetMatrix("up", Arrays.asList(new GeneSet[]{new DefaultGeneSet("up", upTags)}));
            downSets = new DefaultGeneSetMatrix("down", Arrays.asList(new GeneSet[]{new DefaultGeneSet("down", downTags)}));
        } else {
            gmtFile = gmtFileInput.getFile();
            if (gmtFile.getName().equals("")) {
                problems.add("Please provide a gmt file.");
            } else if (!gmtFile.exists()) {
                problems.add("GMT file not found.");
            }
        }
        if (problems.size() > 0) {
            UIUtil.showErrorDialog(currentPanel, ToStringUtil.toString(problems, ", "));
            // The throw leaves customizeMap after the dialog has listed the problems; it carries
            // no message because the dialog already showed them.
            throw new RuntimeException();
        }
    }

    /**
     * Queries the current dataset, whose columns are the instances and whose rows are the tags
     * (matched on the first row-metadata field), with each up and down tag pair. Each column is
     * ranked from its highest value (rank 1) down, and CMapQuery scores every instance. Each pair
     * gives a heat map with one row per instance (carrying the instance's column metadata) and its
     * score, up score and down score.
     */
    @Override
    protected MutableTreeNode execute(Map<String, Object> inputMap, ProgressNotifier status) throws Exception {
        Dataset dataset = (Dataset) inputMap.get(DATASET_KEY);
        String queryName = (String) inputMap.get(QUERY_NAME);
        // A missing query name is passed as empty so that getGeneSetPairs builds one from the set
        // names.
        GeneSetPair[] pairs = getGeneSetPairs(queryName != null ? queryName : "");
        // An empty array can come, for example, from a GMT file with no set ending in _up or
        // _down.
        if (pairs == null || pairs.length == 0) {
            throw new IllegalArgumentException("No up and down tags to query.");
        }
        int ntags = dataset.getRowCount();
        int ninstances = dataset.getColumnCount();
        // Laid out as ranks[instance][tag], the layout CMapQuery.execute reads; the ranking is
        // done once and shared by all pairs.
        int[][] ranks = new int[ninstances][ntags];
        // Reused for every column, since each pass overwrites all of it.
        float[] values = new float[ntags];
        for (int j = 0; j < ninstances; j++) {
            for (int i = 0; i < ntags; i++) {
                values[i] = dataset.getValue(i, j);
            }
            // For a column with values 0.5, 2.0, -1.0, the highest-first ranking gives ranks 2, 1,
            // 3 for tags 0, 1, 2.
            int[] rank = Sorting.rank(Sorting.index(values, false));
            for (int i = 0; i < ntags; i++) {
                ranks[j][i] = rank[i];
            }
        }
        // the tags are text, so they are matched with the text of the ids (a numeric id 7157 too)
        Map<String, Integer> idToIndex = CmdLineUtil.createTextToIndexMap(dataset.getRowMetadata().get(0));
        History history = getHistory(inputMap);
        MutableTreeNode[] nodes = new MutableTreeNode[pairs.length];
        // Each pair gets its own CMapQuery, since a query keeps the scores of its last execute
        // call.
        for (int p = 0; p < pairs.length; p++) {
            CMapQuery query = new CMapQuery();
            // getTagIndices throws if either side has no tag in the dataset, so a single unmatched
            // pair ends the whole run.
            query.execute(getTagIndices(pairs[p].getUp(), idToIndex, "up"), getTagIndices(pairs[p].getDown(), idToIndex, "down"), ranks);
            CMapQueryResult result = new CMapQueryResult(query.getUpScores(), query.getDownScores(), query.getScores());
            // One row per instance and three columns, Score, Up Score and Down Score, with the
            // dataset named after the pair.
            Dataset resultDataset = new RowMajorArray2DDataset(pairs[p].getName(), ninstances, 3);
            MetadataUtil.copy(dataset.getColumnMetadata(), resultDataset.getRowMetadata());
            Vector columnIds = MetadataUtil.addColumnVector(resultDataset.getColumnMetadata(), "id", String.class);
            columnIds.setValue(0, "Score");
            columnIds.setValue(1, "Up Score");
            columnIds.setValue(2, "Down Score");
            for (int i = 0; i < ninstances; i++) {
                resultDataset.setValue(i, 0, result.getScore(i));
                resultDataset.setValue(i, 1, result.getUpScore(i));
                resultDataset.setValue(i, 2, result.getDownScore(i));
            }
            nodes[p] = new ProjectGENEEResultTreeNode(new DefaultProject(resultDataset), history);
        }
        // The folder is named by the operation value in the input map and holds one node per pair,
        // in pair order.
        return new GENEEFolderNode((String) inputMap.get(OPERATION_KEY), history, nodes);
    }

    /**
     * The rows of the tags in the set; tags that are not in the dataset are left out.
     */
    private static int[] getTagIndices(GeneSet set, Map<String, Integer> idToIndex, String direction) {
        List<Integer> indices = new ArrayList<Integer>();
        // Indexes follow the order getMembers returns.
        for (String id : set.getMembers()) {
            Integer index = idToIndex.get(id);
            if (index != null) {
                indices.add(index);
            }
        }
        // Throwing here keeps CMapQuery from getting an empty index array for either side;
        // direction only fills the message.
        if (indices.isEmpty()) {
            throw new IllegalArgumentException("None of the " + direction + " tags were found in the dataset.");
        }
        int[] result = new int[indices.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = indices.get(i);
        }
        return result;
    }

    /**
     * Shows the input form alone in a frame.
     */
    public static void main(String[] args) {
        UIUtil.showInFrame(new CustomSignatureQueryAction().getInputPanelBuilder().getFormBuilder().getPanel());
    }
}
