package beldetia.jchem.cartridge.servlets.indexing;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The Chemical Terms columns to be added to an index table, built from the
 * AUTOCALCCT and AUTOCALCCTWCN index parameters. An AUTOCALCCT value is
 * <code>&lt;SQL type&gt;:&lt;expression&gt;</code> and gets a generated column
 * name (CHEMTERM1, CHEMTERM2, ... skipping the names in use); an AUTOCALCCTWCN
 * value names its column: <code>&lt;column&gt;:&lt;SQL type&gt;:&lt;expression&gt;</code>.
 */
public class CtColDefList {

    public static final String GENERATED_COLNAME_PREFIX = "CHEMTERM";

    /**
     * A Chemical Terms column.
     */
    public static class CtColDef {
        private final String colName;
        private final String colType;
        private final String expression;

        public CtColDef(String colName, String colType, String expression) {
            this.colName = colName;
            this.colType = colType;
            this.expression = expression;
        }

        public String getColName() {
            return colName;
        }

        public String getColType() {
            return colType;
        }

        public String getExpression() {
            return expression;
        }
    }

    private final Set<String> usedColNames = new HashSet<String>();
    private final List<CtColDef> defs = new ArrayList<CtColDef>();

    public CtColDefList() {
    }

    /**
     * @param existingColNames the column names in use in the table
     */
    public CtColDefList(Set existingColNames) {
        for (Iterator it = existingColNames.iterator(); it.hasNext();) {
            usedColNames.add(((String) it.next()).toUpperCase());
        }
    }

    /**
     * Adds the columns of the parameter values; null adds nothing.
     *
     * @param withColName whether the values name their columns
     */
    public void addDefListStrings(String[] defStrings, boolean withColName) {
        if (defStrings == null) {
            return;
        }
        for (String def : defStrings) {
            String rest = def.trim();
            String colName = null;
            if (withColName) {
                int pos = rest.indexOf(':');
                if (pos == -1) {
                    throw new IllegalArgumentException("Expected <column>:<SQL type>:<expression>: " + def);
                }
                colName = rest.substring(0, pos).trim().toUpperCase();
                rest = rest.substring(pos + 1);
            }
            int pos = rest.indexOf(':');
            if (pos == -1) {
                throw new IllegalArgumentException("Expected <SQL type>:<expression>: " + def);
            }
            String colType = rest.substring(0, pos).trim();
            String expression = rest.substring(pos + 1).trim();
            if (colName == null) {
                colName = nextGeneratedName();
            } else if (usedColNames.contains(colName)) {
                throw new IllegalArgumentException("Column " + colName + " exists already");
            }
            usedColNames.add(colName);
            defs.add(new CtColDef(colName, colType, expression));
        }
    }

    private String nextGeneratedName() {
        for (int i = 1;; i++) {
            String name = GENERATED_COLNAME_PREFIX + i;
            if (!usedColNames.contains(name)) {
                return name;
            }
        }
    }

    public CtColDef[] toArray() {
        return defs.toArray(new CtColDef[defs.size()]);
    }
}
