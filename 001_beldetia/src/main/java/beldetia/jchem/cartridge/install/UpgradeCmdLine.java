/*
 * Upgrades an existing JChem Cartridge installation from the command line, reusing the prompts and
 * checks of the install tool it extends. upgrade() picks an unattended path (parameter file) or an
 * interactive one, and both fill one shared UpgradeParameters object. The interactive path finds
 * the old installation, imports its jcart.properties, offers to copy its license files, gathers
 * and checks the remaining parameters, and then, after confirmation, runs Upgrader. It then
 * rebuilds the cartridge indexes, upgrades the JChem structure tables and on Windows optionally
 * upgrades or installs the service. Steps that cannot be done are collected in tasksLeftForUser,
 * and main prints them at the end.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.install.params.ConfigurationParameter;
import beldetia.jchem.cartridge.install.params.InstallParameters;
import beldetia.jchem.cartridge.install.params.UpgradeParameters;
import beldetia.jchem.cartridge.install.schema.Schema;
import beldetia.jchem.cartridge.rmi.impl.AdminImpl;
import beldetia.jchem.cartridge.servlets.indexing.CacheIdManagement;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.db.Updater;
import beldetia.util.ConnectionHandler;
import beldetia.util.RuntimeUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Command line based utility to upgrade the JChem Cartridge
 * system to the edition included in this release.
 * This class reads some of its parameters (mostly password)
 * from the standard input.
 *
 * <dl><dt><b>Execution:</b><dd>
 * Usage:
 * <p>
 * java beldetia.jchem.cartridge.install.UpgradeCmdLine
 * [&lt;switches&gt; | &lt;parameter-file&gt;]
 * </dl>
 */
public class UpgradeCmdLine extends InstallCmdLine {
    /**
     * Used only by main, to log an uncaught Throwable at SEVERE level before exiting.
     */
    private static final Logger logger =
            Logger.getLogger(UpgradeCmdLine.class.getName());

    /**
     * Constructs a new instance that reads its parameters from a file
     * if a command line argument is given or from the standard input.
     *
     * @param   args    optional parameter-file name (or switches)
     * @throws  IOException if an I/O error occurs
     */
    public UpgradeCmdLine(String[] args) throws IOException {
        super(args);
    }


    /**
     * Performs the upgrade, either interactively or using the
     * unattended parameter file.
     *
     * @return  true if the upgrade was performed to completion
     * @throws  Exception in case of anything goes wrong
     */
    public boolean upgrade() throws Exception {
        // This one object carries every value through the run; both paths fill it, and the config
        // file is written from it.
        UpgradeParameters up = new UpgradeParameters();

        try {
            // Copied from the inherited switch before either path runs any check.
            up.skipPrivilegeChecks = skipPrivilegeChecks;
            // A null parameter file means none was given, so values come from prompts.
            if (unattendedParamFile == null) {
                return interactiveUpgrade(up);
            } else {
                return nonInteractiveUpgrade(up);
            }
        } finally {
            // Runs whether the upgrade completes, is declined or throws, so no JChem server is
            // left running after the tool ends.
            stopJChemServer();
        }
    }

    private boolean nonInteractiveUpgrade(UpgradeParameters up)
            throws Exception {

        // Every value comes from the parameter file, and this path shows no prompts.
        up.loadUiFromFiles(unattendedParamFile);

        initOracleHome(up); // Sets ORACLE_HOME

        // Unattended runs always perform the database upgrade, so the server-only switch has no
        // meaning here.
        if (jcServerOnly) {
            throw new IllegalArgumentException(
                    "--jcserver-only switch is not supported in unattended mode.");
        }

        // Unlike the interactive path, the config is written before the server check and the
        // upgrade, so it exists even if they fail.
        up.store(ServerCtrl.getConfigFilePath());
        checkStartNewJChemServer(up, true, false);
        // There is no confirmation step, so any failure propagates as an exception and a normal
        // return is always true.
        upgrade(up);
        // Service not needed for unattended mode.
        return true;
    }

