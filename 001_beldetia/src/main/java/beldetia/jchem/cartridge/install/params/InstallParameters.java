package beldetia.jchem.cartridge.install.params;

import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.install.InstallUtil;
import beldetia.jchem.cartridge.install.JccConfigUtilCmdLine;
import beldetia.jchem.cartridge.install.schema.Schema;
import beldetia.jchem.cartridge.rmi.client.RmiServerDesc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The parameters of installing JChem Cartridge and JChem Server. Their
 * descriptions, prompts and defaults come from the resource
 * <code>install.properties</code>; the values are entered by the user, read
 * from an unattended parameter file or from an earlier configuration, and the
 * ones marked so are stored in the JChem Server's configuration file
 * (jcart.properties), under the parameter names.
 */
public class InstallParameters {

    private static final Logger logger = Logger.getLogger(InstallParameters.class.getName());

    /**
     * The system privileges the JChem Cartridge owner (and the staging schema of an upgrade) needs.
     */
    public static final String[] JCHEM_OWNER_PRIVILEGES = {
        "create session",
        "create table",
        "create view",
        "create sequence",
        "create procedure",
        "create trigger",
        "create type",
        "create operator",
        "create indextype",
        "unlimited tablespace"
    };

    public ConfigurationParameter oracleHome = new ConfigurationParameter("oracle.home");
    public ConfigurationParameter oracleHost = new ConfigurationParameter("oracle.server.host");
    public ConfigurationParameter oracleListenerPort = new ConfigurationParameter("oracle.server.port");
    public ConfigurationParameter oracleInstanceName = new ConfigurationParameter("oracle.server.sid");
    public ConfigurationParameter tnsName = new ConfigurationParameter("oracle.tns.name");
    public ConfigurationParameter jdbcDriver = new ConfigurationParameter("jdbc.driver.jar");
    public ConfigurationParameter dbaLogin = new ConfigurationParameter("dba.login");
    public ConfigurationParameter dbaPassword = new ConfigurationParameter("dba.password");
    public ConfigurationParameter jccOwnerLogin = new ConfigurationParameter("jcart.owner.login");
    public ConfigurationParameter jccOwnerPassword = new ConfigurationParameter("jcart.owner.password");
    public ConfigurationParameter basicJccRole = new ConfigurationParameter("jcart.basic.role");
    public ConfigurationParameter jchemServerHost = new ConfigurationParameter("jchem.server.host");
    public ConfigurationParameter jchemServerPort = new ConfigurationParameter("jchem.server.port");
    public ConfigurationParameter jchemServerMaxmem = new ConfigurationParameter("jchem.server.maxmem");
    public ConfigurationParameter structureCacheId = new ConfigurationParameter("structure.cache.id");
    public ConfigurationParameter serviceName = new ConfigurationParameter("service.name");
    public ConfigurationParameter serviceDisplayName = new ConfigurationParameter("service.display.name");

    /**
     * The JChem home directory, holding cartridge/ and lib/; the parent of the
     * working directory (the installer runs in JChem's cartridge directory).
     */
    public String jchemHome = new File(System.getProperty("user.dir")).getAbsoluteFile().getParent();

    /** {major, minor} version of the target database, or null if not known */
    public int[] databaseVersion;

    /** major version of the SQL*Plus found in the Oracle home; 0 when none is found */
    public int sqlPlusMajorVersion;

    public boolean skipPrivilegeChecks;

    /** the properties read by the last {@link #loadUiFromFiles(String)} */
    private Properties configFromFiles = new Properties();

    public InstallParameters() throws IOException {
        copyParamsFrom(ConfigurationParameter.loadFromResource("install.properties"));
    }

    /**
     * Fills the parameter fields from the parameter definitions of the same names.
     */
    protected void copyParamsFrom(Map<String, ConfigurationParameter> params) {
        for (ConfigurationParameter field : getParameterFields()) {
            ConfigurationParameter p = params.get(field.getName());
            if (p != null) {
                p.copyTo(field);
            }
        }
    }

