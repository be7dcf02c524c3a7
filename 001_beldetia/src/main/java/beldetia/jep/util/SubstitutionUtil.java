package beldetia.jep.util;

import beldetia.jep.Parser;
import beldetia.nfunk.jep.ParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Finds the sub-expressions of a Chemical Terms expression that stand in it unchanged, so that
 * values computed for them in advance (e.g. in Chemical Terms columns) can take their place.
 */
public class SubstitutionUtil {

    private String expression;
    private String[] subExpressions = new String[0];
    private Object tree;
    private final TreeSet<Integer> used = new TreeSet<Integer>();

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public void setSubExpressions(String[] subExpressions) {
        this.subExpressions = subExpressions == null ? new String[0] : subExpressions;
    }

    /**
     * Finds the sub-expressions in the expression.
     *
     * @throws IllegalArgumentException if the expression cannot be parsed
     */
    public void evaluate() {
        used.clear();
        List<Object> subs = new ArrayList<Object>();
        for (String s : subExpressions) {
            Object t = null;
            if (s != null) {
                try {
                    t = Parser.parseTree(s);
                } catch (ParseException e) {
                    // a column expression that cannot be parsed is never found
                }
            }
            subs.add(t);
        }
        try {
            tree = Parser.parseTree(expression);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Cannot parse " + expression + ": " + e.getMessage(), e);
        }
        tree = Parser.substitute(tree, subs, used);
    }

    /**
     * Returns the expression with each sub-expression found replaced by the variable
     * <code>prefix + index</code>, or null if none is found.
     */
    public String getModifiedExpression(String prefix) {
        if (used.isEmpty()) {
            return null;
        }
        return Parser.toString(tree, prefix);
    }

    /**
     * Returns the indices of the sub-expressions found, in increasing order.
     */
    public int[] getUsedColumns() {
        int[] r = new int[used.size()];
        int i = 0;
        for (Integer u : used) {
            r[i++] = u;
        }
        return r;
    }
}