    private boolean interactiveUpgrade(UpgradeParameters up)
            throws Exception {

        // Fills pathToOldJChem, oldJccDir and pathToOldJcc, repeating the prompts until the
        // location is accepted.
        getPathToOldJccHome(up);

        // Only installations treated as 5.0 or later have a jcart.properties from which to import
        // the old settings.
        if (up.isOldJChem50OrLater()) {
            readParamsFromOldJCart(up);
            // Keep the cache id read from the old jcart.properties
            // so that it can be reused in the new installation.
            up.oldStructureCacheId.setUserInput(
                up.structureCacheId.getUserInput());
            // Must follow readParamsFromOldJCart, because it reads license.dir from the
            // configuration loaded there.
            checkLicenseDir(up);
        } // else most parameters will be read in getParamsInteractively

        getParamsInteractively(up);

        // The database upgrade, the service changes and the config store all wait for this answer,
        // though license files may already have been copied by checkLicenseDir. Returning false
        // makes main print that the upgrade was skipped.
        if (confirmUserInput("Upgrade")) {
            // With --jcserver-only, only the service step and the config store run.
            if (!jcServerOnly) {
                upgrade(up);
            }
            upgradeJChemServerService(up);
            // Written last, so nothing is stored when an earlier step throws.
            up.store(ServerCtrl.getConfigFilePath());
            return true;
        } else {
            return false;
        }
    }


    /**
     * Does nothing outside Windows; there, it either upgrades a named existing service or offers
     * to install a new one.
     */
    private void upgradeJChemServerService(UpgradeParameters up)
            throws IOException, InterruptedException {

        ConfigurationParameter pp = ConfigurationParameter.createYesNo(
                "Do you want to upgrade JChemServer as an operating system service?",
                true);

        if (RuntimeUtils.isWindows()) {
            WindowsServiceInstaller wsi =
                    new WindowsServiceInstaller(up);
            if (cmdLine.promptForYesNo(pp)) {
                // We want to continue asking for service names until the
                // user specifies one that really seems to exist or (s)he
                // indicates that (s)he doesn't want to install a system
                // service any more.
                do {
                    cmdLine.promptForInput(up.serviceName);
                    up.checkServiceName();
                    if (wsi.probeService()) {
                        wsi.upgradeService();
                        return;
                    } else {
                        err("The Windows Service "+
                            up.serviceName.getUserInput()+
                            " doesn't appear to exist.");
                        // Replaces the loop question; it is created with false rather than true,
                        // and answering no leaves the loop to offer a new service under the last
                        // name entered.
                        pp = ConfigurationParameter.createYesNo("Do you want to specify a different service name? " +
                                        "(Answer 'n', if you want to install a new service as " +
                                        up.serviceName.getUserInput()+".", false);
                    }

                } while (cmdLine.promptForYesNo(pp));

                // Reached only after the user stops naming services that do not exist.
                createNewJChemServiceMaybe(up, wsi);
            } else { // Upgrade not requested by the user
                createNewJChemServiceMaybe(up, wsi);
            }
        }
    }


    /**
     * Offers to install under the last service name entered; declining only prints a message, and
     * no manual task is recorded.
     */
    private void createNewJChemServiceMaybe(UpgradeParameters up,
            WindowsServiceInstaller wsi)
            throws IOException, InterruptedException {

        ConfigurationParameter newService = ConfigurationParameter.createYesNo(
                "Do you want to install a new Windows Service for JChem Server as "+
                up.serviceName.getUserInput()+"?", false);
        if (cmdLine.promptForYesNo(newService)) {
            wsi.installService();
        } else {
            msg("No Windows Service will be installed.");
        }
    }


