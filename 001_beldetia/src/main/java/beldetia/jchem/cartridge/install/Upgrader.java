/*
 * Upgrades an existing cartridge owner schema to the new version by way of a separate staging
 * schema. The new version is loaded into the staging schema, both schemas are read back as models,
 * and the owner schema is changed by an upgrade plan built from the two models. The plan is
 * written to a file before it is run. After the plan runs, the code is reloaded into the owner
 * schema and the RMI URL, cache id and final setup blocks are applied. The staging schema is
 * always dropped or emptied at the end, including in plan-only mode, which stops after the plan
 * file is written.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.install.params.UpgradeParameters;
import beldetia.jchem.cartridge.install.schema.Schema;
import beldetia.jchem.cartridge.install.schema.UpgradePlan;
import beldetia.jchem.cartridge.servlets.indexing.CacheIdManagement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Upgrader extends Installer {
    
    private static final Logger logger = Logger.getLogger(Upgrader.class.getName());
    
    /**
     * Holds the new version as the reference model. It uses the same host, port and instance as
     * the target database, with its own user and password taken from the staging parameters.
     */
    private Schema stagingSchema;
    
    
    public Upgrader(UpgradeParameters up) {
        super(up);
        // Throws NumberFormatException if the listener port input is not numeric. It reads
        // jcartOwnerSchema, which is available here only because super(up) has already run.
        this.stagingSchema = new Schema(
            up.oracleHost.getUserInput(), Integer.parseInt(up.oracleListenerPort.getUserInput()), 
            up.oracleInstanceName.getUserInput(), up.stagingSchema.getUserInput(), 
            up.stagingSchemaPassword.getUserInput(), jcartOwnerSchema.getUsername(), 
            false);
    }
    
    
    /**
     * Always passes codeOnly=false, so this entry point always resets the RMI URL.
     */
    public void upgrade() throws Exception {
        upgrade(false);
    }
    
    
    /**
     * Upgrades the cartridge owner schema through a staging schema;
     * in code only mode the RMI URL is left unchanged.
     */
    private void upgrade(boolean codeOnly) throws Exception {
        // Runs outside the try block, so if setup fails the finally cleanup is not reached.
        setupStagingSchema();
        try {
            upgradeSchemaObjects();
            // Checked again because upgradeSchemaObjects returns normally both after writing the
            // plan only and after executing it.
            if(upgradePlanOnly()) {
                return; // no actual upgrade execution
            }
            // The owner's code is reloaded only after its schema objects have been brought in line
            // with the staging model.
            loadJCartIntoOracle(jcartOwnerSchema);
            if(!codeOnly) {
                setNewRmiUrl();
            }
            upgradeCacheId();
            execFinalAnonymousBlock();
            execNotInFinalAnonymousBlock();
        } finally {
            // Runs whether the steps above complete, throw, or stop early in plan-only mode.
            dropEmptyStagingSchema();
        }
    }
    
    
    /**
     * Without DBA credentials nothing is created, so the staging user must already exist: later
     * steps log in with the staging credentials and only empty it.
     */
    private void setupStagingSchema() throws SQLException {
        if(dbaSchema == null) {
            if(logger.isLoggable(Level.INFO)) {
                logger.info("No DBA login available, skipping staging schema setup");
            }
            return;
        }
        if(logger.isLoggable(Level.INFO)) {
            logger.info("Setting up staging schema...");
        }
        dbaSchema.executeSqls(getStmtsToSetupJCartOwnerSchema(stagingSchema, false));
    }
    
    
    /**
     * Order matters: the staging schema is filled first, then both models are read from the live
     * database, so the plan compares current database states.
     */
    private void upgradeSchemaObjects() throws Exception {
        populateNewVersionStage();
        
        stagingSchema.buildFromDatabase();
        stagingSchema.verifyBasedOn(stagingSchema);
        
        jcartOwnerSchema.buildFromDatabase();
        // The plan is computed from the owner model against the staging model and is written to
        // disk before anything runs, so a plan-only run still produces the file.
        UpgradePlan upgradePlan = jcartOwnerSchema.createUpgradePlan(stagingSchema);
        dumpUpgradePlan(upgradePlan.toString());
        
        // Plan execution and the final verification are skipped here; upgrade() also skips its
        // remaining steps afterwards.
        if(upgradePlanOnly()) {
            return; // no actual upgrade execution
        }
        
        upgradePlan.execute();
        // Re-checks the owner schema against the staging model once the plan has been applied.
        jcartOwnerSchema.verifyBasedOn(stagingSchema);
    }
    
    
    /**
     * Drops staging schema or cleans up its objects.
     */
    private void dropEmptyStagingSchema() throws SQLException, IOException {
        // With DBA rights the whole staging user is dropped; without them only its objects are
        // removed, using the bundled script.
        if(dbaSchema == null) {
            if(logger.isLoggable(Level.INFO)) {
                logger.info("No DBA login available, emptying staging schema...");
            }
            emptyStagingSchema();
        } else {
            if(logger.isLoggable(Level.INFO)) {
                logger.info("Dropping staging schema...");
            }
            InstallUtil.dropUser(dbaSchema, stagingSchema);
        }
    }
    
    
    /**
     * Logs in as the staging user, runs the emptying script, then counts user_objects. A non-zero
     * count is only logged as a warning and does not throw.
     */
    private void emptyStagingSchema() throws IOException, SQLException {
        SqlLoader sqlLoader = new SqlLoader();
        stagingSchema.connect();
        Connection conn = stagingSchema.getConnection();
        sqlLoader.load(conn, getEmptyingScript());
        
        // check result
        Statement stmt = conn.createStatement();
        try {
            String sql = "select count(*) from user_objects";
            ResultSet rs = stmt.executeQuery(sql);
            // A count(*) query returns one row, so a missing row is treated as an unexpected
            // error.
            if(!rs.next()) {
                throw new RuntimeException("No results for " + sql);
            }
            int objectCount = rs.getInt(1);
            if(objectCount != 0) {
                if(logger.isLoggable(Level.WARNING)) {
                    logger.warning("Staging schema could not be emptied, " + objectCount + " object(s) left.");
                }
            }
        } finally {
            stmt.close();
        }
    }
    
    
    /**
     * Reads the bundled classpath script into a string in 4096-char chunks, using the platform
     * default charset.
     */
    private String getEmptyingScript() throws IOException {
        InputStream instream = getClass().getClassLoader().getResourceAsStream(
            "beldetia/jchem/cartridge/install/empty-staging-schema.sql"
        );
        try {
            StringBuilder sb = new StringBuilder();
            Reader reader = new InputStreamReader(instream);
            try {
                char[] buff = new char[4096];
                int count = reader.read(buff);
                while(count != -1) {
                    sb.append(new String(buff, 0, count));
                    count = reader.read(buff);
                }
            } finally {
                reader.close();
            }
            return sb.toString();
        } finally {
            instream.close();
        }
    }
    
    
    /**
     * Uploads the current version of the cartridge into the staging schema.
     * This is the schema objects that we will use as models for the update.
     */
    private void populateNewVersionStage() throws Exception {
        if(logger.isLoggable(Level.INFO)) {
            logger.info("Populating the staging schema" +
                    " with the objects of the new JChem Cartridge version...");
        }
        
        loadJCartIntoOracle(stagingSchema);
        
        // Issued after the Java load and before the PL/SQL load, so the staging user has select on
        // the owner's jchem_sessionid_sq sequence when its PL/SQL is loaded.
        jcartOwnerSchema.executeSql("grant select on jchem_sessionid_sq to " + stagingSchema.getUsername());
        
        loadCorePlSql(stagingSchema);
        loadOtherPlSql(stagingSchema);
    }
    
    
    private void dumpUpgradePlan(String planText) throws IOException {
        // A relative path, so the file lands in the current working directory and is overwritten
        // on each run; its first line is a timestamp.
        File upgradePlanFile = new File("upgrade-plan.txt");
        Writer writer = new FileWriter(upgradePlanFile);
        try {
            writer.write(new Date().toString());
            writer.write(System.getProperty("line.separator"));
            writer.write(planText);
        } finally {
            writer.close();
        }
        if(logger.isLoggable(Level.INFO)) {
            logger.info("Upgrade plan has been stored in " + upgradePlanFile.getCanonicalPath());
        }
    }
    
    
    /**
     * Returns true if only the upgrade plan is requested ("y", "yes" or "true").
     */
    public boolean upgradePlanOnly() {
        // The cast relies on ip being the UpgradeParameters given to the constructor.
        String ui = ((UpgradeParameters)ip).upgradePlanOnly.getUserInput();
        if(ui == null) {
            return false;
        }
        // The match ignores case: "Yes" and "TRUE" give true, while "1", "no" or null give false.
        return ui.equalsIgnoreCase("y") || ui.equalsIgnoreCase("yes") || ui.equalsIgnoreCase("true");
    }
    
    
    /**
     * Sets the RMI URL as the master property rmi.server.1.
     */
    private void setNewRmiUrl() throws SQLException {
        // For example, host "dbhost" and port "1099" give "dbhost:1099".
        String newRmiUrl = ip.jchemServerHost.getUserInput() 
            + ":" + ip.jchemServerPort.getUserInput();
        if(newRmiUrl != null) {
            String sql = "call jchem_core_pkg.set_master_property(null, 'rmi.server.1', '"
                + newRmiUrl.replace("'", "''") + "')";
            jcartOwnerSchema.executeSql(sql);
        }
    }
    
    
    protected void upgradeCacheId() throws Exception {
        UpgradeParameters up = (UpgradeParameters)ip;
        String oldId = up.oldStructureCacheId.getUserInput();
        String newId = up.structureCacheId.getUserInput();
        if(logger.isLoggable(Level.FINE)) {
            logger.fine("oldId=" + oldId + ", newId=" + newId);
        }
        // Registration happens when no old id was given or the ids differ. Equal ids mean nothing
        // is registered.
        if((oldId == null) || !newId.equals(oldId)) {
            CacheIdManagement cim = new CacheIdManagement();
            cim.registerCacheIdForJcc(jcartOwnerSchema.getConnection(), 
                up.jccOwnerLogin.getUserInput(), newId, oldId);
        }
    }
    
    
    /**
     * Executes the last anonymous block of jchem_cart.sql_i.
     */
    private void execFinalAnonymousBlock() throws IOException, SQLException {
        // The script is read from the cartridge folder under the configured home directory.
        File cartHomeDir = new File(ip.jchemHome, "cartridge");
        String filePath = new File(cartHomeDir, "jchem_cart.sql_i").getCanonicalPath();
        ArrayList<String> lines = new ArrayList<String>();
        boolean foundDeclare = false;
        
        BufferedReader reader = new BufferedReader(new FileReader(filePath));
        try {
            String l = reader.readLine();
            int lineNo = 1;
            while(l != null) {
                // Each line starting with "declare" discards what was collected, so only the last
                // block, up to the end of the file, remains.
                if(l.startsWith("declare")) {
                    foundDeclare = true;
                    lines.clear();
                }
                if(foundDeclare) {
                    lines.add(l);
                }
                l = reader.readLine();
                lineNo++;
            }
        } finally {
            reader.close();
        }
        
        if(foundDeclare) {
            StringBuffer sb = new StringBuffer();
            for(int ix = 0; ix < lines.size(); ix++) {
                String l = lines.get(ix);
                // The block is cut at the first line starting with "/". For example, the lines
                // declare, begin, x;, end;, /, y give a four-line statement.
                if(l.startsWith("/")) {
                    break;
                }
                sb.append(l).append("\n");
            }
            jcartOwnerSchema.executeSql(sb.toString());
        } else {
            if(logger.isLoggable(Level.WARNING)) {
                logger.warning("No anonymous block found in jchem_cart.sql_i");
            }
        }
    }
    
    
    private void execNotInFinalAnonymousBlock() throws SQLException {
        // Runs as its own statement after the final anonymous block has run.
        jcartOwnerSchema.executeSql("call jc_set_default_property('dummy', 'dummy')");
    }
    
    
    public Schema getDbaSchema() {
        return dbaSchema;
    }
    
    
    /**
     * Exposes the task list kept by Installer so callers can show what remains to be done by hand.
     */
    public ArrayList<String> getTasksLeftForUser() {
        return tasksLeftForUser;
    }
    
}
