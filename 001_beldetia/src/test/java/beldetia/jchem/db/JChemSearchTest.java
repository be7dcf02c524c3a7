package beldetia.jchem.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.MatchCountOptions;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.HitColoringAndAlignmentOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Searching a structure table: the search types, the run modes, ID
 * filters, hits as molecules, and the per-minute search limit.
 */
public class JChemSearchTest {

    /** The structures of the table, cd_id 1 to 5. */
    private static final String[] SMILES = {"CCO", "c1ccccc1", "Cc1ccccc1", "Oc1ccccc1", "CCN"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ConnectionHandler ch;
    private String table;

    @Before
    public void open() throws Exception {
        JChemSearch.eventCounter = null;
        ch = TestDatabase.open(tmp.getRoot());
        table = TestDatabase.createTable(ch, "mols", 0, false);
        UpdateHandler uh = new UpdateHandler(ch, UpdateHandler.INSERT, table, "name");
        for (String s : SMILES) {
            uh.setStructure(s);
            uh.setValueForAdditionalColumn(1, s);
            uh.execute(true);
        }
        uh.close();
    }

    @After
    public void close() throws Exception {
        JChemSearch.eventCounter = null;
        TestDatabase.close(ch, tmp.getRoot());
    }

    /**
     * Makes the table of that name and type the one searched, holding the structures given.
     */
    private void fillTable(String name, int tableType, String... structures) throws Exception {
        table = TestDatabase.createTable(ch, name, tableType, false);
        UpdateHandler uh = new UpdateHandler(ch, UpdateHandler.INSERT, table, null);
        for (String s : structures) {
            uh.setStructure(s);
            uh.execute();
        }
        uh.close();
    }

    private JChemSearch searcher(String query, int searchType) {
        JChemSearch s = new JChemSearch();
        s.setConnectionHandler(ch);
        s.setStructureTable(table);
        s.setQueryStructure(query);
        s.setSearchOptions(new JChemSearchOptions(searchType));
        return s;
    }

    private int[] search(String query, int searchType) throws Exception {
        JChemSearch s = searcher(query, searchType);
        s.setRunMode(JChemSearch.RUN_MODE_SYNCH_COMPLETE);
        s.run();
        int[] r = s.getResults().clone();
        Arrays.sort(r);
        return r;
    }

    @Test
    public void searchTypes() throws Exception {
        assertArrayEquals(new int[] {2, 3, 4}, search("c1ccccc1", SearchConstants.SUBSTRUCTURE));
        assertArrayEquals(new int[] {1}, search("OCC", SearchConstants.DUPLICATE));
        assertArrayEquals(new int[] {3}, search("Cc1ccccc1", SearchConstants.FULL));
        // superstructure: the table structures contained in the query
        assertArrayEquals(new int[] {1, 2, 3}, search("OCCc1ccccc1", SearchConstants.SUPERSTRUCTURE));

        JChemSearch s = searcher("Cc1ccccc1", SearchConstants.SIMILARITY);
        JChemSearchOptions o = new JChemSearchOptions(SearchConstants.SIMILARITY);
        o.setDissimilarityThreshold(0.5f);
        s.setSearchOptions(o);
        s.run();
        List<Integer> hits = new ArrayList<Integer>();
        for (int id : s.getResults()) {
            hits.add(id);
        }
        assertTrue(hits.contains(3));
        assertTrue(!hits.contains(1) && !hits.contains(5));
        for (int i = 0; i < s.getResultCount(); i++) {
            assertTrue(s.getDissimilarity(i) <= 0.5f);
        }
    }

    @Test
    public void fullSearchOfAMolfileFindsItsStructure() throws Exception {
        // a molfile query has plain bonds, so the full search is screened by hash code
        assertArrayEquals(new int[] {1}, search(MolImporter.importMol("CCO").toFormat("mol"), SearchConstants.FULL));
    }

    @Test
    public void reactionTableIsScreened() throws Exception {
        fillTable("rxns", 1, "Oc1ccccc1>>COc1ccccc1");
        assertArrayEquals(new int[] {1}, search("Oc1ccccc1>>", SearchConstants.SUBSTRUCTURE));
        // the reaction fingerprint has no ring bits
        assertArrayEquals(new int[] {1}, search("c1ccccc1", SearchConstants.SUBSTRUCTURE));
    }

    @Test
    public void queryTableIsScreenedByItsQueries() throws Exception {
        fillTable("queries", 4, "c1ccccc1", "CC", "C=O", "[#6]~[#7]");
        assertArrayEquals(new int[] {1, 2}, search("CCc1ccccc1", SearchConstants.SUPERSTRUCTURE));
        // an element-only atom matches aromatic atoms too
        assertArrayEquals(new int[] {4}, search("c1ccncc1", SearchConstants.SUPERSTRUCTURE));
    }

    @Test
    public void duplicateSearchOfQueryTableReadsTheQueryAsSmarts() throws Exception {
        fillTable("queries", 4, "C=O", "[#6]~[#7]");
        assertArrayEquals(new int[] {2}, search("[#6]~[#7]", SearchConstants.DUPLICATE));
    }

    @Test
    public void hitsOfQueryTableAreReadAsQueries() throws Exception {
        fillTable("queries", 4, "[#6]~[#7]");
        JChemSearch s = searcher("CCN", SearchConstants.SUPERSTRUCTURE);
        s.run();
        Molecule[] hits = s.getHitsAsMolecules(s.getResults(), null, new ArrayList<String>(), new ArrayList());
        assertEquals("[#6]~[#7]", hits[0].toFormat("smarts"));
    }

    @Test
    public void chemicalTermsFilterSelectsHits() throws Exception {
        JChemSearch s = searcher("c1ccccc1", SearchConstants.SUBSTRUCTURE);
        JChemSearchOptions o = new JChemSearchOptions(SearchConstants.SUBSTRUCTURE);
        o.setChemTermsFilter("match('[OH]')");
        s.setSearchOptions(o);
        s.setRunMode(JChemSearch.RUN_MODE_SYNCH_COMPLETE);
        s.run();
        assertArrayEquals(new int[] {4}, s.getResults());
    }

    @Test
    public void matchCountOfZeroGivesTheStructuresWithoutTheQuery() throws Exception {
        JChemSearch s = searcher("O", SearchConstants.SUBSTRUCTURE);
        JChemSearchOptions o = new JChemSearchOptions(SearchConstants.SUBSTRUCTURE);
        o.setMatchCountOptions(new MatchCountOptions("=", 0));
        s.setSearchOptions(o);
        s.run();
        int[] r = s.getResults().clone();
        Arrays.sort(r);
        assertArrayEquals(new int[] {2, 3, 5}, r);
    }

    @Test
    public void searchAfterDeletingAndUpdatingRowsSeesTheChanges() throws Exception {
        String[] structures = new String[30];
        int[] expected = new int[28];
        for (int i = 0, e = 0; i < 30; i++) {
            structures[i] = "c1ccccc1" + "CCCCCCCCCCCCCCCCCCCCCCCCCCCCCC".substring(i);
            if (i + 1 != 10 && i + 1 != 15) {
                expected[e++] = i + 1;
            }
        }
        fillTable("many", 0, structures);
        assertEquals(30, search("c1ccccc1", SearchConstants.SUBSTRUCTURE).length);
        UpdateHandler.deleteRow(ch, table, 15);
        UpdateHandler uh = new UpdateHandler(ch, UpdateHandler.UPDATE, table, null);
        uh.setID(10);
        uh.setStructure("CCC");
        uh.execute();
        uh.close();
        assertArrayEquals(expected, search("c1ccccc1", SearchConstants.SUBSTRUCTURE));
    }

    @Test
    public void chemicalTermsFilterKeepsSimilarityHits() throws Exception {
        int[][] r = new int[2][];
        for (int i = 0; i < 2; i++) {
            JChemSearch s = searcher("Cc1ccccc1", SearchConstants.SIMILARITY);
            JChemSearchOptions o = new JChemSearchOptions(SearchConstants.SIMILARITY);
            o.setDissimilarityThreshold(0.8f);
            o.setChemTermsFilter(i == 0 ? null : "1==1");
            s.setSearchOptions(o);
            s.run();
            r[i] = s.getResults().clone();
            Arrays.sort(r[i]);
        }
        assertArrayEquals(r[0], r[1]);
    }

    @Test
    public void dissimilaritiesFollowTheirHitsInEveryOrder() throws Exception {
        java.util.Map<Integer, Float> byId = new java.util.HashMap<Integer, Float>();
        for (int order : new int[] {JChemSearch.ORDERING_BY_ID_OR_SIMILARITY, JChemSearch.ORDERING_BY_ID,
                JChemSearch.ORDERING_BY_FILTER_ID_LIST, -1}) {
            JChemSearch s = searcher("Oc1ccccc1", SearchConstants.SIMILARITY);
            JChemSearchOptions o = new JChemSearchOptions(SearchConstants.SIMILARITY);
            o.setDissimilarityThreshold(0.9f);
            if (order == -1) {
                // the order of the filter query
                o.setFilterQuery("SELECT cd_id FROM " + table + " ORDER BY cd_id DESC");
            }
            s.setSearchOptions(o);
            s.setOrder(order == -1 ? JChemSearch.ORDERING_BY_ID_OR_SIMILARITY : order);
            s.setFilterIDList(new int[] {3, 4, 2});
            s.run();
            assertEquals(3, s.getResultCount());
            for (int i = 0; i < s.getResultCount(); i++) {
                if (order == JChemSearch.ORDERING_BY_ID_OR_SIMILARITY) {
                    byId.put(s.getResult(i), s.getDissimilarity(i));
                }
                assertEquals("order " + order + ", cd_id " + s.getResult(i), byId.get(s.getResult(i)),
                        s.getDissimilarity(i), 0f);
            }
        }
    }

    @Test
    public void runModesAndFilters() throws Exception {
        JChemSearch s = searcher("c1ccccc1", SearchConstants.SUBSTRUCTURE);
        s.setRunMode(JChemSearch.RUN_MODE_ASYNCH_COMPLETE);
        s.run();
        while (s.isRunning()) {
            Thread.sleep(10);
        }
        assertEquals(3, s.getResultCount());

        s = searcher("c1ccccc1", SearchConstants.SUBSTRUCTURE);
        s.setOrder(JChemSearch.NO_ORDERING);
        s.setRunMode(JChemSearch.RUN_MODE_ASYNCH_PROGRESSIVE);
        s.run();
        List<Integer> progressive = new ArrayList<Integer>();
        while (s.hasMoreHits()) {
            progressive.add(s.getNextHit());
        }
        java.util.Collections.sort(progressive);
        assertEquals("[2, 3, 4]", progressive.toString());

        s = searcher("c1ccccc1", SearchConstants.SUBSTRUCTURE);
        s.setFilterIDList(new int[] {1, 3, 5});
        s.run();
        assertArrayEquals(new int[] {3}, s.getResults());

        s = searcher("c1ccccc1", SearchConstants.SUBSTRUCTURE);
        s.setFilterIDNotList(new int[] {3});
        s.run();
        int[] r = s.getResults().clone();
        Arrays.sort(r);
        assertArrayEquals(new int[] {2, 4}, r);
    }

    @Test
    public void hitsAsColoredMolecules() throws Exception {
        JChemSearch s = searcher("c1ccccc1", SearchConstants.SUBSTRUCTURE);
        s.run();
        HitColoringAndAlignmentOptions options = new HitColoringAndAlignmentOptions();
        options.coloring = true;
        ArrayList<String> fields = new ArrayList<String>();
        fields.add("name");
        ArrayList values = new ArrayList();
        Molecule[] mols = s.getHitsAsMolecules(new int[] {4}, options, fields, values);
        assertEquals(1, mols.length);
        assertEquals(7, mols[0].getAtomCount());
        // the six ring atoms of the hit get one color, the oxygen another
        java.util.Map<Integer, Integer> colors = new java.util.HashMap<Integer, Integer>();
        for (int i = 0; i < mols[0].getAtomCount(); i++) {
            int seq = mols[0].getAtom(i).getSetSeq();
            colors.put(seq, colors.containsKey(seq) ? colors.get(seq) + 1 : 1);
        }
        assertEquals(2, colors.size());
        assertTrue(colors.containsValue(6) && colors.containsValue(1));
        assertEquals("Oc1ccccc1", ((Object[]) values.get(0))[0]);
    }

    @Test
    public void searchesPerMinuteAreLimitedByTheRegistrationCode() throws Exception {
        int allowed = DatabaseOptions.getMaxSearchCountFromRegistrationCode(
                DatabaseOptions.getRegistrationCode(new DatabaseProperties(ch)));
        for (int i = 0; i < allowed; i++) {
            searcher("CCO", SearchConstants.SUBSTRUCTURE).run();
        }
        try {
            searcher("CCO", SearchConstants.SUBSTRUCTURE).run();
            fail("search beyond the limit");
        } catch (MaxSearchFrequencyExceededException e) {
            // refused
        }
        // duplicate searches are not counted
        assertArrayEquals(new int[] {1}, search("CCO", SearchConstants.DUPLICATE));
    }
}