    private void getPathToOldJccHome(UpgradeParameters up)
            throws IOException {

        ConfigurationParameter pp;
        do {
            // The working directory name supplies the default old jcc directory name; when it is
            // exactly "cartridge", that name is used without asking.
            String cwd = System.getProperty("user.dir");
            File cwDir = new File(cwd);
            String cwdName = cwDir.getName();
            cmdLine.promptForInput(up.pathToOldJChem);
            // That's the directory containing the "old" jcc directory

            up.checkOldJChemHome();

            if (cwdName.equals("cartridge")) {
                up.oldJccDir.setUserInput("cartridge");
                up.constructPathToOldJcc();
            } else {
                up.oldJccDir.setDefaultValue(cwdName);
                cmdLine.promptForInput(up.oldJccDir);
                up.constructPathToOldJcc();
                // Outside a "cartridge" working directory, an installation without
                // jcart.properties is rejected outright, and the exception ends the upgrade.
                if (!up.isOldJChem50OrLater()) {
                    throw new IllegalArgumentException("The directory "+
                        up.pathToOldJcc.getUserInput()+
                        " must contains a jcart.properties file.");
                }
            }
            // A 5.0-or-later installation is accepted without a further question.
            if (up.isOldJChem50OrLater()) {
                break;
            } else {
                // Reachable only through the "cartridge" branch; answering no to this question
                // repeats every prompt in the loop.
                String description=
                    "The directory " + up.pathToOldJcc.getUserInput() +
                    " appears to hold "+
                    "a JChem Cartridge version prior to 5.0. "+
                    "Is this correct?";
                pp =
                    ConfigurationParameter.createYesNo(description, true);
            }
        } while (!cmdLine.promptForYesNo(pp));
    }


    private void readParamsFromOldJCart(UpgradeParameters up)
            throws IOException, InterruptedException, InstantiationException,
                IllegalAccessException, ClassNotFoundException, SQLException {

        // Both entered paths are saved before the load, so they can be restored afterwards.
        String pathToOldJChem = up.pathToOldJChem.getUserInput();
        String pathToOldJcc = up.pathToOldJcc.getUserInput();
        File jcartPropsFile =
            InstallParameters.jccPropFileInJccHome(
                new File(up.pathToOldJcc.getUserInput()));

        // Overlays the old installation's settings onto the parameters; for example,
        // interactiveUpgrade then copies structureCacheId from them into oldStructureCacheId.
        up.loadUiFromFiles(jcartPropsFile.getCanonicalPath());

        up.pathToOldJChem.setUserInput(pathToOldJChem); //Properties with this
        up.pathToOldJcc.setUserInput(pathToOldJcc); //name may exist in the old
        // jcart.props too; reset them to the entered values.
    }


    private void checkLicenseDir(UpgradeParameters up)
            throws IOException {
        /*
        Return if license.dir is absolute:
        */
        String licDirProp =
            up.getConfigFromFiles().getProperty("license.dir");
        // With no license.dir in the old config, the relative directory "licenses" is assumed.
        if (licDirProp == null) {
            licDirProp = "licenses";
        }
        // Removes one trailing separator, so "licenses/" becomes "licenses" and "lic\" becomes
        // "lic"; this keeps the absolute-path comparison below from failing on a trailing slash.
        if (licDirProp.trim().endsWith("/")) {
            int lastSlashPos = licDirProp.lastIndexOf('/');
            licDirProp = licDirProp.substring(0, lastSlashPos);
        }
        if (licDirProp.trim().endsWith("\\")) {
            int lastBackSlashPos = licDirProp.lastIndexOf('\\');
            licDirProp = licDirProp.substring(0, lastBackSlashPos);
        }
        File pathToOldLicenseDir = new File(licDirProp);
        // A value equal to its own absolute or canonical form, such as "/opt/lic", counts as
        // absolute, and the files are left where they are. A relative "licenses" resolves to
        // "<cwd>/licenses" and does not match.
        if (pathToOldLicenseDir.getAbsolutePath().equals(licDirProp) ||
                pathToOldLicenseDir.getCanonicalPath().equals(licDirProp)) {
            warn(licDirProp+" for licenses appears to be an absolute path. "+
                    "Nothing to do there.");
            return;
        }
        /*
        Old licence directory should exist (but will print a warning only
        if it doesn't exist)
        */
        File oldAbs = new File(up.pathToOldJcc.getUserInput(), licDirProp);
        // The old directory is resolved against the old jcc home, while the new one below is
        // resolved against the current working directory.
        if (!oldAbs.exists()) {
            warn("The directory "+oldAbs.getCanonicalPath()+
                    ", where the old JChem Cartridge version expected "+
                    "the licenses files, doesn't exist.");
            return;
        }

        /*
        New licence directory: query to copy old license files there
        (creating the directory if needed):
        */
        File newAbs = new File(licDirProp);

        String msg =
            "The license files in "+oldAbs.getCanonicalPath()+" will now be moved to "+
            newAbs.getCanonicalPath()+".";

        // Only tells the user that the directory will be created; copyLicenses does the creating.
        if (!newAbs.isDirectory()) {
            msg +=
                    " The directory "+newAbs.getCanonicalPath()+" will be created.";
        }
        if (cmdLine.promptForYesNo(msg, true)) {
            copyLicenses(oldAbs, newAbs);
        } else {
            // Declining does not fail the upgrade and only records a manual task.
            addLicenseDirToManualTasks("", oldAbs);
        }
    }


