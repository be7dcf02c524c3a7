package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oresident.JavaStoredProcExceptionHandler;
import beldetia.jchem.cartridge.oresident.util.HTMLTools;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.ARRAY;

/**
 * A wrapper class for implementing the CLOB specific JChem Cartridge functions.
 */
public class JCFunctionsClob {

    private JCFunctionsClob(){
    }


    /**
     * A wrapper function for {@link beldetia.jchem.cartridge.JFunctions#execFunction}
     */
    public static String execFunction(String sqlOperator,
            String target,
            oracle.sql.CLOB query,
            String options,
            String rid,
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, String colName,
            int scanId, int scanFlag,
            String[] result) throws Exception {
        return JFunctions.execFunction(sqlOperator, target, clobToString(query), options,
                rid, idxSchema, idxName, idxPartition, tblSchema, tblName, colName, scanId, scanFlag, result);
    }


    /**
     * A wrapper function for {@link beldetia.jchem.cartridge.JFunctions#execFunction}
     */
    public static String execFunction(String sqlOperator,
            oracle.sql.CLOB target,
            String query,
            String options,
            String rid,
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, String colName,
            int scanId, int scanFlag,
            String[] result) throws Exception {
        return JFunctions.execFunction(sqlOperator, clobToString(target), query, options,
                rid, idxSchema, idxName, idxPartition, tblSchema, tblName, colName, scanId, scanFlag, result);
    }


    /**
     * A wrapper function for {@link beldetia.jchem.cartridge.JFunctions#execFunction}
     */
    public static String execFunction(String sqlOperator,
            oracle.sql.CLOB target,
            oracle.sql.CLOB query,
            String options,
            String rid,
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, String colName,
            int scanId, int scanFlag,
            String[] result) throws Exception {
        return JFunctions.execFunction(sqlOperator, clobToString(target), clobToString(query),
                options, rid, idxSchema, idxName, idxPartition, tblSchema, tblName,
                colName, scanId, scanFlag, result);
    }

    /**
     * A wrapper function for {@link beldetia.jchem.cartridge.JFunctions#execFunction}
     */
    public static String execFunction(String sqlOperator,
            oracle.sql.CLOB target,
            oracle.sql.BLOB query,
            String options,
            String rid,
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, String colName,
            int scanId, int scanFlag,
            String[] result) throws Exception {
        return JFunctions.execFunction(sqlOperator, clobToString(target),
                JCFunctionsBlob.blobToString(query), options, rid, idxSchema, idxName, idxPartition,
                tblSchema, tblName, colName, scanId, scanFlag, result);
    }

    /**
     * A wrapper function for {@link beldetia.jchem.cartridge.JFunctions#execFunction} that
     * uses CLOBs for result too.
     */
    public static String execFunctionC(String sqlOperator,
            oracle.sql.CLOB target,
            oracle.sql.CLOB query,
            String options,
            String rid,
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, String colName,
            int scanId, int scanFlag,
            oracle.sql.CLOB[] result) throws Exception {
        String[] r = new String[1];
        String error = JFunctions.execFunction(sqlOperator, clobToString(target), clobToString(query),
                options, rid, idxSchema, idxName, idxPartition, tblSchema, tblName, colName, scanId, scanFlag, r);
        if (error == null) {
            result[0] = stringToTmpClob(r[0], null);
        }
        return error;
    }

    /**
     * The CLOB specific implementation of table function "evaluate". Returns the evaluation's result
     * as an ARRAY.
     *
     * @param target the evaluated structure
     * @param rid rowid of the row in the query table
     * @return the converted array
     * @throws Exception
     */
    public static ARRAY evaluateArr(oracle.sql.CLOB target,
            String options,
            String rid,
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName)
                                   throws Exception {
        Object[] objArray = (Object[]) JFunctions.evaluateToAny("T_EVALUATE", clobToString(target), options,
                rid, idxSchema, idxName, idxPartition, tblSchema, tblName, 2005);
        return JFunctions.convertToARRAY(objArray, "CLOB_ARRAY");
    }

