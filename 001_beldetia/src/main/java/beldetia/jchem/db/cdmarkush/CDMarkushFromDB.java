package beldetia.jchem.db.cdmarkush;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.struc.Molecule;

/**
 * A Markush structure read from a CD_MARKUSH record.
 */
public interface CDMarkushFromDB {

    /**
     * Whether the Markush can be searched (and enumerated).
     */
    boolean isSearchable();

    /**
     * Returns the Markush structure.
     *
     * @throws IllegalArgumentException if the data are corrupted or the
     *                                  Markush is not searchable
     */
    Molecule getMarkush() throws IllegalArgumentException;

    /**
     * Returns the supergraph of the Markush structure, the form searches use.
     *
     * @throws IllegalArgumentException if the data are corrupted or the
     *                                  Markush is not searchable
     */
    Supergraph getSupergraph() throws IllegalArgumentException;
}
