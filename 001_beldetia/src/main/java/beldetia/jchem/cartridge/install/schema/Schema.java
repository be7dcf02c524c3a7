/*
 * Builds an in-memory model of one Oracle user's cartridge objects and plans upgrading it toward
 * another such model. buildFromDatabase connects and fills four lists (sequences, PL/SQL programs,
 * operators and index types) from the data dictionary. createUpgradePlan matches each object of
 * the newer model against this one by identifier, lets the objects queue create, upgrade or drop
 * steps, and has SchemaObjectDependencies order all steps. Objects created on this schema's behalf
 * are recorded through add. The class also loads jar classes through a scratch table, lists
 * cartridge domain indexes and runs SQL on a lazily opened connection that honours a dry-run
 * switch.
 */
package beldetia.jchem.cartridge.install.schema;

import beldetia.jchem.cartridge.importer.JccImporterOracleSupport;
import beldetia.jchem.cartridge.install.ConnectUtil;
import beldetia.jchem.cartridge.install.JccInstallConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sql.BLOB;

/**
 * A JChem Cartridge schema.
 */
public class Schema {
    static final Logger logger = Logger.getLogger(Schema.class.getName());

    /**
     * Oracle server major version.
     */
    int dbMajorVersion;

    /**
     * Oracle server minor version.
     */
    int dbMinorVersion;

    /**
     * Whether it's a DBA user.
     */
    private boolean isDba;

    /**
     * Oracle user/schema name.
     */
    String username;

    /**
     * Oracle user/schema password.
     */
    private String password;

    /**
     * Name or IP of the host where Oracle is running.
     */
    private String hostname;

    /**
     * Oracle listener port number.
     */
    private int port;

    /**
     * Oracle SID.
     */
    private String dbinstance;

    /**
     * Name of the cartridge owner schema; may be null.
     */
    private String cartOwnerName;

    /**
     * Filled by collectSequences; the same list is the current side when this schema is being
     * upgraded and the target side when this schema is passed as newVersion.
     */
    private List<Sequence> sequences = new ArrayList<Sequence>();

    /**
     * Holds bodies, object types and plain programs together; compilePlSqlPrograms and
     * specifiesComponent skip the PlSqlProgramBody entries.
     */
    private List<PlSqlProgram> plSqlPrograms = new ArrayList<PlSqlProgram>();

    /**
     * Filled by collectOperators with one entry per operator name.
     */
    private List<PlSqlOperator> operators = new ArrayList<PlSqlOperator>();

    /**
     * Each entry keeps the implementation name and partitioning value read from all_indextypes.
     */
    private List<IndexType> indexTypes = new ArrayList<IndexType>();

    /**
     * The objects in this schema still missing from the database.
     */
    private List<SchemaObject> newDbObjects = new ArrayList<SchemaObject>();

    /**
     * Map containing the operator bindings for each package object in the database.
     */
    Map<String, List<PlSqlOperatorBinding>> allOperatorBindings =
            new HashMap<String, List<PlSqlOperatorBinding>>();

    /**
     * Database connection.
     */
    Connection conn;

    /**
     * Creates a schema.
     *
     * @param hostName Database host name.
     * @param port Database port number.
     * @param instanceName Oracle Instance name (SID).
     * @param username Current schema name.
     * @param password Database connection password.
     */
    public Schema(String hostName,
                  int port,
                  String instanceName,
                  String username,
                  String password,
                  String cartOwnerName,
                  boolean isDba) {
        // Only the user name is checked, because every dictionary query binds it as the owner and
        // the log lines upper-case it.
        if(username == null)
            throw new IllegalArgumentException("userame must not be null");
        this.hostname = hostName;
        this.port = port;
        this.dbinstance = instanceName;
        this.username = username;
        this.password = password;
        this.cartOwnerName = cartOwnerName;
        this.isDba = isDba;
    }

    /**
     * Connects to the database.
     */
    public void connect() throws SQLException {
        // Lazy and idempotent: an open connection is reused, so executeSql and getConnection may
        // call this freely, and the server version is read once per new connection.
        if(conn == null) {
            conn = ConnectUtil.getConnection(hostname, port, dbinstance, username, password);
            DatabaseMetaData dbMetaData = conn.getMetaData();
            dbMajorVersion = dbMetaData.getDatabaseMajorVersion();
            dbMinorVersion = dbMetaData.getDatabaseMinorVersion();
        }
    }