    public static ARRAY hitColorAndAlignOptions(
            String tblSchema,
            String tblName,
            String colName,
            oracle.sql.CLOB query,
            String rowids,
            String options,
            String hitColorAlignOptions, long scanId) throws Exception {

        Object[] objArray = JFunctions.hitColorAlignObjecArr(tblSchema, tblName, colName, clobToString(query), rowids,
                options, hitColorAlignOptions, 2005, scanId);
        return JFunctions.convertToARRAY(objArray, "CLOB_ARRAY");
    }


    /**
     * A wrapper function for {@link beldetia.jchem.cartridge.JFunctions#calcValue}
     */
    public static String calcValue(oracle.sql.CLOB query,
            String rid,
            String params,
            String method,
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName) throws Exception {
        return JFunctions.calcValue(clobToString(query), rid, params, method,
                idxSchema, idxName, idxPartition, tblSchema, tblName);
    }


    /**
     * A wrapper function for
     * {@link beldetia.jchem.cartridge.JFunctions#indexScan}
     */
    public static String indexScan(String idxSchemaName,
            String idxName,
            String idxPartition,
            String tblSchema,
            String tblName,
            String colName,
            String optype,
            String optypeFlavor,
            String start,
            String stop,
            int scanFlag,
            oracle.sql.CLOB query,
            String extraParams,
            long scanId) throws Exception {
        return JFunctions.indexScan(idxSchemaName, idxName, idxPartition, tblSchema, tblName, colName,
                optype, optypeFlavor, start, stop, scanFlag, clobToString(query), extraParams, scanId);
    }


    /**
     * A wrapper function for {@link beldetia.jchem.cartridge.JFunctions#getHitCount}
     */
    public static int getHitCount(String idxSchemaName,
            String idxName,
            String idxPartition,
            String tblSchemaName,
            String tblName,
            String colName,
            String jcpName,
            String operator,
            String operatorFlavor,
            String parameters,
            String parameterFlavor,
            int opFlag,
            oracle.sql.CLOB query,
            String extraParams,
            long scanId) throws Exception {
        return JFunctions.getHitCount(idxSchemaName,
                idxName,
                idxPartition,
                tblSchemaName,
                tblName,
                colName,jcpName,
                operator, operatorFlavor, parameters,
                parameterFlavor, opFlag, clobToString(query), extraParams, scanId);
    }


    /**
     * A wrapper function for {@link beldetia.jchem.cartridge.JcSimilarity#getSimilarity(String, String, String, String, int, String, String, String, String, String, String, String, long)}
     */
    public static String getSimilarity(oracle.sql.CLOB query,
            String searchType,
            String start,
            String stop,
            int opFlag,
            String searchOptions,
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, String colName,
            long scanId) throws Exception {
        return JcSimilarity.getSimilarity(clobToString(query), searchType, start, stop, opFlag, searchOptions,
                idxSchema, idxName, idxPartition, tblSchema, tblName, colName, scanId);
    }


    /**
     * A wrapper function for {@link beldetia.jchem.cartridge.JCartDml#insertMolIntoIndexTable(String,JCartIndexDescriptor,String)}
     */
    public static String insertMolIntoIndexTable(oracle.sql.CLOB str, String idxSchema,
            String idxName,
            String idxPartition,
            String tblSchema,
            String tblName,
            String colName,
            String rowid) throws Exception {
        if (JFunctions.isJChemTable(idxSchema, idxName, idxPartition, tblSchema, tblName, false)) {
            return null;
        }
        try {
            JCartIndexDescriptor idesc = JCartIndexDescriptor.get(
                    JavaStoredProcSession.instance(),
                    idxSchema,
                    idxName,
                    idxPartition,
                    tblSchema,
                    tblName,
                    colName);
            JCartDml.insertMolIntoIndexTable(
                    clobToString(str),
                    idesc,
                    rowid);
            return null;
        } catch (Exception ex) {
            return JavaStoredProcExceptionHandler.handleTopLevelError(ex);
        }
    }