    /**
     * Records a follow-up instruction that main prints once the upgrade ends, instead of aborting.
     */
    private void addLicenseDirToManualTasks(String xmsg, File oldAbs)
            throws IOException {

        tasksLeftForUser.add("Store license files currently in "+
            oldAbs.getCanonicalPath()+" in an appropriate place "+
            "and set the license.dir property in jcart.properties "+
            "accordingly");
    }


    private void copyLicenses(File oldAbs, File newAbs)
            throws IOException {

        // mkdirs also creates missing parent directories; if it fails, the licenses become a
        // manual task and nothing is copied.
        if (!newAbs.isDirectory() && !newAbs.mkdirs()) {
            addLicenseDirToManualTasks("Directory "+
                    newAbs.getCanonicalPath()+
                    " could not be created. ", oldAbs);
            return;
        }
        // Copies only the top level: subdirectories are reported with a warning and skipped,
        // together with their contents.
        File[] oldFiles = oldAbs.listFiles();
        for (int i = 0; i < oldFiles.length; i++) {
            File oldFile = oldFiles[i];
            if (oldFile.isDirectory()) {
                warn(oldFile.getCanonicalPath()+
                        " is a directory; will not be copied. "+
                        "It's contents and subdirectories "+
                        "will not be copied either.");
            } else {
                String fname = oldFile.getName();
                // Keeps the file name; FileOutputStream truncates any existing file with that name
                // in the new directory.
                File newFile = new File(newAbs, fname);
                copyFile(oldFile, newFile);
            }
        }
    }


    private void copyFile(File oldFile, File newFile)
            throws IOException {

        // The nested try/finally blocks close each stream even when opening the other stream, a
        // read or a write throws.
        BufferedInputStream bin =
            new BufferedInputStream(new FileInputStream(oldFile));
        try {
            BufferedOutputStream bout =
                new BufferedOutputStream(new FileOutputStream(newFile));

            try {
                // Copies in 4096-byte chunks until read returns -1. Only count bytes are written,
                // so a 5000-byte file goes out as 4096 and then 904 bytes.
                byte[] buffer = new byte[4096];
                int count = bin.read(buffer);
                while (count != -1) {
                    bout.write(buffer, 0, count);
                    count = bin.read(buffer);
                }
            } finally {
                bout.close();
            }
        } finally {
            bin.close();
        }
    }


    private void upgrade(UpgradeParameters up)
            throws Exception {

        // Only validates the port: a non-numeric value throws NumberFormatException before any
        // upgrade work starts.
        Integer.parseInt(up.oracleListenerPort.getUserInput());
        String dbaLogin = up.dbaLogin.getUserInput();
        if (dbaLogin.equals("!")) {
            dbaLogin = null;
        }

        Upgrader ute = new Upgrader(up);
        ute.upgrade(); // May throw ManualUpgradeNeededException
        // In plan-only mode, no tasks are collected and no index or table is touched.
        if (ute.upgradePlanOnly()) {
            return;
        }
        tasksLeftForUser.addAll(ute.getTasksLeftForUser());

        rebuildIndices(up, ute);
    }


