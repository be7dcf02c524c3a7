package beldetia.sss.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.sss.search.options.HomologyTranslationOption;

import org.junit.Test;

public class SearchOptionsTest {

    @Test
    public void commandLineOptions() {
        MolSearchOptions mso = new MolSearchOptions(SearchOptions.SUBSTRUCTURE);
        mso.setOption("t", "ff");
        assertEquals(SearchOptions.FULL_FRAGMENT, mso.getSearchType());
        mso.setOption("t", "u");
        assertTrue(mso.isSuperstructureSearch());
        mso.setOption("tautomerSearch", "y");
        assertEquals(SearchOptions.TAUTOMER_SEARCH_ON, mso.getTautomerSearch());
        mso.setOption("charge", "e");
        assertEquals(SearchOptions.MATCHING_EXACT, mso.getChargeMatching());
        mso.setOption("stereoSearchType", "i");
        assertEquals(SearchOptions.STEREO_IGNORE, mso.getStereoSearchType());
        mso.setOption("vagueBond", "n");
        assertEquals(SearchOptions.VAGUE_BOND_OFF, mso.getVagueBondLevel());
        mso.setOption("homologyBroadTranslation", "m");
        assertEquals(HomologyTranslationOption.MARKED, mso.getHomologyBroadTranslation());
        // a flag without a value is switched on
        mso.setOption("keepQueryOrder", "");
        mso.setOptions("t:d implicitHMatching:i");
        assertEquals(SearchOptions.DUPLICATE, mso.getSearchType());
        assertEquals(SearchOptions.IMPLICIT_H_MATCHING_IGNORE, mso.getImplicitHMatching());
    }

    @Test
    public void unknownOptionsAreRefused() {
        // the command line gives unknown names to its own parser
        MolSearchOptions mso = new MolSearchOptions(SearchOptions.SUBSTRUCTURE);
        for (String[] nv : new String[][]{{"allHits", ""}, {"charge", "x"}, {"t", "q"}}) {
            try {
                mso.setOption(nv[0], nv[1]);
                fail(nv[0] + ":" + nv[1]);
            } catch (IllegalArgumentException e) {
                // refused
            }
        }
    }

    @Test
    public void cloneCopyAcrossKinds() {
        MolSearchOptions mso = new MolSearchOptions(SearchOptions.DUPLICATE);
        mso.setStereoSearchType(SearchOptions.STEREO_EXACT);
        SearchOptions so = new SearchOptions(SearchOptions.SUBSTRUCTURE);
        mso.clonecopy(so);
        JChemSearchOptions jso = new JChemSearchOptions(SearchOptions.SUBSTRUCTURE);
        jso.setFilterQuery("SELECT cd_id FROM t");
        jso.setDirty(false);
        so.clonecopy(jso);
        assertEquals(SearchOptions.DUPLICATE, jso.getSearchType());
        assertEquals(SearchOptions.STEREO_EXACT, jso.getStereoSearchType());
        // options of the database search are not touched by common options
        assertEquals("SELECT cd_id FROM t", jso.getFilterQuery());
        JChemSearchOptions copy = new JChemSearchOptions(SearchOptions.SIMILARITY);
        jso.clonecopy(copy);
        assertEquals("SELECT cd_id FROM t", copy.getFilterQuery());
        assertTrue(copy.isDirty());
        assertFalse(new SearchOptions(SearchOptions.SUBSTRUCTURE).isPerfectSearchType());
    }

    @Test
    public void matchCountConditions() {
        assertTrue(new MatchCountOptions(0, true, 2, false).isMatchCountIncludesZero());
        assertFalse(new MatchCountOptions(">", 0).isMatchCountIncludesZero());
        assertTrue(new MatchCountOptions("<=", 2).isMatching(2));
        assertFalse(new MatchCountOptions(1, false, 3, false).isMatching(3));
    }
}
