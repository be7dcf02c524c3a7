package beldetia.jep;

import beldetia.marvin.util.CallbackIface;
import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.TokenMgrError;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Parses Chemical Terms expressions into a tree of nodes. Operators, by falling precedence:
 * unary <code>- ! not</code>, <code>^</code>, <code>* / %</code>, <code>+ -</code>,
 * <code>&lt; &lt;= &gt; &gt;= == !=</code>, <code>&amp;&amp; and</code>,
 * <code>|| or</code>. Operands are numbers, strings in double or single quotes, variables and
 * function calls <code>name(arg, ...)</code>.
 * The static methods compare and rewrite parsed expressions for
 * {@link beldetia.jep.util.SubstitutionUtil}.
 */
public class Parser {

    /**
     * Creates the function objects of a name, or returns null for an unknown name.
     */
    interface FunctionTable {
        ChemFunction create(String name) throws ParseException;
    }

    /**
     * A node of the expression tree.
     */
    abstract static class Node {
        abstract Object evaluate(CallbackIface context) throws ParseException;
    }

    static final class Const extends Node {
        final Object value;

        Const(Object value) {
            this.value = value;
        }

        @Override
        Object evaluate(CallbackIface context) {
            return value;
        }

        @Override
        public String toString() {
            if (value instanceof String) {
                return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            }
            if (value instanceof Double && ((Double) value) == Math.rint((Double) value)
                    && !Double.isInfinite((Double) value)) {
                return new BigDecimal((Double) value).toPlainString();
            }
            return String.valueOf(value);
        }
    }

    static final class Var extends Node {
        final String name;

        Var(String name) {
            this.name = name;
        }

