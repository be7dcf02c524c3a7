package beldetia.sss.formula;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FormulaSearchTest {

    private static boolean match(String target, String query, int type) {
        FormulaSearch fs = new FormulaSearch();
        fs.setTarget(target);
        fs.setQuery(query);
        fs.setSearchType(type);
        return fs.isMatching();
    }

    @Test
    public void searchTypes() {
        assertTrue(match("C2H6O", "C2H6O", FormulaSearch.EXACT));
        assertFalse(match("C2H6O", "C2H6", FormulaSearch.EXACT));
        // exact subformula: the elements of the query with their counts, others free
        assertTrue(match("C2H6O", "C2H6", FormulaSearch.EXACT_SUBFORMULA));
        assertFalse(match("C3H8O", "C2H6", FormulaSearch.EXACT_SUBFORMULA));
        // subformula: at least the counts of the query
        assertTrue(match("C3H8O", "C2H6", FormulaSearch.SUBFORMULA));
        assertFalse(match("CH4", "C2H6", FormulaSearch.SUBFORMULA));
    }

    @Test
    public void fragmentsAndCharges() {
        // fragments add up, a charge of the query must be the charge of the target
        assertTrue(match("C2H3O2.Na", "C2H3NaO2", FormulaSearch.EXACT));
        assertTrue(match("C2H3O2-", "C2H3O2-", FormulaSearch.EXACT));
        assertFalse(match("C2H4O2", "C2H3O2-", FormulaSearch.SUBFORMULA));
        assertTrue(match("C2H3O2-", "C2H3O2", FormulaSearch.EXACT));
    }

    @Test(expected = IllegalArgumentException.class)
    public void invalidFormula() {
        new FormulaSearch().setQuery("c6h6");
    }
}
