/*
 * Runs a hypergeometric enrichment test between query sets built from the current dataset's rows
 * and reference gene sets read from a GMT/GMX file. Rows are grouped by the value of one row
 * annotation, and each group's identifiers from a second annotation form a query set. Both lists
 * are filtered by size. Then one side is trimmed to the union of the other side's members, and
 * that union also serves as the background population. Every query/reference pair gets an
 * upper-tail p-value in a new matrix, and reference columns with no p-value at or below the
 * threshold are dropped before display as a heat map.
 */
package org.tornenex.genee.gui.actions;

import com.google.common.collect.Sets;

import gnu.trove.list.array.TIntArrayList;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.MutableTreeNode;

import org.apache.commons.math3.distribution.HypergeometricDistribution;
import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEEFolderNode;
import org.tornenex.genee.application.History;
import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.gui.AbstractInputAction;
import org.tornenex.genee.gui.ProgressNotifier;
import org.tornenex.genee.gui.parameters.ComboBoxParameter;
import org.tornenex.genee.gui.parameters.FileInputParameter;
import org.tornenex.genee.gui.parameters.FloatInputParameter;
import org.tornenex.genee.gui.parameters.IntegerInputParameter;
import org.tornenex.genee.gui.parameters.MetadataComboBoxInputParameter;
import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.matrix.geneset.GeneSet;
import org.tornenex.genee.io.matrix.geneset.GeneSetIO;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;
import org.tornenex.genee.matrix.geneset.DefaultGeneSet;

public class HypergeometricAction  extends AbstractInputAction {

    private static final String QUERY_SETS = "Query sets";
    private static final String REFERENCE_SETS = "Reference sets";

    private static final String REFERENCE_DATABASE = "Reference GMT/GMX database";
    private static final String SET_ANNOTATION = "Query set annotation";
    private static final String ID_ANNOTATION = "Query identifier annotation";
    private static final String RESTRICT_IDS = "Restrict identifiers to";
    private static final String MIN_SET_SIZE = "Minimum set size to include";
    private static final String MAX_SET_SIZE = "Maximum set size to include";
    private static final String P_VALUE = "Include sets with at least one p-value <=";


    public HypergeometricAction() {
        super("Hypergeometric Test");

        addParameter(REFERENCE_DATABASE, new FileInputParameter(FileInputParameter.OPEN_FILE), true);
        addParameter(SET_ANNOTATION, new MetadataComboBoxInputParameter(true), true);
        addParameter(ID_ANNOTATION, new MetadataComboBoxInputParameter(true), true);
        addParameter(RESTRICT_IDS, new ComboBoxParameter(new String[] {QUERY_SETS, REFERENCE_SETS}, 0), true);
        addParameter(MIN_SET_SIZE, new IntegerInputParameter(3), true);
        addParameter(MAX_SET_SIZE, new IntegerInputParameter(1000), true);
        addParameter(P_VALUE, new FloatInputParameter(0.10f), true);
    }

    @Override
    public boolean beforeWindowShown() {
        // Both annotation drop-downs are filled from the current application project each time the
        // dialog is about to open, so they list that project's row metadata.
        getInputPanelBuilder().getInputParameter(ID_ANNOTATION).init(Application.getProject());
        getInputPanelBuilder().getInputParameter(SET_ANNOTATION).init(Application.getProject());
        return true;
    }

