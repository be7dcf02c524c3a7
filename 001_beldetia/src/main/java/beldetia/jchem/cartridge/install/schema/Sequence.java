/*
 * Represents a database sequence for the upgrade planner. Creating it adds one "create sequence"
 * step named by its id. Upgrades add no steps, and drops only log that the sequence is skipped, so
 * an existing sequence is never altered or removed here.
 */
package beldetia.jchem.cartridge.install.schema;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Sequence extends SchemaObject {
    private static final Logger logger = Logger.getLogger(Sequence.class.getName());

    
    
    public Sequence(Schema schema, String name) throws SQLException {
        super(schema, "SEQUENCE", name);
    }
    
    @Override
    public void prepareCreatePlan(Schema targetSchema) throws SQLException {
        createUpgradeStep(targetSchema, "create sequence " + id.getName());
    }
    
    @Override
    public void prepareUpgradePlan(SchemaObject newVersion) throws SQLException {
        //No upgrade is handled for the moment
    }

    @Override
    public void prepareDropPlan() {
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Skipping dropping sequence " + id.getName());
        }
    }

}
