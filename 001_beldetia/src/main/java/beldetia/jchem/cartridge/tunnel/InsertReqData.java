package beldetia.jchem.cartridge.tunnel;

/**
 * Data object to transport a structure to be inserted into an index table
 * from the Cartridge to the JChemCartridge Impl.
 */
public class InsertReqData extends RequestData
{
    public String structure;
    public String tableName;
    public String propTableName;
    public String tableTimeStamp;
    public boolean isJChemTable;
    public boolean haltOnBadFormat;
    public String userDefinedColMap;
    public String flags;
    /**
     * Number of bits, ones and edges of the fingerprint.
     */
    public int[] fingerPrintProps;
    public int structuralFpColCount;
    public MdMetaData[] mdMetaData;

    /**
     * Clears the structure-specific fields, so the object can be reused for the next row.
     */
    public void reset()
    {
        structure = null;
        haltOnBadFormat = false;
        userDefinedColMap = null;
        flags = null;
    }

    public String toString()
    {
        return "structure=" + structure + ", tableName=" + tableName + ", propTableName=" + propTableName
                + ", tableTimeStamp=" + tableTimeStamp + ", isJChemTable=" + isJChemTable
                + ", haltOnBadFormat=" + haltOnBadFormat + ", userDefinedColMap=" + userDefinedColMap
                + ", flags=" + flags;
    }
}
