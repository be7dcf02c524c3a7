/*
 * Runs a staged upgrade of the database. getNextUpdateInfo advances a step counter through sixteen
 * checks and returns an UpdateInfo describing the first step, from the current position, that has
 * work. performCurrentUpdate then runs the matching action on the entity list saved from that
 * check. The two calls share currentStep and lastEntityList, so an action must follow the check
 * whose result it acts on, and callers alternate check and action until null comes back. Steps 1
 * to 11 fix tables, log tables and properties; steps 12 to 16 recalculate data through
 * UpdateHandler and report to a ProgressWriter. The optional table filter narrows each step's
 * table list through intersectTables.
 */
package beldetia.jchem.db;

import beldetia.jchem.db.sql.TypeConverter;
import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles the upgrading of old table structures to current version by using {@link UpdateHandler}.
 *
 * Examines whether to convert names in JChemProperties table to schema-prefixed format (PostgreSQL only)
 * Examines which tables (if any) must be modified due to JChem differences and upgrades these tables.
 * JChem properties table is also checked and upgraded if needed.
 * Global and table specific properties are added to the properties table if needed.
 *
 * @see #Updater(ConnectionHandler, List)
 * @see #Updater(ConnectionHandler)
 * @see #getNextUpdateInfo(ProgressWriter)
 * @see #performCurrentUpdate(ProgressWriter)
 * @see #isUpdateNeededForTable(String)
 */
public class Updater {

    /**
     * Source of the JDBC connection and of the property table name used by every check and action;
     * set once by the constructor.
     */
    private ConnectionHandler conh = null;

    /**
     * Number of the step last examined by getNextUpdateInfo, 0 before the first call;
     * performCurrentUpdate dispatches on it, and once it reaches MAX_STEPS no further step is
     * examined.
     */
    private int currentStep = 0;

    /**
     * Upper bound of the update steps examined.
     */
    private static final int MAX_STEPS = 20;

    /**
     * Entity list of the UpdateInfo last returned by getNextUpdateInfo, or null when that call
     * returned null, handed to the action run by performCurrentUpdate. It holds table names for
     * most steps, property names for step 3 and log table names for step 10.
     */
    private String[] lastEntityList = null;

    /**
     * Debug output traces step numbers and the table filter; trace output records call stacks of
     * the check and apply methods.
     */
    private static final Log log = LogFactory.getLog(Updater.class);

    /**
     * Optional filter of table names: null means every table found is considered, otherwise
     * intersectTables keeps only names contained in it, compared exactly as List.contains does, so
     * case matters.
     */
    private List<String> tablesToLookAt;

    /**
     * Constructs an Updater with {@link java.sql.Connection} and list of needed table names.
     * @param conh handles the {@link java.sql.Connection} object
     * @param tablesToConsider table names to consider for checking table changes.
     * Considers every table if this argument is null.
     */
    public Updater(final ConnectionHandler conh, final List<String> tablesToConsider) {

        // Delegating first sets conh and resets the step counter, so the filter is the only extra
        // state; the list is kept by reference, so later changes to it affect the steps examined
        // after them.
        this(conh);
        this.tablesToLookAt = tablesToConsider;
    }

    /**
     * Constructs an Updater with {@link java.sql.Connection}.
     * @param conh handles the {@link java.sql.Connection} object
     */
    public Updater(final ConnectionHandler conh) {

        this.conh = conh;
        // Starting at 0 means the first getNextUpdateInfo call increments the counter to step 1.
        currentStep = 0;
    }

    /**
     * Returns definition of possible steps for given operations.
     * @throws SQLException if a database access error occurs
     * @return {@link Updater.UpdateInfo} object which includes table names and other information on performable operation. Returns null if none of the steps requires needed difference.
     */
    public UpdateInfo getNextUpdateInfo() throws SQLException {

        // Equivalent to passing no ProgressWriter, so no step notes are set while the checks run.
        return getNextUpdateInfo(null);
    }

    /**
     * Returns definition of possible steps for given operations.
     * @param pw progress info and cancel command
     * @throws SQLException if a database access error occurs
     * @return {@link Updater.UpdateInfo} object which includes table names and other information on performable operation. Returns null if none of the steps requires needed difference.
     */
    public UpdateInfo getNextUpdateInfo(final ProgressWriter pw)
                throws SQLException {

        UpdateInfo ui = null;

        // Steps are tried in ascending order, and each is examined at most once per Updater; a
        // null result moves on to the next step, so the loop stops at the first step with work or
        // at MAX_STEPS. Steps 17 to 20 reach the default branch and yield null, so once step 16 is
        // passed the counter runs up to 20, and every later call returns null without examining
        // anything.
        while ((ui == null) && (currentStep < MAX_STEPS)) {

            // Incrementing before the switch leaves currentStep equal to the step just examined
            // when the loop exits with a result, which is what performCurrentUpdate relies on.
            currentStep++;

            if (log.isDebugEnabled()) {
                log.debug("currentStep in getNextUpdateInfo: " + currentStep);
            }

            if (pw != null) {
                // getUpdateInfoMessage supplies the progress note for the step; step numbers
                // without a case give the empty string.
                pw.setNote(getUpdateInfoMessage(currentStep));
            }

            Iterator<String> tables = null;

            // Only steps 1 and 4 to 11 read table names, each through a fresh iterator from
            // TableNames, because one check consumes its iterator. Steps 2 and 3 need no tables,
            // and steps 12 to 16 get their lists from RegenerationChecker.
            if ((currentStep == 1) ||
                ((currentStep >= 4) && (currentStep <= 11))) {
                    tables = TableNames.iterator(conh, pw);
            }

            try {

                switch (currentStep) {
                case 1:
                    ui = getUpdateInfoForMissingPgSchemaPrefix(tables);
                    break;
                case 2:
                    ui = getUpdateInfoForPropertyTableUpdate();
                    break;
                case 3:
                    ui = getUpdateInfoForGlobalProperties();
                    break;
                case 4:
                    ui = getUpdateInfoForTableProperties(tables);
                    break;
                case 5:
                    ui = getUpdateInfoForAddingHashColumn(tables);
                    break;
                case 6:
                    ui = getUpdateInfoForCacheTables(tables);
                    break;
                case 7:
                    ui = getUpdateInfoForAddingSortableFormulaColumn(tables);
                    break;
                case 8:
                    ui = getUpdateInfoForUpdatingSortableFormulaColumn(tables);
                    break;
                case 9:
                    ui = getUpdateInfoForAddingPreCalculatedColumn(tables);
                    break;
                case 10:
                    ui = getUpdateInfoForModifyingLogTables(tables);
                    break;
                case 11:
                    ui = getUpdateInfoForUpgradingMarkushDescriptorTables(tables);
                    break;
                case 12:
                    ui = getUpdateInfoForPreCalculatedData(pw);
                    break;
                case 13:
                    ui = getUpdateInfoForRegeneratingMDTables(pw);
                    break;
                case 14:
                    ui = getUpdateInfoForRegeneratingCTColumns(pw);
                    break;
                case 15:
                    ui = getUpdateInfoForRegeneratingWithoutCTColumns(pw);
                    break;
                case 16:
                    ui = getUpdateInfoForRegeneratingTables(pw);
                    break;
                default:
                    // do nothing
                    ui = null;
                }
            } catch (NoSuchElementException e) {
                // A NoSuchElementException from a table iterator is treated as a cancellation
                // through the ProgressWriter, as the assertion states. The loop is left with no
                // result, and currentStep stays at the interrupted step.
                log.debug("------- INTERRUPT -------");
                assert pw != null && pw.isCanceled();
                ui = null;
                break;
            }
        }

        // The entity list is remembered even when it is null, so a later performCurrentUpdate for
        // this step uses exactly the list the caller was shown.
        storeEntityList(ui);

        return ui;
    }

    /**
     * Maps a step number to the note shown on the ProgressWriter while that step is examined;
     * numbers outside 1 to 16 map to the empty string.
     */
    private static String getUpdateInfoMessage(final int step) {
        switch (step) {
        case 1:
            return "Tables with missing schema prefix ...";
        case 2:
            return "Deciding Property table update ...";
        case 3:
            return "Global properties ...";
        case 4:
            return "Table properties ...";
        case 5:
            return "Tables with adition of hash column ...";
        case 6:
            return "Cache tables ...";
        case 7:
            return "Tables with addition of sortable forumla column ...";
        case 8:
            return "Tables with sortable formula column ....";
        case 9:
            return "Tables with addition of precalculated column ...";
        case 10:
            return "Log tables ...";
        case 11:
            return "Markush descriptor tables ...";
        case 12:
            return "Precalculated data ...";
        case 13:
            return "MD tables ...";
        case 14:
            return "Tables with CT columns ...";
        case 15:
            return "Tables without CT columns ...";
        case 16:
            return "Tables to regenerate ...";
        default:
            return "";
        }
    }