        @Override
        Object evaluate(CallbackIface context) throws ParseException {
            if (name.equals("true")) {
                return Boolean.TRUE;
            } else if (name.equals("false")) {
                return Boolean.FALSE;
            } else if (name.equals("pi")) {
                return Math.PI;
            } else if (name.equals("e")) {
                return Math.E;
            }
            Object v = context == null ? null : context.callback(name, null);
            if (v == null && context != null) {
                v = context.callback("property", name);
            }
            if (v == null) {
                throw new ParseException("Unknown variable: " + name);
            }
            return v;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    static final class Func extends Node {
        final String name;
        final ChemFunction function;
        final Node[] args;

        Func(String name, ChemFunction function, Node[] args) {
            this.name = name;
            this.function = function;
            this.args = args;
        }

        @Override
        @SuppressWarnings("unchecked")
        Object evaluate(CallbackIface context) throws ParseException {
            Stack s = new Stack();
            for (Node a : args) {
                s.push(a.evaluate(context));
            }
            function.setCurNumberOfParameters(args.length);
            function.setContext(context);
            function.run(s);
            if (s.isEmpty()) {
                throw new ParseException("Function " + name + " gave no result.");
            }
            return s.pop();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(name).append('(');
            for (int i = 0; i < args.length; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(args[i]);
            }
            return sb.append(')').toString();
        }
    }

    static final class Unary extends Node {
        final String op;
        final Node a;

        Unary(String op, Node a) {
            this.op = op;
            this.a = a;
        }

        @Override
        Object evaluate(CallbackIface context) throws ParseException {
            Object v = a.evaluate(context);
            if (op.equals("-")) {
                return -number(v);
            }
            if (v == MatchFunction.UNDECIDED) {
                return v;
            }
            return !bool(v);
        }

        @Override
        public String toString() {
            return op + "(" + a + ")";
        }
    }

    static final class Binary extends Node {
        final String op;
        final Node a;
        final Node b;

        Binary(String op, Node a, Node b) {
            this.op = op;
            this.a = a;
            this.b = b;
        }

        @Override
        Object evaluate(CallbackIface context) throws ParseException {
            if (op.equals("&&") || op.equals("||")) {
                boolean and = op.equals("&&");
                Object x = a.evaluate(context);
                // a decided operand ends the evaluation: false for and, true for or
                if (x != MatchFunction.UNDECIDED && bool(x) != and) {
                    return !and;
                }
                Object y = b.evaluate(context);
                if (y != MatchFunction.UNDECIDED && bool(y) != and) {
                    return !and;
                }
                return x == MatchFunction.UNDECIDED || y == MatchFunction.UNDECIDED
                        ? MatchFunction.UNDECIDED : and;
            }
            Object x = a.evaluate(context);
            Object y = b.evaluate(context);
            if (op.equals("==") || op.equals("!=")) {
                boolean eq;
                if (x instanceof Number && y instanceof Number) {
                    eq = ((Number) x).doubleValue() == ((Number) y).doubleValue();
                } else if (x instanceof Boolean || y instanceof Boolean) {
                    eq = bool(x) == bool(y);
                } else if (x instanceof Number || y instanceof Number) {
                    try {
                        eq = number(x) == number(y);
                    } catch (ParseException e) {
                        eq = false;
                    }
                } else {
                    eq = x.equals(y);
                }
                return op.equals("==") == eq;
            }
            if (op.equals("+") && (x instanceof String || y instanceof String)) {
                return String.valueOf(x) + y;
            }
            double p = number(x);
            double q = number(y);
            switch (op) {
                case "+":
                    return p + q;
                case "-":
                    return p - q;
                case "*":
                    return p * q;
                case "/":
                    return p / q;
                case "%":
                    return p % q;
                case "^":
                    return Math.pow(p, q);
                case "<":
                    return p < q;
                case "<=":
                    return p <= q;
                case ">":
                    return p > q;
                case ">=":
                    return p >= q;
                default:
                    throw new ParseException("Unknown operator: " + op);
            }
        }

        @Override
        public String toString() {
            return "(" + a + " " + op + " " + b + ")";
        }
    }

    /**
     * Stands for a sub-expression replaced by a variable whose name ends in the index.
     */
    static final class Substituted extends Node {
        final int index;
        String prefix = "";

        Substituted(int index) {
            this.index = index;
        }

        @Override
        Object evaluate(CallbackIface context) throws ParseException {
            throw new ParseException("Substituted expression cannot be evaluated.");
        }

        @Override
        public String toString() {
            return prefix + index;
        }
    }

    /**
     * Parses an expression without creating its functions, for comparing expressions.
     *
     * @throws ParseException for a syntax error
     */
    public static Object parseTree(String expression) throws ParseException {
        return new Parser(expression, null).parse();
    }

    /**
     * Replaces each subtree of <code>tree</code> that equals one of <code>subs</code> (trees of
     * {@link #parseTree(String)}; null entries are skipped) and collects the indices replaced.
     *
     * @return the new tree
     */
    public static Object substitute(Object tree, java.util.List<Object> subs, java.util.Set<Integer> used) {
        Node n = (Node) tree;
        String text = n.toString();
        for (int i = 0; i < subs.size(); i++) {
            if (subs.get(i) != null && subs.get(i).toString().equals(text)) {
                used.add(i);
                return new Substituted(i);
            }
        }
        if (n instanceof Func) {
            Func f = (Func) n;
            Node[] args = new Node[f.args.length];
            for (int i = 0; i < args.length; i++) {
                args[i] = (Node) substitute(f.args[i], subs, used);
            }
            return new Func(f.name, f.function, args);
        } else if (n instanceof Unary) {
            Unary u = (Unary) n;
            return new Unary(u.op, (Node) substitute(u.a, subs, used));
        } else if (n instanceof Binary) {
            Binary b = (Binary) n;
            return new Binary(b.op, (Node) substitute(b.a, subs, used), (Node) substitute(b.b, subs, used));
        }
        return n;
    }

    /**
     * Writes a tree back as expression text, the substituted parts as variables named
     * <code>prefix + index</code>.
     */
    public static String toString(Object tree, String prefix) {
        setPrefix((Node) tree, prefix);
        return tree.toString();
    }

    private static void setPrefix(Node n, String prefix) {
        if (n instanceof Substituted) {
            ((Substituted) n).prefix = prefix;
        } else if (n instanceof Func) {
            for (Node a : ((Func) n).args) {
                setPrefix(a, prefix);
            }
        } else if (n instanceof Unary) {
            setPrefix(((Unary) n).a, prefix);
        } else if (n instanceof Binary) {
            setPrefix(((Binary) n).a, prefix);
            setPrefix(((Binary) n).b, prefix);
        }
    }

    static double number(Object v) throws ParseException {
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        } else if (v instanceof Boolean) {
            return ((Boolean) v) ? 1 : 0;
        } else if (v instanceof String) {
            try {
                return Double.parseDouble((String) v);
            } catch (NumberFormatException e) {
                // falls through
            }
        }
        throw new ParseException("Number expected instead of " + v + ".");
    }

    static boolean bool(Object v) throws ParseException {
        if (v instanceof Boolean) {
            return (Boolean) v;
        } else if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        throw new ParseException("Boolean expected instead of " + v + ".");
    }

    private final String text;
    private final FunctionTable functions;
    private int pos = 0;
    /** The current token: its kind and text. */
    private char kind;
    private String token;

    private static final char END = 0;
    private static final char NUMBER = 'n';
    private static final char STRING = 's';
    private static final char NAME = 'a';
    private static final char OP = 'o';

    /**
     * @param text      the expression
     * @param functions the function table; null parses function calls as names only
     */
    Parser(String text, FunctionTable functions) {
        this.text = text;
        this.functions = functions;
    }

    /**
     * Parses the whole expression.
     *
     * @throws ParseException for a syntax error or an unknown function
     * @throws TokenMgrError  for a character that starts no token
     */
    Node parse() throws ParseException {
        next();
        if (kind == END) {
            throw new ParseException("Empty expression.");
        }
        Node n = parseOr();
        if (kind != END) {
            throw new ParseException("Unexpected \"" + token + "\" at column " + pos + ".");
        }
        return n;
    }

    private Node parseOr() throws ParseException {
        Node n = parseAnd();
        while (isOp("||") || isName("or")) {
            next();
            n = new Binary("||", n, parseAnd());
        }
        return n;
    }

