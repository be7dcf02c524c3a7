package beldetia.jep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.jep.context.MolContext;
import beldetia.jep.util.SubstitutionUtil;
import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.TokenMgrError;

import org.junit.Test;

public class EvaluatorTest {

    private static Object eval(String expr, MolContext ctx) throws ParseException {
        return new Evaluator().compile(expr, MolContext.class).evaluate(ctx);
    }

    @Test
    public void expressionValues() throws Exception {
        MolContext ctx = new MolContext();
        assertEquals(7.0, eval("1 + 2 * 3", ctx));
        assertEquals(9.0, eval("(1 + 2) ^ 2", ctx));
        assertEquals(Boolean.TRUE, eval("2 > 1 && !(1 == 2) || false", ctx));
        assertEquals("ab", eval("'a' + \"b\"", ctx));
        // molecule properties are variables
        ctx.setMolecule(MolImporter.importMol("CCO", "smiles"));
        ctx.getMolecule().setPropertyObject("logp", 1.5);
        assertTrue(new Evaluator().compile("logp < 2", MolContext.class).evaluate_boolean(ctx));
    }

    @Test
    public void textPropertyEqualsNumber() throws Exception {
        MolContext ctx = new MolContext();
        ctx.setMolecule(MolImporter.importMol("OCCO", "smiles"));
        ctx.getMolecule().setProperty("NROT", "2");
        assertEquals(Boolean.TRUE, eval("NROT == 2", ctx));
    }

    @Test
    public void matchFunctions() throws Exception {
        MolContext ctx = new MolContext();
        ctx.setMolecule(MolImporter.importMol("OC(=O)CCC(=O)O", "smiles"));
        assertEquals(Boolean.TRUE, eval("match('C(=O)O')", ctx));
        assertEquals(2.0, eval("matchCount('C(=O)O')", ctx));
        assertEquals(Boolean.FALSE, eval("match('N')", ctx));
    }

    @Test
    public void errors() {
        for (String e : new String[]{"1 +", "nosuch(1)", "(1", "unknownVariable"}) {
            try {
                eval(e, new MolContext());
                fail(e);
            } catch (ParseException ex) {
                // expected
            }
        }
        try {
            eval("1 $ 2", new MolContext());
            fail();
        } catch (TokenMgrError | ParseException ex) {
            assertTrue(ex instanceof TokenMgrError);
        }
    }

    @Test
    public void substitution() throws Exception {
        SubstitutionUtil su = new SubstitutionUtil();
        su.setExpression("mass() > 100 && logp()<3");
        su.setSubExpressions(new String[]{"logD()", "logp( )"});
        su.evaluate();
        assertEquals("((mass() > 100) && (c1 < 3))", su.getModifiedExpression("c"));
        assertEquals(1, su.getUsedColumns()[0]);
        su.setSubExpressions(new String[]{"logD()"});
        su.evaluate();
        assertEquals(null, su.getModifiedExpression("c"));
        assertFalse(su.getUsedColumns().length > 0);
    }
}