    /**
     * Checks if table differs from current version's table.
     * @param tableName the name of structure table to check
     * @throws SQLException if a database access error occurs
     * @return true if table needs update
     */
    public boolean isUpdateNeededForTable(String tableName)
                throws SQLException {

        // The schema part is stripped from both the requested name and each listed entity, so
        // "s.t" and "t" match; the comparison also ignores case.
        tableName = TableInfo.getTableNameWithoutSchema(tableName);
        UpdateInfo ui;

        // Uses the same step counter as the public check and apply calls, so this consumes the
        // remaining steps of this Updater. It checks without a ProgressWriter and performs no
        // update.
        while ((ui = getNextUpdateInfo()) != null) {

            // Only required, structural steps without progress monitoring count. Recalculation
            // steps (isStructuralChange false) and optional steps such as 3, 4 and 10
            // (isOperationRequired false) never make a table need an update.
            if (ui.isOperationRequired && ui.isStructuralChange && !ui.isProgressMonitoringSupported) {

                // A required step with no entity list counts as affecting every table. Examples
                // are step 2 for the property table, or step 6 when only the cache registration
                // table is missing.
                if (ui.entityList == null) {
                    return true;

                } else {
                    for (String entity : ui.entityList) {

                        entity = TableInfo.getTableNameWithoutSchema(entity);

                        if (entity.equalsIgnoreCase(tableName)) {
                            return true;
                        }
                    }
                }
            }
        }

        // Reached only after getNextUpdateInfo returned null and no counted step named this table.
        return false;
    }

    /**
     * Performs operation appropriate to the current state of 'processing' steps.
     * @throws SQLException if a database access error occurs
     * @return message indicating the result Updater process. Returns null if there is no current step to perform
     * @see #performCurrentUpdate(ProgressWriter)
     */
    public String performCurrentUpdate()
                throws SQLException {

        // Runs the current step without a ProgressWriter, so the recalculation loops set no text
        // and skip their cancel checks.
        return performCurrentUpdate(null);
    }

    /**
     * Performs operation appropriate to the current state of 'processing' steps.
     * @param pw progress info and cancel command
     * @throws SQLException if a database access error occurs
     * @return message indicating the result of Updater process. Returns null if there is no current step to perform
     */
    public String performCurrentUpdate(final ProgressWriter pw)
                throws SQLException {

        if (log.isDebugEnabled()) {
            log.debug("currentStep in performCurrentUpdate: " + currentStep);
        }

        if (log.isTraceEnabled()) {
            log.trace(TableInfo.stackTraceToString(new Throwable(
                        "performCurrentUpdate")));
        }

        // This dispatch mirrors the switch in getNextUpdateInfo, so case n here must act on what
        // case n there detected. A currentStep of 0 (no check yet) or any step past 16 returns
        // null. lastEntityList is the array held by the last UpdateInfo, not a copy, so changes a
        // caller makes to ui.entityList before this call are seen by the action.
        switch (currentStep) {
        case 1:
            return addPgSchemaPrefix(conh, lastEntityList);
        case 2:
            return updatePropertyTable(conh);
        case 3:
            return ensureGlobalProperties(conh, lastEntityList);
        case 4:
            return ensureTableProperties(conh, lastEntityList);
        case 5:
            return addHashColumn(conh, lastEntityList);
        case 6:
            return createCacheTables(conh, lastEntityList);
        case 7:
            return addSortableFormulaColumn(conh, lastEntityList);
        case 8:
            return dropSortableFormulaColumn(conh, lastEntityList);
        case 9:
            return addPreCalculatedColumn(conh, lastEntityList);
        case 10:
            return modifyUpdateLogTables(conh, lastEntityList);
        case 11:
            return upgradeMarkushDescriptorTables(conh, lastEntityList);
        case 12:
            return applyPreCalculatedData(conh, lastEntityList, pw);
        case 13:
            return regenerateMDTables(conh, lastEntityList, pw);
        case 14:
            return regenerateCTColumns(conh, lastEntityList, pw);
        case 15:
            return regenerateAllButCTColumns(conh, lastEntityList, pw);
        case 16:
            return regenerateTables(conh, lastEntityList, pw);
        default:
            // do nothing
            return null;
        }
    }

    /**
     * Applies the tablesToLookAt filter to a step's candidate list and keeps the candidates'
     * order. It returns null, not an empty array, when there are no candidates or none pass, and
     * every caller reads null as nothing to do for the step. Example: candidates [A, B, C] with
     * filter [B, D] give [B]; with a null filter all three are returned.
     */
    private String[] intersectTables(final List<String> oldTables) {

        String[] tables;
        List<String> l;

        if (oldTables.isEmpty()) {
            if (log.isDebugEnabled()) {
                log.debug("No tables were found");
            }
            return null;
        }

        if (log.isDebugEnabled()) {
            if (tablesToLookAt == null) {
                log.debug("No table names defined for filtering");
            } else {
                for (String t : tablesToLookAt) {
                    log.debug(t);
                }
            }
        }

        l = new ArrayList<String>();

        int count = oldTables.size();
        for (int x = 0; x < count; x++) {
            final String table = oldTables.get(x);
            if ((tablesToLookAt == null) || tablesToLookAt.contains(table)) {
                l.add(table);
            }
        }

        // A filter that excludes every candidate also yields null, so the step is skipped just as
        // if no table needed it.
        if (l.isEmpty()) {
            return null;
        }

        tables = new String[l.size()];
        l.toArray(tables);

        return tables;
    }

    /**
     * Keeps the entity-list array of the returned UpdateInfo, or null when no step had work, for
     * performCurrentUpdate.
     */
    private void storeEntityList(final UpdateInfo ui) {

        if (ui == null) {
            lastEntityList = null;
        } else {
            lastEntityList = ui.entityList;
        }
    }

    /**
     * Step 2 gives the property table no entity list; its name is read from conh for the message
     * here and again by updatePropertyTable.
     */
    private UpdateInfo getUpdateInfoForPropertyTableUpdate()
                throws SQLException {

        if (!propertyTableUpdateNeeded(conh)) {
            return null;
        }

        final String propTable = conh.getPropertyTable();

        final UpdateInfo ui = new UpdateInfo();
        ui.message = new StringBuilder().append("\nJChem has detected that property table \"").
                append(propTable).
                append("\" was created with an older version of JChem.\n\n").
                append("Do you want JChem to upgrade the table now?\n\n").
                append("Before you select Proceed, please stop all other JChem applications.\n").
                append("NOTE: You must have the sufficient rights to ALTER this table.").toString();
        ui.processingMessage = "Upgrading property table \"" + propTable + "\"";

        return ui;

    }

    /**
     * Step 3 checks the listed global property names against DatabaseProperties and reports the
     * missing ones. Its entity list carries property names, not table names, and does not pass
     * through intersectTables, so the table filter does not apply.
     */
    private UpdateInfo getUpdateInfoForGlobalProperties()
                throws SQLException {

        final UpdateInfo ui = new UpdateInfo();

        List<String> generalPropertiesToCheck = new ArrayList<String>();
        // ensureGlobalProperties acts only on this name and ignores any other, so a name added
        // here needs a matching branch there.
        generalPropertiesToCheck.add("propertytable.identifier");

        DatabaseProperties dbProps = new DatabaseProperties(conh, false);
        List<String> missingProps = new ArrayList<String>();

        for (String prop : generalPropertiesToCheck) {

            if (dbProps.getProperty(prop) == null) {
                missingProps.add(prop);
            }
        }

        if (missingProps.isEmpty()) {
            return null;
        }

        ui.message = "\nJChem has detected that some important properties are missing from the property table.\n\n" +
                    "Do you want JChem to add these properties now?\n\n" +
                    "NOTE: You must have the sufficient rights to UPDATE the property table.";

        ui.processingMessage = "Adding new properties";
        ui.entityList = missingProps.toArray(new String[0]);
        // Marked optional, so isUpdateNeededForTable ignores this step.
        ui.isOperationRequired = false;
        return ui;
    }

