/*
 * Interactive command-line tool that gives a database user access to one JChem index. The
 * constructor prompts for connection settings, the JChem owner and its role, the index owner and
 * the index user, then connects as the index owner to choose one of its JC_IDXTYPE indexes. main
 * queues grant statements per login in sqlMap, two for the JChem owner and one for the index
 * owner, prints them and, if confirmed, runs each login's list on its own connection. An optional
 * test then connects as the index user, passes its password to use_password and runs a jc_compare
 * count query. The constructor must finish before the grant methods, because idxName and all
 * prompted values come from it.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.install.params.ConfigurationParameter;
import beldetia.jchem.cartridge.install.params.InstallParameters;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IndexUserConfig {
    
    private static final Logger logger = Logger.getLogger(IndexUserConfig.class.getName());

    /**
     * Handles every prompt, both parameter values and the yes/no questions.
     */
    private JccConfigUtilCmdLine cmdLine = new JccConfigUtilCmdLine();
    
    private InstallParameters iparams = new InstallParameters();
    
    private ConfigurationParameter idxOwner = ConfigurationParameter.create("idx.owner", "The owner of the index", "The owner of the index", null, null);

    private ConfigurationParameter idxOwnerPassword = ConfigurationParameter.create("idx.owner.password", true, "The password of the index owner", "The password of the index owner", null, null);

    private ConfigurationParameter idxUser = ConfigurationParameter.create("idx.user", "The user of the index", "The user of the index", null, null);

    /**
     * Set once by getIdxName during construction and used in the per-index grant, the permission
     * prompts and the test query.
     */
    private String idxName;

    /**
     * Maps a login to the statements to run as that login, in the order they were added; the order
     * of logins comes from getLoginsToExecuteWith, not from this HashMap.
     */
    private Map<String, List<String>> sqlMap = new HashMap<String, List<String>>();

    public IndexUserConfig() throws Exception {
        
        // The array order is the prompt order; the connection settings and index owner credentials
        // have to be filled before getIdxName opens a connection with them.
        ConfigurationParameter[] params = new ConfigurationParameter[] {
            iparams.oracleHost,
            iparams.oracleListenerPort,
            iparams.oracleInstanceName,
            iparams.jccOwnerLogin,
            iparams.jccOwnerPassword,
            iparams.basicJccRole,
            idxOwner,
            idxOwnerPassword,
            idxUser,
        };
        
        for (ConfigurationParameter p : params) {
            cmdLine.promptForInput(p);
        }
        
        getIdxName();
    }

    private void grantDirectPrivilegesToIndexOwner() throws IOException, NumberFormatException, ClassNotFoundException, SQLException {
        // Queued under the JChem owner's login, so the unqualified package name is looked up in
        // that login's session.
        String sql = "call privman_pkg.grants_on_jcobjs('" + iparams.jccOwnerLogin.getUserInput() + "', '" + idxOwner.getUserInput() + "')";
        addToMap(iparams.jccOwnerLogin.getUserInput(), sql);
    }

    private void grantBasicJccRoleToIndexUser() throws SQLException, NumberFormatException, ClassNotFoundException {
        // For example, role R and user U give "grant R to U", run as the JChem owner.
        String sql = "grant " + iparams.basicJccRole.getUserInput() + " to " + idxUser.getUserInput();
        addToMap(iparams.jccOwnerLogin.getUserInput(), sql);
    }

    private void grantIdxPrivilegeToIndexUser() throws SQLException, NumberFormatException, ClassNotFoundException, IOException {
        String privFlags = getPrivFlags();
        // Run as the index owner, with the package qualified by the JChem owner schema; the flags
        // come in as bare numbers, such as "1, 0, 0, 1".
        String sql = "call " + iparams.jccOwnerLogin.getUserInput() + ".privman_pkg.grants_on_jcidx('" + idxUser.getUserInput() + "', '" + idxOwner.getUserInput() + "', '" + idxName + "', " + privFlags + ")";
        addToMap(idxOwner.getUserInput(), sql);
    }

    private void getIdxName() throws IOException, SQLException, NumberFormatException, ClassNotFoundException {
        Connection conn = JccConfigUtilCmdLine.createConnection(iparams, idxOwner.getUserInput(), idxOwnerPassword.getUserInput());
        try {
            List<String> jccIndices = getUserJccIndices(conn);
            // The first index is offered as the default; get(0) always has an element because
            // getUserJccIndices throws on an empty list.
            ConfigurationParameter idxNameParam = ConfigurationParameter.create("idx.name", "The name of the index", "The name of the index", jccIndices, jccIndices.get(0));
            cmdLine.promptForInput(idxNameParam);
            idxName = idxNameParam.getUserInput();
        } finally {
            conn.close();
        }
    }
    
    private List<String> getUserJccIndices(Connection conn) throws SQLException {
        
        List<String> l = new ArrayList<String>();
        
        // user_indexes only lists indexes owned by the connected login, which here is the index
        // owner.
        String sql = "select index_name from user_indexes where ityp_name = 'JC_IDXTYPE'";
        Statement stmt = conn.createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sql);
            while(rs.next()) {
                l.add(rs.getString(1));
            }
        } finally {
            stmt.close();
        }
        
        if (l.size() == 0) {
            // An owner without JChem indexes stops configuration here, before anything is queued.
            throw new IllegalArgumentException(idxOwner.getUserInput() + " has no JChem index");
        }
        
        return l;
    }

    private String getPrivFlags() throws IOException {
        StringBuilder sb = new StringBuilder();
        // The array order fixes each flag's position as search, insert, update, delete; every
        // prompt defaults to no, so yes to search and delete only gives "1, 0, 0, 1".
        final String[] privTypes = new String[] {"search", "insert", "update", "delete"};
        for (String p : privTypes) {
            boolean give = cmdLine.promptForYesNo("Give " + p + " permission to " + idxUser.getUserInput() + " on " + idxName, false);
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(give ? "1" : "0");
        }
        return sb.toString();
    }

    private void addToMap(String login, String sql) {
        // Creates a login's list on first use, so later statements for that login append in call
        // order.
        List<String> l = sqlMap.get(login);
        if (l == null) {
            l = new ArrayList<String>();
            sqlMap.put(login, l);
        }
        l.add(sql);
    }

    private void listSqls() {
        String[] logins = getLoginsToExecuteWith();
        // Prints the JChem owner's statements first, then the index owner's, matching the
        // execution order in executeSqls.
        for (int idx=0; idx<logins.length; idx++) {
            List<String> sqls = sqlMap.get(logins[idx]);
            System.out.println("-- ---- SQLs to execute as " + logins[idx] + ":");
            for (String sql : sqls) {
                System.out.println(sql);
            }
        }
    }

    private boolean executeSqls() throws NumberFormatException, ClassNotFoundException, SQLException, IOException {
        ConfigurationParameter wantToExec = ConfigurationParameter.createYesNo("Do you want to execute the SQL statements", true);
        // Defaults to yes; when declined, nothing reaches the database and false keeps main from
        // running the test.
        if (cmdLine.promptForYesNo(wantToExec)) {
            String[] logins = getLoginsToExecuteWith();
            String[] passwords = getPasswordsToExecuteWith();
            // Logins and passwords are parallel arrays, so index i pairs a login with its own
            // password.
            for (int idx=0; idx<logins.length; idx++) {
                executeAs(logins[idx], passwords[idx]);
            }
            return true;
        }
        return false;
    }

    private void executeAs(String login, String password) throws NumberFormatException, ClassNotFoundException, SQLException {
        List<String> sqls = sqlMap.get(login);
        Connection conn = JccConfigUtilCmdLine.createConnection(iparams, login, password);
        try {
            String sql = null;
            Statement stmt = conn.createStatement();
            try {
                for (String s : sqls) {
                    // The current statement is kept outside the loop so the log can name the one
                    // that failed; statements after it are not run.
                    sql = s;
                    stmt.execute(sql);
                }
            } catch (SQLException sqlException) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe("Error while executing `" + sql + "` as " + login);
                }
                throw sqlException;
            } finally {
                stmt.close();
            }
        } finally {
            conn.close();
        }
    }

    private String[] getLoginsToExecuteWith() {
        return new String[] {
            iparams.jccOwnerLogin.getUserInput(),
            idxOwner.getUserInput(),
        };
    }

    private String[] getPasswordsToExecuteWith() {
        return new String[] {
            iparams.jccOwnerPassword.getUserInput(),
            idxOwnerPassword.getUserInput(),
        };
    }

    private void test() throws Exception {
        
        String[] testSqls = getTestSqls();
        
        System.out.println("");
        System.out.println("The following SQL statements will be used to test the new configuration:");
        for (String sql : testSqls) {
            System.out.println(sql);
        }
        
        if (cmdLine.promptForYesNo("Do you want to execute the test? (The password of the newly configured index user will be required.)", true)) {
            ConfigurationParameter p = ConfigurationParameter.create("idxUser.pwd", true, "Password of the newly configured index user", "Password of the newly configured index user", null, null);
            JccConfigUtilCmdLine.promptForPassword(p);
            execTest(p.getUserInput(), testSqls);
        }
    }

    private void execTest(String idxUserPassword, String[] testSqls) throws SQLException, NumberFormatException, ClassNotFoundException  {

        // Connects as the index user with the password just entered, which checks both the login
        // and the new grants.
        Connection conn = JccConfigUtilCmdLine.createConnection(iparams, idxUser.getUserInput(), idxUserPassword);
        try {
            // The JChem owner schema is set on this session before any test statement runs.
            setJccOwnerSchema(conn);
            
            // Element 0 is the use_password call with one bind marker; the password is bound as a
            // parameter rather than written into the SQL text.
            String pwdSql = testSqls[0];
            PreparedStatement pstmt = conn.prepareStatement(pwdSql);
            try {
                pstmt.setString(1, idxUserPassword);
                pstmt.execute();
            } finally {
                pstmt.close();
            }
            
            Statement stmt = conn.createStatement();
            try {
                // The remaining statements are queries whose results are read and discarded; the
                // test passes when none of them throws.
                for (int ix=1; ix<testSqls.length; ix++) {
                    String sql = testSqls[ix];
                    ResultSet rs = stmt.executeQuery(sql);
                    while(rs.next()) {
                        rs.getInt(1);
                    }
                }
            } finally {
                stmt.close();
            }
        } finally {
            conn.close();
        }
    }

    private void setJccOwnerSchema(Connection conn) throws SQLException {

        String jccOwner = iparams.jccOwnerLogin.getUserInput();

        Statement stmt = conn.createStatement();
        try {
            String sql = "call " + jccOwner + ".jchem_core_pkg.set_jccowner_schema('" + jccOwner + "')";
            stmt.execute(sql);
        } finally {
            stmt.close();
        }
    }

    private String[] getTestSqls() throws Exception {

        Connection conn = JccConfigUtilCmdLine.createConnection(iparams, idxOwner.getUserInput(), idxOwnerPassword.getUserInput());
        try {
            
            String jccOwner = iparams.jccOwnerLogin.getUserInput();
            
            DbSession dbSession = new ClientSideSession(conn, jccOwner);
            // Both parts are upper-cased before the lookup; for example, owner "abc" and index
            // "idx1" give "ABC.IDX1".
            String idxQName = idxOwner.getUserInput().toUpperCase() + "." + idxName.toUpperCase();
            JCartIndexDescriptor idxDesc = JCartIndexDescriptor.get(dbSession, idxQName);
            
            // Counts base-table rows whose indexed column matches a fixed structure query through
            // the JChem owner's jc_compare with option 't:s'.
            String searchSql = "select count(*) from " + 
                    idxDesc.getBaseTableSchema() + "." + idxDesc.getBaseTableName() + " where " +
                    jccOwner + ".jc_compare(" + idxDesc.getColName() + ", 'CN1CC[C@@]23[C@H]4OC5=C2C(C[C@@H]1[C@@H]3C=C[C@@H]4O)=CC=C5O', 't:s') = 1";
            
            // The order matters: execTest treats element 0 as the bind-parameter call and runs the
            // rest as queries.
            return new String[] {"call " + jccOwner + ".jchem_core_pkg.use_password(?)", searchSql};
            
        } finally {
            conn.close();
        }
    }

    public static void main(String[] args) {
        try {
            IndexUserConfig iuc = new IndexUserConfig();
            
            // The call order decides the order of statements within each login's list, and so the
            // order in which they run.
            iuc.grantDirectPrivilegesToIndexOwner();
            iuc.grantBasicJccRoleToIndexUser();
            iuc.grantIdxPrivilegeToIndexUser();
            
            System.out.println("");
            iuc.listSqls();
            if (iuc.executeSqls()) {
                
                System.out.println("");
                System.out.println("Configuration done");
                System.out.println("");
                
                iuc.test();

                System.out.println("");
                System.out.println("Test successful");
            }
            
        } catch (Throwable throwable) {
            // Any failure, including a declined or failed step inside a call, is logged and ends
            // the process with exit code 1.
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, throwable.getMessage(), throwable);
            }
            System.exit(1);
        }
    }    
}
