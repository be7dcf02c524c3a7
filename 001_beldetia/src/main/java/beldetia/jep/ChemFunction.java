package beldetia.jep;

import beldetia.marvin.util.CallbackIface;
import beldetia.nfunk.jep.ParseException;

import java.util.Stack;

/**
 * A function of Chemical Terms expressions. The evaluator pushes the arguments on the stack,
 * sets {@link #curNumberOfParameters} and calls {@link #run(Stack)}, which pops the arguments
 * and pushes the result. Values the function needs from the evaluation context (the molecule,
 * an atom) are asked through {@link #callback(String, Object)}.
 */
public abstract class ChemFunction {

    /**
     * Data a function caches on a molecule, valid while the molecule's graph invariant checksum
     * stays the same.
     */
    public static class MoleculeData {
        private final long grinvCC;

        public MoleculeData(long grinvCC) {
            this.grinvCC = grinvCC;
        }

        public long getGrinvCC() {
            return grinvCC;
        }
    }

    /**
     * The number of parameters the function takes; -1 for any number.
     */
    protected int numberOfParameters;

    /**
     * The number of parameters of the current call.
     */
    protected int curNumberOfParameters;

    /**
     * The evaluation context.
     */
    private CallbackIface context;

    /**
     * @param numberOfParameters the number of parameters; -1 for any number
     */
    protected ChemFunction(int numberOfParameters) {
        this.numberOfParameters = numberOfParameters;
    }

    /**
     * Pops the arguments from the stack and pushes the result.
     *
     * @param s the operand stack
     * @throws ParseException if the arguments are wrong or evaluation fails
     */
    public abstract void run(Stack s) throws ParseException;

    public int getNumberOfParameters() {
        return numberOfParameters;
    }

    /**
     * Sets the number of parameters of the current call.
     *
     * @throws ParseException if the function takes another number of parameters
     */
    public void setCurNumberOfParameters(int n) throws ParseException {
        if (numberOfParameters != -1 && n != numberOfParameters) {
            throw new ParseException("Function " + getClass().getSimpleName() + " takes "
                    + numberOfParameters + " parameter(s), not " + n + ".");
        }
        curNumberOfParameters = n;
    }

    /**
     * Sets the context that callbacks go to.
     */
    public void setContext(CallbackIface context) {
        this.context = context;
    }

    /**
     * Asks the evaluation context for a value: "mol" gives the molecule,
     * "atom" the atom index if the context has one.
     *
     * @return the value, or null if there is no context or it has no such value
     */
    protected Object callback(String name, Object obj) {
        return context == null ? null : context.callback(name, obj);
    }

    /**
     * Returns a number argument as an int.
     *
     * @throws ParseException if the argument is not a number
     */
    protected static int getInt(Object p) throws ParseException {
        if (p instanceof Number) {
            return ((Number) p).intValue();
        }
        throw new ParseException("Number expected instead of " + p + ".");
    }
}
