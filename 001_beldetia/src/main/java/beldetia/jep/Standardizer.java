package beldetia.jep;

import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;

/**
 * A standardizer that Chemical Terms functions apply to their query molecules
 * (see {@link MatchFunction#setStandardizer(Standardizer)}).
 */
public interface Standardizer {

    /**
     * Standardizes the molecule in place.
     *
     * @param mol the molecule
     * @return the standardized molecule
     * @throws SearchException if an action fails
     */
    Molecule standardize(Molecule mol) throws SearchException;
}
