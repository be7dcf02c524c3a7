/*
 * Carries one table request to a dispatcher: an operation code, table and property-table names,
 * fingerprint settings, column definitions, standardizer configuration, stereo flag, options and
 * session.
 */
package beldetia.jchem.cartridge.tunnel;

import java.io.Serializable;

/**
 * Data object sent from Cartridge to the JChemCartridgeImpl dispatcher
 */
public class JcTableInfo implements Serializable
{
    /**
     * These constants are the values for the operation field below.
     */
    public static final int CREATE_JCPROPTABLE = 0;
    public static final int CREATE = 1;
    public static final int REGENERATE = 2;
    public static final int DROP = 3;
    public static final int LIST = 4;

    public String jcPropTableName;
    public String tableName;   // schemaname.tablename
    public int [] fpProps;
    public String colDefs;

    public String standardizerConfig;
    public boolean absoluteStereo;
    public String options;
    public SessionInfo sessionInfo;
    public int operation;
    
}
