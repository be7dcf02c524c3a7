/*
 * An expression function that runs structure checkers on a molecule and applies their fixes. It
 * pops its arguments off the operand stack, taking a string as the checker configuration and a
 * molecule as the input. It runs the checkers configured by that string, calls fix for each result
 * they report, and pushes the input molecule object back.
 */
package beldetia.jep.function;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.BasicCheckerRunner;
import beldetia.checkers.runner.CheckerRunner;
import beldetia.checkers.runner.configuration.reader.ActionStringBasedConfigurationReader;
import beldetia.jep.ChemFunction;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import java.util.List;
import java.util.Stack;

public class Fix extends ChemFunction {

    public Fix() {
        super(-1);
    }

    @Override
    public void run(Stack s) throws ParseException {
        Molecule mol = null;
        String config = null;

        // Arguments are popped last-first. If two strings or two molecules are passed, the earlier
        // argument wins because it is assigned last. Any other argument type aborts with a
        // ParseException.
        for (int i = curNumberOfParameters - 1; i >= 0; --i) {
            Object p = s.pop();
            if (p instanceof String) {
                config = (String) p;
            } else if (p instanceof Molecule) {
                mol = (Molecule) p;
            } else {
                throw new ParseException("Illegal argument: " + p);
            }
        }

        // Without a molecule argument, the molecule comes from the "mol" callback.
        if (mol == null) {
            mol = (Molecule) callback("mol", null);
            if (mol == null) {
                throw new ParseException("No input molecule.");
            }
        }

        // config is still null here when no string argument was passed.
        final CheckerRunner runner = new BasicCheckerRunner(new ActionStringBasedConfigurationReader(config));
        runner.setMolecule(mol);
        final List<StructureCheckerResult> results = runner.checkAndWait();
        if (results.size() > 0) {
            for (StructureCheckerResult structureCheckerResult : results) {
                runner.fix(structureCheckerResult);
            }
        }
        s.push(mol);
    }
}