    public void disconnect() throws SQLException {
        // Clearing the field lets the next connect open a fresh connection, which reconnect
        // depends on.
        if(conn != null) {
            conn.close();
            conn = null;
        }
    }

    public void buildFromDatabase() throws SQLException {
        if(logger.isLoggable(Level.INFO)) {
            logger.info("Building schema model for " + username.toUpperCase() + "...");
        }
        // The collectors share this connection and the object constructors query it again
        // (programs read their source), so connecting must come first.
        connect();
        collectSequences();
        collectPlSqlPrograms();
        collectOperators();
        collectIndexTypes();
        collectPlSqlProgramDependencies();
    }

    private void collectSequences() throws SQLException {
        // The bound user name is upper-cased in SQL before it is compared with the owner column.
        String sql = "select sequence_name "
            + "from all_sequences "
            + "where sequence_owner = upper(?)";
        PreparedStatement pstmt = conn.prepareStatement(sql);
        try {
            pstmt.setString(1, username);
            ResultSet rs = pstmt.executeQuery();
            while(rs.next()) {
                String sequenceName = rs.getString("sequence_name");
                sequences.add(new Sequence(this, sequenceName));
            }
        }
        finally {
            pstmt.close();
        }
    }

    private void collectPlSqlPrograms() throws SQLException {
        // all_source has one row per source line, so distinct type and name pairs give one entry
        // per stored unit.
        String sql = "select distinct type, name "
            + "from all_source "
            + "where owner = upper(?)";
        String owner = username;
        PreparedStatement pstmt = conn.prepareStatement(sql);
        try {
            pstmt.setString(1, owner);
            ResultSet rs = pstmt.executeQuery();
            while(rs.next()) {
                PlSqlProgram p = null;
                String type = rs.getString(1);
                String name = rs.getString(2);
                // Kinds such as "PACKAGE BODY" or "TYPE BODY" end in BODY and get the body
                // subclass, the exact "TYPE" gets the object-type subclass, and anything else,
                // e.g. PROCEDURE or PACKAGE, stays a plain program.
                if(type.endsWith("BODY")) {
                    p = new PlSqlProgramBody(this, type, name);
                }
                else if(type.equals("TYPE")) {
                    p = new PlSqlObjectType(this, name);
                }
                else {
                    // Each constructor runs its own source query, so one extra query per unit
                    // executes while this result set is still open.
                    p = new PlSqlProgram(this, type, name);
                }
                plSqlPrograms.add(p);
            }
        }
        finally {
            pstmt.close();
        }
    }

    private void collectOperators() throws SQLException {
        // distinct keeps a single entry for each operator name.
        String sql = "select distinct operator_name "
            + "from all_operators "
            + "where owner = upper(?)";
        String owner = username;
        PreparedStatement pstmt = conn.prepareStatement(sql);
        try {
            pstmt.setString(1, owner);
            ResultSet rs = pstmt.executeQuery();
            while(rs.next()) {
                operators.add(new PlSqlOperator(this, rs.getString(1)));
            }
        }
        finally {
            pstmt.close();
        }
    }

    /**
     * Linear search with equals, which for schema objects compares identifiers; it returns the
     * list's own element rather than the peer, or null when absent.
     */
    private <E> E getDbObject(List<? extends E> list, E peer) {
        for(E e : list) {
            if(e.equals(peer)) {
                return e;
            }
        }
        return null;
    }

    private void collectIndexTypes() throws SQLException {
        String sql = "select indextype_name, implementation_name, partitioning "
            + "from all_indextypes "
            + "where owner = upper(?)";
        PreparedStatement pstmt = conn.prepareStatement(sql);
        try {
            pstmt.setString(1, username);
            if(logger.isLoggable(Level.FINE)) {
                logger.fine("Executing " + sql + " using " + username + " for owner...");
            }
            ResultSet rs = pstmt.executeQuery();
            while(rs.next()) {
                String indexTypeName = rs.getString("indextype_name");
                String implementationName = rs.getString("implementation_name");
                String partitioning = rs.getString("partitioning");
                // The partitioning value is kept as the raw dictionary string.
                indexTypes.add(new IndexType(this, indexTypeName, implementationName, partitioning));
            }
        }
        finally {
            pstmt.close();
        }
    }