    private Node parseAnd() throws ParseException {
        Node n = parseRelation();
        while (isOp("&&") || isName("and")) {
            next();
            n = new Binary("&&", n, parseRelation());
        }
        return n;
    }

    private Node parseRelation() throws ParseException {
        Node n = parseAdd();
        while (isOp("<") || isOp("<=") || isOp(">") || isOp(">=") || isOp("==") || isOp("!=")) {
            String op = token;
            next();
            n = new Binary(op, n, parseAdd());
        }
        return n;
    }

    private Node parseAdd() throws ParseException {
        Node n = parseMul();
        while (isOp("+") || isOp("-")) {
            String op = token;
            next();
            n = new Binary(op, n, parseMul());
        }
        return n;
    }

    private Node parseMul() throws ParseException {
        Node n = parseUnary();
        while (isOp("*") || isOp("/") || isOp("%")) {
            String op = token;
            next();
            n = new Binary(op, n, parseUnary());
        }
        return n;
    }

    private Node parseUnary() throws ParseException {
        if (isOp("-")) {
            next();
            return new Unary("-", parseUnary());
        } else if (isOp("+")) {
            next();
            return parseUnary();
        } else if (isOp("!") || isName("not")) {
            next();
            return new Unary("!", parseUnary());
        }
        Node n = parsePrimary();
        if (isOp("^")) {
            next();
            n = new Binary("^", n, parseUnary());
        }
        return n;
    }

    private Node parsePrimary() throws ParseException {
        if (kind == NUMBER) {
            Node n;
            try {
                n = new Const(Double.valueOf(token));
            } catch (NumberFormatException e) {
                throw new ParseException("Invalid number \"" + token + "\" at column " + pos + ".");
            }
            next();
            return n;
        } else if (kind == STRING) {
            Node n = new Const(token);
            next();
            return n;
        } else if (isOp("(")) {
            next();
            Node n = parseOr();
            expect(")");
            return n;
        } else if (kind == NAME) {
            String name = token;
            next();
            if (!isOp("(")) {
                return new Var(name);
            }
            next();
            List<Node> args = new ArrayList<Node>();
            if (!isOp(")")) {
                args.add(parseOr());
                while (isOp(",")) {
                    next();
                    args.add(parseOr());
                }
            }
            expect(")");
            ChemFunction f = functions == null ? null : functions.create(name);
            if (f == null && functions != null) {
                throw new ParseException("Unknown function: " + name);
            }
            return new Func(name, f, args.toArray(new Node[args.size()]));
        }
        throw new ParseException(kind == END ? "Unexpected end of expression."
                : "Unexpected \"" + token + "\" at column " + pos + ".");
    }

    private void expect(String op) throws ParseException {
        if (!isOp(op)) {
            throw new ParseException("\"" + op + "\" expected at column " + pos + ".");
        }
        next();
    }

    private boolean isOp(String op) {
        return kind == OP && token.equals(op);
    }

    private boolean isName(String name) {
        return kind == NAME && token.equals(name);
    }

    /**
     * Reads the next token.
     */
    private void next() {
        int n = text.length();
        while (pos < n && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        if (pos >= n) {
            kind = END;
            token = "";
            return;
        }
        char c = text.charAt(pos);
        int start = pos;
        if (Character.isDigit(c) || (c == '.' && pos + 1 < n && Character.isDigit(text.charAt(pos + 1)))) {
            while (pos < n && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            if (pos < n && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
                int p = pos + 1;
                if (p < n && (text.charAt(p) == '+' || text.charAt(p) == '-')) {
                    p++;
                }
                if (p < n && Character.isDigit(text.charAt(p))) {
                    pos = p;
                    while (pos < n && Character.isDigit(text.charAt(pos))) {
                        pos++;
                    }
                }
            }
            kind = NUMBER;
            token = text.substring(start, pos);
        } else if (Character.isLetter(c) || c == '_') {
            while (pos < n && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'
                    || text.charAt(pos) == '.')) {
                pos++;
            }
            kind = NAME;
            token = text.substring(start, pos);
        } else if (c == '"' || c == '\'') {
            StringBuilder sb = new StringBuilder();
            pos++;
            while (pos < n && text.charAt(pos) != c) {
                char d = text.charAt(pos++);
                if (d == '\\' && pos < n) {
                    d = text.charAt(pos++);
                }
                sb.append(d);
            }
            if (pos >= n) {
                throw new TokenMgrError("Unterminated string at column " + start + ".");
            }
            pos++;
            kind = STRING;
            token = sb.toString();
        } else {
            String two = pos + 1 < n ? text.substring(pos, pos + 2) : "";
            if (two.equals("&&") || two.equals("||") || two.equals("<=") || two.equals(">=")
                    || two.equals("==") || two.equals("!=")) {
                pos += 2;
                token = two;
            } else if ("+-*/%^<>!(),".indexOf(c) >= 0) {
                pos++;
                token = String.valueOf(c);
            } else {
                throw new TokenMgrError("Lexical error at column " + start + ": \"" + c + "\".");
            }
            kind = OP;
        }
    }
}
