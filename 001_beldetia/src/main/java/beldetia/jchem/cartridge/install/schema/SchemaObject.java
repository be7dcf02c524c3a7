/*
 * Serves as the base for objects in the upgrade model: each holds its owning schema, a
 * type-and-name identifier and a list of queued UpgradeStep entries. Subclasses decide which
 * create and upgrade steps to queue, while dropping is shared and queues a drop statement.
 * Equality and hashing use only the identifier, which is how Schema pairs objects across two
 * schemas. Queued steps are later run in list order by executeUpgradeSteps or collected through
 * getUpgradeSteps.
 */
package beldetia.jchem.cartridge.install.schema;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Base class for database objects.
 */
abstract class SchemaObject {
    private static final Logger logger = Logger.getLogger(SchemaObject.class.getName());

    /**
     * Steps accumulate in the order they are created.
     */
    protected List<UpgradeStep> upgradeSteps = new ArrayList<UpgradeStep>();

    /**
     * Identifier of the object.
     */
    protected SchemaObjectId id;

    /**
     * Schema this object belongs to.
     */
    final Schema schema;

    public SchemaObject(Schema schema, String type, String name) throws SQLException {
        this.schema = schema;
        id = new SchemaObjectId(type, name);
    }

    public String insertSchemaQualif(String text) {
        StringBuffer buffer = new StringBuffer();
        return buffer.toString();
    }

    public abstract void prepareCreatePlan(Schema targetSchema) throws SQLException;

    /**
     * Generates all steps required to transform the current object into
     * the given new one.
     */
    public abstract void prepareUpgradePlan(SchemaObject newVersion) throws SQLException;

    /**
     * Prepares the deletion of the current object.
     */
    public void prepareDropPlan() throws SQLException {
        // E.g. a SEQUENCE named S gives "drop SEQUENCE S", run against this object's own schema.
        createUpgradeStep("drop " + id.getType() + " " + id.getName());
    }

    public void executeUpgradeSteps() throws SQLException {
        for(UpgradeStep step : upgradeSteps) {
            step.perform();
        }
    }

    public List<UpgradeStep> getUpgradeSteps() throws Exception {
        // Returns the live list, so the caller sees every step queued so far.
        return upgradeSteps;
    }

    protected void createUpgradeStep(String sql) {
        // Targets the object's own schema; creation passes its target schema explicitly instead.
        createUpgradeStep(schema, sql);
    }

    protected void createUpgradeStep(Schema targetSchema, String sql) {
        upgradeSteps.add(new UpgradeStep(targetSchema, id, sql));
    }

    @Override
    public String toString() {
        return id.toString();
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Objects of different subclasses are equal whenever their identifiers match.
        if(!(o instanceof SchemaObject)) {
            return false;
        }
        SchemaObject other = (SchemaObject)o;
        return id.equals(other.id);
    }

    public static void main(String[] args) {
        String s1 = "TRUE";
        String s2 = "true";
        System.out.println(s1.toLowerCase() == s2);
        System.out.println(s1.toLowerCase().equals(s2));
    }
}
