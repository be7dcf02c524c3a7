package beldetia.jchem.regsys.search;

import beldetia.jchem.regsys.RegistrationException;
import beldetia.jchem.regsys.cmpdreg.RegisteredCompound;
import beldetia.jchem.regsys.cmpdreg.RegisteredStructure;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;

import java.sql.SQLException;

/**
 * The interface for the search and getters of the compound registration system.
 */
public interface CompoundRegistrationSearch {

    /**
     * Fetches the CD_IDs of compounds that match with the query structure, with the parameterized query options.
     */
    int[] search(String querySt, JChemSearchOptions options) throws SQLException;

    /**
     * Returns the registered compound with the given ID.
     */
    RegisteredCompound getCompound(int cid) throws RegistrationException, SQLException;

    /**
     * Returns the registered structure with the given ID.
     */
    RegisteredStructure getStructure(int structureid) throws RegistrationException, SQLException;

    /**
     * Retrieve all compounds which have the same primary structure as the given compound.
     */
    int[] getCompoundIDsWithSamePrimary(int compoundid);

    /**
     * Returns the unique identifier of the primary structure of the compound determined by cid.
     */
    int getPrimaryStructureRegistrationID(int cid) throws RegistrationException;

    /**
     * Get the accompanying structure that is determined for the compound by structureid.
     */
    int getAccompanyingStructureCode(int structureid) throws RegistrationException;

    /**
     * Returns the original structures of a compound.
     */
    Molecule[] getOriginalStructures(int compoundid);
}
