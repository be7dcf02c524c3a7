package beldetia.jchem.cartridge.install.schema;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * An index type of the schema with its implementation type and the operator
 * bindings it supports, read from the data dictionary.
 */
class IndexType extends SchemaObject {

    private String implementationName;
    private String partitioning;
    /** "operator(argument types)" of each supported binding */
    private List<String> operators;

    public IndexType(Schema schema, String name, String implementationName, String partitioning) throws SQLException {
        super(schema, "INDEXTYPE", name);
        this.implementationName = implementationName;
        this.partitioning = partitioning;
        this.operators = collectOperators();
    }

    private List<String> collectOperators() throws SQLException {
        List<String> l = new ArrayList<String>();
        String sql = "select o.operator_name, o.binding#, a.argument_type"
            + " from all_indextype_operators o, all_oparguments a"
            + " where o.owner = upper(?) and o.indextype_name = upper(?)"
            + " and a.owner = o.operator_schema and a.operator_name = o.operator_name and a.binding# = o.binding#"
            + " order by o.operator_name, o.binding#, a.position";
        PreparedStatement pstmt = schema.conn.prepareStatement(sql);
        try {
            pstmt.setString(1, schema.username);
            pstmt.setString(2, id.getName());
            ResultSet rs = pstmt.executeQuery();
            String current = null;
            StringBuilder args = null;
            while (rs.next()) {
                String key = rs.getString(1) + "#" + rs.getInt(2);
                if (!key.equals(current)) {
                    if (current != null) {
                        l.add(args.append(")").toString());
                    }
                    current = key;
                    args = new StringBuilder(rs.getString(1)).append("(");
                } else {
                    args.append(", ");
                }
                args.append(rs.getString(3));
            }
            if (current != null) {
                l.add(args.append(")").toString());
            }
        } finally {
            pstmt.close();
        }
        return l;
    }

    private String usingClause() {
        String clause = " using " + implementationName;
        if (partitioning != null && partitioning.toUpperCase().indexOf("LOCAL") != -1) {
            clause += " with local range partition";
        }
        return clause;
    }

    @Override
    public void prepareCreatePlan(Schema targetSchema) throws SQLException {
        StringBuilder sb = new StringBuilder("create indextype " + id.getName() + " for ");
        for (int i = 0; i < operators.size(); i++) {
            sb.append(i > 0 ? ", " : "").append(operators.get(i));
        }
        sb.append(usingClause());
        createUpgradeStep(targetSchema, sb.toString());
        targetSchema.add(this);
    }

    @Override
    public void prepareUpgradePlan(SchemaObject newVersion) throws SQLException {
        IndexType newType = (IndexType) newVersion;
        for (String op : newType.operators) {
            if (!operators.contains(op)) {
                createUpgradeStep("alter indextype " + id.getName() + " add " + op);
            }
        }
        for (String op : operators) {
            if (!newType.operators.contains(op)) {
                createUpgradeStep("alter indextype " + id.getName() + " drop " + op);
            }
        }
        if (!implementationName.equalsIgnoreCase(newType.implementationName)
                || !String.valueOf(partitioning).equalsIgnoreCase(String.valueOf(newType.partitioning))) {
            implementationName = newType.implementationName;
            partitioning = newType.partitioning;
            createUpgradeStep("alter indextype " + id.getName() + usingClause());
        }
        operators = newType.operators;
    }
}
