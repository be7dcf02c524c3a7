/*
 * Installs the cartridge into an Oracle database through two Schema wrappers: an optional DBA
 * schema and the schema of the cartridge owner. install() runs a fixed sequence. It connects, and
 * creates the owner through the DBA if the owner's first login is refused. It then sets up the
 * basic role, checks the JChem server over RMI, loads the jar and the PL/SQL scripts, verifies the
 * result, registers the RMI locator and cache id, and checks the reported version. Finally it
 * creates public synonyms and grants basic privileges. Without a DBA schema, synonym creation is
 * not run; instead a message is added to tasksLeftForUser for the user.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.install.params.InstallParameters;
import beldetia.jchem.cartridge.install.schema.PlSqlLoader;
import beldetia.jchem.cartridge.install.schema.Schema;
import beldetia.jchem.cartridge.servlets.indexing.CacheIdManagement;
import beldetia.jchem.version.VersionInfo;

import java.io.File;
import java.io.IOException;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the heart of installation of Oracle Cartridge
 */
public class Installer {

    /**
     * Logger for this class
     */
    public static final Logger logger =
        Logger.getLogger(Installer.class.getName());
    /**
     * Prepared copy of JCHEM_CART.SQL (with the owner name filled in),
     * which is the script actually loaded by Installer.
     */
    public static final String HACKED_JCHEM_CART_SQL_FILE =
        "jchem_cart.sql_i";
    /**
     * PL/SQL scripts except of JCHEM_CART.SQL, which is handled separately
     */
    public static final String[] OTHER_PLSQL_SCRIPTS = {
        "jchem_util.sql",
        "jchem_opti.sql", 
        "idx_analyse.sql",
        "privman.sql"
    };

    /**
     * List of user tasks left.
     */
    protected ArrayList<String> tasksLeftForUser = new ArrayList<String>();

    /**
     * Parameters set once by the constructor and read by almost every install step.
     */
    protected InstallParameters ip;
    /**
     * used to define public synonyms and maybe others
     */
    protected Schema dbaSchema;
    /**
     * Schema of the cartridge owner; the jar, the PL/SQL scripts, property calls and the version
     * test all run through it.
     */
    public Schema jcartOwnerSchema;


    /**
     * dbaSchema stays null when the DBA login has no input or is "!"; hasDba() is then false, so a
     * refused owner login is rethrown and synonym creation is left to the user.
     */
    public Installer(InstallParameters ip) {
        this.ip = ip;
        // create Schema wrappers
        if (ip.dbaLogin.hasUserInput() &&
                !ip.dbaLogin.getUserInput().equals("!"))
            this.dbaSchema = 
                InstallUtil.createSchema(ip, ip.dbaLogin, ip.dbaPassword, true);
        // The owner schema is always created, but no connection is opened here; install() connects
        // it.
        this.jcartOwnerSchema = 
            InstallUtil.createSchema(ip, ip.jccOwnerLogin, ip.jccOwnerPassword,
                    false);
    }

    /**
     * Install using parameters set with the constructor
     */
    public void install() throws Exception {
        // The DBA connects first so that it is ready to create the owner if the owner's login is
        // refused.
        if (hasDba()) {
            dbaSchema.connect();
        }

        // Only ORA-01017 with a DBA present leads to creating the owner; any other SQLException,
        // or 1017 without a DBA, is rethrown and stops the install.
        try {
            // try to connect with the JCartOwner anyway
            jcartOwnerSchema.connect();
        } catch (SQLException e) {
            // ORA-01017: invalid username/password; logon denied
            if (e.getErrorCode() == 1017 && hasDba()) {
                logger.log(Level.FINE,
                        "First attempt to connect to "+jcartOwnerSchema.getUsername()+" failed.", 
                        e);
                // Creates the user and connects again; a failure of this second connect
                // propagates.
                setupConnectJCartOwnerSchema();
            } else {
                throw e;
            }
        }

        // configure basic role with DBA
        if (dbaSchema != null && ip.basicJccRole.getUserInput() != null) {
            // Runs only when both a DBA schema and a basic role input exist.
            dbaSchema.executeSqls(ip.stmtsToSetupBasicJccRoleAsDba());
        }

        // The server is checked before anything is loaded into the database.
        patientlyCheckJChemServer();

        loadJCartJar();

        // The prepared jchem_cart script is loaded first, then the other scripts in array order.
        this.loadCorePlSql(jcartOwnerSchema);
        
        this.loadOtherPlSql(jcartOwnerSchema);

        jcartOwnerSchema.buildFromDatabase();
        jcartOwnerSchema.verifyBasedOn(jcartOwnerSchema);

        // Calls jc_set_default_property, which the loaded scripts define, so this call must follow
        // the loading steps.
        jcartOwnerSchema.executeSql("call jc_set_default_property('dummy', 'dummy')");
        registerRmiLocator();
        registerCacheId();

        // Runs after registration, so the test sees the stored RMI locator.
        test();

        createPublicSynonyms();

        // give basic privileges, if needed
        grantBasicJccPrivilegesByJCartOwner(ip.basicJccRole.getUserInput());
    }