    public static String updateMolIndexTable(oracle.sql.CLOB oldValue,
            oracle.sql.CLOB newValue,
            String idxSchema,
            String idxName,
            String idxPartition,
            String tblSchema,
            String tblName,
            String colName,
            String rowid) throws Exception {
        if (JFunctions.isJChemTable(idxSchema, idxName, idxPartition, tblSchema, tblName, false)) {
            return null;
        }
        String oldv = clobToString(oldValue);
        String newv = clobToString(newValue);
        if (oldv != null && newv != null) {
            if (oldv.equals(newv)) {
                return null;
            }
        } else if (oldv == null && newv == null) {
            return null;
        }

        try {
            JCartIndexDescriptor idesc = JCartIndexDescriptor.get(
                    JavaStoredProcSession.instance(),
                    idxSchema,
                    idxName,
                    idxPartition,
                    tblSchema,
                    tblName,
                    colName);
            JCartDml.updateMolIndexTable(
                    newv,
                    idesc,
                    rowid);
            return null;
        } catch (Exception ex) {
            return JavaStoredProcExceptionHandler.handleTopLevelError(ex);
        }
    }


    /**
     * Inserts Mol to a JChem table.
     *
     * @param str input structure to insert
     * @param tblName table name
     * @param JCPName JChemPropertyName
     */
    public static ARRAY insertMol(oracle.sql.CLOB str, String tblName, String JCPName, String dupChk,
            String hod, String options) throws Exception {
        return JCartDml.insertMol(clobToString(str), tblName, JCPName, dupChk, hod, options);
    }


    /**
     * Updates Mol in a JChem table.
     *
     * @param newStr a molSource representing the row after update
     * @param tblName table name
     * @param id id field of JChem table
     * @param JCPID JChemPropertyID
     */
    public static int updateMol(oracle.sql.CLOB newStr, String tblName, int id, String JCPID,
            String options) throws Exception {
        return JCartDml.updateMol(clobToString(newStr), tblName, id, JCPID, options);
    }


    /**
     * A wrapper function for {@link beldetia.jchem.cartridge.JFunctions#calcMolProp}
     */
    public static oracle.sql.CLOB calcMolProp(oracle.sql.CLOB query,
            String type,
            String rid,
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName) throws Exception {
        String prop = JFunctions.calcMolProp(clobToString(query), type, rid,
                idxSchema, idxName, idxPartition, tblSchema, tblName);

        return stringToTmpClob(prop, null);
    }


    /**
     * A wrapper function for {@link beldetia.jchem.cartridge.JFunctions#calcMolPropNum}
     */
    public static double calcMolPropNum(oracle.sql.CLOB query,
            String type,
            String rid,
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName) throws Exception {
        return JFunctions.calcMolPropNum(clobToString(query), type, rid,
                idxSchema, idxName, idxPartition, tblSchema, tblName);
    }

    /**
     * A wrapper function for {@link beldetia.jchem.cartridge.JFunctions#calcMolPropFromRowid}
     */
    public static oracle.sql.CLOB calcMolPropFromRowid(String rowid, String params,
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName) throws Exception {
        String prop = JFunctions.calcMolPropFromRowid(rowid, params, idxSchema, idxName,
                idxPartition, tblSchema, tblName);
        return stringToTmpClob(prop, null);
    }


    /**
     * A wrapper function for {@link beldetia.jchem.cartridge.JFunctions#calcMolPropNumFromRowid}
     */
    public static double calcMolPropNumFromRowid(String rowid, String params,
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName) throws Exception {
        return JFunctions.calcMolPropNumFromRowid(rowid, params, idxSchema, idxName,
                idxPartition, tblSchema, tblName);
    }