    @Override
    protected void getParamsInteractively(InstallParameters up)
            throws Exception {
        // Connection data is gathered before the logins that are checked against it. With
        // --jcserver-only, the DBA login is skipped and the method stops after the server
        // settings.
        getOracleParamsInteractively(up);

        if (!jcServerOnly) {
            getCheckDbaLoginInteractively(up);
        }
        getCheckJCartOwnerLoginInteractively(up);
        // oldStructureCacheId is then reset to the current structureCacheId, so
        // getStructureCacheId checks the value in effect at this point; null for an old install
        // without it.
        up.adjustRmiUrlFromDb();
        ((UpgradeParameters)up).oldStructureCacheId.
                setUserInput(up.structureCacheId.getUserInput());

        getCheckJChemServerParamsInteractively(up);
        checkStartNewJChemServer(up, false);
        if (jcServerOnly) {
            return;
        }
        checkTnsNameInteractively(up);
        getBasicJccRoleNameInteractively(up);

        getUpgradeParamsInteractively((UpgradeParameters)up);
    }


    /**
     * With no old id, the user is asked for one. Otherwise the old id must be among the ids
     * registered for the owner; if it is missing, a yes clears oldStructureCacheId while
     * structureCacheId keeps the value, and a no aborts.
     */
    @Override
    protected void getStructureCacheId(InstallParameters ip) throws Exception {
        UpgradeParameters up = (UpgradeParameters)ip;
        String oldCacheId = up.oldStructureCacheId.getUserInput();
        // Null means no id came from an old jcart.properties, as with a pre-5.0 installation, so a
        // new id is requested.
        if (oldCacheId == null) {
            cmdLine.promptForInput(up.structureCacheId);
        }
        else {
            CacheIdManagement cim = new CacheIdManagement();
            ArrayList<String> cacheIds = cim.getAllJccCacheIds(
                ip.createConnection(ip.jccOwnerLogin, ip.jccOwnerPassword),
                ip.jccOwnerLogin.getUserInput());
            if (!cacheIds.contains(oldCacheId)) {
                String message =
                    "The structure cache id of the installation being upgraded " +
                    "is set to " + oldCacheId + ", but it is not registered in " +
                    "the database.";
                String prompt = message + " Is this the correct id? " +
                    "(If it is, it will be registered.) ";
                if (cmdLine.promptForYesNo(prompt, false)) {
                    up.oldStructureCacheId.setUserInput(null);
                }
                else {
                    throw new IllegalStateException(message);
                }
            }
        }
    }


    /**
     * Only prints the message and returns false, leaving the reaction to the caller, so the user
     * can fix a mistyped owner login.
     */
    @Override
    protected boolean handleJCartOwnerLoginCheckFailure(InstallParameters ip,
            IllegalArgumentException iae) {

        err(iae.getMessage()); // User may have specified a wrong JCart owner login.
        return false;
    }


