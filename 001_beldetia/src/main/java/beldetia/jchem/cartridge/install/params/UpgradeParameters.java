/*
 * Extends the installation parameter set with the settings an upgrade needs, each created with
 * only its name and then filled from the upgrade.properties resource in the constructor. The check
 * methods validate what the user entered: the cartridge owner's login, a staging schema that must
 * be empty and hold the JChem owner privileges, and an old JChem home that must contain
 * lib/jchem.jar. constructPathToOldJcc derives pathToOldJcc from the old JChem path and directory
 * name, and isOldJChem50OrLater reads that derived value, so it relies on the path having been set
 * first.
 */
package beldetia.jchem.cartridge.install.params;

import beldetia.jchem.cartridge.install.InstallUtil;
import beldetia.jchem.cartridge.install.schema.Schema;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Configuration parameters specific to the upgrade use case.
 */
public class UpgradeParameters extends InstallParameters {
    public static final Logger logger = Logger.getLogger(UpgradeParameters.class.getName());

    /**
     * These names must match the first field of lines in upgrade.properties, or the fields are
     * never filled from the resource.
     */
    public ConfigurationParameter pathToOldJChem = new ConfigurationParameter("path.to.old.jchem");
    public ConfigurationParameter oldJccDir = new ConfigurationParameter("old.jcc.dir");
    public ConfigurationParameter pathToOldJcc = new ConfigurationParameter("path.to.old.jcc");
    public ConfigurationParameter stagingSchema = new ConfigurationParameter("staging.schema");
    public ConfigurationParameter stagingSchemaPassword = new ConfigurationParameter("staging.password");
    public ConfigurationParameter rebuildIndexes = new ConfigurationParameter("rebuild.indexes");
    public ConfigurationParameter skipRebuildAutoCalcCt = new ConfigurationParameter("skip.rebuild.autocalcct");
    public ConfigurationParameter oldStructureCacheId = new ConfigurationParameter("old.structure.cache.id");
    public ConfigurationParameter upgradePlanOnly = new ConfigurationParameter("upgrade.plan.only");

    public int sqlPlusMajorVersion;

    public UpgradeParameters() throws Exception {
        // The file is read from the classpath under beldetia/jchem/cartridge/install/.
        Map<String, ConfigurationParameter> params = ConfigurationParameter.loadFromResource("upgrade.properties");
        copyParamsFrom(params);
    }


    @Override
    public void checkJCartOwnerLogin() throws SQLException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("oracle.server.host=" +oracleHost.getUserInput());
        }
        checkLogin(jccOwnerLogin, jccOwnerPassword);
    }


    /**
     * Verifies whether the given staging schema is consistent. This means: 
     * <ul>
     * <li>connection with the given user and password successful;
     * <li>schema is empty;
     * <li>user has the required privileges for performing the JChem install.
     * </ul>
     */
    public void checkStagingSchema() throws SQLException {
        // The emptiness check runs first, with its own login; the schema is then connected again
        // only for the privilege check.
        checkSchemaIsEmpty(stagingSchema, stagingSchemaPassword);

        Schema s = InstallUtil.createSchema(this, stagingSchema, stagingSchemaPassword, false);
        s.connect();
        try {
            if (!skipPrivilegeChecks)
                InstallUtil.checkPrivileges(s, JCHEM_OWNER_PRIVILEGES);
        } finally {
            // Disconnecting in finally closes the connection even when checkPrivileges throws.
            s.disconnect();
        }
    }


    /**
     * Verifies that the given path is an existing JChem home directory.
     */
    public void checkOldJChemHome() throws IOException {
        // The user input is taken as given; a relative path resolves against the process working
        // directory. getCanonicalPath in the error messages can itself throw IOException.
        File oldJChemHome = new File(pathToOldJChem.getUserInput());
        if (oldJChemHome.exists() && oldJChemHome.isDirectory()) {
            File libDir = new File(oldJChemHome, "lib");
            File jchemJarFile = new File(libDir, "jchem.jar");
            // A directory named jchem.jar is rejected just like a missing file.
            if (!jchemJarFile.exists() || jchemJarFile.isDirectory()) {
                throw new IllegalArgumentException(oldJChemHome.getCanonicalPath()
                        + " doesn't appear to be a JChem home directory.");
            }
        } else
            throw new IllegalArgumentException(oldJChemHome.getCanonicalPath()
                    + " doesn't either exist or is not a directory");
    }

    /**
     * Returns true if the old installation corresponds to JChem 5.0 or later.
     */
    public boolean isOldJChem50OrLater() throws IOException {
        File cartProp = jccPropFileInJccHome(new File(pathToOldJcc.getUserInput()));
        // Only a regular file at the returned location counts; a directory there gives false.
        return cartProp.isFile();
    }

    public void constructPathToOldJcc() throws IOException {
        // For example "/opt/jchem" and "cartridge" become the canonical "/opt/jchem/cartridge",
        // stored as the user input of pathToOldJcc.
        File jc = new File(pathToOldJChem.getUserInput(), oldJccDir.getUserInput());
        pathToOldJcc.setUserInput(jc.getCanonicalPath());
    }

}