    /**
     * A CLOB specific wrapper function for {@link beldetia.jchem.cartridge.JFunctions#calcMolPropNum}
     * Easy way to use in SQL.
     */
    public static double getMolweight(oracle.sql.CLOB query,
            String rid,
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName) throws Exception {
        return JFunctions.calcMolPropNum(clobToString(query), "molweight", rid,
                idxSchema, idxName, idxPartition, tblSchema, tblName);
    }


    /**
     * A CLOB specific wrapper function for {@link beldetia.jchem.cartridge.JFunctions#calcMolProp(String,String,String,String,String,String,String,String)}
     * Easy way to use in SQL.
     */
    public static String getMolformula(oracle.sql.CLOB query,
            String rid,
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName) throws Exception {
        return JFunctions.calcMolProp(clobToString(query), "molformula",
                rid, idxSchema, idxName, idxPartition, tblSchema, tblName);
    }

    public static String getSqlForFormulaScan(String colName, String idxSchema,
            String idxName,
            String idxPartitionName,
            oracle.sql.CLOB query,
            String optypeFlavor)
                               throws Exception {
        return JFunctions.getSqlForFormulaScan(idxSchema, idxName, idxPartitionName,
                clobToString(query), optypeFlavor);
    }


    /**
     * A basic wrapper function for molconvert.
     *
     * @param query the structure to convert
     * @param options the options of molconvert
     * @param tmpClob optional temporary locator to reuse
     * @return the converted structure
     * @throws Exception
     */
    public static oracle.sql.CLOB molconvertc(oracle.sql.CLOB query,
                                        String inputFormat,
                                        String options,
                                        String otherOptions,
                                        String rowID,
                                        String idxSchema,
                                        String idxName,
                                        String idxPartitionName,
                                        String tblSchemaName,
                                        String tblName, oracle.sql.CLOB tmpClob)
                               throws Exception {
        Connection conn = sqlj.runtime.RuntimeContext.getRuntime().getDefaultConnection();
        if (tmpClob == null) {
            tmpClob = oracle.sql.CLOB.createTemporary(conn, false, oracle.sql.CLOB.DURATION_SESSION);
        }
        java.io.Writer writer = tmpClob.getCharacterOutputStream(0);
        try {
            byte[] bytes = JFunctions.molconvertToBytes(clobToByteArray(query), inputFormat, options, otherOptions);
            writer.write(new String(bytes));
            return tmpClob;
        } finally {
            writer.close();
        }
    }


    /**
     * A CLOB specific wrapper function for molconvert that returns the
     * structure as a BLOB.
     *
     * @param query the structure to convert
     * @param options the options of molconvert
     * @param tmpBlob optional temporary locator to reuse
     * @return the converted structure
     * @throws Exception
     */
    public static oracle.sql.BLOB molconvertb(oracle.sql.CLOB query,
                                        String inputFormat,
                                        String options,
                                        String otherOptions,
                                        String rowID,
                                        String idxSchema,
                                        String idxName,
                                        String idxPartitionName,
                                        String tblSchemaName,
                                        String tblName, oracle.sql.BLOB tmpBlob)
                               throws Exception {
        Connection conn = sqlj.runtime.RuntimeContext.getRuntime().getDefaultConnection();
        if (tmpBlob == null) {
            tmpBlob = oracle.sql.BLOB.createTemporary(conn, false, oracle.sql.BLOB.DURATION_SESSION);
        }
        java.io.OutputStream os = tmpBlob.getBinaryOutputStream();
        try {
            byte[] bytes = JFunctions.molconvertToBytes(clobToByteArray(query), inputFormat, options, otherOptions);
            os.write(bytes);
            return tmpBlob;
        } finally {
            os.close();
        }
    }


