package beldetia.jchem.cartridge.install.schema;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One binding of an operator: the argument types, which PlSqlOperator appends after construction,
 * plus the function name, return type and optional context clause read from all_opbindings in the
 * constructor. toString renders the binding in the form used after "binding" in create and alter
 * operator statements, while toDropString needs only the argument types. equals and hashCode both
 * work on the operator name plus that rendering, so two bindings match when they would produce the
 * same DDL, and the result changes as argument types are added.
 */
class PlSqlOperatorBinding {
    private static final Logger logger = Logger.getLogger(PlSqlOperatorBinding.class.getName());

    private Schema schema;
    public String operatorName;
    public ArrayList<String> argumentTypes = new ArrayList<>();

    public int bindingNo;
    public String functionName;
    public String returnType;
    public String contextClause;

    public PlSqlOperatorBinding(Schema schema, int bindingNo, String operatorName) throws SQLException {
        this.schema = schema;
        this.operatorName = operatorName;
        this.bindingNo = bindingNo;
        init(operatorName);
    }


    /**
     * Exactly one row must match; none or more than one throws RuntimeException. The only accepted
     * property is "WITH INDEX CONTEXT", which with implementation type MYIDX gives "with index
     * context, scan context MYIDX".
     */
    public void init(String operatorName) throws SQLException {
        String sql = "select function_name, return_schema, return_type, implementation_type, property from all_opbindings where owner = upper(?) and operator_name = upper(?) and binding# = ?"; 
        PreparedStatement pstmt = schema.conn.prepareStatement(sql);
        try {
            pstmt.setString(1, schema.username);
            pstmt.setString(2, operatorName);
            pstmt.setInt(3, bindingNo);
            ResultSet rs = pstmt.executeQuery();
            if (!rs.next())
                throw new RuntimeException("No bindings returned for operator=" + operatorName);
            String retSchema = rs.getString("return_schema");
            // A null return schema is accepted; any other value must equal the username,
            // ignoring case.
            if (retSchema != null && !retSchema.equalsIgnoreCase(schema.username))
                throw new RuntimeException("Return schema for operator " +operatorName + " is different from schema " + schema.username);
            functionName = rs.getString("function_name");
            returnType = rs.getString("return_type");
            String implementationType = rs.getString("implementation_type");
            String property = rs.getString("property");
            if (property != null) {
                if (!property.equals("WITH INDEX CONTEXT"))
                    throw new IllegalArgumentException("Unexpected operator binding property for " + schema.username + "." + operatorName +": " + property);
                contextClause = "with index context, scan context " + implementationType;
            }
            if (rs.next())
                throw new RuntimeException("Too many bindings returned for operator=" + operatorName);
        } finally {
            pstmt.close();
        }
    }

    /**
     * Types are joined by commas with no spaces, e.g. "NUMBER,VARCHAR2".
     */
    protected String argListString() {
        StringBuffer argTypeBuffer = new StringBuffer();
        for (Iterator<String> iterator = argumentTypes.iterator(); iterator.hasNext();) {
            String type = iterator.next();
            if (argTypeBuffer.length() > 0)
                argTypeBuffer.append(',');
            argTypeBuffer.append(type);
        }
        return argTypeBuffer.toString();
    }

    public String toAddString() {
        return "add binding " + toString();
    }

    public String toDropString() {
        return "drop binding (" +argListString() + ")";
    }

    @Override
    public String toString() {
        // With arguments [NUMBER, VARCHAR2], return type NUMBER and function F this yields
        // "(NUMBER,VARCHAR2) return NUMBER using F"; the context clause, when present, sits before
        // "using".
        StringBuffer buffer = new StringBuffer();

        buffer.append("(").append(argListString()).append(")");

        buffer.append(" return ").append(returnType);

        if (contextClause != null)
            buffer.append(" ").append(contextClause);

        if (functionName != null)
            buffer.append(" using ").append(functionName);

        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Returning '" +buffer +"'...");
        }
        return buffer.toString();
    }


    public String toFullString() {
        return operatorName + toString();
    }


    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PlSqlOperatorBinding))
            return false;
        PlSqlOperatorBinding other = (PlSqlOperatorBinding) obj;
        return toFullString().equals(other.toFullString());
    }


    @Override
    public int hashCode() {
        return toFullString().hashCode();
    }
}