    private void getUpgradeParamsInteractively(UpgradeParameters up)
            throws SQLException, IOException {
        cmdLine.promptCheckInput(up.stagingSchema);
        JccConfigUtilCmdLine.promptForPassword(up.stagingSchemaPassword);

        // Without a DBA login, the staging schema login must succeed: every failed check prints
        // the error and asks for the schema and password again.
        if (!up.dbaLogin.hasUserInput()) {
            // Repeat the input requests until the specified
            // values pass the checks
            while (true) {
                try {
                    up.checkLogin(up.stagingSchema, up.stagingSchemaPassword);
                    up.checkStagingSchema();
                    break;
                } catch (IllegalArgumentException iae) {
                    warn("Error: "+iae.getMessage());
                }
                cmdLine.promptCheckInput(up.stagingSchema);
                JccConfigUtilCmdLine.promptForPassword(
                    up.stagingSchemaPassword);
            }
        } else {
            // With a DBA login, a failed staging login ends the loop silently, while other check
            // failures ask again. Only this branch asks how to rebuild indexes.
            while (true) {
                try {
                    try {
                        up.checkLogin(up.stagingSchema,
                            up.stagingSchemaPassword);
                    } catch (IllegalArgumentException iae) { // login error
                        break;
                    }
                    up.checkStagingSchema();
                    break;
                } catch (IllegalArgumentException iae) { // others
                    warn("Error: "+iae.getMessage());
                }
                cmdLine.promptCheckInput(up.stagingSchema);
                JccConfigUtilCmdLine.promptForPassword(
                    up.stagingSchemaPassword);
            }
            cmdLine.promptForInput(up.rebuildIndexes);
        }
    }


    private void rebuildIndices(UpgradeParameters up, Upgrader ute)
            throws Exception {

        int idxRebuild = getIndexRebuildMode(up);

        // With NONE, both manual rebuild instructions are recorded and no DBA work is done at all.
        if (idxRebuild == IndexRebuilder.IDXREBUILD_NONE) {
            // assert : we shall not rebuild any indices at all

            String msg = "You must manually rebuild jc_idxtype indices created on regular structure tables "+
                "with the previous cartridge version. Use the 'upgradeOnly=y' parameter:\n\n"+
                "\tALTER INDEX <index-name> REBUILD PARAMETERS('upgradeOnly=y')";
            tasksLeftForUser.add(msg);
            msg="You must manually upgrade JChem structure tables using jcman or Instant JChem";
            tasksLeftForUser.add(msg);
            return;
        }

        // assert : we shall rebuild (some) indices but we need a dba connection:
        Schema dbaSchema = ute.getDbaSchema();

        // Must happen before the grants below, which run on this DBA connection.
        dbaSchema.setJccOwnerName(ute.jcartOwnerSchema.getUsername());

        // Grant the Java class privileges needed for rebuilding the indexes.
        dbaSchema.executeSqls(InstallUtil.
            getJavaPermGrantStmts(
            dbaSchema.getUsername().toUpperCase(),
            up.jchemServerHost.getUserInput(),
            up.jchemServerPort.getUserInput(),
            up.databaseVersion));
        // Applies the basic cartridge privileges to the DBA itself before any index rebuild
        // starts.
        ute.grantBasicJccPrivilegesByJCartOwner(dbaSchema.getUsername());

        dbaSchema.reconnect(); // commit
        
        ArrayList<IdxUpgradeInfo> jchemTables =
            new ArrayList<IdxUpgradeInfo>();

        msg("Rebuilding indexes on regular structure tables...");

        // next() yields one IdxUpgradeInfo per index to upgrade and returns null when there are
        // none left.
        IndexRebuilder idxRebuilder = new IndexRebuilder(dbaSchema);
        Set<String> schemasWithRenewedPrivileges = new HashSet<String>();
        IdxUpgradeInfo idxUpgradeInfo = null;
        while ((idxUpgradeInfo =idxRebuilder.next()) != null) {

            JCartIndexDescriptor idxDesc = idxUpgradeInfo.getIdxDescriptor();

            // JChem tables are set aside here and upgraded after all regular indexes, by
            // upgradeJcbTables.
            if (idxDesc.isJChemTable()) {
                jchemTables.add(idxUpgradeInfo);
                continue;
            }

            String idxName = idxDesc.getIndexSchemaName()+"."+idxDesc.getIndexName();

            // In ask mode, each index is confirmed separately; declining skips it without
            // recording a manual task.
            if ((idxRebuild == IndexRebuilder.IDXREBUILD_ASK) &&
                    !confirmIdxRebuild(idxName, idxUpgradeInfo.isIndexDataRecalcRequired())) {
                continue;
            }

            String partitionName = idxDesc.getIndexPartitionName();
            String schemaName = idxDesc.getIndexSchemaName();
            // The set ensures each owner schema receives its grants once, however many of its
            // indexes are rebuilt.
            if (schemasWithRenewedPrivileges.contains(schemaName) == false) {
                // Grant the required privileges to each index owner
                // schema once, before rebuilding its indexes.
                ute.grantBasicJccPrivilegesByJCartOwner(schemaName);
                schemasWithRenewedPrivileges.add(schemaName);
            }
            try {
                // Rebuilds one index, or one partition of it when the partition name is not null.
                idxRebuilder.rebuildIndex(idxName, partitionName, 
                skipAutoCalcCt(up, idxRebuilder, idxDesc));
            }
            catch (SQLException sqlException) {
                String partitionNamePart;
                // Unpartitioned indexes get no suffix, giving names such as "S.IDX" versus
                // "S.IDX.P1".
                if (idxDesc.getIndexPartitionName() == null) {
                    partitionNamePart = "";
                }
                else {
                    partitionNamePart = "."+idxDesc.getIndexPartitionName();
                }
                String msg = "Upgrading the index " +
                    idxDesc.getIndexSchemaName() +
                    "." + idxDesc.getIndexName() + partitionNamePart +
                    " failed with the following exception: "+
                    sqlException.getMessage();
                msg(msg);
                tasksLeftForUser.add(msg);
            }
        }// while

        upgradeJcbTables(up, jchemTables);
    }