    /**
     * A basic wrapper function for molconvert that reads the structure of the given row.
     *
     * @param rowID rowid of the structure to convert
     * @param targetFormat the output format of molconvert
     * @param tmp optional temporary locator to reuse
     * @return the converted structure
     * @throws Exception
     */
    public static oracle.sql.CLOB molconvertCFromRowid(String rowID,
                                        String targetFormat,
                                        String idxSchema,
                                        String idxName,
                                        String idxPartitionName,
                                        String tblSchemaName,
                                        String tblName, oracle.sql.CLOB tmp)
                               throws Exception {
        Connection conn = sqlj.runtime.RuntimeContext.getRuntime().getDefaultConnection();
        boolean isJChemTable = JFunctions.isJChemTable(idxSchema, idxName, idxPartitionName, tblSchemaName, tblName, false);
        if (!isJChemTable) {
            return null;
        }
        String stmt = "SELECT cd_structure FROM " + tblSchemaName + '.' + tblName + " WHERE ROWID = ?";
        PreparedStatement ps = null;
        ResultSet rset = null;
        ps = conn.prepareStatement(stmt);
        try {
            ps.setString(1, rowID);
            rset = ps.executeQuery();
            rset.next();
            byte[] ba = JFunctions.readBytes(rset, "cd_structure");
            return stringToTmpClob(new String(
                        JFunctions.molconvertToBytes(ba, null, targetFormat, null)), tmp);
        } finally {
            JavaStoredProcSession.instance().close(rset,
                    ps);
        }
    }


    /**
     * A wrapper function for jc_react
     */
    public static oracle.sql.CLOB react(oracle.sql.CLOB reaction,
                                  oracle.sql.CLOB reactant1,
                                  oracle.sql.CLOB reactant2,
                                  oracle.sql.CLOB reactant3,
                                  oracle.sql.CLOB reactant4,
                                  String options, oracle.sql.CLOB tempClob, String oldJcReact)
                         throws Exception {
        String[] products = JFunctions.react(
                clobToString(reaction),
                clobToString(reactant1),
                clobToString(reactant2),
                clobToString(reactant3),
                clobToString(reactant4),
                options, oldJcReact, false);
        if (products == null || products.length == 0) {
            return null;
        }
        return stringToTmpClob(products[0], tempClob);
    }


    /**
     * A wrapper function for {@link beldetia.jchem.cartridge.JFunctions#reactObjArr(String, String, String, String,
                                                                         String, String, String, boolean)}
     * wrapping the result (a two dimensional array) into an ARRAY.
     * @throws Exception
     */
    public static ARRAY reactArr(oracle.sql.CLOB reaction,
            oracle.sql.CLOB reactant1,
            oracle.sql.CLOB reactant2,
            oracle.sql.CLOB reactant3,
            oracle.sql.CLOB reactant4,
            String options, oracle.sql.CLOB tempClob)

                          throws Exception {
        Object[] objArray = JFunctions.reactObjArr(
                clobToString(reaction),
                clobToString(reactant1),
                clobToString(reactant2),
                clobToString(reactant3),
                clobToString(reactant4),
                options,
                "f",
                true);
        return JFunctions.convertToARRAY(objArray, "CLOB_PRODUCT_ARRAY");
    }


    /**
     * A wrapper function for jc_standardize
     *
     * @param structure input structure
     * @param options options
     * @param tempClob optional temporary clob to use as return value
     */
    public static oracle.sql.CLOB standardize(oracle.sql.CLOB structure,
                                  String options,
                                  oracle.sql.CLOB tempClob) throws Exception {
        String result = JFunctions.standardize(clobToString(structure), options);
        return stringToTmpClob(result, tempClob);
    }


    /**
     * Calling a user function.
     *
     * @param name name of the function
     * @param delim delimiter between the parameters of the function
     * @param params parameters of the function
     * @return the result of the function converted to a CLOB
     * @throws Exception
     */
    public static oracle.sql.CLOB sendUserFunc(String name, String delim,
            oracle.sql.CLOB params) throws Exception {
        return stringToTmpClob(JFunctions.sendUserFunc(name, delim, clobToString(params)), null);
    }


