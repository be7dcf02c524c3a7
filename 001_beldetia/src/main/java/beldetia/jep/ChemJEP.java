package beldetia.jep;

import beldetia.marvin.util.CallbackIface;
import beldetia.nfunk.jep.ParseException;

/**
 * A compiled Chemical Terms expression (see {@link Evaluator#compile(String, Class)}),
 * evaluated on the molecule of a context.
 */
public class ChemJEP {

    private final String expression;
    private final Parser.Node root;

    ChemJEP(String expression, Parser.Node root) {
        this.expression = expression;
        this.root = root;
    }

    /**
     * Evaluates the expression.
     *
     * @param context the context that gives the molecule
     * @return the value: a <code>Double</code>, <code>Boolean</code>, <code>String</code>,
     * a molecule or another object a function returns
     * @throws ParseException if the evaluation fails
     */
    public Object evaluate(CallbackIface context) throws ParseException {
        return root.evaluate(context);
    }

    /**
     * Evaluates a boolean expression. A match that screening cannot decide counts as true.
     *
     * @param context the context that gives the molecule
     * @throws ParseException if the evaluation fails or the value is not boolean
     */
    public boolean evaluate_boolean(CallbackIface context) throws ParseException {
        Object v = evaluate(context);
        if (v == MatchFunction.UNDECIDED) {
            return true;
        }
        return Parser.bool(v);
    }

    /**
     * Returns the expression text.
     */
    @Override
    public String toString() {
        return expression;
    }
}
