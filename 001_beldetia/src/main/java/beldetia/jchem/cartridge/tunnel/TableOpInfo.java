/*
 * Describes one table or index operation: base table and schema, index schema, name, partition and
 * qualified table name, index subtype, property-table name, indexed column, a JChem-table flag,
 * session, a caller-chosen id and a thread count. The descriptor constructor pulls these values
 * from an index descriptor, the copy constructor duplicates another instance, and a protected
 * constructor takes each value directly. Subclasses add scan-specific fields on top. Every field
 * has a getter and a setter except userAssignedId, which has only a getter.
 */
package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

import java.io.Serializable;

/**
 * Data object to transport info necessary for table operations (except of search)
 */

public class TableOpInfo implements Serializable
{
    private String baseSchemaName;
    private String baseTableName;
    private String indexSchemaName;
    // for partitioned index database objects this is the
    // partition name (otherwise null).
    private String indexPartition;
    private String indexName;
    private String indexTableQName;  // schemaname.tablename
    private int indexSubType;
    private String jcpropTableName;
    private SessionInfo sessionInfo;
    private String indexedColumn;
    private boolean jchemTable;
    private String userAssignedId;
    private int threadCount;


    /**
     * Leaves every field at its default (strings and session null, ints 0, jchemTable false), so
     * callers must set what they need through the setters.
     */
    public TableOpInfo() { }
    

    /**
     * Reads every descriptor value once, at construction, so later changes to the descriptor are
     * not seen here. idesc must not be null, because its getters are called directly.
     */
    public TableOpInfo(JCartIndexDescriptor idesc, SessionInfo sessionInfo,
                       String userAssignedId, int threadCount)
    {
        this.baseSchemaName = idesc.getBaseTableSchema();
        this.baseTableName = idesc.getBaseTableName();
        this.indexSchemaName = idesc.getIndexSchemaName();
        this.indexName = idesc.getIndexName();
        this.indexPartition = idesc.getIndexPartitionName(); // May be null
    
        this.jchemTable = idesc.isJChemTable();
        this.indexedColumn = idesc.getColName();
        this.indexTableQName = idesc.getIdxTableQName();

        this.indexSubType = idesc.getIdxSubType();
        this.jcpropTableName = idesc.getJcptName();

        // Goes through the setter rather than writing the field, and the setter only assigns it.
        setSessionInfo(sessionInfo);
        this.userAssignedId = userAssignedId;
        this.threadCount = threadCount;
    }

    /**
     * Copies field by field. The SessionInfo reference is shared with the source rather than
     * duplicated, so changes to that session object show in both instances.
     */
    public TableOpInfo(TableOpInfo tableOpInfo)
    {
        this.baseSchemaName = tableOpInfo.baseSchemaName;
        this.baseTableName = tableOpInfo.baseTableName;
        this.indexSchemaName = tableOpInfo.indexSchemaName;
        this.indexName = tableOpInfo.indexName;
        this.indexPartition = tableOpInfo.indexPartition;        
        this.jchemTable = tableOpInfo.jchemTable;
        this.indexedColumn = tableOpInfo.indexedColumn;
        // Reads through the getter, which returns the same field as a direct read.
        this.indexTableQName = tableOpInfo.getIndexTableQName();
        this.indexSubType = tableOpInfo.indexSubType;
        this.jcpropTableName = tableOpInfo.jcpropTableName;
        setSessionInfo(tableOpInfo.sessionInfo);
        this.userAssignedId = tableOpInfo.userAssignedId;
        this.threadCount = tableOpInfo.threadCount;
    }

    /**
     * Takes every value explicitly, but jchemTable is not among the parameters, so it stays false
     * until setJchemTable is called.
     */
    protected TableOpInfo(String baseSchemaName, String baseTableName,
                          String indexSchemaName, String indexName, 
                          String indexPartition, String indexedColumn,
                          String indexTableQName, int indexSubType, 
                          String jcpropTableName, SessionInfo sessionInfo,
                          String userAssignedId, int threadCount)
    {
        this.baseSchemaName = baseSchemaName;
        this.baseTableName  = baseTableName;
        this.indexSchemaName = indexSchemaName;
        this.indexName = indexName;
        this.indexPartition = indexPartition;
        this.indexedColumn = indexedColumn;
        this.indexTableQName = indexTableQName;
        this.indexSubType = indexSubType;
        this.jcpropTableName = jcpropTableName;
        this.sessionInfo = sessionInfo;
        this.userAssignedId = userAssignedId;
        this.threadCount = threadCount;
    }