    /**
     * Tries the "host:port" locator up to 3 times. Only NoSuchObjectException and
     * NotBoundException are retried; any other exception propagates at once. Each failed try
     * sleeps 1000 ms, including the third, so three failures take about 3 s before the last
     * exception is thrown.
     */
    private void patientlyCheckJChemServer()
            throws Exception {
        final int maxTryCount = 3;
        final long sleepTime = 1000;   // in ms
        Exception checkFailed = null;

        for (int count=0; count<maxTryCount; count++) {
            try {
                InstallUtil.checkJChemServer(
                        ip.jchemServerHost.getUserInput() +
                        ":" +
                        ip.jchemServerPort.getUserInput());
                // Clears an earlier failure so that a later success does not throw it.
                checkFailed = null;
                break;
            } catch (NoSuchObjectException e) {
                checkFailed = e;
            } catch (NotBoundException e) {
                checkFailed = e;
            }
            Thread.sleep(sleepTime);
        }
        if (checkFailed != null)
            throw checkFailed;
    }

    /**
     * Loads JChem PL/SQL package into database
     */
    protected void loadCorePlSql(Schema schema) throws Exception {
        // Writes a copy of <jchemHome>/cartridge/jchem_cart.sql with the owner name filled in,
        // upper-cased, as jchem_cart.sql_i, and loads that copy. The name comes from
        // jcartOwnerSchema, not from the schema argument.
        File cartHomeDir =
            new File(ip.jchemHome, "cartridge");
        File hackedJChemCartFile =
            new File(cartHomeDir, HACKED_JCHEM_CART_SQL_FILE);

        ChUrl.prepareSqlScript(jcartOwnerSchema.getUsername().toUpperCase(),
                               new File(cartHomeDir, "jchem_cart.sql"),
                               hackedJChemCartFile);
        loadPlSql(schema, hackedJChemCartFile.getCanonicalPath());
    }

    /**
     * Loads all PL/SQL packages,
     * except of core JChem package, into database
     */
    protected void loadOtherPlSql(Schema schema)
            throws IOException, InterruptedException, Exception {
        File cartHomeDir =
            new File(ip.jchemHome, "cartridge");
        // Each path is <jchemHome>/cartridge/<name>; the first script that fails throws and the
        // remaining scripts are not loaded.
        for (String scriptName : OTHER_PLSQL_SCRIPTS) {
            String scriptPath =
                cartHomeDir.getCanonicalPath() + File.separator +
                scriptName;
            loadPlSql(schema, scriptPath);
        }
    }

    private void loadPlSql(Schema schema, String plSqlFile)
            throws IOException, InterruptedException, Exception {
        // Connects again before each script, so every loader gets a connection.
        schema.connect();
        if (ip.useSqlPlus()) {
            loadPlSqlWithSqlPlus(schema, plSqlFile);
        }
        else {
            loadPlSqlWithInternalLoader(schema, plSqlFile);
        }
    }

    private void loadPlSqlWithInternalLoader(Schema schema, String plSqlFile)
            throws Exception {
        PlSqlLoader loader = new PlSqlLoader(schema.getConnection());
        loader.load(plSqlFile);
    }