    /**
     * A general purpose conversion function that escapes a structure for JavaScript use.
     *
     * @param blob the molfile to be escaped
     * @return the converted String
     * @throws Exception
     */
    public static oracle.sql.CLOB convertForJavaScript(oracle.sql.CLOB blob)
                                throws Exception {
        return convertForJavaScript(blob, null);
    }


    /**
     * Escapes a molfile for JavaScript use.
     *
     * @param blob the input molfile
     * @param tempClob optional temporary CLOB to use as return value
     * @return The converted molfile.
     * @throws Exception
     */
    public static oracle.sql.CLOB convertForJavaScript(oracle.sql.CLOB blob,
                                              oracle.sql.CLOB tempClob)
                                throws Exception {
        String js = HTMLTools.convertForJavaScript(clobToString(blob));
        return stringToTmpClob(js, tempClob);
    }


    /**
     * Escapes a molecule for JavaScript use. Same as convertForJavaScript but
     * returns a String.
     *
     * @param blob the input (must be a molecule).
     * @return The converted molfile.
     * @throws Exception
     */
    public static String convertForJavaScriptToStr(oracle.sql.CLOB blob)
                                    throws Exception {
        return HTMLTools.convertForJavaScript(clobToString(blob));
    }


    /**
     * A method for converting ORACLE CLOBs to Java Strings.
     *
     * @param clob column to convert
     * @return the String representing the CLOB
     * @throws Exception
     */
    public static String clobToString(oracle.sql.CLOB clob) throws Exception {
        if (clob == null) {
            return null;
        }

        StringWriter swriter = new StringWriter();

        int bufferSize = clob.getBufferSize();
        char[] buffer = new char[bufferSize];
        int readCount = 0;
        Reader reader = clob.getCharacterStream();
        try {
            readCount = reader.read(buffer);
            while (readCount != -1) {
                swriter.write(buffer, 0, readCount);
                readCount = reader.read(buffer);
            }
            swriter.flush();
            return swriter.toString();

        } finally {
            reader.close();
        }

    }


    public static byte[] clobToByteArray(oracle.sql.CLOB clob) throws Exception {
        if (clob == null) {
            return null;
        }
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        int bufferSize = clob.getBufferSize();
        char[] buffer = new char[bufferSize];
        int readCount = 0;
        Reader reader = clob.getCharacterStream();
        try {
            readCount = reader.read(buffer);

            while (readCount != -1) {
                String chunk = new String(buffer, 0, readCount);
                byte[] bytes = chunk.getBytes();
                bout.write(bytes, 0, bytes.length);
                readCount = reader.read(buffer);
            }
            return bout.toByteArray();
        } finally {
            reader.close();
        }
    }


    /**
     * Converts a String to a temporary CLOB locator.
     *
     * @param string string to convert
     * @param tempClob optional temporary locator to reuse
     * @return a locator to the new temporary CLOB
     * @throws Exception
     */
    public static oracle.sql.CLOB stringToTmpClob(String string, oracle.sql.CLOB tempClob) throws Exception {
        if (string == null) {
            return null;
        }

        if (tempClob == null) {
            Connection conn = JavaStoredProcSession.instance().getConnection();
            tempClob = oracle.sql.CLOB.createTemporary(conn, true, oracle.sql.CLOB.DURATION_SESSION);
        }
        Writer writer = tempClob.getCharacterOutputStream();
        try {
            writer.write(string);
            return tempClob;
        } finally {
            writer.close();
        }
    }


