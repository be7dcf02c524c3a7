/*
 * Models an Oracle operator within a Schema for install and upgrade planning. The constructor
 * reads its argument rows from all_oparguments, groups them by binding number into
 * PlSqlOperatorBinding objects and records the list in the schema's allOperatorBindings map. The
 * plan methods turn this model into DDL through createUpgradeStep: a create-or-replace statement,
 * add and drop binding statements for differences from a newer version, or a forced drop. Binding
 * changes on a database with major version below 10 throw ManualUpgradeNeededException carrying
 * the statement instead of recording it.
 */
package beldetia.jchem.cartridge.install.schema;

import beldetia.jchem.cartridge.install.ManualUpgradeNeededException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

class PlSqlOperator extends SchemaObject {
    private static final Logger logger = Logger.getLogger(PlSqlOperator.class.getName());
    private final Schema schema;

    private ArrayList<PlSqlOperatorBinding> bindings;

    public PlSqlOperator(Schema schema, String name) throws SQLException {
        super(schema, "OPERATOR", name);
        this.schema = schema;
        bindings = collectOpBindings();
    }


    /**
     * Rows are ordered by binding number and then position, so each binding's rows are contiguous
     * and its arguments arrive in declared order. Rows (1,NUMBER), (1,VARCHAR2), (2,CLOB) give two
     * bindings, (NUMBER,VARCHAR2) and (CLOB). Each new binding runs its own query for return type
     * and function; no rows give an empty list.
     */
    private ArrayList<PlSqlOperatorBinding> collectOpBindings() throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Collecting bindings for " +id.getName());
        }
        ArrayList<PlSqlOperatorBinding> l = new ArrayList<>();

        String sql = "select binding#, argument_type from all_oparguments where owner = upper(?) and operator_name = upper(?) order by binding#, position";
        PreparedStatement pstmt = schema.conn.prepareStatement(sql);
        try {
            int paramIdx = 1;
            pstmt.setString(paramIdx++, schema.username);
            pstmt.setString(paramIdx++, id.getName());
            ResultSet rs = pstmt.executeQuery();
            PlSqlOperatorBinding currentBinding = null;
            while(rs.next()) {
                int bindingNo = rs.getInt("binding#");
                String argType = rs.getString("argument_type");
                if (currentBinding == null || currentBinding.bindingNo != bindingNo) {
                    if (currentBinding != null)
                        l.add(currentBinding);
                    currentBinding = new PlSqlOperatorBinding(schema, bindingNo, id.getName());
                }
                currentBinding.argumentTypes.add(argType);
            }
            if (currentBinding != null)
                l.add(currentBinding);
        } finally {
            pstmt.close();
        }
        // Replaces any list already stored under this operator name.
        schema.allOperatorBindings.put(id.getName(), l);
        return l;
    }

    @Override
    public void prepareCreatePlan(Schema targetSchema) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("create or replace operator ");
        buffer.append(targetSchema.username).append(".").append(id.getName());
        buffer.append(" binding\n");
        int l = buffer.length();
        for (Iterator<PlSqlOperatorBinding> iterator = bindings.iterator(); iterator.hasNext();) {
            if (buffer.length() > l)
                buffer.append(",");
            PlSqlOperatorBinding b = iterator.next();
            buffer.append(b);
        }
        createUpgradeStep(targetSchema, buffer.toString());
        targetSchema.add(this);
    }


    @Override
    public void prepareUpgradePlan(SchemaObject newVersion) throws SQLException {
        PlSqlOperator newOpVersion = (PlSqlOperator) newVersion;
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Upgrading operator " +id.getName()
                    + ". Number of current bindings: " + bindings.size()
                    + ", number of new bindings: " +newOpVersion.bindings.size());
        }
        for (Iterator<PlSqlOperatorBinding> i = bindings.iterator(); i.hasNext();) {
            PlSqlOperatorBinding currentBinding = i.next();
            if (!newOpVersion.bindings.remove(currentBinding)) {
                dropBinding(currentBinding);
            }
        }
        // add new bindings which are not present in the current
        for (Iterator<PlSqlOperatorBinding> iterator = newOpVersion.bindings.iterator(); iterator.hasNext();) {
            PlSqlOperatorBinding newBinding = iterator.next();
            // we assume that all bindings we try to add are new ones.
            String stmt = "alter operator " + schema.username + "." + id.getName() + " " + newBinding.toAddString();
            if (schema.dbMajorVersion < 10)
                throw new ManualUpgradeNeededException(schema.dbMajorVersion, schema.dbMinorVersion, stmt);
            createUpgradeStep(schema, stmt);
        }
    }


    private void dropBinding(PlSqlOperatorBinding currentBinding) throws SQLException {
        String stmt = "alter operator " + schema.username + "." + id.getName() + " " + currentBinding.toDropString();
        if (schema.dbMajorVersion < 10)
            throw new ManualUpgradeNeededException(schema.dbMajorVersion, schema.dbMinorVersion, stmt);
        createUpgradeStep(schema, stmt);
    }


    @Override
    public void prepareDropPlan() throws SQLException {
        // force also drops the operator when other objects depend on it.
        createUpgradeStep(schema, "drop operator " + schema.username + "." + id.getName() + " force");                
    }


    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PlSqlOperator))
            return false;
        PlSqlOperator other = (PlSqlOperator) obj;

        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Comparing " +this +" with " +other);
        }
        return other.id.getName().equals(id.getName());
    }

    @Override
    public String toString() {
        return "PlSqlOperator[" + id.getName() +", " + bindings;
    }
}