    /**
     * Step 4 scans every table from the iterator and lists those failing TableInfo's
     * required-general-properties check; ensureTableProperties later adds the missing properties.
     */
    private UpdateInfo getUpdateInfoForTableProperties(
                final Iterator<String> tables)
                throws SQLException {

        final UpdateInfo ui = new UpdateInfo();

        List<String> oldTables = new ArrayList<String>();
        while (tables.hasNext()) {
            String tableName = tables.next();

            // Tables failing the general-property check are collected here and filtered by
            // intersectTables below.
            if (!TableInfo.checkRequiredGeneralProperties(conh, false, tableName)) {
                oldTables.add(tableName);
            }

        }

        final String[] alterTables = intersectTables(oldTables);

        if (alterTables == null) {
            return null;
        }

        ui.message = "\nJChem has detected that some important table properties are missing from the property table.\n\n" +
                "Do you want JChem to add these properties now?\n\n" +
                "NOTE: You must have the sufficient rights to UPDATE the property table.";

        ui.processingMessage = "Adding new table properties";
        ui.entityList = alterTables;
        // Optional, so isUpdateNeededForTable ignores this step.
        ui.isOperationRequired = false;
        return ui;
    }

    /**
     * Step 5 lists tables without a cd_hash column. addHashColumn adds cd_hash, cd_flags and
     * cd_timestamp together, so the presence of cd_hash alone decides whether all three are added.
     */
    private UpdateInfo getUpdateInfoForAddingHashColumn(
                final Iterator<String> tables)
                throws SQLException {

        final List<String> oldTables =
                getTablesWithColumnMissing(conh, "cd_hash", tables);
        final String[] alterTables = intersectTables(oldTables);

        if (alterTables == null) {
            return null;
        }

        final UpdateInfo ui = new UpdateInfo();
        ui.message = "\nJChem has detected that some tables were created with an older version of JChem, and should be altered to be usable with this version.\n\n" +
                "Do you want JChem to upgrade these tables now?\n\n" +
                "Before you select Proceed, please stop all other JChem applications.\n" +
                "NOTE: You must have the sufficient rights to ALTER these tables.";

        ui.processingMessage = "Altering tables";
        ui.entityList = alterTables;
        // isOperationRequired and isStructuralChange keep their defaults of true, so this step
        // counts in isUpdateNeededForTable.
        return ui;
    }

    /**
     * Candidates for step 8 come only from DBMS type code 3 with a server major version below 5,
     * and then only tables whose TableInfo version is exactly 107. In every other case the
     * iterator is left unread and the list is empty.
     */
    private static List<String> getTablesWithWrongSortableFormulaColumn(
                final ConnectionHandler conh,
                final Iterator<String> tables)
                throws SQLException {

        final List<String> oldTables = new ArrayList<String>();
        final Connection con = conh.getConnection();
        final int dbmsType = DatabaseOptions.getDBMSType(con);

        if (dbmsType == 3) {

            final DatabaseMetaData metaData = con.getMetaData();

            int dataBaseVersion = 0;

            // A driver that does not implement getDatabaseMajorVersion throws AbstractMethodError;
            // that case reports no tables instead of failing.
            try {
                dataBaseVersion = metaData.getDatabaseMajorVersion();
            } catch (AbstractMethodError e) {
                return new ArrayList<String>();
            }

            if (dataBaseVersion < 5) {
                while (tables.hasNext()) {
                    String tName = tables.next();
                    int version = TableInfo.getTableVersion(conh, tName);

                    if (version == 107) {
                        oldTables.add(tName);
                    }
                }
            }
        }

        return oldTables;
    }

    /**
     * Step 8 rebuilds cd_sortable_formula for the listed tables: dropSortableFormulaColumn drops
     * the column, then adds it back with the current definition.
     */
    private UpdateInfo getUpdateInfoForUpdatingSortableFormulaColumn(
                final Iterator<String> tables)
                throws SQLException {

        final List<String> oldTables =
                getTablesWithWrongSortableFormulaColumn(conh, tables);
        final String[] alterTables = intersectTables(oldTables);

        if (alterTables == null){
            return null;
        }

        final UpdateInfo ui = new UpdateInfo();
        ui.message = "\nJChem has detected that some tables were created with an older version of JChem, and the column type \"of cd_sortable_formula\" has changed in this version.\n\n" +
                "Do you want JChem to upgrade these tables now?\n\n" +
                "Before you select Proceed, please stop all other JChem applications.\n" +
                "NOTE: You must have the sufficient rights to ALTER these tables.";
        ui.processingMessage = "Altering tables";
        ui.entityList = alterTables;
        return ui;
    }

    /**
     * Step 7 lists tables lacking cd_sortable_formula; addSortableFormulaColumn later adds the
     * column together with an index.
     */
    private UpdateInfo getUpdateInfoForAddingSortableFormulaColumn(
                final Iterator<String> tables)
                throws SQLException {

        final List<String> oldTables =
                getTablesWithColumnMissing(conh, "cd_sortable_formula", tables);
        final String[] alterTables = intersectTables(oldTables);

        if (alterTables == null){
            return null;
        }

        final UpdateInfo ui = new UpdateInfo();

        ui.message = "\nJChem has detected that some tables were created with an older version of JChem, and the column \"cd_sortable_formula\" should be added to be usable with this version.\n\n" +
                "Do you want JChem to upgrade these tables now?\n\n" +
                "Before you select Proceed, please stop all other JChem applications.\n" +
                "NOTE: You must have the sufficient rights to ALTER these tables.";

        ui.processingMessage = "Altering tables";
        ui.entityList = alterTables;

        return ui;
    }

    /**
     * Step 9 lists tables lacking cd_pre_calculated; addPreCalculatedColumn adds it as a NOT NULL
     * BIT column and creates its index.
     */
    private UpdateInfo getUpdateInfoForAddingPreCalculatedColumn(
                final Iterator<String> tables)
                throws SQLException {

        final List<String> oldTables =
                getTablesWithColumnMissing(conh, "cd_pre_calculated", tables);
        final String[] alterTables = intersectTables(oldTables);

        if (alterTables == null){
            return null;
        }

        final UpdateInfo ui = new UpdateInfo();

        ui.message = "\nJChem has detected that some tables were created with an older version of JChem, and the column \"cd_pre_calculated\" should be added to be usable with this version.\n\n" +
                "Do you want JChem to upgrade these tables now?\n\n" +
                "(this may take several minutes for large tables)\n" +
                "Before you select Proceed, please stop all other JChem applications.\n" +
                "NOTE: You must have the sufficient rights to ALTER these tables.";

        ui.processingMessage = "Altering tables";
        ui.entityList = alterTables;
        return ui;
    }

    /**
     * Step 6 lists tables whose log table is absent according to TableInfo or lacks any of
     * update_id, update_info or cache_id. It also checks the cache registration table named in the
     * database properties.
     */
    private UpdateInfo getUpdateInfoForCacheTables(
                final Iterator<String> tables)
                throws SQLException {

        final List<String> oldTables = getTablesForWrongLogTables(conh, tables);
        final String[] alterTables = intersectTables(oldTables);

        DatabaseProperties dbProps = new DatabaseProperties(conh, false);
        String regTableName = dbProps.getCacheRegistrationTableName();

        // The step is skipped only when no table needs a log table and the registration table is
        // named and exists. A missing registration table alone still produces an UpdateInfo with a
        // null entity list, which createCacheTables accepts by creating just the registration
        // table.
        if ((alterTables == null) && (regTableName != null) &&
                    (TableInfo.isTableExists(conh, regTableName))) {

            return null;
        }

        final UpdateInfo ui = new UpdateInfo();
        ui.message = "JChem has detected that some tables were created with an older version of JChem, and cache tables should be created for them to be usable with this version.\n\n" +
                "Do you want JChem to create these cache tables now?\n\n" +
                "Before you select Proceed, please stop all JChem operations and searches.\n" +
                "NOTE: You must have the CREATE TABLE right for this.";

        ui.processingMessage = "Creating log tables";
        ui.entityList = alterTables;

        return ui;
    }