    /**
     * Objects planned for creation land here, so findDbObjectByName can see them and
     * getUpgradeSteps lists them before the existing objects.
     */
    public void add(SchemaObject dbObject) {
        newDbObjects.add(dbObject);
        if(logger.isLoggable(Level.FINEST)) {
            logger.finest(dbObject + " added to " + getUsername());
        }
    }

    private void collectPlSqlProgramDependencies() {

    }

    /**
     * Call on the schema being upgraded after both schemas are built: this schema holds the
     * current objects and newVersion the desired ones, and all steps run against this schema.
     */
    public UpgradePlan createUpgradePlan(Schema newVersion) throws Exception {
        UpgradePlan plan = new UpgradePlan();

        if(logger.isLoggable(Level.INFO)) {
            logger.info("Preparing upgrade of JChem Cartridge in "
                            + username.toUpperCase() + " based on "
                            + newVersion.username.toUpperCase() + "...");
        }

        // Each kind is matched only against the same kind; within a kind, creations and upgrades
        // are queued before drops, but the final order comes from the dependency sorting in
        // getUpgradeSteps.
        prepareUpgrade(newVersion.sequences, this.sequences);
        prepareUpgrade(newVersion.plSqlPrograms, this.plSqlPrograms);
        prepareUpgrade(newVersion.operators, this.operators);
        prepareUpgrade(newVersion.indexTypes, this.indexTypes);

        plan.addSteps(getUpgradeSteps(newVersion));

        return plan;
    }

    /**
     * Matching is by identifier in both directions: for new {A, B} and current {B, C}, A is
     * created, B's current object is upgraded toward the new one, and C is dropped.
     */
    private <E> void prepareUpgrade(List<? extends SchemaObject> newVersions,
                                    List<? extends SchemaObject> currentVersions)
            throws SQLException {
        for(SchemaObject nvObject : newVersions) {
            SchemaObject cvObject = getDbObject(currentVersions, nvObject);
            if(cvObject == null) {
                // The new-version object is given this schema as target, so its create step runs
                // here although the object was read from the other schema.
                nvObject.prepareCreatePlan(this);
            }
            else {
                cvObject.prepareUpgradePlan(nvObject);
            }
        }
        // The second pass finds objects missing from the new version; each queues a drop against
        // its own schema.
        for(SchemaObject co : currentVersions) {
            SchemaObject no = getDbObject(newVersions, co);
            if(no == null) {
                co.prepareDropPlan();
            }
        }
    }

    /**
     * The dependency graph is built from the new version, while the steps are taken from the
     * objects of this schema, with the newly created ones placed first in the list handed to the
     * sorter.
     */
    private List<UpgradeStep> getUpgradeSteps(Schema newVersion) throws Exception {
        List<UpgradeStep> steps = new ArrayList<UpgradeStep>();
        SchemaObjectDependencies deps = new SchemaObjectDependencies();
        deps.build(newVersion);
        List<SchemaObject> allObjects = new ArrayList<SchemaObject>();
        allObjects.addAll(newDbObjects);
        allObjects.addAll(sequences);
        allObjects.addAll(plSqlPrograms);
        allObjects.addAll(operators);
        allObjects.addAll(indexTypes);
        steps.addAll(deps.getUpgradeSteps(allObjects));
        return steps;
    }

    public void verifyBasedOn(Schema newVersion) throws Exception {
        if(logger.isLoggable(Level.INFO)) {
            logger.info("Verifying schema objects...");
        }

        compilePlSqlPrograms(newVersion);

        if(logger.isLoggable(Level.INFO)) {
            logger.info("Schema objects verified.");
        }
    }

    private void compilePlSqlPrograms(Schema newVersion) throws Exception {
        // Names come from the new model, but compilation runs on this schema's connection, so it
        // checks the units as installed here.
        for(PlSqlProgram p : newVersion.plSqlPrograms) {
            if(p instanceof PlSqlProgramBody) {
                // Bodies are not compiled on their own; only specifications and other units are.
                continue;
            }
            compile(p);
        }
    }

    private void compile(PlSqlProgram p) throws Exception {
        // Kind and name go into the text unquoted, e.g. a PROCEDURE named P gives "alter PROCEDURE
        // P compile".
        String sql = "alter " + p.id.getType() + " " + p.id.getName() + " compile";
        if(logger.isLoggable(Level.FINE)) {
            logger.fine(sql);
        }
        Statement stmt = conn.createStatement();
        try {
            stmt.execute(sql);
            // After compiling, PlSqlLoader.checkErrors is consulted for the upper-cased owner and
            // the unit's name; a failure there ends the whole verification.
            PlSqlLoader.checkErrors(conn, getUsername().toUpperCase(), p.id.getName(), null);
        }
        finally {
            stmt.close();
        }
    }