    /**
     * Maps the rebuildIndexes input: "all" gives ALL, "ask" gives ASK, and null or anything else
     * gives NONE. Matching is case-sensitive, so "ALL" gives NONE.
     */
    private int getIndexRebuildMode(UpgradeParameters up) {
        String irs = up.rebuildIndexes.getUserInput();
        if (irs == null) {
            return IndexRebuilder.IDXREBUILD_NONE;
        }
        if (irs.equals("all")) {
            return IndexRebuilder.IDXREBUILD_ALL;
        }
        if (irs.equals("ask")) {
            return IndexRebuilder.IDXREBUILD_ASK;
        }
        return IndexRebuilder.IDXREBUILD_NONE;
    }

    private boolean confirmIdxRebuild(String idxName, boolean idxDataRecalcRequired)
            throws IOException {
        String p = "Proceed with rebuilding "+idxName.toUpperCase();
        if (idxDataRecalcRequired) {
            p += " (Index data recalculation is required)";
        }
        p +=  "?";
        return cmdLine.promptForYesNo(p, true);
    }

    /**
     * Unattended runs never skip, and an explicit skipRebuildAutoCalcCt answer counts next ("y" or
     * "true" skip, anything else does not). Otherwise the user is asked, but only when the index
     * has auto-calculated chemical terms.
     */
    private boolean skipAutoCalcCt(UpgradeParameters up,
            IndexRebuilder idxRebuilder, JCartIndexDescriptor idxDesc)
            throws Exception {
        
        if (unattendedParamFile != null) {
            return false;
        }
        if (up.skipRebuildAutoCalcCt.hasUserInput()) {
            String uInput = up.skipRebuildAutoCalcCt.getUserInput();
            return uInput.equals("y") || uInput.equals("true");
        }
        List<String> autoCalcCts = idxRebuilder.getAutoCalcCts(idxDesc);
        if (autoCalcCts == null || autoCalcCts.size() == 0) {
            return false;
        }
        String m = "The following Chemical Terms are automatically calucated as "+
            "part of this index :";
        StringBuffer b = new StringBuffer();
        for (String ct : autoCalcCts) {
            // Commas go only between items, so terms a and b are listed as "a,b.".
            if (b.length() > 0) {
                b.append(",");
            }
            b.append(ct);
        }
        b.append(".");
        // Negated: answering yes means the terms are recalculated, so true (skip) is returned only
        // for no.
        return !cmdLine.promptForYesNo(m+b.toString(), false);
    }