    private void loadPlSqlWithSqlPlus(Schema schema, String plSqlFile)
            throws IOException, InterruptedException, SQLException {
        InstallUtil.loadPlSql(
                ip.oracleHome.getUserInput(),
                ip.tnsName.getUserInput(),
                schema.getUsername(),
                schema.getPassword(),
                plSqlFile);
        // After SQL*Plus runs, checks the owner's objects of every name ("%") for compile errors
        // and prefixes any error message with the script path.
        try {
            PlSqlLoader.checkErrors(schema.getConnection(),
                                    schema.getUsername(),
                                    "%", null);
        } catch (SQLException e) {
            // add file name to exception message
            throw new SQLException(plSqlFile + ": " + e.getMessage());
        }
    }

    private void loadJCartJar() throws IOException, InterruptedException, SQLException {
        loadJCartIntoOracle(jcartOwnerSchema);
    }

    protected void loadJCartIntoOracle(Schema jcartOwnerSchema)
                    throws IOException, InterruptedException, SQLException {
        // The jar is <jchemHome>/cartridge/jcart.jar; ip.useLoadjava() is passed on to choose how
        // InstallUtil loads it.
        String jarfile =
            ip.jchemHome + File.separator + "cartridge" + File.separator + "jcart.jar";
        InstallUtil.loadJarFileIntoOracle(
                ip.oracleHome.getUserInput(),
                jarfile,
                jcartOwnerSchema,
                ip.useLoadjava());
    }

    private void registerRmiLocator() throws SQLException {
        // Stored as master property rmi.server.1; for example, host "dbhost" and port "1099" give
        // the value 'dbhost:1099'.
        String rmiLocator = ip.jchemServerHost.getUserInput() + ":" +
                            ip.jchemServerPort.getUserInput();
        String sql =
            "call jchem_core_pkg.set_master_property(null, 'rmi.server.1', '" +
            rmiLocator + "')";
        jcartOwnerSchema.executeSql(sql);
    }

    protected void registerCacheId() throws Exception {
        // Registers the structure cache id for the owner login over the owner's connection.
        CacheIdManagement cacheIdManagement = new CacheIdManagement();
        cacheIdManagement.registerCacheIdForJcc(
                                    jcartOwnerSchema.getConnection(),
                                    ip.jccOwnerLogin.getUserInput(),
                                    ip.structureCacheId.getUserInput(),
                                    null);
    }

    private boolean hasDba() {
        return dbaSchema != null;
    }

    /**
     * It is run in case of invalid username/password
     */
    private void setupConnectJCartOwnerSchema()
            throws SQLException {
        // Runs as DBA: creates the user, grants its privileges, then reconnects the owner schema.
        if (logger.isLoggable(Level.INFO))
            logger.info("Setting up schema " + jcartOwnerSchema.getUsername());

        dbaSchema.executeSqls(getStmtsToSetupJCartOwnerSchema());
        jcartOwnerSchema.connect();
    }

    private List<String> getStmtsToSetupJCartOwnerSchema()
            throws SQLException {
        return getStmtsToSetupJCartOwnerSchema(jcartOwnerSchema, true);
    }

    /**
     * Builds one create user statement and one grant for each entry of JCHEM_OWNER_PRIVILEGES, so
     * 3 privileges give 4 statements, followed by Java permission grants when withJavaPermissions
     * is true. The grants use trimSYSLogin on the name; create user uses the name as given.
     */
    protected List<String> getStmtsToSetupJCartOwnerSchema(Schema jcartOwnerSchema,
            boolean withJavaPermissions) {
        List<String> sqlList = new ArrayList<String>();

        // create user + grant privileges
        sqlList.add("create user " + jcartOwnerSchema.getUsername() +
                " identified by " + jcartOwnerSchema.getPassword());
        for (int index=0; index<InstallParameters.JCHEM_OWNER_PRIVILEGES.length; index++) {
            String priv = InstallParameters.JCHEM_OWNER_PRIVILEGES[index];
            sqlList.add("grant " + priv +
                    " to " + InstallUtil.trimSYSLogin(jcartOwnerSchema.getUsername()));
        }

        // add grants to jchem
        if (withJavaPermissions) {
            for (String sql : InstallUtil.getJavaPermGrantStmts(
                    jcartOwnerSchema.getUsername(),
                    ip.jchemServerHost.getUserInput(),
                    ip.jchemServerPort.getUserInput(),
                    ip.databaseVersion)) {
                sqlList.add(sql);
            }
        }

        return sqlList;
    }