    /**
     * All parameters of this object (while a subclass is being constructed,
     * the ones initialized so far).
     */
    public List<ConfigurationParameter> getParameterFields() {
        List<ConfigurationParameter> l = new ArrayList<ConfigurationParameter>();
        for (Field f : getClass().getFields()) {
            if (f.getType() == ConfigurationParameter.class) {
                try {
                    ConfigurationParameter p = (ConfigurationParameter) f.get(this);
                    if (p != null) {
                        l.add(p);
                    }
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return l;
    }

    // ---- files

    /**
     * The JChem Server configuration file of a JChem Cartridge home directory.
     */
    public static File jccPropFileInJccHome(File jccHome) {
        return new File(new File(jccHome, "conf"), "jcart.properties");
    }

    /**
     * Sets the parameters found in the properties file as user input.
     */
    public void loadUiFromFiles(String fileName) throws IOException {
        Properties props = new Properties();
        InputStream in = new FileInputStream(fileName);
        try {
            props.load(in);
        } finally {
            in.close();
        }
        configFromFiles = props;
        for (ConfigurationParameter p : getParameterFields()) {
            String value = props.getProperty(p.getName());
            if (value != null) {
                p.setUserInput(value.trim());
            }
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Parameters read from " + fileName);
        }
    }

    public Properties getConfigFromFiles() {
        return configFromFiles;
    }

    /**
     * Stores the entered values of the parameters to be saved in the
     * properties file, keeping its other settings.
     */
    public void store(String fileName) throws IOException {
        File file = new File(fileName);
        Properties props = new Properties();
        if (file.isFile()) {
            InputStream in = new FileInputStream(file);
            try {
                props.load(in);
            } finally {
                in.close();
            }
        }
        for (ConfigurationParameter p : getParameterFields()) {
            if (p.isValueToBeSaved() && p.getUserInput() != null) {
                props.setProperty(p.getName(), p.getUserInput());
            }
        }
        if (file.getAbsoluteFile().getParentFile() != null) {
            file.getAbsoluteFile().getParentFile().mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            props.store(out, "JChem Server configuration");
        } finally {
            out.close();
        }
    }

    // ---- versions

    /**
     * Parses "major.minor" (e.g. "11.2").
     */
    public static int[] parseDbVersion(String version) {
        Matcher m = Pattern.compile("\\s*(\\d+)\\.(\\d+).*").matcher(version);
        if (!m.matches()) {
            throw new IllegalArgumentException("Version expected as <major-version>.<minor-version>: " + version);
        }
        return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
    }

    // ---- Oracle home and its tools

    private File oracleBinFile(String name) {
        String home = oracleHome.getUserInput();
        if (home == null) {
            return null;
        }
        File bin = new File(home, "bin");
        File f = new File(bin, name);
        if (!f.isFile()) {
            f = new File(bin, name + ".exe");
        }
        return f.isFile() ? f : null;
    }

    /**
     * Checks the Oracle home (when given) and finds the version of its SQL*Plus.
     */
    public void checkOracleHome() throws IOException, InterruptedException {
        sqlPlusMajorVersion = 0;
        String home = oracleHome.getUserInput();
        if (home == null || home.trim().length() == 0) {
            return;
        }
        if (!new File(home).isDirectory()) {
            throw new IllegalArgumentException(home + " is not a directory");
        }
        File sqlplus = oracleBinFile("sqlplus");
        if (sqlplus == null) {
            return;
        }
        Process p = new ProcessBuilder(sqlplus.getPath(), "-V").redirectErrorStream(true).start();
        p.getOutputStream().close();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        try {
            Pattern release = Pattern.compile(".*Release\\s+(\\d+)\\..*");
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                Matcher m = release.matcher(line);
                if (m.matches()) {
                    sqlPlusMajorVersion = Integer.parseInt(m.group(1));
                }
            }
        } finally {
            r.close();
        }
        p.waitFor();
    }

    /**
     * PL/SQL scripts are loaded with SQL*Plus when the Oracle home has one.
     */
    public boolean useSqlPlus() {
        return sqlPlusMajorVersion > 0;
    }

    /**
     * Java classes are loaded with loadjava when the Oracle home has it.
     */
    public boolean useLoadjava() {
        return oracleBinFile("loadjava") != null;
    }

    /**
     * Checks that SQL*Plus can log in with the TNS name.
     */
    public void checkTnsName(ConfigurationParameter login, ConfigurationParameter password) throws IOException {
        if (!useSqlPlus()) {
            return;
        }
        String[] cmd = {oracleBinFile("sqlplus").getPath(), "-L"};
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            OutputStream in = p.getOutputStream();
            in.write((login.getUserInput() + "/" + password.getUserInput() + "@" + tnsName.getUserInput()
                    + "\nexit\n").getBytes());
            in.close();
            InputStream out = p.getInputStream();
            while (out.read() != -1) {
                // discard
            }
            if (p.waitFor() != 0) {
                throw new IllegalArgumentException("SQL*Plus cannot connect with TNS name " + tnsName.getUserInput());
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    // ---- JChem Server

    /**
     * "host:port" of the JChem Server.
     */
    public String getRmiLocator() {
        return jchemServerHost.getUserInput() + ":" + jchemServerPort.getUserInput();
    }

    public boolean isJCServerLocal() throws IOException {
        return InstallUtil.isLocalAddress(jchemServerHost.getUserInput());
    }

    /**
     * Takes the JChem Server location registered in the database (master
     * property rmi.server.1 of the cartridge owner), when there is one.
     */
    public void adjustRmiUrlFromDb() throws SQLException, ClassNotFoundException {
        Connection conn = createConnection(jccOwnerLogin, jccOwnerPassword);
        try {
            String owner = jccOwnerLogin.getUserInput().toUpperCase();
            String locator = new JcMetaDataFunctions(new ClientSideSession(conn, owner)).getMasterProperty(owner, "rmi.server.1");
            if (locator != null) {
                RmiServerDesc desc = new RmiServerDesc(locator);
                jchemServerHost.setUserInput(desc.host);
                jchemServerPort.setUserInput(String.valueOf(desc.port));
            }
        } finally {
            conn.close();
        }
    }

    /**
     * Windows service names consist of letters, digits and underscores.
     */
    public void checkServiceName() {
        String name = serviceName.getUserInput();
        if (name == null || !name.matches("[A-Za-z0-9_]+")) {
            throw new IllegalArgumentException("Invalid service name: '" + name
                    + "'. Use letters, digits and underscores only.");
        }
    }

    // ---- database logins

    public Connection createConnection(ConfigurationParameter login, ConfigurationParameter password)
            throws SQLException, ClassNotFoundException {
        return JccConfigUtilCmdLine.createConnection(this, login.getUserInput(), password.getUserInput());
    }

    /**
     * Checks that the login works, and records the version of the database.
     *
     * @throws IllegalArgumentException with the SQLException as its cause when the login fails
     */
    public void checkLogin(ConfigurationParameter login, ConfigurationParameter password) {
        try {
            Connection conn = createConnection(login, password);
            try {
                DatabaseMetaData md = conn.getMetaData();
                databaseVersion = new int[] {md.getDatabaseMajorVersion(), md.getDatabaseMinorVersion()};
            } finally {
                conn.close();
            }
        } catch (SQLException e) {
            throw new IllegalArgumentException("Cannot log in as " + login.getUserInput() + ": " + e.getMessage(), e);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("JDBC driver not found: " + e.getMessage(), e);
        }
    }

    private void checkLoginAndPrivileges(ConfigurationParameter login, ConfigurationParameter password,
            boolean isDba, String[] privileges) throws SQLException {
        checkLogin(login, password);
        if (skipPrivilegeChecks) {
            return;
        }
        Schema s = InstallUtil.createSchema(this, login, password, isDba);
        s.connect();
        try {
            InstallUtil.checkPrivileges(s, privileges);
        } finally {
            s.disconnect();
        }
    }

    /**
     * The DBA must be able to create the owner schema and grant it the privileges.
     */
    public void checkDbaLogin() throws SQLException {
        checkLoginAndPrivileges(dbaLogin, dbaPassword, true, new String[] {"create user", "grant any privilege"});
    }

    public void checkJCartOwnerLogin() throws SQLException {
        checkLoginAndPrivileges(jccOwnerLogin, jccOwnerPassword, false, JCHEM_OWNER_PRIVILEGES);
    }

    /**
     * Checks that the schema holds no objects.
     */
    protected void checkSchemaIsEmpty(ConfigurationParameter login, ConfigurationParameter password)
            throws SQLException {
        try {
            Connection conn = createConnection(login, password);
            try {
                PreparedStatement ps = conn.prepareStatement("select count(*) from user_objects");
                try {
                    ResultSet rs = ps.executeQuery();
                    rs.next();
                    if (rs.getInt(1) != 0) {
                        throw new IllegalArgumentException("Schema " + login.getUserInput() + " is not empty");
                    }
                } finally {
                    ps.close();
                }
            } finally {
                conn.close();
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("JDBC driver not found: " + e.getMessage(), e);
        }
    }

    public boolean hasDbaWithCreateRolePrivs() throws SQLException {
        if (!dbaLogin.hasUserInput()) {
            return false;
        }
        Schema s = InstallUtil.createSchema(this, dbaLogin, dbaPassword, true);
        s.connect();
        try {
            InstallUtil.checkPrivileges(s, new String[] {"create role"});
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        } finally {
            s.disconnect();
        }
    }

    /**
     * Tells whether the basic role exists: looked up as the DBA when there is
     * one, otherwise among the roles granted to the owner.
     */
    public boolean doesBasicJccRoleExist() throws SQLException {
        boolean asDba = dbaLogin.hasUserInput();
        String sql = asDba ? "select count(*) from dba_roles where role = ?"
                : "select count(*) from user_role_privs where granted_role = ?";
        try {
            Connection conn = asDba ? createConnection(dbaLogin, dbaPassword)
                    : createConnection(jccOwnerLogin, jccOwnerPassword);
            try {
                PreparedStatement ps = conn.prepareStatement(sql);
                try {
                    ps.setString(1, basicJccRole.getUserInput().toUpperCase());
                    ResultSet rs = ps.executeQuery();
                    rs.next();
                    return rs.getInt(1) > 0;
                } finally {
                    ps.close();
                }
            } finally {
                conn.close();
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("JDBC driver not found: " + e.getMessage(), e);
        }
    }

    // ---- statements

    /**
     * Grants of the privileges of the JChem Cartridge owner, to be run by a DBA.
     */
    public List<String> stmtsToSetupJccOwnerPrivilegesAsDba() {
        String owner = jccOwnerLogin.getUserInput();
        List<String> l = new ArrayList<String>();
        for (String priv : JCHEM_OWNER_PRIVILEGES) {
            l.add("grant " + priv + " to " + InstallUtil.trimSYSLogin(owner));
        }
        l.addAll(InstallUtil.getJavaPermGrantStmts(owner, jchemServerHost.getUserInput(),
                jchemServerPort.getUserInput(), databaseVersion));
        return l;
    }

    /**
     * Setting up the basic JChem Cartridge user role, to be run by a DBA: the
     * role is created unless it exists, gets the Java permissions the
     * cartridge's users need, and is granted to the owner with admin option.
     */
    public List<String> stmtsToSetupBasicJccRoleAsDba() throws SQLException {
        String role = basicJccRole.getUserInput();
        List<String> l = new ArrayList<String>();
        if (!doesBasicJccRoleExist()) {
            l.add("create role " + role);
        }
        l.addAll(InstallUtil.getJavaPermGrantStmts(role, jchemServerHost.getUserInput(),
                jchemServerPort.getUserInput(), databaseVersion));
        l.add("grant " + role + " to " + InstallUtil.trimSYSLogin(jccOwnerLogin.getUserInput()) + " with admin option");
        return l;
    }

    /**
     * Granting the use of the JChem Cartridge objects to a user or role, to be
     * run by the owner.
     */
    public List<String> stmtsToConfigureBasicJccRoleAsJccOwner(String target) {
        List<String> l = new ArrayList<String>();
        l.add("call privman_pkg.grants_on_jcobjs('" + jccOwnerLogin.getUserInput() + "', '" + target + "')");
        return l;
    }
}