    /**
     * Collects JChem Domain Indexes (owned by JC_IDXTYPE type)
     * for the user.
     *
     * @param badIndexes If not null, the indexes for which loading
     *     fails are collected here.
     */
    public ArrayList<String[]> getJcIndexes(ArrayList<String[]> badIndexes) throws Exception {
        ArrayList<String[]> jcIndexes = new ArrayList<String[]>();
        String viewName = "all_indexes";
        // A DBA reads dba_indexes, which covers every owner, while others read all_indexes, which
        // lists only indexes they can access.
        if(isDba) {
            viewName = "dba_indexes";
        }
        String sql = "select "
                + "owner, index_name, partitioned "
                + "from " + viewName + " "
                + "where ityp_owner = ? "
                + "and ityp_name = 'JC_IDXTYPE'";
        PreparedStatement stmt = conn.prepareStatement(sql);
        try {
            // Requires cartOwnerName to be set; it is upper-cased before binding, while the index
            // type name is fixed in the query.
            stmt.setString(1, cartOwnerName.toUpperCase());
            ResultSet rs = stmt.executeQuery();
            while(rs.next()) {
                String idxOwner = rs.getString("owner");
                String idxName = rs.getString("index_name");
                String partioned = rs.getString("partitioned");
                try {
                    // A partitioned index yields one three-element entry per partition (owner,
                    // index, partition); an unpartitioned one yields a single two-element entry.
                    // An index with partitions P1 and P2 thus gives two entries.
                    if(partioned.equals("YES")) {
                        String sqlPartitions = "select partition_name from all_ind_partitions "
                                + "where index_owner = ? "
                                        + "and index_name = ?";
                        PreparedStatement stmtPartitions = conn.prepareStatement(sqlPartitions);
                        try {
                            stmtPartitions.setString(1, idxOwner);
                            stmtPartitions.setString(2, idxName);
                            ResultSet rsPartitions = stmtPartitions.executeQuery();
                            while(rsPartitions.next()) {
                                String partName = rsPartitions.getString(1);
                                jcIndexes.add( new String[] { idxOwner, idxName, partName });
                            }
                        }
                        finally {
                            stmtPartitions.close();
                        }
                    }
                    else {
                        jcIndexes.add( new String[] { idxOwner, idxName });
                    }
                } catch (Throwable t) {
                    if(badIndexes != null) {
                        badIndexes.add(new String[] { idxOwner + "." + idxName, t.getMessage() });
                    }
                }
            }
            if(logger.isLoggable(Level.FINE) && badIndexes != null) {
                logger.fine("Found " + badIndexes.size() + " indexes in total.");
            }
            return jcIndexes;
        }
        finally {
            stmt.close();
        }
    }