    private void upgradeJcbTables(UpgradeParameters up, ArrayList<IdxUpgradeInfo> jchemTables)
        throws Exception {     
        msg("Upgrading JChem structure tables...");

        // Licenses are loaded once, before any table is updated.
        AdminImpl.loadLicenses();
        for (IdxUpgradeInfo idxUpgradeInfo : jchemTables) {
            if ((getIndexRebuildMode(up)==1) &&
                    !confirmRegeneration(idxUpgradeInfo.getIdxDescriptor(), 
                    idxUpgradeInfo.isIndexDataRecalcRequired())) {
                continue;
            }
            upgradeJcbTable(up, idxUpgradeInfo.getIdxDescriptor());
        }        
    }

    private boolean confirmRegeneration(JCartIndexDescriptor idxDescriptor, 
            boolean idxDataRecalcRequired)
            throws IOException {
        String p = "Proceed with recalculating "+
            idxDescriptor.getIdxTableQName().toUpperCase();
        if (idxDataRecalcRequired) {
            p += " (Data recalculation is required)";
        }
        p +=  "?";
        return cmdLine.promptForYesNo(p, true);
    }

    /**
     * Opens its own DBA connection for each table, bound to that index's property table, and
     * always closes it in the finally block.
     */
    private void upgradeJcbTable(UpgradeParameters up, JCartIndexDescriptor idxDescriptor) throws Exception {

        ConnectionHandler ch = new ConnectionHandler();
        ch.setDriver("oracle.jdbc.OracleDriver");
        ch.setUrl(
                "jdbc:oracle:thin:@"+up.oracleHost.getUserInput()+":"+
                up.oracleListenerPort.getUserInput()+":"+
                up.oracleInstanceName.getUserInput());
        ch.setLoginName(up.dbaLogin.getUserInput());
        ch.setPassword(up.dbaPassword.getUserInput());
        // Use the jcpt of the index for which the conversion is requested
        ch.setPropertyTable(idxDescriptor.getJcptName());

        ch.connectToDatabase();
        try {
            CacheIdManagement cim = new CacheIdManagement();
            // Registers the cache ids and commits before any table update, so the registration
            // stays even if an update fails.
            cim.registerCacheIdsForJcb(ch, up.jccOwnerLogin.getUserInput(), idxDescriptor.getJcptName());

            ch.getConnection().commit();
            msg("Upgrading "+idxDescriptor.getIdxTableQName()+"...");
            List<String> tablesToConsider = new ArrayList<String>();
            tablesToConsider.add(idxDescriptor.getIdxTableQName());
            // The Updater is limited to this one table; it applies each pending update in turn
            // until getNextUpdateInfo returns null.
            Updater u = new Updater(ch, tablesToConsider);
            Updater.UpdateInfo ui = u.getNextUpdateInfo();
            while (ui != null) {
                u.performCurrentUpdate();
                ui = u.getNextUpdateInfo();
            }
        }
        finally {
            ch.close();
        }
    }


    /**
     * Runs the compiled class as a command line tool.
     *
     * @param args parameter-file name (optional)
     */
    public static void main(String[] args) {
        // Exits with code 1 for ManualUpgradeNeededException and 2 for any other Throwable;
        // otherwise it returns normally after printing the outcome.
        try {
            UpgradeCmdLine u = new UpgradeCmdLine(args);
            if (u.upgrade()) {
                // The success banner appears only when no manual task was recorded; otherwise the
                // tasks are listed.
                if (u.tasksLeftForUser.size() == 0) {
                    System.out.println("\n\n==============================\n"+
                        "UPGRADE SUCCESSFULLY COMPLETED."+
                        "\n==============================\n\n");
                } else {
                    System.out.println(
                        "\n\nUpgrade completed with tasks left to be manually performed:");
                    u.printTasksLeftForUser();
                }
            } else {
                System.out.println("\n\nUpgrade skipped.");
            }
        } catch (ManualUpgradeNeededException manu) {
            err(manu.getMessage());
            System.exit(1);
        } catch (Throwable t) {
            if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "error", t);
            }
            t.printStackTrace();
            System.exit(2);
        }
    }
}
