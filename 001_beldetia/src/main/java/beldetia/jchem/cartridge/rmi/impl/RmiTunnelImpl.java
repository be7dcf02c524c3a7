/*
 * Carries out structure-table administration sent to the server as a single parameter object
 * through process. A UserInfo updates the connection manager's user info. A JcTableInfo is routed
 * by its operation code to create, regenerate, drop or list. Each of these gets a
 * ConnectionHandler from the JCartConnectionManager singleton and closes it in a finally block.
 * Any failure is turned into a RemoteException by RmiExceptionHandler.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.RmiTunnel;
import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.tunnel.JcTableInfo;
import beldetia.jchem.cartridge.tunnel.SessionInfo;
import beldetia.jchem.cartridge.tunnel.TableOpInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.interop.InteropOptions;
import beldetia.util.ConnectionHandler;
import beldetia.jchem.cartridge.oresident.util.CxOptions;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RmiTunnelImpl implements RmiTunnel {
    private static Logger logger = Logger.getLogger(RmiTunnelImpl.class.getName());

    public Object process(Object param) throws RemoteException {
        try {
            return processUc(param);
        } catch (Throwable throwable) {
            // handleError always throws, so this null return is never reached.
            RmiExceptionHandler.handleError(logger, throwable);
            return null;
        }
    }

    private Object processUc(Object obj) throws Exception {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Starting to process " + obj);
        }
        if (obj instanceof UserInfo) {
            UserInfo userInfo = (UserInfo) obj;
            setUserInfo(userInfo);
            return null; //OK
        }
        if (obj instanceof JcTableInfo) {
            JcTableInfo jcTableInfo = (JcTableInfo) obj;
            switch (jcTableInfo.operation) {
                case JcTableInfo.CREATE: // create
                    createJcTable(jcTableInfo);
                    return null;
                case JcTableInfo.REGENERATE: // regenerate
                    regenerateJcTable(jcTableInfo);
                    return null;
                case JcTableInfo.DROP: // drop
                    dropJcTable(jcTableInfo);
                    return null;
                case JcTableInfo.LIST: // list
                    return listJcTable(jcTableInfo);
                default:
                    throw new IllegalArgumentException("Invalid op code: " + jcTableInfo.operation);
            }
        }
        // A null parameter matches neither instanceof test and fails here with a
        // NullPointerException from getClass. process converts it like any other error.
        throw new IllegalArgumentException("Invalide parameter type: " + obj.getClass().getName());
    }

    public static void setUserInfo(UserInfo userInfo) throws Exception {
        getCm().changeUserInfo(userInfo);
    }

    /**
     * Retrieves a connection handler to be used in the specified {@link TableOpInfo},
     * the connection being either taken from the cache or the connecting process is
     * issued at once.
     * @jc:brief Retrieves a connection handler to be used in the specified
     *           {@link TableOpInfo}, the connection being either taken from the
     *           cache or the connecting process is issued at once.
     * @param opInfo The operation info supplying the session and the property table name.
     * @return A connection handler.
     */
    public static ConnectionHandler getConnectionHandler(TableOpInfo opInfo) throws Exception {
        SessionInfo userInfo = opInfo.getSessionInfo();
        userInfo.getUserName();
        // The manager's user info is updated only when a password is present. Otherwise the
        // handler is built from the session as the manager already knows it.
        if (userInfo.getPassword() != null) {
            setUserInfo(userInfo);
        }
        // Passes true, so the handler connects at once.
        ConnectionHandler ch = getCm().createConnectionHandler(userInfo, opInfo.getJcpropTableName(), true);
        return ch;
    }

    /**
     * Returns a connection manager instance.
     * @return The connection manager.
     */
    public static JCartConnectionManager getCm() throws Exception {
        return JCartConnectionManager.getInstance();
    }

    /**
     * Retrieves a connection handler to be used in the specified {@link JcTableInfo},
     * the connection being either taken from the cache or the connecting process is
     * issued at once.
     *
     * @param info The {@link JcTableInfo} which parameters are used during
     *             removing or adding connection.
     * @param connect The connection will automatically connect in case of true.
     * @return A connection handler.
     */
    public static ConnectionHandler getConnectionHandler(JcTableInfo info, boolean connect) throws Exception {
        SessionInfo userInfo = info.sessionInfo;
        userInfo.getUserName();
        if (userInfo.getPassword() != null) {
            setUserInfo(userInfo);
        }
        // connect chooses whether the handler connects itself. regenerateJcTable passes false and
        // connects on its own.
        ConnectionHandler ch = getCm().createConnectionHandler(userInfo, info.jcPropTableName, connect);
        return ch;
    }

    private void createJcTable(JcTableInfo jcTableInfo) throws Exception {
        // Only these two option keys are accepted by CxOptions.
        String allowedOptions[] = new String[]{
            "ctColCfg",
            "tableType"
        };
        CxOptions opts = new CxOptions(allowedOptions, jcTableInfo.options);
        Map ctColConfig = getChemTermColsCfg(opts);
        int tableType = getTableType(opts);
        ConnectionHandler ch = getConnectionHandler(jcTableInfo, true);
        try {
            if (!DatabaseProperties.propertyTableExists(ch)) {
                // Creates the property table on first use, so a new schema can take its first
                // structure table.
                DatabaseProperties.createPropertyTable(ch);
            }
            int numberOfInts = UpdateHandler.FP_DEFAULT_LENGTH_IN_INTS[tableType];
            int numberOfOnes = UpdateHandler.FP_DEFAULT_BITS_PER_PATTERN[tableType];
            int numberOfEdges = UpdateHandler.FP_DEFAULT_PATTERN_LENGTH[tableType];
            // Explicit fingerprint settings replace the per-table-type defaults. fpProps holds bit
            // length, ones per pattern and pattern length. The bit length is divided by 32 with
            // truncation, so 1024 gives 32 ints and 1000 gives 31.
            if (jcTableInfo.fpProps != null) {
                numberOfInts = jcTableInfo.fpProps[0] / 32; //bits to ints
                numberOfOnes = jcTableInfo.fpProps[1];
                numberOfEdges = jcTableInfo.fpProps[2];
            }

            StructureTableOptions tableOptions = new StructureTableOptions();
            tableOptions.name = jcTableInfo.tableName;
            tableOptions.fp_numberOfInts = numberOfInts;
            tableOptions.fp_numberOfOnes = numberOfOnes;
            tableOptions.fp_numberOfEdges = numberOfEdges;
            tableOptions.extraColumnDefinitions = jcTableInfo.colDefs;
            tableOptions.standardizerConfig = jcTableInfo.standardizerConfig;
            tableOptions.absoluteStereo = jcTableInfo.absoluteStereo;
            tableOptions.chemTermColsConfig = ctColConfig;
            tableOptions.tableType = tableType;

            UpdateHandler.createStructureTable(ch, tableOptions);

            // Commits only after the structure table has been created. close in the finally block
            // runs whether or not this point is reached.
            ch.getConnection().commit();
        } finally {
            ch.close();
        }
    }

    public static int getTableType(CxOptions opts) {
        String optionName = "tableType";
        String ttString = opts.getStringValue(optionName);
        // An absent option gives type 0. Integer.MAX_VALUE is treated as an unrecognized name and
        // reported as a bad option value.
        int tableType = tableTypeStringToInt(ttString);
        if (tableType != Integer.MAX_VALUE) {
            return tableType;
        }
        CxOptions.throwBadOptionValueException(ttString.toCharArray(), optionName);
        return -1;
    }

    public static int tableTypeStringToInt(String ttString) {
        if (ttString == null) {
            return 0;
        }
        return InteropOptions.tableTypeStringToInt(ttString);
    }

    public static Map getChemTermColsCfg(CxOptions opts) {
        String optionName = "ctColCfg";
        // Parses "a=x;b=y" into {A=x, B=y}. Keys are upper-cased and values kept as written.
        String ctColCfgString = opts.getStringValue(optionName);
        if (ctColCfgString == null) {
            return null;
        }
        Map map = new HashMap();
        StringTokenizer tokenizer = new StringTokenizer(ctColCfgString, ";");
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            // Splits at the first '=', so "c=1=2" maps C to "1=2". StringTokenizer skips empty
            // tokens, and a repeated key keeps its last value.
            int eqsPos = token.indexOf('=');
            if (eqsPos == -1) {
                throw new IllegalArgumentException("Invalid format for " + optionName + ": " + token);
            }
            map.put(token.substring(0, eqsPos).toUpperCase(), token.substring(eqsPos + 1));
        }
        return map;
    }

    public void regenerateJcTable(JcTableInfo jcTableInfo) throws Exception {
        ConnectionHandler ch = getConnectionHandler(jcTableInfo, false);
        // Connects before the try, so close runs only after a connection exists. A standardizer
        // config, when present, also turns on standardization for the recalculation.
        ch.connect();
        try {
            UpdateHandler.recalculateTable(ch, jcTableInfo.tableName, jcTableInfo.standardizerConfig != null,
                    jcTableInfo.standardizerConfig, null, null, null);
        } finally {
            ch.close();
        }
    }

    private void dropJcTable(JcTableInfo jcTableInfo) throws Exception {
        ConnectionHandler ch = getConnectionHandler(jcTableInfo, true);
        try {
            UpdateHandler.dropStructureTable(ch, jcTableInfo.tableName);
        } finally {
            ch.close();
        }
    }

    private String listJcTable(JcTableInfo jcTableInfo) throws Exception {
        ConnectionHandler ch = getConnectionHandler(jcTableInfo, true);
        try {
            StringBuffer b = new StringBuffer();
            DatabaseProperties dbProps = new DatabaseProperties(ch);
            Vector v = dbProps.getStructureTableNames();
            Iterator iter = v.iterator();
            while (iter.hasNext()) {
                String tableName = (String) iter.next();
                // The separator follows every name, including the last. With no tables the result
                // is an empty string.
                b.append(tableName).append("{sep}");
            }
            return b.toString();
        } finally {
            ch.close();
        }
    }

    public void purgeConnectionCache(String userName) throws RemoteException {
        try {
            // Any failure here is rethrown as a RemoteException by handleError.
            JCartConnectionManager.getInstance().purgeCache(userName);
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
        }
    }
}
