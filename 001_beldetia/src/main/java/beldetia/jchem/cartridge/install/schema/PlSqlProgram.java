/*
 * Models one stored PL/SQL unit by its source text and turns it into DDL steps for an upgrade
 * plan. The constructor calls getSource, which joins the all_source rows for the schema's user and
 * this unit's name and type, in line order, or yields null when there are none. prepareCreatePlan
 * queues a create-or-replace step aimed at the target schema and registers the object there as
 * new. prepareUpgradePlan queues one only when the other version has a non-null, different source,
 * and then adopts that source.
 */
package beldetia.jchem.cartridge.install.schema;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A PL/SQL program.
 */
class PlSqlProgram extends SchemaObject {
    private static final Logger logger = Logger.getLogger(PlSqlProgram.class.getName());

    /**
     * Source of the program.
     */
    protected String source;

    public PlSqlProgram(Schema schema, String type, String name) throws SQLException {
        super(schema, type, name);
        // Runs a dictionary query during construction, so the schema's connection must already be
        // open; null here means the unit has no stored source.
        source = getSource();
    }

    @Override
    public void prepareCreatePlan(Schema targetSchema) throws SQLException {
        // A unit without stored source cannot be recreated, so planning stops instead of queuing a
        // statement with no body.
        if(source == null)
            throw new RuntimeException("No source for " + id + " (" + getClass().getName() + ")");
        // The stored text starts with the unit's kind and name, so the prefix alone makes it a
        // complete create-or-replace statement.
        createUpgradeStep(targetSchema, "create or replace " + source);
        // Registering in the target schema's new-object list makes the object findable by
        // findDbObjectByName and puts its steps into that schema's step collection.
        targetSchema.add(this);
    }

    @Override
    public void prepareUpgradePlan(SchemaObject newVersion) throws SQLException {
        PlSqlProgram newProgram = (PlSqlProgram)newVersion;
        // A null new source leaves the current unit untouched rather than dropping it, and
        // identical text queues nothing.
        if(newProgram.source != null && !newProgram.source.equals(source)) {
            // Adopting the text keeps this object in line with what the queued step will install.
            source = newProgram.source;
            createUpgradeStep("create or replace " + source);
        }
    }

    protected String getSource() throws SQLException {
        StringBuffer buffer = new StringBuffer();
        String sql = "select text "
            + "from all_source "
            + "where owner = upper(?) "
            + "and name = upper(?) "
            + "and type = upper(?) "
            + "order by line";
        // Owner, name and type are upper-cased in SQL before they are compared with the dictionary
        // columns.
        PreparedStatement pstmt = schema.conn.prepareStatement(sql);
        try {
            int paramIdx = 1;
            pstmt.setString(paramIdx++, schema.username);
            pstmt.setString(paramIdx++, id.getName());
            pstmt.setString(paramIdx++, id.getType());
            ResultSet rs = pstmt.executeQuery();
            // Rows arrive ordered by line, so appending them in turn rebuilds the full source.
            while(rs.next()) {
                buffer.append(rs.getString(1));
            }
        }
        finally {
            pstmt.close();
        }

        // An empty result is logged at FINE only and returned as null, which callers treat as
        // "skip".
        if(buffer.length() == 0) {
            if(logger.isLoggable(Level.FINE)) {
                logger.fine(schema.username
                                + " could not find definition for "
                                + id.getType()
                                + ": "
                                + schema.username
                                + "."
                                + id.getName()
                                + ". Skipping...");
            }
            return null;
        }

        return buffer.toString();
    }
}
