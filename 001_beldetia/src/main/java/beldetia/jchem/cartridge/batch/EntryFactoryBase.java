package beldetia.jchem.cartridge.batch;

import java.sql.ResultSet;

/**
 * Makes the entries of a batch request to the JChem Server from the rows of
 * a query: each row gives one text entry.
 */
public abstract class EntryFactoryBase {

    /** the table the rows come from, or null when the query is given elsewhere */
    protected final String tableName;
    /** the column holding the structures */
    protected final String columnName;
    /** the column identifying the rows */
    protected final String idColumnName;
    /** the condition selecting the rows */
    protected final String condition;
    /** whether the entries carry the row identifiers */
    protected final boolean withId;

    protected EntryFactoryBase(String tableName, String columnName, String idColumnName, String condition,
            boolean withId) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.idColumnName = idColumnName;
        this.condition = condition;
        this.withId = withId;
    }

    /**
     * The entry of the current row of the result set.
     */
    public abstract String create(ResultSet rset) throws Exception;
}
