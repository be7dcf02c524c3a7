package beldetia.sss.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import org.junit.Test;

public class MolSearchTest {

    private static Molecule smarts(String s) throws Exception {
        return MolImporter.importMol(s, "smarts");
    }

    private static Molecule smiles(String s) throws Exception {
        return MolImporter.importMol(s, "smiles");
    }

    private static MolSearch search(int type, Molecule q, Molecule t) {
        MolSearch ms = new MolSearch();
        ms.getSearchOptions().setSearchType(type);
        ms.setQuery(q);
        ms.setTarget(t);
        return ms;
    }

    private static boolean matches(int type, String q, String t) throws Exception {
        return search(type, smarts(q), smiles(t)).isMatching();
    }

    @Test
    public void searchTypes() throws Exception {
        // substructure
        assertTrue(matches(SearchOptions.SUBSTRUCTURE, "c1ccccc1", "Cc1ccccc1"));
        assertFalse(matches(SearchOptions.SUBSTRUCTURE, "c1ccccc1", "C1CCCCC1"));
        // full: the query covers every heavy atom of the target
        assertTrue(matches(SearchOptions.FULL, "CC(=O)O", "CC(O)=O"));
        assertFalse(matches(SearchOptions.FULL, "CC(=O)O", "CCC(=O)O"));
        // full fragment: the query covers a whole fragment of the target
        assertTrue(matches(SearchOptions.FULL_FRAGMENT, "CC(=O)O", "CC(=O)O.[Na+].[Cl-]"));
        assertFalse(matches(SearchOptions.FULL_FRAGMENT, "CC(=O)O", "CCC(=O)O.[Na+]"));
        // duplicate: the same structure, hydrogens and charges included
        assertTrue(search(SearchOptions.DUPLICATE, smiles("OCC"), smiles("CCO")).isMatching());
        assertFalse(search(SearchOptions.DUPLICATE, smiles("CC[O-]"), smiles("CCO")).isMatching());
        assertFalse(search(SearchOptions.DUPLICATE, smiles("C1CC1"), smiles("CCC")).isMatching());
        // superstructure: the target is a substructure of the query
        assertTrue(search(SearchOptions.SUPERSTRUCTURE, smiles("Cc1ccccc1O"), smiles("c1ccccc1")).isMatching());
        assertFalse(search(SearchOptions.SUPERSTRUCTURE, smiles("c1ccccc1"), smiles("Cc1ccccc1O")).isMatching());
    }

    @Test
    public void hitsAndCounts() throws Exception {
        MolSearch ms = search(SearchOptions.SUBSTRUCTURE, smarts("C(=O)O"), smiles("OC(=O)CCC(=O)O"));
        assertEquals(2, ms.getMatchCount());
        int[][] hits = ms.findAll();
        assertEquals(2, hits.length);
        // the carbon of each hit is a carboxyl carbon of the target
        assertEquals(6, ms.getTarget().getAtom(hits[0][0]).getAtno());
        assertTrue(ms.isMatchCountBetween(1, true, 2, true));
        assertFalse(ms.isMatchCountInRelation(">", 2));
        assertNull(search(SearchOptions.SUBSTRUCTURE, smarts("N"), smiles("CCO")).findAll());
        // a fixed pair that no hit has
        ms.addMatch(0, 0);
        assertFalse(ms.isMatching());
    }

