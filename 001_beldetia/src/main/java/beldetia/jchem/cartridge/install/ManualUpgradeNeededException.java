package beldetia.jchem.cartridge.install;

import java.sql.SQLException;

/**
 * Thrown when a schema change cannot be made by the upgrade on the given
 * database version, and the statement has to be run by hand.
 */
public class ManualUpgradeNeededException extends SQLException {

    private final String statement;

    public ManualUpgradeNeededException(int dbMajorVersion, int dbMinorVersion, String statement) {
        super("The upgrade on database version " + dbMajorVersion + "." + dbMinorVersion
                + " needs the following statement to be executed manually: " + statement);
        this.statement = statement;
    }

    public String getStatement() {
        return statement;
    }
}