    /**
     * Equality of two clobs.
     *
     * @param b1 first clob to compare
     * @param b2 second clob to compare
     * @return 1 if the clobs are equal, 0 otherwise
     * @throws Exception
     */
    public static int equals(oracle.sql.CLOB b1, oracle.sql.CLOB b2) throws Exception {
        if (b1 == null || b2 == null) {
            return 0;
        }

        if (b1.equals(b2)) {
            return 1;
        }

        Reader reader1 = b1.getCharacterStream();
        try {
            Reader reader2 = b2.getCharacterStream();
            try {
                int bufferSize = Math.max(b1.getBufferSize(), b2.getBufferSize());
                char[] buffer1 = new char[bufferSize];
                char[] buffer2 = new char[bufferSize];

                int readCount1, readCount2;

                do {
                    readCount1 = reader1.read(buffer1);
                    readCount2 = reader2.read(buffer2);
                    if (readCount1 != readCount2) {
                        return 0;
                    }
                    if (readCount1 == -1) {
                        return 1;
                    }
                } while (compare(buffer1, buffer2, readCount1));
                return 0;
            } finally {
                reader2.close();
            }
        } finally {
            reader1.close();
        }

    }


    /**
     * Inserts a structure into a table.
     *
     * @param tableName schema-qualified name of the table
     * @param columnName name of the IS column
     * @param structure string representation of the structure
     * @param id id of the row to find
     * @throws Exception
     */
    public static void insert(String tableName, String columnName, String structure, int id) throws Exception {
        String sql = "select " + columnName + " from " + tableName + " where cd_id = ? for update";
        PreparedStatement psSelect = JavaStoredProcSession.instance().prepareStatement(sql);
        try {
            psSelect.setInt(1, id);
            ResultSet rs = psSelect.executeQuery();
            rs.next();
            writeStructureToClob(rs, structure);
        } finally {
            JavaStoredProcSession.instance().close(null, psSelect);
        }
    }


    /**
     * Updates a structure in a table.
     * ORACLE specific method.
     *
     * @param tableName schema-qualified name of the table
     * @param columnName name of the IS column
     * @param newStruct string representation of the new structure
     * @param id id of the row to update
     * @return true if a corresponding row was found, false otherwise
     * @throws Exception
     */
    public static boolean update(String tableName, String columnName, String newStruct, int id) throws Exception {
        StringBuffer sqlBuffer = new StringBuffer("SELECT ").
                append(columnName).
                append(" FROM ").
                append(tableName).
                append(" WHERE cd_id = ? FOR UPDATE");
        PreparedStatement ps1 = JavaStoredProcSession.instance().prepareStatement(sqlBuffer.toString());
        try {
            ps1.setInt(1, id);
            ResultSet rs = ps1.executeQuery();
            if (!rs.next()) {
                JFunctions.trace("No such cd_id: " + id);
                return false;
            }

            writeStructureToClob(rs, newStruct);
            return true;
        } finally {
            JavaStoredProcSession.instance().close(null, ps1);
        }
    }


    protected static void writeStructureToClob(ResultSet rs, String structure) throws Exception {
        oracle.sql.CLOB oraClob = (oracle.sql.CLOB) rs.getClob(1);
        java.io.Writer writer = oraClob.getCharacterOutputStream();
        try {
            writer.write(structure);
        } finally {
            writer.close();
        }
    }


    public static boolean compare(char[] b1, char[] b2, int length) {
        for (int ix = 0; ix < length; ix++) {
            if (b1[ix] != b2[ix]) {
                return false;
            }
        }
        return true;
    }


    public static void freeTemporary(oracle.sql.CLOB blob) throws Exception {
        oracle.sql.CLOB.freeTemporary(blob);
    }


    public static void trace(String msg) throws SQLException {
        JFunctions.trace(msg);
    }


    /**
     * Checks if a structure is insertable into the table.
     *
     * @param structure string representation of the inserted structure
     * @param tableName name of the table
     * @param columnName name of the IS column
     * @return 1 if the structure is insertable, 0 if not
     * @throws Exception
     */
    public static int isInsertable(oracle.sql.CLOB structure,
                            String schemaName,
                            String tableName,
                            String columnName) throws Exception {
        return JCartDml.isInsertable(clobToString(structure), schemaName, tableName, columnName);
    }
}
