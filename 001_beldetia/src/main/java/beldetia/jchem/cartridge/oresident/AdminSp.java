package beldetia.jchem.cartridge.oresident;

import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.rmi.Admin;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;

/**
 * The class handles the Oracle stored procedures that provide interface
 * to the JChem Cartridge Server. Stored procedure calls are translated to
 * RMI calls to the corresponding JChem Cartridge Server.
 */
public class AdminSp {

    ////////////////////////////////
    // Oracle stored procedure(s) //
    ////////////////////////////////

    /**
     * Kill the JChemServer task identified by the real user and the
     * task id.
     */
    public static int killTask(long taskId) throws Exception {
        final String realUser
            = JavaStoredProcSession.instance().getRealUser();
        final String cartOwner
            = JavaStoredProcSession.instance().getJccOwner();
        // The cartridge owner passes a null selector; any other user passes their own name.
        final String userSelector
            = realUser.equals(cartOwner) ? null : realUser;

        final Admin admin = (Admin)RmiDirectory.instance().getServer("AdminServer");

        // The returned int is the AdminServer's result, passed through unchanged.
        return admin.killTask(userSelector, new Long(taskId));
    }

    /**
     * Removes all zombie tasks.
     */
    public static void removeZombies() throws Exception {
        final String realUser
            = JavaStoredProcSession.instance().getRealUser();
        final String cartOwner
            = JavaStoredProcSession.instance().getJccOwner();
        // Same selector rule as killTask.
        final String userSelector
            = realUser.equals(cartOwner) ? null : realUser;

        final Admin admin = (Admin)RmiDirectory.instance().getServer("AdminServer");

        admin.removeZombies(userSelector);
    }
}