    @Override
    protected MutableTreeNode execute(Map<String, Object> inputMap, ProgressNotifier status) throws Exception {

        String idAnnotationName = (String) inputMap.get(ID_ANNOTATION);
        String setAnnotationName = (String) inputMap.get(SET_ANNOTATION);

        Dataset dataset = (Dataset) inputMap.get("dataset");

        // Each key of this map becomes one query set named after the annotation value, and its row
        // indices select which identifiers belong to that set.
        Map<Object, TIntArrayList> setValueToRowIndices = VectorUtil.createValueToIndicesMap(dataset.getRowMetadata().get(setAnnotationName));

        File[] file = (File[]) inputMap.get(REFERENCE_DATABASE);
        // Only the first selected file is read.
        List<GeneSet> referenceSets = GeneSetIO.readGeneSetMatrix(file[0]).getGeneSets();

        Vector queryIdVector = dataset.getRowMetadata().get(idAnnotationName);

        List<GeneSet> querySets = new ArrayList<GeneSet>();

        for (Object value : setValueToRowIndices.keySet()) {

            TIntArrayList rowIndices = setValueToRowIndices.get(value);
            // Identifiers are gathered in a set, so duplicate identifiers within one group count
            // once and the set size is the number of distinct identifiers.
            Set<String> ids = new HashSet<String>();
            int size = rowIndices.size();
            for (int i = 0; i < size; i++) {
                ids.add(Formatter.toString(queryIdVector.getValue(rowIndices.get(i))));
            }

            GeneSet set = new DefaultGeneSet(Formatter.toString(value), ids);
            querySets.add(set);
        }

        int minSize = (Integer) inputMap.get(MIN_SET_SIZE);
        int maxSize = (Integer) inputMap.get(MAX_SET_SIZE);

        // The size limits are inclusive and apply to both lists through iterator removal. With the
        // defaults of 3 and 1000, a set of 3 is kept and a set of 2 is removed. Sizes are checked
        // here, before the background trimming below, and are not checked again afterwards.
        @SuppressWarnings("unchecked")
        Iterator<GeneSet>[] iterators = new Iterator[] {querySets.iterator(), referenceSets.iterator()};
        for (Iterator<GeneSet> it: iterators) {
            while (it.hasNext()) {
                GeneSet set = it.next();
                int size = set.size();
                if (size < minSize || size > maxSize) {
                    it.remove();
                }
            }
        }

        String restrictIds = (String) inputMap.get(RESTRICT_IDS);

        // filterTo and filter are always the two opposite lists. Choosing query sets makes the
        // union of query members the background, and reference sets are then trimmed to it.
        List<GeneSet> filterTo = QUERY_SETS.equals(restrictIds) ? querySets : referenceSets;
        List<GeneSet> filter = !QUERY_SETS.equals(restrictIds) ? querySets : referenceSets;

        Set<String> background = new HashSet<String>();

        for (GeneSet set: filterTo) {
            background.addAll(set.getMembers());
        }

        // Drops from each set on the other side every identifier that is not in the background.
        for (GeneSet set: filter) {

            Set<String> members = set.getMembers();
            Iterator<String> it = members.iterator();

            while (it.hasNext()) {
                String id = it.next();
                if (!background.contains(id)) {
                    it.remove();
                }
            }


        }


        // Rows follow the filtered query sets and columns follow the filtered reference sets, in
        // list order, so row i and column j match querySets.get(i) and referenceSets.get(j).
        Dataset queryDatabase = new RowMajorArray2DDataset(dataset.getName(), querySets.size(), referenceSets.size());

        // The GeneSet objects are stored as column and row metadata. The p-value loop reads them
        // back from these vectors, and they stay attached to the result.
        Vector geneSetDatabaseVector = MetadataUtil.addRowVector(queryDatabase.getColumnMetadata(), "Reference", GeneSet.class, true);
        int ncols = queryDatabase.getColumnCount();
        for (int j = 0; j < ncols; j++) {
            geneSetDatabaseVector.setValue(j, referenceSets.get(j));
        }

        Vector queryGeneSetVector = MetadataUtil.addRowVector(queryDatabase.getRowMetadata(), "Query", GeneSet.class, true);
        int nrows = queryDatabase.getRowCount();
        for (int i = 0; i < nrows; i++) {
            queryGeneSetVector.setValue(i, querySets.get(i));
        }


        // The background union is the population size N for every test.
        int backgroundSize = background.size();

        for (int i = 0, nrows1 = queryDatabase.getRowCount(); i < nrows1; i++) {

            Set<String> query = ((GeneSet) queryGeneSetVector.getValue(i)).getMembers();

            for (int j = 0, ncols1 = queryDatabase.getColumnCount(); j < ncols1; j++) {

                Set<String> database = ((GeneSet) geneSetDatabaseVector.getValue(j)).getMembers();

                // The arguments are population N, reference set size as the number of successes,
                // and query set size as the number of draws.
                HypergeometricDistribution dist = new HypergeometricDistribution(
                        backgroundSize,
                        database.size(),
                        query.size());

                // This is P(X >= overlap), the upper tail. With a background of 100, a reference
                // set of 10 and a query of 5, an overlap of 0 gives 1, and an overlap of 5 gives
                // about 3.4e-6.
                float p = (float) dist.upperCumulativeProbability(Sets.intersection(query, database).size());

                queryDatabase.setValue(i, j, p);
            }
        }

        // Filter database.  Only keep reference sets (columns) with at least one p-value at or below a threshold
        float p = (Float) inputMap.get(P_VALUE);

        // A column is kept as soon as any row is at or below the threshold. With the default of
        // 0.10, a column holding 0.5 and 0.08 is kept, and one holding 0.5 and 0.2 is dropped.
        TIntArrayList columnIndices = new TIntArrayList();

        int ncols1 = queryDatabase.getColumnCount();
        for (int j = 0; j < ncols1; j++) {
            boolean include = false;

            int nrows2 = queryDatabase.getRowCount();
            for (int i = 0; i < nrows2; i++) {
                if (queryDatabase.getValue(i, j) <= p) {
                    include = true;
                    break;
                }
            }

            if (include) {
                columnIndices.add(j);
            }
        }


        History history = getHistory(inputMap);
         // The project wraps a column-sliced view of the p-value matrix that holds only the
         // columns collected above.
         Project newProject = new DefaultProject(DatasetUtil.sliceView(queryDatabase, null, columnIndices.toArray()));

        ProjectGENEEResultTreeNode resultNode = new ProjectGENEEResultTreeNode(newProject, history);
        final HeatMapPanel hm = (HeatMapPanel) resultNode.getDisplayInfo().getComponent();
        // Colours are fixed to the absolute range 0 to 1, which matches the range of a
        // probability.
        hm.getColorScheme().setRelative(false);
        hm.getColorScheme().setGlobalMax(1);
        hm.getColorScheme().setGlobalMin(0);

        // The result node is wrapped in a folder named by the "Operation" entry of the input map.
        return new GENEEFolderNode((String) inputMap.get("Operation"), history, resultNode);
    }


}