    /**
     * Step 10 reads the result metadata of an empty query on each table's log table and lists the
     * table when the display size of update_info is not 120, the width modifyUpdateLogTables sets.
     * A query error, such as an absent log table, propagates out of getNextUpdateInfo after the
     * statement is closed.
     */
    private UpdateInfo getUpdateInfoForModifyingLogTables(
                final Iterator<String> stTables)
                throws SQLException {

        final List<String> ulTables = new ArrayList<String>();

        while (stTables.hasNext()) {

            final String table = stTables.next();
            final String ulTable = TableInfo.getLogTableName(table);
            final String sql = "SELECT update_info FROM " + ulTable +
                " WHERE 1 = 2";
            final Statement stmt = conh.getConnection().createStatement();

            try {

                final ResultSet rs = stmt.executeQuery(sql);

                final ResultSetMetaData rsmd = rs.getMetaData();

                if (rsmd.getColumnDisplaySize(1) != 120) {
                    ulTables.add(table);
                }

            } finally {
                // Closing the statement also closes the result set opened on it.
                stmt.close();
            }

        }

        // The entries here are structure table names, which are matched against tablesToLookAt
        // and then turned into log table names with getLogTableName.
        final String[] tables = intersectTables(ulTables);

        if (tables == null) {
            return null;
        }

        for (int x = 0; x < tables.length; x++) {
            tables[x] = TableInfo.getLogTableName(tables[x]);
        }

        final UpdateInfo ui = new UpdateInfo();
        ui.message = "JChem has detected that some tables were created with an older version of JChem\n" +
                "and the field definition of the corresponding cache log tables are obsolete.\n\n" +
                "Do you want JChem to update cache log tables now?\n\n" +
                "Before you select Proceed, please stop all JChem operations and searches.\n" +
                "NOTE: You must have the ALTER TABLE right for this.";

        ui.processingMessage = "Modifying log tables";
        // Optional, so isUpdateNeededForTable ignores this step.
        ui.isOperationRequired = false;
        ui.entityList = tables;

        return ui;
    }

    /**
     * Step 11 lists tables of type 3 in DatabaseProperties whose Markush descriptor tables fail
     * MarkushTableInfo's check; upgradeMarkushDescriptorTables later handles each of them.
     */
    private UpdateInfo getUpdateInfoForUpgradingMarkushDescriptorTables(
                final Iterator<String> tables)
                throws SQLException {

        final List<String> oldTables = getMarkushTablesToUpgrade(conh, tables);
        final String[] uiTables = intersectTables(oldTables);

        if (uiTables == null) {
            return null;
        }

        final UpdateInfo ui = new UpdateInfo();
        ui.message = "JChem has detected that some Markush library tables were created with an older version of JChem,\n" +
                "and internal descriptor tables should be created or upgraded for them to be usable with this version.\n\n" +
                "Do you want JChem to upgrade these tables now?\n\n" +
                "Before you select Proceed, please stop all other JChem applications.\n" +
                "NOTE: You must have the sufficient rights to upgrade descriptor tables.";

        ui.processingMessage = "Upgrading internal Markush descriptor tables";
        ui.entityList = uiTables;

        return ui;
    }

