package beldetia.jchem.cartridge.servlets.indexing;

import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.oresident.JccConfigConstants;
import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.db.CacheRegistrationUtil;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps track of the structure cache ids of the JChem Servers serving a
 * cartridge installation. The ids are listed, separated by
 * {@value JccConfigConstants#STRUCTURE_CACHEID_LISTSEP}, in the master property
 * {@value JccConfigConstants#STRUCTURE_CACHEID_KEY} of the cartridge owner, and
 * are registered as permanent caches with the JChem property tables of the
 * structure tables the cartridge indexes.
 */
public class CacheIdManagement implements JccConfigConstants {

    private static final Logger logger = Logger.getLogger(CacheIdManagement.class.getName());

    /**
     * The structure cache id of this JChem Server.
     */
    public String getMyCacheId() {
        return CacheRegistrationUtil.getCacheID();
    }

    public ArrayList<String> getAllJccCacheIds(UserInfo userInfo, String jccOwner) throws Exception {
        Connection conn = JCartConnectionManager.getInstance().getConnection(userInfo);
        try {
            return getAllJccCacheIds(conn, jccOwner);
        } finally {
            conn.close();
        }
    }

    /**
     * The cache ids registered for the cartridge installation of the owner.
     */
    public ArrayList<String> getAllJccCacheIds(Connection conn, String jccOwner) throws SQLException {
        ArrayList<String> ids = new ArrayList<String>();
        String list = new JcMetaDataFunctions(new ClientSideSession(conn, jccOwner))
                .getMasterProperty(jccOwner, STRUCTURE_CACHEID_KEY);
        if (list != null) {
            StringTokenizer st = new StringTokenizer(list, STRUCTURE_CACHEID_LISTSEP);
            while (st.hasMoreTokens()) {
                String id = st.nextToken().trim();
                if (id.length() > 0 && !ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /**
     * Registers a cache id for the cartridge installation of the owner, in
     * place of oldId when that is given.
     */
    public void registerCacheIdForJcc(Connection conn, String jccOwner, String newId, String oldId)
            throws SQLException {
        ArrayList<String> ids = getAllJccCacheIds(conn, jccOwner);
        if (oldId != null) {
            ids.remove(oldId);
        }
        if (!ids.contains(newId)) {
            ids.add(newId);
        }
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            if (sb.length() > 0) {
                sb.append(STRUCTURE_CACHEID_LISTSEP);
            }
            sb.append(id);
        }
        new JcMetaDataFunctions(new ClientSideSession(conn, jccOwner))
                .setMasterProperty(jccOwner, STRUCTURE_CACHEID_KEY, sb.toString());
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Cache ids of " + jccOwner + ": " + sb);
        }
    }

    public void registerCacheIdsForJcb(UserInfo userInfo, String jccOwner, String jcptName) throws Exception {
        ConnectionHandler ch = JCartConnectionManager.getInstance().createConnectionHandler(userInfo, jcptName, true);
        try {
            registerCacheIdsForJcb(ch, jccOwner, jcptName);
            ch.getConnection().commit();
        } finally {
            ch.close();
        }
    }

    /**
     * Registers every cache id of the cartridge installation as a permanent
     * cache with the JChem property table, so that the structure tables it
     * describes keep the caches of the JChem Servers up to date.
     */
    public void registerCacheIdsForJcb(ConnectionHandler ch, String jccOwner, String jcptName) throws SQLException {
        // the handler keeps its login, so the registration can commit on a connection of its own
        ch.setPropertyTable(jcptName);
        String myCacheId = CacheRegistrationUtil.getCacheID();
        boolean permanent = CacheRegistrationUtil.isPermanent();
        try {
            CacheRegistrationUtil cru = new CacheRegistrationUtil(ch);
            for (String id : getAllJccCacheIds(ch.getConnection(), jccOwner)) {
                if (!cru.isCacheIDRegistered(id)) {
                    cru.registerPermanentCache(id);
                }
            }
        } finally {
            // registering changes the id of this server's own cache: restore it
            if (permanent) {
                CacheRegistrationUtil.setPermanentCacheID(myCacheId);
            }
        }
    }
}