    /**
     * Searches in the new version (i.e. in the schema after the entity has been created)
     * for a database entity with the given name.
     *
     * @param identifier Name of database object to find.
     *
     * @return The database entity or null if not found.
     */
    public SchemaObject findDbObjectByName(String identifier) {
        // Only objects created during planning are searched; matching uses the name alone,
        // ignoring case and type, and the first match wins.
        for(Iterator<? extends SchemaObject> iterator = newDbObjects.iterator();
            iterator.hasNext();) {
            SchemaObject entity = iterator.next();
            if(entity.id.getName().equalsIgnoreCase(identifier)) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Searches the PL/SQL programs of this schema
     * for a database entity with the component name in its source code.
     *
     * @param componentName Name of the component to find.
     *
     * @return The database entity or null if not found.
     */
    public PlSqlProgram findDbObjectByComponentName(String componentName) throws SQLException {
        // Returns the first program, in collection order, whose source mentions the component.
        for(Iterator<PlSqlProgram> iterator = plSqlPrograms.iterator();
            iterator.hasNext();) {
            PlSqlProgram p = iterator.next();
            if(specifiesComponent(p, componentName)) {
                return p;
            }
        }
        return null;
    }

    private boolean specifiesComponent(PlSqlProgram p, String component) throws SQLException {
        if(p instanceof PlSqlProgramBody) {
            return false;
        }
        if(logger.isLoggable(Level.FINEST)) {
            logger.finest("Checking entity " + p.id + " for component " + component + "...");
        }
        // Case-insensitive substring test on source re-read from the dictionary, not the cached
        // field, so mentions inside comments or longer identifiers also count.
        boolean retval = p.getSource().toLowerCase().indexOf(component.toLowerCase()) != -1;
        if(logger.isLoggable(Level.FINEST)) {
            logger.finest("Component " + component + (retval ? "" : " NOT") + " found in entity " + p.id);
        }
        return retval;
    }

    /**
     * Loads all compiled classes in the given jar file
     * as database java classes.
     */
    public void loadJar(String jarfile) throws SQLException, IOException {
        // The scratch table and its sequence are dropped in finally, whether loading and class
        // creation succeed or fail.
        String tableName = createJarTable();
        try {
            loadClasses(jarfile, tableName);
            createJava(tableName);
        }
        finally {
            dropTable(tableName);
        }
    }

    private String createJarTable() throws SQLException {
        // The name is fixed, so the table and its "cls_pksq" sequence are created in this user's
        // schema, and a second load cannot begin while they still exist.
        String tableName = "cls";
        executeSql("create table "
                       + tableName
                       + " (id number primary key, cl blob not null) lob(cl) store as (cache)");
        executeSql("create sequence "
                       + tableName
                       + "_pksq");
        return tableName;
    }

    private void dropTable(String tableName) throws SQLException {
        executeSql("drop table "
                       + tableName);
        executeSql("drop sequence "
                       + tableName
                       + "_pksq");
    }

    private void loadClasses(String jarfile, String tableName)
            throws IOException, SQLException {
        // Each class gets one row whose id is drawn from the matching sequence.
        String sql = "insert into "
            + tableName
            + " values("
            + tableName
            + "_pksq.nextval, ?)";
        PreparedStatement pstmt = getConnection().prepareStatement(sql);
        try {
            JarFile jf = new JarFile(jarfile);
            try {
                Enumeration<JarEntry> entries = jf.entries();
                int count = 0;
                while(entries.hasMoreElements()) {
                    JarEntry e = entries.nextElement();
                    // Only entries ending in .class are stored; resources and manifests are
                    // skipped.
                    if(e.getName().endsWith(".class")) {
                        if(logger.isLoggable(Level.FINEST)) {
                            logger.finest("Processing " + e.getName());
                        }
                        // The whole entry is read into memory before binding.
                        byte[] classAsBytes = toBytes(jf.getInputStream(e));

                        // A temporary BLOB, if one was made, is freed after the insert whether it
                        // succeeds or not.
                        BLOB tmpBlob = setBlobValue(pstmt, classAsBytes);
                        try {
                            pstmt.execute();
                        }
                        finally {
                            if(tmpBlob != null) {
                                tmpBlob.freeTemporary();
                            }
                        }

                        // count is tested before it increments, so a commit follows the 1st
                        // insert, then the 1001st, the 2001st and so on.
                        if(count++ % 1000 == 0) {
                            getConnection().commit();
                        }
                    }
                }
                // The final commit covers the rows after the last periodic commit.
                getConnection().commit();
            }
            finally {
                jf.close();
            }
        }
        finally {
            pstmt.close();
        }
    }

    private BLOB setBlobValue(PreparedStatement pstmt, byte[] bytes)
            throws SQLException, IOException {
        BLOB blob = null;
        // Arrays over 2000 bytes are bound as a temporary BLOB and smaller ones as plain bytes;
        // only the BLOB case returns an object the caller must free.
        if(bytes.length > 2000) {
            blob = JccImporterOracleSupport.getTmpBLOB(getConnection(), bytes);
            if(blob == null) {
                // A missing temporary BLOB fails at once instead of binding null.
                throw new NullPointerException();
            }
            pstmt.setBlob(1, blob);
        }
        else {
            pstmt.setBytes(1, bytes);
        }
        return blob;
    } 

    private byte[] toBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Copies in 4 KB chunks until read returns -1; the stream is left open here.
        byte[] buffer = new byte[4 * 1024];
        for(int readCount = inputStream.read(buffer);
            readCount != -1;
            readCount = inputStream.read(buffer)) {
            baos.write(buffer, 0, readCount);
        }
        return baos.toByteArray();
    }

    private void createJava(String tableName) throws SQLException {
        String sql = "select id from " + tableName;
        PreparedStatement pstmt = getConnection().prepareStatement(sql);
        try {
            ResultSet rs = pstmt.executeQuery();
            while(rs.next()) {
                // Each row becomes its own create-or-replace java class statement that selects
                // that row's blob by id.
                int id = rs.getInt(1);
                String sql1 = "create or replace java class "
                    + "using blob "
                    + "select cl "
                    + "from " + tableName + " "
                    + "where id = " + id;
                executeSql(sql1);
            }
        }
        finally {
            pstmt.close();
        }
    }

    public void executeSqls(List<String> sqls) throws SQLException {
        // Stops at the first failing statement, since executeSql rethrows.
        for(String sql : sqls) {
            executeSql(sql);
        }
    }

    /**
     * Executes the given SQL statement.
     *
     * @param sql SQL statement to execute.
     */
    public void executeSql(String sql) throws SQLException {
        if(logger.isLoggable(Level.FINE)) {
            logger.fine(getUsername() + ": " + sql);
        }

        // Opening the connection here lets callers run SQL without connecting first.
        connect();    // just in case...

        if(logger.isLoggable(Level.FINE)) {
            logger.fine("After connect: " + conn.getMetaData().getUserName());
        }
        // Rejects the statement a create-or-replace step yields when its body concatenates as
        // "null".
        if(sql.equalsIgnoreCase("create or replace null")) {
            throw new IllegalArgumentException(sql);
        }

        // In dry-run mode nothing reaches the database; the statement is printed to standard
        // output only when FINE logging, which has already recorded it, is off.
        if(JccInstallConfig.dryrun) {
            if(!logger.isLoggable(Level.FINE)) {
                System.out.println(sql);
            }
            return;
        }

        Statement stmt = conn.createStatement();
        try {
            if(logger.isLoggable(Level.FINEST)) {
                logger.finest("About to execute `" + sql + "`...");
            }
            stmt.execute(sql);
        }
        catch(SQLException sqlException) {
            if(logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Sql failed: " + sql, sqlException);
            }
            throw sqlException;
        }
        finally {
            stmt.close();
        }
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public String getDbinstance() {
        return dbinstance;
    }

    public Connection getConnection() throws SQLException {
        // Returns an open connection, opening one on first use or after disconnect.
        connect();
        return conn;
    }

    public void setPasswordForJcc() throws SQLException {
        String cartOwnerRef;

        // Without an owner name, jchem_core_pkg is called unqualified; with one, the owner schema
        // is registered first and both calls are prefixed with it.
        if(cartOwnerName == null) {
            cartOwnerRef = "";
        }
        else {
            cartOwnerRef = cartOwnerName + ".";
            executeSql("call " + cartOwnerRef
                               + "jchem_core_pkg.set_jccowner_schema('"
                               + cartOwnerName.replace("'", "''") + "')");
        }

        // Single quotes are doubled so the value fits inside a SQL string literal, e.g. a'b
        // becomes a''b.
        String passwordLiteral = getPassword() == null ? null : getPassword().replace("'", "''");
        executeSql("call " + cartOwnerRef
                           + "jchem_core_pkg.use_password('"
                           + passwordLiteral + "')");
    }

    public void reconnect() throws SQLException {
        // The cartridge password is set on the new connection, so it must follow connect.
        disconnect();
        connect();
        setPasswordForJcc();
    }

    public void setJccOwnerName(String cartOwnerName) {
        this.cartOwnerName = cartOwnerName;
    }

    public String getJccOwnerName() {
        return cartOwnerName;
    }

    public static void main(String[] args) {
        try {
            String sql = "create or replace procedure zazi as begin ; end;";
            Class.forName("oracle.jdbc.OracleDriver");
            Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:mydb",
                                                          "sampleuser",
                                                          "<password>");
            try {
                Statement stmt = conn.createStatement();
                try {
                    stmt.execute(sql);
                    System.out.println(sql + " executed");

                    sql = "alter procedure zazi compile";
                    stmt.execute(sql);
                    System.out.println(sql + " executed");

                    PlSqlLoader.checkErrors(conn, "SAMPLEUSER", "ZAZI", null);
                }
                finally {
                    stmt.close();
                }
            }
            finally {
                conn.close();
            }
        }
        catch(Throwable ex) {
            ex.printStackTrace();
            System.exit(1);
        }
    }
}