    private void test() throws SQLException {
        if (logger.isLoggable(Level.INFO))
            logger.info("Testing with user " + jcartOwnerSchema.getUsername() + "...");

        ArrayList<String> lines = new ArrayList<String>();

        // use_password is called before getenvironment, on the same owner connection.
        jcartOwnerSchema.executeSql(
            "call jchem_core_pkg.use_password('" + jcartOwnerSchema.getPassword() + "')");

        String sql = "select jchem_core_pkg.getenvironment from dual";
        // getenvironment returns its lines concatenated to a single string
        Statement stmt = jcartOwnerSchema.getConnection().createStatement();
        try {
            // Every row is collected, but only the first is parsed; if the query returns no rows,
            // lines.get(0) throws IndexOutOfBoundsException.
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {
                lines.add(rs.getString(1));
            }
        } finally {
            stmt.close();
        }

        String versionPrefix = "JChem version: ";
        String versionInfo = lines.get(0);
        // The first row holds all environment lines joined by newlines; each line is checked for
        // the version prefix.
        StringTokenizer tokenizer = new StringTokenizer(versionInfo, "\n");
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if (token.startsWith(versionPrefix)) {
                // For the line "JChem version: X ", pvalue is "X", which must equal
                // VersionInfo.JCHEM_VERSION exactly.
                String pvalue = token.substring(versionPrefix.length()).trim();
                if (pvalue.equals(VersionInfo.JCHEM_VERSION)) {
                    if (logger.isLoggable(Level.INFO))
                        logger.info("Test OK!");
                }
                else {
                    throw new RuntimeException(
                            "Version mismatch: " + sql + " returned '" +
                            pvalue + "'; expected '" + VersionInfo.JCHEM_VERSION +
                            "'");
                }
                // Only the first line with the version prefix is checked; later matching lines are
                // ignored.
                return;
            }
        }
        // Reached when no line starts with the version prefix.
        throw new RuntimeException(sql + " returned no JChem version info");
    }

    protected void createPublicSynonyms() throws SQLException {
        // Both calls run procedures from privman_pkg in the owner's schema, with the owner name as
        // argument; old synonyms are dropped before new ones are created.
        String dropSql =
                "call " + jcartOwnerSchema.getUsername() + "." +
                "privman_pkg.drop_public_syns_for_jcobjs('" +
                                    jcartOwnerSchema.getUsername() + "')";
        String createSql =
                "call " + jcartOwnerSchema.getUsername() + "." +
                "privman_pkg.public_syns_for_jcobjs('" +
                                    jcartOwnerSchema.getUsername() + "')";

        if (dbaSchema == null) {
            if (logger.isLoggable(Level.INFO))
                logger.info("No DBA login available, skipping synonym creation");

            String msg =
                "You must manually create public synonyms " +
                "for the JChem Cartridge objects. " +
                "You have to first drop the existing public " +
                "synonyms:\n\n" +
                "\t" + dropSql + "\n\n" +
                "; then create new ones:\n\n" +
                "\t" + createSql;
            // Without a DBA, the statements are not run; the message holds them for the user to
            // run by hand.
            tasksLeftForUser.add(msg);
        }
        else {
            dbaSchema.executeSql(dropSql);
            dbaSchema.executeSql(createSql);
        }

    }

    public void installJChemServerAsService() {
        // nothing to do here
    }

    public void grantBasicJccPrivilegesByJCartOwner(String target)
            throws Exception {
        // A null target, meaning no basic role was given, skips granting and only logs.
        if (target == null) {
            if (logger.isLoggable(Level.INFO))
                logger.info("Skipping granting basic privileges to 'null'");
            return;
        }
        // Unlike the basic role setup in install(), these statements run as the cartridge owner.
        jcartOwnerSchema.executeSqls(ip.stmtsToConfigureBasicJccRoleAsJccOwner(target));
    }

}
