package beldetia.enumeration;

import beldetia.struc.Molecule;

import java.util.Enumeration;

/**
 * Enumerates the structures a query or Markush structure stands for.
 */
public abstract class MolEnumerator implements Enumeration<Molecule> {

    public abstract boolean hasMoreElements();

    public abstract Molecule nextElement();
}