    @Test
    public void atomMatchingOptions() throws Exception {
        // a charged query atom needs the charge; an uncharged one matches any charge by default
        assertTrue(matches(SearchOptions.SUBSTRUCTURE, "C[O-]", "CC[O-]"));
        assertFalse(matches(SearchOptions.SUBSTRUCTURE, "C[O-]", "CCO"));
        assertTrue(matches(SearchOptions.SUBSTRUCTURE, "CO", "CC[O-]"));
        MolSearch exact = search(SearchOptions.SUBSTRUCTURE, smarts("CO"), smiles("CC[O-]"));
        exact.getSearchOptions().setChargeMatching(SearchOptions.MATCHING_EXACT);
        assertFalse(exact.isMatching());
        MolSearch ignore = search(SearchOptions.SUBSTRUCTURE, smarts("C[O-]"), smiles("CCO"));
        ignore.getSearchOptions().setChargeMatching(SearchOptions.MATCHING_IGNORE);
        assertTrue(ignore.isMatching());
        // isotopes
        assertFalse(matches(SearchOptions.SUBSTRUCTURE, "[13C]O", "CCO"));
        assertTrue(matches(SearchOptions.SUBSTRUCTURE, "[13C]O", "C[13CH2]O"));
        // an explicit hydrogen of the query needs a hydrogen (implicit or explicit) on the target
        assertTrue(search(SearchOptions.SUBSTRUCTURE, smiles("[H]OC"), smiles("CCO")).isMatching());
        assertFalse(search(SearchOptions.SUBSTRUCTURE, smiles("[H]OC"), smiles("COC")).isMatching());
        // an explicit hydrogen matches only an explicit one when implicit H matching is off
        MolSearch noImplicit = search(SearchOptions.SUBSTRUCTURE, smiles("[H]OC"), smiles("CCO"));
        noImplicit.getSearchOptions().setImplicitHMatching(SearchOptions.IMPLICIT_H_MATCHING_DISABLED);
        assertFalse(noImplicit.isMatching());
        // vague bonds: single and double bonds of a Kekule query match aromatic ones
        MolSearch kekule = search(SearchOptions.SUBSTRUCTURE, smiles("C1=CC=CC=C1"), smiles("Cc1ccccc1"));
        assertFalse(kekule.isMatching());
        kekule.getSearchOptions().setVagueBondLevel(SearchOptions.VAGUE_BOND_LEVEL2);
        assertTrue(kekule.isMatching());
        // query features: atom lists and ring membership
        assertTrue(matches(SearchOptions.SUBSTRUCTURE, "[N,O]C=O", "CC(N)=O"));
        assertFalse(matches(SearchOptions.SUBSTRUCTURE, "[C;R]", "CCC"));
    }

    @Test
    public void stereo() throws Exception {
        Molecule q = smiles("F/C=C/F");
        assertTrue(search(SearchOptions.SUBSTRUCTURE, q, smiles("F/C=C/F")).isMatching());
        assertFalse(search(SearchOptions.SUBSTRUCTURE, q, smiles("F/C=C\\F")).isMatching());
        MolSearch ignore = search(SearchOptions.SUBSTRUCTURE, q, smiles("F/C=C\\F"));
        ignore.getSearchOptions().setStereoSearchType(SearchOptions.STEREO_IGNORE);
        assertTrue(ignore.isMatching());
        Molecule r = smiles("C[C@H](N)C(=O)O");
        assertTrue(search(SearchOptions.SUBSTRUCTURE, r, smiles("C[C@H](N)C(=O)O")).isMatching());
        assertFalse(search(SearchOptions.SUBSTRUCTURE, r, smiles("C[C@@H](N)C(=O)O")).isMatching());
    }

    @Test
    public void tautomers() throws Exception {
        // 2-hydroxypyridine and 2-pyridone are tautomers
        MolSearch ms = search(SearchOptions.DUPLICATE, smiles("Oc1ccccn1"), smiles("O=C1C=CC=CN1"));
        assertFalse(ms.isMatching());
        ms.getSearchOptions().setTautomerSearch(SearchOptions.TAUTOMER_SEARCH_ON);
        ms.setQuery(smiles("Oc1ccccn1"));
        ms.setTarget(smiles("O=C1C=CC=CN1"));
        assertTrue(ms.isMatching());
    }

    @Test
    public void rgroupQuery() throws Exception {
        // benzene with R1 = OH or NH2
        Molecule root = smiles("c1ccccc1C");
        MolAtom r = root.getAtom(6);
        r.setAtno(MolAtom.RGROUP);
        r.setRgroup(1);
        RgMolecule q = new RgMolecule();
        q.setRoot(root);
        for (String member : new String[]{"O", "N"}) {
            Molecule m = smiles(member);
            m.getAtom(0).setAttach(1);
            q.addRgroup(1, m);
        }
        assertTrue(search(SearchOptions.SUBSTRUCTURE, q, smiles("Nc1ccc(C)cc1")).isMatching());
        assertFalse(search(SearchOptions.SUBSTRUCTURE, q, smiles("Cc1ccccc1")).isMatching());
        // the decomposition gives the ligand of R1
        RgDecompResults rd = new RgDecompResults(q, new Molecule[]{smiles("CCc1ccccc1")},
                new MolSearchOptions(SearchOptions.SUBSTRUCTURE), RgDecompResults.ATTACHMENT_NONE, new int[]{1});
        rd.run();
        assertEquals(2, rd.getLigands(0)[0].getAtomCount());
    }

    @Test
    public void filter() throws Exception {
        MolSearch ms = search(SearchOptions.SUBSTRUCTURE, smarts("O"), smiles("CCO"));
        ms.setFilter("matchCount(\"C\") > 2");
        assertFalse(ms.isMatching());
        ms.setTarget(smiles("CCCO"));
        assertTrue(ms.isMatching());
    }
}