    /**
     * @return the baseSchemaName
     */
    public String getBaseSchemaName() 
    {
        return baseSchemaName;
    }

    /**
     * @param baseSchemaName the baseSchemaName to set
     */
    public void setBaseSchemaName(String baseSchemaName)
    {
        this.baseSchemaName = baseSchemaName;
    }

    /**
     * @return the baseTableName
     */
    public String getBaseTableName()
    {
        return baseTableName;
    }

    /**
     * @param baseTableName the baseTableName to set
     */
    public void setBaseTableName(String baseTableName)
    {
        this.baseTableName = baseTableName;
    }

    /**
     * @return the indexSchemaName
     */
    public String getIndexSchemaName()
    {
        return indexSchemaName;
    }

    /**
     * @param indexSchemaName the indexSchemaName to set
     */
    public void setIndexSchemaName(String indexSchemaName)
    {
        this.indexSchemaName = indexSchemaName;
    }

    /**
     * @return the indexName
     */
    public String getIndexName()
    {
        return indexName;
    }

    /**
     * @param indexName the indexName to set
     */
    public void setIndexName(String indexName)
    {
        this.indexName = indexName;
    }

    /**
     * Joins schema and table with a dot, e.g. "CHEM" and "MOLS" give "CHEM.MOLS". A null part
     * appears as the text "null".
     */
    public String getTableQName()
    {
        return baseSchemaName + "." + baseTableName;
    }    

    /**
     * @return the indexTableName
     */
    public String getIndexTableQName()
    {
        // Returns the stored qualified index-table name taken from the descriptor, not a name
        // built from indexSchemaName and indexName.
        return indexTableQName;
    }

    /**
     * @param indexTableName the indexTableName to set
     */
    public void setIndexTableQName(String indexTableName)
    {
        this.indexTableQName = indexTableName;
    }

    /**
     * @return the indexSubType
     */
    public int getIndexSubType()
    {
        return indexSubType;
    }

    /**
     * @param indexSubType the indexSubType to set
     */
    public void setIndexSubType(int indexSubType)
    {
        this.indexSubType = indexSubType;
    }

    /**
     * @return the jcpropTableName
     */
    public String getJcpropTableName()
    {
        return jcpropTableName;
    }

    /**
     * @param jcpropTableName the jcpropTableName to set
     */
    public void setJcpropTableName(String jcpropTableName)
    {
        this.jcpropTableName = jcpropTableName;
    }

    /**
     * @return the sessionInfo
     */
    public SessionInfo getSessionInfo()
    {
        return sessionInfo;
    }

    /**
     * @param sessionInfo the sessionInfo to set
     */
    public void setSessionInfo(SessionInfo sessionInfo)
    {
        this.sessionInfo = sessionInfo;
    }

    /**
     * Returns null for systemmanaged index
     */
    public synchronized String getIndexPartition()
    {
        return indexPartition;
    }

    /**
     * Sets null for systemmanaged index
     */
    public void setIndexPartition(String indexPartition)
    {
        this.indexPartition = indexPartition;
    }

    public boolean isJchemTable()
    {
        return jchemTable;
    }

    public void setJchemTable(boolean jchemTable)
    {
        this.jchemTable = jchemTable;
    }

    /**
     * @return the indexedColumn
     */
    public String getIndexedColumn()
    {
        return indexedColumn;
    }

    /**
     * @param indexedColumn the indexedColumn to set
     */
    public void setIndexedColumn(String indexedColumn)
    {
        this.indexedColumn = indexedColumn;
    }

    /**
     * There is no setter, so the id stays as constructed; the no-arg constructor leaves it null.
     */
    public String getUserAssignedId()
    {
        return userAssignedId;
    }

    public int getThreadCount()
    {
        return threadCount;
    }

    public void setThreadCount(int threadCount)
    {
        this.threadCount = threadCount;
    }

    /**
     * The session is printed under the label userInfo, and userAssignedId and threadCount are left
     * out of the text.
     */
    public String toString()
    {
        return "TableOpInfo["
                    + "baseSchemaName=" +  baseSchemaName
                    + ", baseTableName=" +  baseTableName
                    + ", indexSchemaName=" +  indexSchemaName
                    + ", indexName=" +  indexName
                    + ", indexPartition=" + indexPartition
                    + ", indexTableQName=" + indexTableQName
                    + ", indexSubType=" + indexSubType
                    + ", jcpropTableName=" + jcpropTableName
                    + ", indexedColumn=" + this.indexedColumn
                    + ", jchemTable=" + this.jchemTable
                    + ", userInfo=" + sessionInfo
                    + "]";
   }

}