    /**
     * Step 12 collects the tables that RegenerationChecker reports for recalculation types 0, 1
     * and 2 and keeps those for which PreRegeneration holds pre-regenerated data. Type 3 is not
     * included. This step runs before steps 14 to 16, which examine the same three types.
     */
    private UpdateInfo getUpdateInfoForPreCalculatedData(ProgressWriter pw)
                throws SQLException {

        if (log.isTraceEnabled()) {
            log.trace(TableInfo.stackTraceToString(
                    new Throwable("getUpdateInfoForPreCalculatedData")));
        }

        final List<String> oldTables = RegenerationChecker.getTablesToRegenerate(
                conh, 0, pw);
        oldTables.addAll(RegenerationChecker.getTablesToRegenerate(
                conh, 1, pw));
        oldTables.addAll(RegenerationChecker.getTablesToRegenerate(
                conh, 2, pw));

        final List<String> preCalcTables = new ArrayList<String>();
        final PreRegeneration pr = new PreRegeneration(conh);

        for (final String table : oldTables) {

            if (pr.preRegeneratedDataExist(table)) {
                preCalcTables.add(table);
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("These tables are examined if they need to be regenerated:");
            for (final String tableName : preCalcTables) {
                log.debug(tableName);
            }
        }
        final String[] tables = intersectTables(preCalcTables);

        if (tables == null) {
            if (log.isDebugEnabled()) {
                log.debug("nothing to do");
            }
            return null;
        }

        final UpdateInfo ui = new UpdateInfo();

        ui.message = "JChem has detected that some tables were precalculated with this version of JChem.\n\n" +
                "Do you want JChem to apply these changes ?\n\n" +
                "(this may take some time, depending on the size of your database)\n" +
                "If you select Skip, recalculation may be needed on the live system.\n";

        ui.processingMessage = "Applying precalculated data";
        ui.entityList = tables;
        // Progress-monitored, optional and non-structural, so isUpdateNeededForTable never counts
        // this step.
        ui.isProgressMonitoringSupported = true;
        ui.isOperationRequired = false;
        ui.isStructuralChange = false;

        return ui;
    }

    /**
     * Step 16 is full recalculation: tables reported for type 0 are recalculated by
     * regenerateTables through UpdateHandler.recalculateTable.
     */
    private UpdateInfo getUpdateInfoForRegeneratingTables(ProgressWriter pw)
                throws SQLException {
        final List<String> oldTables = RegenerationChecker.getTablesToRegenerate(conh, 0, pw);
        final String[] tables = intersectTables(oldTables);

        if (tables == null) {
            return null;
        }

        final UpdateInfo ui = new UpdateInfo();

        ui.message = "JChem has detected that some tables were created with an older version of JChem,\n" +
                "and may contain obsolete calculated values or Chemical Terms data that need\n" +
                "full recalculation.\n\n" +
                "Do you want JChem to recalculate these tables?\n\n" +
                "(this may take some time, possibly hours, depending on the size of your database)\n" +
                "If you select Skip, search results will be inaccurate for these tables.\n";

        ui.processingMessage = "Recalculating structure tables";
        ui.entityList = tables;
        // Only this step sets the deprecated flag; newer callers read regenerationType, which is 0
        // here.
        ui.isRegeneration = true;
        ui.isProgressMonitoringSupported = true;
        ui.regenerationType = 0;
        ui.isStructuralChange = false;

        return ui;
    }

    /**
     * Step 15 handles type 2 tables, which regenerateAllButCTColumns recalculates through
     * recalculateWithoutCTColumns.
     */
    private UpdateInfo getUpdateInfoForRegeneratingWithoutCTColumns(ProgressWriter pw)
                throws SQLException {

        final List<String> oldTables = RegenerationChecker.getTablesToRegenerate(conh, 2, pw);
        final String[] tables = intersectTables(oldTables);

        if (tables == null) {
            return null;
        }

        final UpdateInfo ui = new UpdateInfo();

        ui.message = "JChem has detected that some tables were created with an older version of JChem,\n" +
                "and may contain obsolete calculated values that need recalculation.\n\n" +
                "Do you want JChem to recalculate these tables?\n\n" +
                "(this may take some time, possibly hours, depending on the size of your database)\n" +
                "If you select Skip, search results will be inaccurate for these tables.\n";

        ui.processingMessage = "Recalculating structure tables";
        ui.entityList = tables;
        ui.isProgressMonitoringSupported = true;
        ui.regenerationType = 2;
        ui.isStructuralChange = false;

        return ui;
    }

    /**
     * Step 14 handles type 1 tables, whose Chemical Terms columns alone are recalculated by
     * regenerateCTColumns.
     */
    private UpdateInfo getUpdateInfoForRegeneratingCTColumns(ProgressWriter pw)
                throws SQLException {

        final List<String> oldTables = RegenerationChecker.getTablesToRegenerate(conh, 1, pw);
        final String[] tables = intersectTables(oldTables);

        if (tables == null) {
            return null;
        }

        final UpdateInfo ui = new UpdateInfo();

        ui.message = "JChem has detected that some tables were created with an older version of JChem,\n" +
                "and may contain obsolete Chemical Terms data that need to be recalculated.\n\n" +
                "Do you want JChem to recalculate these tables?\n\n" +
                "(this may take some time, possibly hours, depending on the size of your database)\n" +
                "If you select Skip, search results will be inaccurate for these tables.\n";

        ui.processingMessage = "Recalculating chemical terms in structure tables";
        ui.entityList = tables;
        ui.isProgressMonitoringSupported = true;
        ui.regenerationType = 1;
        ui.isStructuralChange = false;

        return ui;
    }

    /**
     * Step 13 handles type 3 tables, whose molecular descriptor tables are recalculated by
     * regenerateMDTables through recalculateMDTables.
     */
    private UpdateInfo getUpdateInfoForRegeneratingMDTables(ProgressWriter pw)
                throws SQLException {

        final List<String> oldTables = RegenerationChecker.getTablesToRegenerate(conh, 3, pw);
        final String[] tables = intersectTables(oldTables);

        if (tables == null) {
            return null;
        }

        final UpdateInfo ui = new UpdateInfo();

        ui.message = "JChem has detected that some tables were created with an older version of JChem,\n" +
                "and may contain obsolete Molecular Decriptors that need to be recalculated.\n\n" +
                "Do you want JChem to recalculate these tables?\n\n" +
                "(this may take some time, possibly hours, depending on the size of your database)\n" +
                "If you select Skip, search results will be inaccurate for these tables.\n";

        ui.processingMessage = "Recalculating molecular descriptors";
        ui.entityList = tables;
        ui.isProgressMonitoringSupported = true;
        ui.regenerationType = 3;
        ui.isStructuralChange = false;

        return ui;
    }

    /**
     * Step 1 applies only when the DBMS type code is 7; for any other type the iterator is not
     * read and the step is skipped. It lists table names stored without a schema part for which
     * TableInfo finds a schema, so that addPgSchemaPrefix can rename their properties.
     */
    private UpdateInfo getUpdateInfoForMissingPgSchemaPrefix(
                final Iterator<String> tables) throws SQLException {

        if (DatabaseOptions.getDBMSType(conh.getConnection()) != 7) {
            return null;
        }

        final List<String> tablesToProcess = getTablesWithMissingPgSchemaPrefix(conh, tables);
        final String[] uiTables = intersectTables(tablesToProcess);

        if (uiTables == null) {
            return null;
        }

        final UpdateInfo ui = new UpdateInfo();
        ui.message = "JChem has detected that some tables were created with an older version of JChem,\n" +
                "and their names in the JChemProperties table are not schema-prefixed.\n" +
                " In order for these tables to work properly with the current version of JChem, \n" +
                "the names of these tables must be prefixed with the proper schema name.\n\n" +
                "Do you want JChem to add the schema-prefixes now?\n\n" +
                "Before you select Proceed, please stop all other JChem applications.\n";

        ui.processingMessage = "Prefixing names of structure tables";
        ui.entityList = uiTables;

        return ui;
    }

    /**
     * Step 2's test runs an empty query on the property table to get its column count. Only a
     * count of exactly 3 means no update is needed; any other count, fewer or more, returns true.
     * Query errors propagate after the result set and statement are closed.
     */
    private static boolean propertyTableUpdateNeeded(final ConnectionHandler conh)
                throws SQLException {

        final String propTable = conh.getPropertyTable();
        final Connection con = conh.getConnection();
        final String sql = "SELECT * FROM " + propTable + " WHERE 1=2";
        boolean result = true;

        final Statement stmt = con.createStatement();
        try {
            final ResultSet rs = stmt.executeQuery(sql);
            try {
                final ResultSetMetaData rsmd = rs.getMetaData();
                if (rsmd.getColumnCount() == 3) {
                    result = false;
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }

        return result;
    }

    /**
     * Adds a prop_value_ext column typed as the DBMS's local LONGVARCHAR equivalent from
     * TypeConverter. Type code 6 appends "(1M)" to the type, and types 5 and 6 omit the trailing
     * NULL. For example, with type 6 and a local type name T the statement is "ALTER TABLE
     * <property table> ADD prop_value_ext T(1M)".
     */
    private static String updatePropertyTable(final ConnectionHandler conh)
                throws SQLException {

        final Connection con = conh.getConnection();
        final String propTable = conh.getPropertyTable();

        final int dbmsType = DatabaseOptions.getDBMSType(con);
        final TypeConverter tc = new TypeConverter(con);
        String typeName = tc.getLocalTypeByCode(Types.LONGVARCHAR);

        if (dbmsType == 6) {
            typeName += "(1M)";
        }

        String sql = new StringBuilder().append("ALTER TABLE ").append(
                    propTable).
                append(" ADD ").append("prop_value_ext").
                append(" ").append(typeName).toString();

        if ((dbmsType != 6) &&
                    (dbmsType != 5)) {
            sql += " NULL";
        }

        final Statement stmt = con.createStatement();

        try {
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }

        return "Property table " + propTable + " has been upgraded successfully";
    }

    /**
     * Step 3's action adds each listed property through DatabaseOptions. Names other than
     * "propertytable.identifier" are passed over silently, and the success message is returned in
     * either case.
     */
    private static String ensureGlobalProperties(final ConnectionHandler conh,
                String[] properties)
                throws SQLException {

        DatabaseProperties dbProps = new DatabaseProperties(conh, false);

        for (String prop : properties) {
            if (prop.equals("propertytable.identifier")) {
                DatabaseOptions.setPropertyTableIdentifier(dbProps);
            }
        }

        return "Properties have been added successfully";
    }

    /**
     * Step 4's action calls TableInfo.ensureRequiredGeneralProperties for each listed table, the
     * counterpart of the check that listed it. An SQLException stops the loop, and the tables
     * handled before it keep their new properties.
     */
    private static String ensureTableProperties(final ConnectionHandler conh,
                String[] oldTables)
                throws SQLException {

        for (String tName : oldTables) {
            TableInfo.ensureRequiredGeneralProperties(conh,false, tName);
        }

        return "Table properties have been added successfully";
    }


    /**
     * Lists the tables from the iterator that lack colName according to TableInfo.containsColumn.
     * A table whose check throws SQLException is reported on standard error and left out, so one
     * unreadable table does not stop the scan.
     */
    private static List<String> getTablesWithColumnMissing(
                final ConnectionHandler conh, final String colName,
                final Iterator<String> tables)
                throws SQLException {

        final List<String> oldTables = new ArrayList<String>();

        while (tables.hasNext()) {

            String tName = tables.next();
            boolean containsColumn = false;

            try {
                containsColumn =
                    TableInfo.containsColumn(conh, tName, colName);
            } catch (SQLException e) {
                System.err.println("Error for table " + tName);
                e.printStackTrace();
                continue;
            }

            if (!containsColumn) {
                oldTables.add(tName);
            }
        }

        return oldTables;
    }

    /**
     * Step 5's action works table by table: it adds cd_hash, cd_flags and cd_timestamp, fills
     * cd_timestamp on existing rows for some DBMS types, replaces the table's _fp index with one
     * from TableInfo.createCreateIndexOnHashStatement and, for type code 1, creates a sequence.
     * All statements share one Statement, and no commit or rollback is issued here, so an
     * exception leaves the tables processed before it altered.
     */
    private static String addHashColumn(final ConnectionHandler conh,
                final String[] oldTables)
                throws SQLException {

        final Connection con = conh.getConnection();
        final int dbmsType = DatabaseOptions.getDBMSType(con);
        // The DBMS-specific current-timestamp expression is used both as the column default and in
        // the UPDATE of existing rows.
        final String timeStamp = DatabaseOptions.getTimestamp(dbmsType);

        final Statement stmt = con.createStatement();
        try {
            for (int x = 0; x < oldTables.length; x++) {

                final String tableName = oldTables[x];

                final TypeConverter tc = new TypeConverter(con);
                String typeName = tc.getLocalTypeByCode(Types.INTEGER);

                String hashDef = "cd_hash " + typeName;

                // For type code 7 cd_hash is declared without DEFAULT or NOT NULL, and the
                // constraint is added later; type 4 gets NOT NULL but no DEFAULT.
                if (dbmsType != 7) {

                    if (dbmsType != 4) {
                        hashDef += " DEFAULT 0 ";
                    }

                    hashDef += " NOT NULL";
                }

                // cd_flags is the local VARCHAR(20) and stays nullable; NULL is written explicitly
                // except on types 5 and 6.
                String flagsDef = "cd_flags " +
                        tc.getLocalTypeByCode(Types.VARCHAR) + "(" + 20 + ")";

                if ((dbmsType != 6) &&
                        (dbmsType != 5)) {
                    flagsDef += " NULL";
                }

                String timeStampDef = "cd_timestamp " +
                        tc.getLocalTypeByCode(Types.TIMESTAMP);

                // cd_timestamp is NOT NULL except on type 7. A DEFAULT is written only when the
                // type code is not 3, 4 or 7; for 3 and 4 the UPDATE below fills existing rows
                // instead.
                if (dbmsType != 7) {

                    if ((dbmsType != 3) &&
                            (dbmsType != 4)) {
                        timeStampDef += " DEFAULT " + timeStamp;
                    }

                    timeStampDef += " NOT NULL";
                }


                String sql = null;

                // Types 4, 5, 6 and 7 add each column with its own ALTER TABLE, and only type 4
                // uses the COLUMN keyword. For example, type 4 gives "ALTER TABLE t ADD COLUMN
                // cd_hash <int> NOT NULL".
                if ((dbmsType == 4) ||
                            (dbmsType == 5) ||
                            (dbmsType == 6) ||
                            (dbmsType == 7)) {

                    String column = (dbmsType == 4) ? "COLUMN " : "";
                    sql = "ALTER TABLE " + tableName + " ADD " + column + hashDef;
                    stmt.executeUpdate(sql);

                    sql = "ALTER TABLE " + tableName + " ADD " + column + flagsDef;
                    stmt.executeUpdate(sql);

                    sql = "ALTER TABLE " + tableName + " ADD " + column + timeStampDef;
                    stmt.executeUpdate(sql);

                } else {

                    // Other types add all three columns in one statement, in parentheses except
                    // for type 2, e.g. "ALTER TABLE t ADD (cd_hash ..., cd_flags ..., cd_timestamp
                    // ...)".
                    sql = "ALTER TABLE " + tableName + " ADD ";

                    if (dbmsType != 2) {
                        sql += "(";
                    }

                    sql += hashDef + ", " + flagsDef + ", " + timeStampDef;

                    if (dbmsType != 2) {
                        sql += ")";
                    }

                    stmt.executeUpdate(sql);
                }

                // Existing rows get the current timestamp on types 3, 4, 5 and 7; for type 7 this
                // has to come before the SET NOT NULL below.
                if ((dbmsType == 3) ||
                            (dbmsType == 4) ||
                            (dbmsType == 7) ||
                            (dbmsType == 5)) {

                    sql = "UPDATE " + tableName + " SET " +
                                "cd_timestamp" +
                                "=" + timeStamp;

                    stmt.executeUpdate(sql);
                }

                if (dbmsType == 7) {
                    // the NOT NULL constraints are added after the existing rows were filled
                    sql = "ALTER TABLE " + tableName +
                                " ALTER COLUMN " + "cd_hash" +
                                " SET NOT NULL";
                    stmt.executeUpdate(sql);

                    sql = "ALTER TABLE " + tableName +
                                " ALTER COLUMN " +
                                "cd_timestamp" + " SET NOT NULL";
                    stmt.executeUpdate(sql);

                }

                // The old index is named after the table with suffix "_fp". Type 2 qualifies the
                // index name with the table name, and types 3 and 4 add an ON clause. A failure,
                // such as a missing index, is printed and ignored, so the new index is still
                // created.
                try {
                    sql = "DROP INDEX ";

                    if (dbmsType == 2) {
                        sql += tableName + ".";
                    }

                    sql += tableName + "_fp";

                    if ((dbmsType == 3) ||
                                (dbmsType == 4)) {
                        sql += " ON " + tableName;
                    }

                    stmt.execute(sql);
                } catch (SQLException e) {
                    // index may not exist
                    e.printStackTrace();
                }

                // Unlike the drop above, a failure to create the new index propagates.
                sql = TableInfo.createCreateIndexOnHashStatement(con, tableName);

                stmt.execute(sql);

                // Type code 1 also gets a sequence named after the table with suffix _USQ,
                // starting at 1 and incrementing by 1.
                if (dbmsType == 1) {
                    sql = "CREATE SEQUENCE " + tableName + "_USQ\n" +
                        "INCREMENT BY 1 START WITH 1";
                    stmt.execute(sql);
                }
            }
        } finally {
            stmt.close();
        }

        return "New columns have been added successfully to structure tables";
    }

    /**
     * Drops the cd_sortable_formula column of the given tables and calls
     * addSortableFormulaColumn, which adds the column again with the current
     * definition and creates its index.
     */
    private static String dropSortableFormulaColumn(final ConnectionHandler conh,
                final String[] oldTables)
                throws SQLException {

        // An empty list returns the empty string and does not call addSortableFormulaColumn.
        String message = "";

        if (oldTables.length != 0) {
            final Connection con = conh.getConnection();

            final Statement stmt = con.createStatement();

            try {
                // Every listed table loses the column before any table gets it back. The drops use
                // their own Statement, which is closed before addSortableFormulaColumn opens
                // another.
                for (int x = 0; x < oldTables.length; x++) {
                    final String tableName = oldTables[x];

                    String sql = null;
                    sql = "ALTER TABLE " + tableName + " DROP COLUMN " +
                        "cd_sortable_formula";

                    stmt.executeUpdate(sql);
                }
            } finally {
                stmt.close();
            }

            message = addSortableFormulaColumn(conh, oldTables);
        }

        return message;
    }

    /**
     * Steps 7 and 8 share this action: each table gets cd_sortable_formula as the local VARCHAR,
     * plus an index built by TableInfo. The length is 255, or 500 for type code 1.
     */
    private static String addSortableFormulaColumn(final ConnectionHandler conh,
                final String[] oldTables)
                throws SQLException {

        final Connection con = conh.getConnection();
        final int dbmsType = DatabaseOptions.getDBMSType(con);

        final Statement stmt = con.createStatement();
        try {

            int sortableFormulaLength = 255;

            if (dbmsType == 1) {
                sortableFormulaLength = 500;
            }

            for (int x = 0; x < oldTables.length; x++) {

                final String tableName = oldTables[x];
                final TypeConverter tc = new TypeConverter(con);

                final String fieldDef = "cd_sortable_formula" + " " +
                        tc.getLocalTypeByCode(Types.VARCHAR) +
                        "(" + sortableFormulaLength + ")";

                String sql = null;
                // Only type 4 uses the COLUMN keyword, e.g. "ALTER TABLE t ADD COLUMN
                // cd_sortable_formula <varchar>(255)".
                String column = (dbmsType == 4) ? "COLUMN " : "";
                sql = "ALTER TABLE " + tableName + " ADD " + column + fieldDef;

                stmt.executeUpdate(sql);

                sql = TableInfo.createCreateIndexOnSortableFormulaStatement(con, tableName);

                stmt.execute(sql);
            }
        } finally {
            stmt.close();
        }

        return "Column \"cd_sortable_formula\" has been added successfully" +
            " to structure tables";
    }

    /**
     * Step 9's action works table by table: it adds cd_pre_calculated as the local BIT type, NOT
     * NULL and, except on type 4, DEFAULT 0, then creates its index through TableInfo.
     */
    private static String addPreCalculatedColumn(final ConnectionHandler conh,
                final String[] oldTables)
                throws SQLException {

        final Connection con = conh.getConnection();
        final int dbmsType = DatabaseOptions.getDBMSType(con);

        final Statement stmt = con.createStatement();

        try {
            for (int x = 0; x < oldTables.length; x++) {

                final String tableName = oldTables[x];
                final TypeConverter tc = new TypeConverter(con);

                // Type 4 gives "ALTER TABLE t ADD COLUMN cd_pre_calculated <bit> NOT NULL"; other
                // types give "ALTER TABLE t ADD cd_pre_calculated <bit> DEFAULT 0 NOT NULL".
                final String fieldDef = "cd_pre_calculated" + " " +
                        tc.getLocalTypeByCode(Types.BIT) +
                        ((dbmsType == 4) ? "" : " DEFAULT 0") +
                        " NOT NULL";

                final String column = (dbmsType == 4) ?
                    "COLUMN " : "";
                String sql = "ALTER TABLE " + tableName + " ADD " + column +
                    fieldDef;

                stmt.executeUpdate(sql);

                sql = TableInfo.createCreateIndexOnPreCalculatedStatement(con, tableName);

                stmt.execute(sql);

            }
        } finally {
            stmt.close();
        }

        return "Column \"cd_pre_calculated\" has been added successfully" +
            " to structure tables";
    }

    /**
     * Step 6's candidates are the structure tables whose log table fails isTableStructureInvalid
     * against the three required column names.
     */
    private static List<String> getTablesForWrongLogTables(
                final ConnectionHandler conh, final Iterator<String> tables)
                throws SQLException {

        final List<String> oldTables = new ArrayList<String>();

        final String[] neededColumns = { "update_id",
                                         "update_info",
                                         "cache_id" };

        while (tables.hasNext()) {

            String tName = tables.next();

            if (isTableStructureInvalid(conh, neededColumns, tName)) {
                oldTables.add(tName);
            }
        }

        return oldTables;
    }

    /**
     * A log table is invalid when TableInfo returns no column list or the list lacks any required
     * name. containsAll compares exact strings, so the names must come back in the same case as
     * listed here.
     */
    private static boolean isTableStructureInvalid(ConnectionHandler conh,
                String[] neededColumns, String tName) throws SQLException {

        List<String> columns = TableInfo.getLogTableColumns(conh, tName);
        return (columns == null) || (!columns.containsAll(Arrays.asList(
                            neededColumns)));

    }

    /**
     * Step 6's action drops each listed table's existing log table and creates a new one. It then
     * creates the cache registration table with its property and deletes the update counter and
     * update properties. Failures before the DELETE propagate, while a failure of the DELETE
     * itself is put in front of the success message instead of being thrown.
     */
    private static String createCacheTables(final ConnectionHandler conh,
                final String[] oldTables)
                throws SQLException {

        final Connection con = conh.getConnection();
        final DatabaseOptions dbOptions = new DatabaseOptions(conh);

        // The list is null when only the registration table was missing; then only the
        // registration table is created.
        if (oldTables != null) {

            for (String tableName : oldTables) {

                // Dropping first means an existing log table is rebuilt, not kept, so its rows are
                // gone afterwards.
                if (TableInfo.isTableExists(conh, TableInfo.getLogTableName(tableName))) {
                    DBUtil.dropTable(con, TableInfo.getLogTableName(tableName));
                }

                TableInfo.createLogTable(con, dbOptions, tableName, null);
            }
        }

        TableInfo.createCacheRegistrationTableWithProperty(conh);

        final String propTable = conh.getPropertyTable();
        String msg = "Cache tables have been created successfully";

        try {
            final Statement stmt = con.createStatement();

            try {
                // remove stale update counter and update properties
                final String sql = "DELETE FROM " + propTable + " WHERE " +
                    "prop_name LIKE 'table.%.updateCounter' OR " +
                    "prop_name LIKE 'update.%'";

                stmt.execute(sql);
            } finally {
                stmt.close();
            }

        } catch (SQLException e) {
            // The caller receives the database error text followed by the success line, e.g.
            // "<error>\nCache tables have been created successfully".
            msg = e.getMessage() + "\n" +
                    msg;
        }

        return msg;

    }

    /**
     * Step 10's action widens update_info in each log table to the local VARCHAR(120), the width
     * step 10's check tests for. The names arrive already mapped to log tables. Type 7 gives
     * "ALTER TABLE l ALTER COLUMN update_info TYPE <varchar>(120)"; types 2 and 4 use ALTER
     * COLUMN, type 9 SET DATA TYPE, and every other type MODIFY.
     */
    private static String modifyUpdateLogTables(final ConnectionHandler conh,
                final String[] ulTables)
                throws SQLException {

        for (final String ulTable : ulTables) {

            final String sql;
            final int dbms = DatabaseOptions.getDBMSType(conh);

            if (dbms == 7) {
                sql = "ALTER TABLE " + ulTable +
                    " ALTER COLUMN update_info TYPE ";
            } else if ((dbms == 2) ||
                                (dbms == 4)) {
                sql = "ALTER TABLE " + ulTable +
                    " ALTER COLUMN update_info ";
            } else if (dbms == 9) {
                sql = "ALTER TABLE " + ulTable +
                    " ALTER update_info SET DATA TYPE ";
            } else {
                sql = "ALTER TABLE " + ulTable +
                    " MODIFY update_info ";
            }

            // A TypeConverter and a Statement are created for each table; the statement is closed
            // even if the ALTER fails, and that failure stops the loop.
            final TypeConverter tc =
                new TypeConverter(conh.getConnection());

            final String colDef =
                sql + tc.getLocalTypeByCode(Types.VARCHAR) + "(" + 120 + ")";

            Statement stmt = conh.getConnection().createStatement();

            try {
                stmt.executeUpdate(colDef);
            } finally {
                stmt.close();
            }
        }

        return "Cache log tables have been modified successfully";
    }

    /**
     * Step 11's candidates are tables of type 3 in DatabaseProperties whose descriptor tables
     * MarkushTableInfo reports as not current; the descriptor check runs only for type 3 tables.
     */
    private static List<String> getMarkushTablesToUpgrade(
                final ConnectionHandler conh, final Iterator<String> tables)
                throws SQLException {

        final List<String> oldTables = new ArrayList<String>();
        final DatabaseProperties dp = new DatabaseProperties(conh, false);

        while (tables.hasNext()) {
            final String tName = tables.next();

            if ((dp.getTableType(tName) == 3) &&
                        !MarkushTableInfo.checkMarkushDescriptorTables(conh, tName)) {
                oldTables.add(tName);
            }
        }

        return oldTables;
    }

    /**
     * Step 11's action hands each table to MarkushTableInfo; an exception stops the loop at that
     * table.
     */
    private static String upgradeMarkushDescriptorTables(
                final ConnectionHandler conh, final String[] oldTables)
                throws SQLException {

        for (final String tName : oldTables) {
            MarkushTableInfo.upgradeMarkushDescriptorTables(conh, tName);
        }

        return "Internal Markush descriptor tables have been upgraded successfully";
    }

    /**
     * Step 12's action takes each listed table that still has pre-regenerated data, applies that
     * data, then runs the recalculation its stored type calls for. The temporary table is removed
     * only after that recalculation succeeds.
     */
    private static String applyPreCalculatedData(
                final ConnectionHandler conh, final String[] preCalculatedTables,
                final ProgressWriter pw)
                throws SQLException {

        if (log.isTraceEnabled()) {
            log.trace(TableInfo.stackTraceToString(
                    new Throwable("applyPreCalculatedData")));
        }

        boolean success = true;
        PreRegeneration pr = new PreRegeneration(conh);

        for (final String table : preCalculatedTables) {

            // Tables without pre-regenerated data at this point are skipped and do not affect the
            // result.
            if (pr.preRegeneratedDataExist(table)) {

                if (pw != null) {
                    pw.reset();
                    pw.setText("Applying precalculated data for " + table +
                               "...\n");
                }

                // Called outside the try below, so an SQLException from it propagates unwrapped.
                pr.applyRegeneratedData(table);

                int regenType = pr.getPreRegenerationType(table);

                // A type of -1 is reported on standard error; the temporary table is kept, and the
                // overall result still counts as success.
                if (regenType == -1) {
                    System.err.println(
                            "Recalculation type not found for table: " + table);
                } else {

                    boolean tableSuccess = true;
                    try {
                        // Type 0 maps to recalculateTable, 2 to recalculateWithoutCTColumns, and 1
                        // to recalculateCTColumns with the table's Chemical Terms columns. Any
                        // other type runs nothing and counts as success, so its temporary table is
                        // removed.
                        if ((regenType == 0) &&
                                    !(UpdateHandler.recalculateTable(
                                              conh, table, false, null, null, null,
                                              pw, 2))) {
                            tableSuccess = false;
                        } else if ((regenType == 2) &&
                                    !(UpdateHandler.recalculateWithoutCTColumns(
                                              conh, table, false, null, null,
                                              pw, 2))) {
                            tableSuccess = false;
                        } else if ((regenType == 1) &&
                                   !(UpdateHandler.recalculateCTColumns(conh,
                                         table,
                                         pr.getDbProperties().
                                         getChemTermColumns(table),
                                         pw,
                                         2))) {
                            tableSuccess = false;
                        }

                        // The success flag is cumulative, while the temporary table is removed
                        // whenever this table's own recalculation succeeds.
                        if (tableSuccess) {
                            pr.removeTempTable(table);
                        } else {
                            success = false;
                        }
                    } catch (final Exception e) {
                        e.printStackTrace();
                        // Any exception, SQLException included, is rethrown as a new SQLException
                        // carrying only the message, so the cause and the SQL state are not kept.
                        throw new SQLException(e.getMessage());
                    }

                    // Cancellation is checked after each table, so the table in progress finishes,
                    // temporary-table removal included, before the method returns; the message
                    // depends on whether any table so far failed.
                    if ((pw != null) && pw.isCanceled()) {
                        if (success) {
                            return "Applying precalculation results cancelled";
                        }

                        return "Applying precalculation results canceled. Please, check the console output because errors have occured during recalculation";
                    }
                }
            }
        }

        if (!success) {
            return "Errors have occurred during the application of precalculated results, please, check the console output for details";
        }

        return "Precalculation results have been set successfully";
    }

    /**
     * Step 16's action recalculates each table fully through UpdateHandler.recalculateTable. It
     * continues past failed tables and checks the ProgressWriter for cancellation after each one.
     */
    private static String regenerateTables(final ConnectionHandler conh,
                final String[] oldTables, final ProgressWriter pw)
                throws SQLException {

        boolean success = true;

        for (int x = 0; x < oldTables.length; x++) {
            final String tableName = oldTables[x];

            // The ProgressWriter is reset for each table, so progress restarts per table.
            if (pw != null) {
                pw.reset();
                pw.setText("Recalculating " + tableName + "...\n");
            }

            try {
                if (!UpdateHandler.recalculateTable(conh, tableName, false,
                                                        null, null, null, pw)) {
                    success = false;
                }

                if ((pw != null) && pw.isCanceled()) {
                    if (!success) {
                        return "Recalculation cancelled. Please, check the console output because errors have occured during recalculation";
                    }

                    return "Recalculation cancelled";
                }

            } catch (final Exception e) {
                e.printStackTrace();
                // As in applyPreCalculatedData, only the message survives the rewrapping, and the
                // remaining tables are not processed.
                throw new SQLException(e.getMessage());
            }
        }

        if (!success) {
            return "Errors have occurred during recalculation, please, check the console output for details";
        }

        return "Tables have been recalculated successfully";
    }

    /**
     * Step 15's action runs the same loop as regenerateTables, but through
     * recalculateWithoutCTColumns.
     */
    private static String regenerateAllButCTColumns(final ConnectionHandler conh,
                final String[] oldTables, final ProgressWriter pw)
                throws SQLException {

        boolean success = true;

        for (int x = 0; x < oldTables.length; x++) {
            final String tableName = oldTables[x];

            if (pw != null) {
                pw.reset();
                pw.setText("Recalculating " + tableName + "...\n");
            }

            try {
                if (!UpdateHandler.recalculateWithoutCTColumns(conh, tableName,
                                                               false, null, null, pw)) {
                    success = false;
                }

                if ((pw != null) && pw.isCanceled()) {
                    if (!success) {
                        return "Recalculation cancelled. Please, check the console output because errors have occured during recalculation";
                    }

                    return "Recalculation cancelled";
                }

            } catch (final Exception e) {
                e.printStackTrace();
                throw new SQLException(e.getMessage());
            }
        }

        if (!success) {
            return "Errors have occurred during recalculation, please, check the console output for details";
        }

        return "Tables have been recalculated successfully";
    }

    /**
     * Step 14's action runs the same loop through recalculateCTColumns; each table's Chemical
     * Terms column list comes from one shared DatabaseProperties.
     */
    private static String regenerateCTColumns(final ConnectionHandler conh,
                final String[] oldTables, final ProgressWriter pw)
                throws SQLException {

        boolean success = true;
        DatabaseProperties dbProp = new DatabaseProperties(conh, false);
        for (int x = 0; x < oldTables.length; x++) {

            final String tableName = oldTables[x];

            if (pw != null) {
                pw.reset();
                pw.setText("Recalculating Chemical Terms of " + tableName +
                        "...\n");
            }
            try {

                if (!UpdateHandler.recalculateCTColumns(conh, tableName, dbProp.getChemTermColumns(tableName),
                        pw)) {
                    success = false;
                }

                if ((pw != null) && pw.isCanceled()) {
                    if (!success) {
                        return "Chemical Terms recalculation cancelled. Please, check the console output because errors have occured during recalculation";
                    }

                    return "Chemical Terms recalculation cancelled";
                }

            } catch (final Exception e) {
                e.printStackTrace();
                throw new SQLException(e.getMessage());
            }
        }

        if (!success) {
            return "Errors have occurred during Chermical Terms recalculation, please, check the console output for details";
        }

        return "Chemical Terms columns have been recalculated successfully";
    }


    /**
     * Step 13's action runs the same loop through recalculateMDTables.
     */
    private static String regenerateMDTables(final ConnectionHandler conh,
                final String[] oldTables, final ProgressWriter pw)
                throws SQLException {

        boolean success = true;

        for (int x = 0; x < oldTables.length; x++) {

            final String tableName = oldTables[x];

            if (pw != null) {
                pw.reset();
                pw.setText("Recalculating Molecular Descriptors of " + tableName + "...\n");
            }
            try {

                if (!UpdateHandler.recalculateMDTables(conh, tableName, pw)) {
                    success = false;
                }

                if ((pw != null) && pw.isCanceled()) {
                    if (!success) {
                        return "Molecular Descriptors recalculation cancelled. Please, check the console output because errors have occured during recalculation";
                    }

                    return "Molecular Descriptors recalculation cancelled";
                }

            } catch (final Exception e) {
                e.printStackTrace();
                throw new SQLException(e.getMessage());
            }
        }

        if (!success) {
            return "Errors have occurred during Molecular Descriptors recalculation, please, check the console output for details";
        }

        return "Molecular Descriptors have been recalculated successfully";
    }

    /**
     * Step 1's candidates are names without a dot, taken as lacking a schema part, for which
     * TableInfo.getPgSchemaName returns a schema. Names that already contain a dot, or whose
     * schema cannot be resolved, are left out.
     */
    private static List<String> getTablesWithMissingPgSchemaPrefix(
                ConnectionHandler conh, Iterator<String> tables)
                throws SQLException {
        final List<String> tablesWithMissingPrefix =
                new ArrayList<String>();

        while (tables.hasNext()) {
            final String tName = tables.next();

            if (tName.indexOf('.') == -1) {
                final String schemaName =
                        TableInfo.getPgSchemaName(conh.getConnection(), tName);
                if (schemaName != null) {
                    tablesWithMissingPrefix.add(tName);
                }
            }
        }

        return tablesWithMissingPrefix;
    }


    /**
     * Step 1's action selects, for each table, every property name matching the table's property
     * prefix, compared in upper case. Each match is rewritten with the schema inserted after its
     * first dot. The method commits once, after all tables.
     */
    private static String addPgSchemaPrefix(
                final ConnectionHandler conh,
                final String[] tables) throws SQLException {

        final Connection con = conh.getConnection();

        final String sqlSelect = "select prop_name from " +
                conh.getPropertyTable() + " where upper(prop_name) like ?";

        final PreparedStatement psSelect = con.prepareStatement(sqlSelect);

        try {
            final String sqlUpdate = "update " + conh.getPropertyTable() +
                    " set prop_name = ? where prop_name = ?";

            final PreparedStatement psUpdate = con.prepareStatement(sqlUpdate);

            try {

                for (int x=0; x < tables.length; x++) {

                    final String tableName = tables[x];
                    final String schemaName = TableInfo.getPgSchemaName(con, tableName);
                    final DatabaseProperties dbProp = new DatabaseProperties(conh, false);

                    String propNamePattern = dbProp.tablePrefix(tableName) + "%";
                    // property names are matched in upper case
                    propNamePattern = propNamePattern.toUpperCase();

                    psSelect.setString(1, propNamePattern);
                    final ResultSet rs = psSelect.executeQuery();

                    try {

                        while (rs.next()) {
                            final String oldPropName = rs.getString(1);
                            final StringBuffer propName = new StringBuffer(oldPropName);
                            final int firstDotPos = propName.indexOf(".");
                            // With schema s, a stored name "a.b.c" becomes "a.s.b.c"; a name
                            // without a dot would get "s." at its start, since indexOf returns -1.
                            propName.insert(firstDotPos + 1, schemaName + ".");
                            psUpdate.setString(1, propName.toString());
                            psUpdate.setString(2, oldPropName);
                            // The update matches on the exact old name as read, so the stored name
                            // keeps its case even though the selection ignored case.
                            psUpdate.execute();
                        }

                    } finally {
                        rs.close();
                    }

                }

                // This method commits once, after every table has been processed; an exception
                // before this point skips the commit.
                con.commit();

            } finally {
                psUpdate.close();
            }

        } finally {
            psSelect.close();
        }

        return "Schema-prefixes have been added successfully";
    }

    /**
     * This is a set of deatils on the step to perform.
     */
    public class UpdateInfo implements Serializable {

        /**
         * Message describing the nature of the task to perform.
         */
        public String message = null;

        /**
         * The target structure table list.
         */
        public String[] entityList = null;

        /**
          * The message that is displayed when the process has started.
          */
        public String processingMessage = null;

        /**
         * This field is deprecated. Use {@link #regenerationType} instead.
         *
         * Indicates whether the step is for regeneration.
         */
        @Deprecated
        public boolean isRegeneration = false;

        /**
         * Specifies whether progress monitoring is supported for this step.
         */
        public boolean isProgressMonitoringSupported = false;

        /**
         * Specifies the type of regeneration.
         * -1 for stuff not related to regeneration.
         */
        public int regenerationType = -1;

        /**
         * Set this field to false if the operation is optional.
         */
        public boolean isOperationRequired = true;

        /**
         * Set this field to false if the operatin does not change
         * the structural integrity of the table.
         */
        public boolean isStructuralChange = true;
    }
}
