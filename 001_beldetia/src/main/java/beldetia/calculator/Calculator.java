/*
 * Calculator contract: takes a molecule, supplies a result formatter and accepts a logger.
 */
package beldetia.calculator;

import beldetia.struc.Molecule;

public interface Calculator {

    public boolean setMolecule(Molecule mol);

    public CalculatorFormatter getFormatter();

    public void setLogger(CalculatorLogger logger);

}
