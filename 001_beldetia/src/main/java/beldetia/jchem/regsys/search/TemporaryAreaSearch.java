/*
 * Both lookups, of a temporary compound by cid and of a temporary structure by structureid, ignore
 * their ID and return null for every input, so callers must handle a null result.
 */
package beldetia.jchem.regsys.search;

import beldetia.jchem.regsys.RegistrationException;
import beldetia.jchem.regsys.cmpdreg.TemporaryRegisteredCompound;
import beldetia.jchem.regsys.cmpdreg.TemporaryRegisteredStructure;

import java.sql.SQLException;

public class TemporaryAreaSearch {

    public TemporaryRegisteredCompound getTemporaryCompound(int cid) throws RegistrationException, SQLException {
        return null;
    }

    public TemporaryRegisteredStructure getTemporaryStructure(int structureid) throws RegistrationException, SQLException {
        return null;
    }
}
