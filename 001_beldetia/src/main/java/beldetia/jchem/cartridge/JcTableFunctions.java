/*
 * Builds a JcTableInfo request for each JChem table operation (create, drop or list), fills it
 * with the caller's names, the current session info and an operation code, and hands it to the RMI
 * tunnel inherited from JFunctions. Create first turns its SQL-style arguments into request
 * fields, while list parses the string it gets back into an Oracle CHAR_ARRAY collection.
 */
package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.tunnel.JcTableInfo;

import java.util.ArrayList;

import oracle.sql.ARRAY;

public class JcTableFunctions extends JFunctions {

    /**
     * Creates a JChem table.
     * @throws java.lang.Exception
     */
    public static void createJChemTable(String tableName, String jcPropTable, int numberOfInts, int numberOfOnes,
                                        int numberOfEdges,
                                        String colDefs, String standardizerConfig, int absStereo,
                                        String options)
            throws Exception {
        // A null column definition list is sent as the empty string.
        if (colDefs == null) {
            colDefs = "";
        }
        // Any nonzero value, not only 1, turns absolute stereo on.
        boolean absoluteStereo = (absStereo == 0) ? false : true;
        // The first entry is a length in bits, 32 per int: for example, 16 ints give {512, ones,
        // edges}.
        int[] fpProps = new int[]{numberOfInts * 32, numberOfOnes, numberOfEdges};
        // A -1 in any one of the three arguments drops all fingerprint settings and sends fpProps
        // as null.
        if (numberOfEdges == -1 || numberOfOnes == -1 || numberOfInts == -1) {
            fpProps = null;
        }
        JcTableInfo jcTableInfo = new JcTableInfo();
        jcTableInfo.jcPropTableName = jcPropTable;
        jcTableInfo.tableName = tableName;
        jcTableInfo.fpProps = fpProps;
        jcTableInfo.colDefs = colDefs;
        jcTableInfo.standardizerConfig = standardizerConfig;
        jcTableInfo.absoluteStereo = absoluteStereo;
        jcTableInfo.options = options;
        jcTableInfo.sessionInfo = JavaStoredProcSession.instance().getSessionInfo();
        // create operation
        jcTableInfo.operation = JcTableInfo.CREATE;
        getRmiTunnel().process(jcTableInfo);
    }

    public static void dropJChemTable(String tableName, String jcPropTable) throws Exception {
        JcTableInfo jcTableInfo = new JcTableInfo();
        jcTableInfo.jcPropTableName = jcPropTable;
        jcTableInfo.tableName = tableName;
        jcTableInfo.sessionInfo = JavaStoredProcSession.instance().getSessionInfo();
        // drop operation
        jcTableInfo.operation = JcTableInfo.DROP;
        getRmiTunnel().process(jcTableInfo);
    }

    public static ARRAY listJChemTablesArr(String jcPropTable) throws Exception {
        JcTableInfo jcTableInfo = new JcTableInfo();
        jcTableInfo.jcPropTableName = jcPropTable;
        jcTableInfo.sessionInfo = JavaStoredProcSession.instance().getSessionInfo();
        // list operation
        jcTableInfo.operation = JcTableInfo.LIST;
        // The reply is cast to String, and each table name in it ends with the "{sep}" marker.
        String resp = (String) getRmiTunnel().process(jcTableInfo);
        ArrayList list = new ArrayList();
        String sep = "{sep}";
        int idxStart = 0;
        int idxEnd = resp.indexOf(sep, idxStart);
        // Only text that a marker ends is added: "A{sep}B{sep}" gives ["A","B"], "A{sep}B" gives
        // ["A"], and "" gives an empty array.
        while (idxEnd != -1) {
            list.add(resp.substring(idxStart, idxEnd));
            idxStart = idxEnd + sep.length();
            idxEnd = resp.indexOf(sep, idxStart);
        }
        Object[] objArray = new Object[list.size()];
        objArray = list.toArray(objArray);
        return convertToARRAY(objArray, "CHAR_ARRAY");
    }
}
