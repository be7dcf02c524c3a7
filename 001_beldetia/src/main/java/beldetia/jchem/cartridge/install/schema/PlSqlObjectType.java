package beldetia.jchem.cartridge.install.schema;

import java.sql.SQLException;

/**
 * A PL/SQL object or collection type. A type that other objects depend on
 * cannot be replaced, so a changed type is dropped with FORCE and created
 * again.
 */
class PlSqlObjectType extends PlSqlProgram {

    public PlSqlObjectType(Schema schema, String name) throws SQLException {
        super(schema, "TYPE", name);
    }

    @Override
    public void prepareUpgradePlan(SchemaObject newVersion) throws SQLException {
        PlSqlObjectType newType = (PlSqlObjectType) newVersion;
        if (newType.source != null && !newType.source.equals(source)) {
            source = newType.source;
            createUpgradeStep("drop type " + id.getName() + " force");
            createUpgradeStep("create or replace " + source);
        }
    }
}
