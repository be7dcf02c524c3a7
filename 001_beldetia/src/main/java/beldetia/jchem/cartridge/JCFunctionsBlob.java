/*
 * Adapts Oracle BLOB arguments and results for the cartridge's chemistry functions. Most entry
 * points read incoming BLOBs into Strings with blobToString (or into raw bytes with
 * blobToByteArray). They then delegate to JFunctions, JCartDml, JcSimilarity or HTMLTools, and
 * wrap String results back into temporary session BLOBs through stringToTmpBlob. The
 * index-maintenance methods skip JChem tables and return failures as a message string instead of
 * throwing. Helpers compare two BLOBs byte by byte, write bytes into a row's BLOB column that was
 * selected FOR UPDATE, and free temporary BLOBs.
 */
package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oresident.JavaStoredProcExceptionHandler;
import beldetia.jchem.cartridge.oresident.util.HTMLTools;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.sql.ARRAY;
import oracle.sql.BLOB;

import sqlj.runtime.RuntimeContext;

public class JCFunctionsBlob {

    /**
     * Private constructor, so the class is never instantiated; every member is called statically.
     */
    private JCFunctionsBlob() {
    }

    /**
     * The three execFunction overloads differ only in which of target and query arrives as a BLOB.
     * Only the BLOB arguments are decoded, and a null BLOB becomes a null String. The returned
     * String and the contents of result come straight from JFunctions.execFunction.
     */
    public static String execFunction(String sqlOperator, String target, BLOB query, String options,
                                      String rid, String idxSchema, String idxName, String idxPartition, String tblSchema,
                                      String tblName, String colName, int scanId, int scanFlag, String[] result) throws Exception {
        return JFunctions.execFunction(sqlOperator, target, blobToString(query), options, rid, idxSchema, idxName, idxPartition,
                tblSchema, tblName, colName, scanId, scanFlag, result);
    }

    public static String execFunction(String sqlOperator, BLOB target, String query, String options,
                                      String rid, String idxSchema, String idxName, String idxPartition, String tblSchema,
                                      String tblName, String colName, int scanId, int scanFlag, String[] result) throws Exception {
        return JFunctions.execFunction(sqlOperator, blobToString(target), query, options, rid, idxSchema, idxName, idxPartition,
                tblSchema, tblName, colName, scanId, scanFlag, result);
    }

    public static String execFunction(String sqlOperator, BLOB target, BLOB query, String options,
                                      String rid, String idxSchema, String idxName, String idxPartition, String tblSchema,
                                      String tblName, String colName, int scanId, int scanFlag, String[] result) throws Exception {
        return JFunctions.execFunction(sqlOperator, blobToString(target), blobToString(query), options, rid, idxSchema, idxName, idxPartition,
                tblSchema, tblName, colName, scanId, scanFlag, result);
    }

    /**
     * Runs the String execFunction with a one-element holder r, then copies r[0] into a new
     * temporary BLOB in result[0] only when no error string came back. If r[0] is null,
     * stringToTmpBlob yields null and result[0] is set to null.
     */
    public static String execFunctionB(String sqlOperator, BLOB target, BLOB query, String options,
                                       String rid, String idxSchema, String idxName, String idxPartition, String tblSchema,
                                       String tblName, String colName, int scanId, int scanFlag, BLOB[] result) throws Exception {
        String[] r = new String[1];
        String error = JFunctions.execFunction(
                sqlOperator, blobToString(target), blobToString(query), options, rid, idxSchema, idxName, idxPartition,
                tblSchema, tblName, colName, scanId, scanFlag, r);
        if (error == null) {
            result[0] = stringToTmpBlob(r[0], null);
        }
        return error;
    }

    /**
     * Types.BLOB tells evaluateToAny the element type wanted. Its result is cast to Object[] and
     * packed into the SQL collection type named BLOB_ARRAY.
     */
    public static oracle.sql.ARRAY evaluateArr(BLOB target, String options,
                                               String rid, String idxSchema, String idxName, String idxPartition, String tblSchema,
                                               String tblName) throws Exception {
        Object[] objArray = (Object[]) JFunctions.evaluateToAny("T_EVALUATE", blobToString(target), options, rid, idxSchema, idxName, idxPartition,
                tblSchema, tblName, Types.BLOB);
        return JFunctions.convertToARRAY(objArray, "BLOB_ARRAY");
    }

    /**
     * Decodes only the query BLOB and asks for BLOB-typed elements. The object array comes back as
     * a BLOB_ARRAY collection for the given scan.
     */
    public static oracle.sql.ARRAY hitColorAndAlignOptions(String tblSchema, String tblName, String colName, BLOB query,
                                                           String rowids, String options, String hitColorAlignOptions, long scanId) throws Exception {
        Object[] objArray = JFunctions.hitColorAlignObjecArr(tblSchema, tblName, colName, blobToString(query), rowids, options, hitColorAlignOptions, Types.BLOB, scanId);
        return JFunctions.convertToARRAY(objArray, "BLOB_ARRAY");
    }


    /**
     * Decodes the query BLOB and returns the JFunctions.calcValue result unchanged.
     */
    public static String calcValue(BLOB query, String rid, String params, String method,
                                   String idxSchema, String idxName, String idxPartition, String tblSchema, String tblName) throws Exception {
        return JFunctions.calcValue(
                blobToString(query), rid, params, method, idxSchema, idxName, idxPartition, tblSchema, tblName);
    }


    /**
     * Pure pass-through to JFunctions.indexScan, with only the query converted from BLOB to
     * String.
     */
    public static String indexScan(
            String idxSchema, String idxName, String idxPartition, String tblSchema, String tblName, String colName,
            String optype, String optypeFlavor, String start, String stop, int opFlag,
            BLOB query, String options, long scanId) throws Exception {
        return JFunctions.indexScan(
                idxSchema, idxName, idxPartition, tblSchema, tblName, colName, optype, optypeFlavor, start, stop, opFlag,
                blobToString(query), options, scanId);
    }


    /**
     * Same argument handling as indexScan, but returns the hit count computed by
     * JFunctions.getHitCount.
     */
    public static int getHitCount(
            String idxSchema, String idxName, String idxPartition, String tblSchema, String tblName, String colName,
            String jpName, String optype, String optypeFlavor, String start, String stop,
            int opFlag, BLOB query, String options, long scanId) throws Exception {
        return JFunctions.getHitCount(
                idxSchema, idxName, idxPartition, tblSchema, tblName, colName, jpName, optype, optypeFlavor, start, stop,
                opFlag, blobToString(query), options, scanId);
    }

    /**
     * Decodes the query and hands the similarity search to JcSimilarity, returning its String
     * unchanged.
     */
    public static String getSimilarity(BLOB query,
                                       String searchType, String start, String stop, int opFlag,
                                       String searchOptions, String idxSchema, String idxName, String idxPartition,
                                       String tblSchema, String tblName, String colName, long scanId) throws Exception {
        return JcSimilarity.getSimilarity(blobToString(query),
                searchType, start, stop, opFlag,
                searchOptions, idxSchema, idxName, idxPartition, tblSchema, tblName, colName, scanId);
    }


    //add the rowid to the index table
    public static String insertMolIntoIndexTable(BLOB str,
                                                 String idxSchema, String idxName, String idxPartition,
                                                 String tblSchema, String tblName,
                                                 String colName, String rid) throws Exception {
        // For a JChem table no index row is written, and null is returned, which callers read as
        // "no error".
        if (JFunctions.isJChemTable(idxSchema, idxName, idxPartition, tblSchema, tblName, false)) {
            return null;
        }

        // Any exception from descriptor lookup or the insert is turned into a message by the
        // exception handler and returned instead of thrown. The same pattern appears in
        // updateMolIndexTable.
        try {
            JCartIndexDescriptor idesc = JCartIndexDescriptor.get(JavaStoredProcSession.instance(),
                    idxSchema, idxName, idxPartition, tblSchema, tblName, colName);
            JCartDml.insertMolIntoIndexTable(blobToString(str), idesc, rid);
        } catch (Exception exception) {
            return JavaStoredProcExceptionHandler.handleTopLevelError(exception);
        }

        return null;
    }

    //update rowid in the index table
    public static String updateMolIndexTable(BLOB oldValue, BLOB newValue,
                                             String idxSchema, String idxName, String idxPartition,
                                             String tblSchema, String tblName,
                                             String colName, String rid) throws Exception {
        if (JFunctions.isJChemTable(idxSchema, idxName, idxPartition, tblSchema, tblName, false)) {
            return null;
        }

        String oldv = blobToString(oldValue);
        String newv = blobToString(newValue);

        // Skips the update when both values are null or their decoded text is equal. When exactly
        // one side is null the update goes ahead; for example, old "C" and new null passes null to
        // JCartDml.updateMolIndexTable.
        if (oldv != null && newv != null) {
            if (oldv.equals(newv)) {
                return null;
            }
        } else {
            if (oldv == null && newv == null) {
                return null;
            }
        }

        try {
            JCartIndexDescriptor idesc = JCartIndexDescriptor.get(JavaStoredProcSession.instance(),
                    idxSchema, idxName, idxPartition, tblSchema, tblName, colName);
            JCartDml.updateMolIndexTable(newv, idesc, rid);
        } catch (Exception exception) {
            return JavaStoredProcExceptionHandler.handleTopLevelError(exception);
        }
        return null;
    }

    /**
     * Decodes the structure and returns JCartDml's insert result, an ARRAY, unchanged.
     */
    public static oracle.sql.ARRAY insertMol(BLOB str, String tblName, String JCPName, String dupChk, String hod, String options) throws Exception {
        return JCartDml.insertMol(blobToString(str), tblName, JCPName, dupChk, hod, options);
    }

    /**
     * Decodes the new structure and returns the int result of JCartDml.updateMol for the row with
     * the given id.
     */
    public static int updateMol(BLOB newStr, String tblName, int id, String JCPName, String options) throws Exception {
        return JCartDml.updateMol(blobToString(newStr), tblName, id, JCPName, options);
    }

    /**
     * The String property is returned as a new temporary BLOB, or as null when JFunctions gives no
     * value.
     */
    public static BLOB calcMolProp(BLOB query, String type, String rid, String idxSchema, String idxName, String idxPartition, String tblSchema, String tblName) throws Exception {
        String prop = JFunctions.calcMolProp(
                blobToString(query), type, rid, idxSchema, idxName, idxPartition, tblSchema, tblName);
        return stringToTmpBlob(prop, null);
    }

    /**
     * Numeric counterpart of calcMolProp; the double comes straight from JFunctions.
     */
    public static double calcMolPropNum(BLOB query, String type, String rid, String idxSchema, String idxName, String idxPartition, String tblSchema, String tblName) throws Exception {
        return JFunctions.calcMolPropNum(
                blobToString(query), type, rid, idxSchema, idxName, idxPartition, tblSchema, tblName);
    }

    /**
     * Reads the structure by rowid instead of from an argument, then wraps the property in a
     * temporary BLOB like calcMolProp.
     */
    public static BLOB calcMolPropFromRowid(String rid, String type, String idxSchema, String idxName, String idxPartition, String tblSchema, String tblName) throws Exception {
        String prop = JFunctions.calcMolPropFromRowid(rid, type, idxSchema, idxName, idxPartition, tblSchema, tblName);
        return stringToTmpBlob(prop, null);
    }

    public static double calcMolPropNumFromRowid(String rid, String type, String idxSchema, String idxName, String idxPartition, String tblSchema, String tblName) throws Exception {
        return JFunctions.calcMolPropNumFromRowid(rid, type, idxSchema, idxName, idxPartition, tblSchema, tblName);
    }

    /**
     * Fixed to the property name "molweight" on the numeric path; getMolformula below uses
     * "molformula" on the String path and returns plain text, not a BLOB.
     */
    public static double getMolweight(BLOB query, String rid, String idxSchema, String idxName, String idxPartition, String tblSchema, String tblName) throws Exception {
        return JFunctions.calcMolPropNum(
                blobToString(query), "molweight", rid, idxSchema, idxName, idxPartition, tblSchema, tblName);
    }

    public static String getMolformula(BLOB query, String rid, String idxSchema, String idxName, String idxPartition, String tblSchema, String tblName) throws Exception {
        return JFunctions.calcMolProp(
                blobToString(query), "molformula", rid, idxSchema, idxName, idxPartition, tblSchema, tblName);
    }

    /**
     * Only the query BLOB is decoded; the index names and predicate go unchanged to
     * JFunctions.getSqlForFormulaScan.
     */
    public static String getSqlForFormulaScan(String type, String idxSchema, String idxName, String idxPartition,
                                              BLOB query, String predicate) throws Exception {
        return JFunctions.getSqlForFormulaScan(idxSchema, idxName, idxPartition, blobToString(query), predicate);
    }

    /**
     * Passes the input as raw bytes, so no charset decoding happens before conversion. A missing
     * tmpBlob is created as a session-duration temporary BLOB on the SQLJ default connection with
     * caching off. This differs from stringToTmpBlob, which uses the session connection with
     * caching on.
     */
    public static BLOB molconvertb(BLOB query, String inputFormat, String options, String otherOptions, String rid,
                                   String idxSchema, String idxName, String idxPartition, String tblSchema,
                                   String tblName, BLOB tmpBlob) throws Exception {
        Connection conn = RuntimeContext.getRuntime().getDefaultConnection();
        if (tmpBlob == null) {
            tmpBlob = BLOB.createTemporary(conn, false, BLOB.DURATION_SESSION);
        }
        // The output stream is opened before the conversion runs. The finally block closes it even
        // when molconvertToBytes throws.
        OutputStream os = tmpBlob.getBinaryOutputStream();
        try {
            byte[] bytes = JFunctions.molconvertToBytes(blobToByteArray(query), inputFormat, options, otherOptions);
            os.write(bytes);
        } finally {
            os.close();
        }
        return tmpBlob;
    }

    public static BLOB react(BLOB reaction, BLOB reactant1, BLOB reactant2, BLOB reactant3, BLOB reactant4,
                             String options, BLOB tempBlob, String oldJcReact) throws Exception {
        // All five inputs are decoded, so unused reactant slots arrive as null Strings.
        String[] products = JFunctions.react(
                blobToString(reaction), blobToString(reactant1), blobToString(reactant2),
                blobToString(reactant3), blobToString(reactant4), options, oldJcReact, false);

        // Only the first product is returned in a BLOB. A null or empty product array yields null,
        // and tempBlob is then left untouched.
        if (products != null && products.length != 0) {
            return stringToTmpBlob(products[0], tempBlob);
        }
        return null;
    }

    public static oracle.sql.ARRAY reactArr(BLOB reaction, BLOB reactant1, BLOB reactant2, BLOB reactant3, BLOB reactant4,
                                            String options, BLOB tempBlob) throws Exception {
        // Unlike react, this keeps every product and returns them as a BLOB_PRODUCT_ARRAY
        // collection.
        Object[] objArray = JFunctions.reactObjArr(blobToString(reaction), blobToString(reactant1), blobToString(reactant2),
                blobToString(reactant3), blobToString(reactant4), options, "f", true);
        return JFunctions.convertToARRAY(objArray, "BLOB_PRODUCT_ARRAY");
    }

    public static BLOB standardize(BLOB structure, String param,
                                   BLOB tempBlob) throws Exception {
        // Wraps the standardized structure in tempBlob, or in a new temporary BLOB when tempBlob
        // is null.
        String result = JFunctions.standardize(blobToString(structure), param);
        return stringToTmpBlob(result, tempBlob);
    }

    public static BLOB sendUserFunc(String name, String delim, BLOB params) throws Exception {
        // The user function's String reply goes into a fresh temporary BLOB, or null is returned
        // when the reply is null.
        return
                stringToTmpBlob(
                        JFunctions.sendUserFunc(name, delim, blobToString(params)), null);
    }

    //HTML TOOLS
    public static BLOB convertForJavaScript(BLOB blob) throws Exception {
        // Delegates with no reusable BLOB, so a new temporary BLOB is created for a non-null
        // result.
        return convertForJavaScript(blob, null);
    }

    public static BLOB convertForJavaScript(BLOB blob, BLOB tempBlob) throws Exception {
        String js = HTMLTools.convertForJavaScript(blobToString(blob));
        return stringToTmpBlob(js, tempBlob);
    }

    /**
     * Same conversion as convertForJavaScript, but returns the escaped text as a String rather
     * than a BLOB.
     */
    public static String convertForJavaScriptToStr(BLOB blob) throws Exception {
        return HTMLTools.convertForJavaScript(blobToString(blob));
    }

    /**
     * Reads the whole BLOB in chunks of getBufferSize() bytes and decodes them with the platform
     * default charset. That is the same charset stringToTmpBlob uses to encode, so the two
     * round-trip. A null BLOB gives null; an empty one gives "" because the first read returns -1.
     */
    public static String blobToString(oracle.sql.BLOB blob) throws Exception {
        if (blob == null) {
            return null;
        }

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        int bufferSize = blob.getBufferSize();
        byte[] buffer = new byte[bufferSize];
        InputStream instream = blob.getBinaryStream();

        try {
            // A read may fill only part of the buffer, so exactly readCount bytes are copied each
            // time, until read reports end of stream.
            int readCount = instream.read(buffer);
            while (readCount != -1) {
                bout.write(buffer, 0, readCount);
                readCount = instream.read(buffer);
            }

            return new String(bout.toByteArray());
        } finally {
            instream.close();
        }
    }

    /**
     * Same chunked read as blobToString, but the bytes are returned without any charset decoding.
     */
    public static byte[] blobToByteArray(oracle.sql.BLOB blob) throws Exception {
        if (blob == null) {
            return null;
        }

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        int bufferSize = blob.getBufferSize();
        byte[] buffer = new byte[bufferSize];
        InputStream instream = blob.getBinaryStream();

        try {
            int readCount = instream.read(buffer);
            while (readCount != -1) {
                bout.write(buffer, 0, readCount);
                readCount = instream.read(buffer);
            }

            byte[] result = bout.toByteArray();
            return result;
        } finally {
            instream.close();
        }
    }

    /**
     * A null string gives null, and a caller-supplied tempBlob stays unchanged. Otherwise the text
     * is encoded with the default charset and written from the start of tempBlob. A new
     * session-duration temporary BLOB is created with caching on when tempBlob is null.
     */
    public static BLOB stringToTmpBlob(String string, BLOB tempBlob) throws Exception {
        if (string == null) {
            return null;
        }

        if (tempBlob == null) {
            Connection conn = JavaStoredProcSession.instance().getConnection();
            tempBlob = BLOB.createTemporary(conn, true, BLOB.DURATION_SESSION);
        }

        OutputStream os = tempBlob.getBinaryOutputStream();
        try {
            os.write(string.getBytes());
        } finally {
            os.close();
        }
        return tempBlob;
    }

    /**
     * Returns 1 or 0 instead of a boolean for SQL callers. Either argument being null gives 0,
     * even when both are null, and identical BLOBs per equals give 1 without reading any data.
     */
    public static int equals(BLOB b1, BLOB b2) throws Exception {
        if (b1 == null || b2 == null) {
            return 0;
        }
        if (b1.equals(b2)) {
            return 1;
        }

        InputStream instream1 = b1.getBinaryStream();
        try {

            InputStream instream2 = b2.getBinaryStream();
            try {
                // Both buffers get the same size, and readFully fills each one completely unless
                // its stream ends, so chunks line up however the streams split their reads.
                // Example with size 8: two 10-byte BLOBs compare 8 and 8, then 2 and 2, then -1
                // and -1, giving 1. A 10-byte BLOB against a 12-byte one fails at 2 against 4.
                int bufferSize = Math.max(b1.getBufferSize(), b2.getBufferSize());

                byte[] buffer1 = new byte[bufferSize];
                byte[] buffer2 = new byte[bufferSize];
                int readCount1;
                do {
                    readCount1 = readFully(instream1, buffer1);
                    int readCount2 = readFully(instream2, buffer2);

                    if (readCount1 != readCount2) {
                        return 0;
                    }

                    // Both counts are -1 here, so both streams ended together after every chunk
                    // matched.
                    if (readCount1 == -1) {
                        break;
                    }

                    // Only the first readCount1 bytes are compared, because the end of the buffer
                    // may still hold data from an earlier chunk.
                    if (!compare(buffer1, buffer2, readCount1)) {
                        return 0;
                    }

                } while (readCount1 != -1);
            } finally {
                instream2.close();
            }
        } finally {
            instream1.close();
        }
        return 1;
    }

    /**
     * Table and column names are concatenated into the SQL while rid is bound. FOR UPDATE locks
     * the row so the fetched BLOB locator can be written to. The statement is closed through the
     * session in every case.
     */
    public static void loadBlobContent(String tableName, String columnName, byte[] structure, String rid) throws Exception {
        String sql = "select " + columnName + " from " + tableName + " where rid = ? for update";
        PreparedStatement psSelect = JavaStoredProcSession.instance().prepareStatement(sql);
        try {
            psSelect.setString(1, rid);
            ResultSet rs = psSelect.executeQuery();
            rs.next();
            writeStructureToBlob(rs, structure);
        } finally {
            JavaStoredProcSession.instance().close(null, psSelect);
        }
    }

    /**
     * Same write as the rid variant, but keyed on cd_id. Returns false and traces the id when no
     * row matches, and true after writing.
     */
    public static boolean loadBlobContent(String tableName, String columnName, byte[] newStruct, int id) throws Exception {
        StringBuffer sqlBuffer = new StringBuffer("SELECT " + columnName + " FROM ")
                .append(tableName).append(" WHERE cd_id = ? FOR UPDATE");

        PreparedStatement ps1 = JavaStoredProcSession.instance().prepareStatement(sqlBuffer.toString());
        ResultSet rs;
        try {
            ps1.setInt(1, id);
            rs = ps1.executeQuery();

            if (!rs.next()) {
                // No such record!
                JFunctions.trace("No such cd_id: " + id);
                return false;
            }

            writeStructureToBlob(rs, newStruct);

        } finally {
            JavaStoredProcSession.instance().close(null, ps1);
        }
        return true;
    }

    /**
     * Precondition: rs is positioned on a row whose first column is a BLOB selected FOR UPDATE.
     * The value is cast to the Oracle BLOB type and overwritten from its start with structure.
     */
    protected static void writeStructureToBlob(ResultSet rs, byte[] structure) throws Exception {
        Blob blob = rs.getBlob(1);
        BLOB oraBlob = (BLOB) blob;
        OutputStream outstream = oraBlob.getBinaryOutputStream();
        try {
            outstream.write(structure);
        } finally {
            outstream.close();
        }
    }

    /**
     * Checks only the first length bytes, so both arrays must hold at least length elements or the
     * loop throws ArrayIndexOutOfBoundsException.
     */
    public static boolean compare(byte[] b1, byte[] b2, int length) {
        for (int ix = 0; ix < length; ix++) {
            if (b1[ix] != b2[ix]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads until the buffer is full or the stream ends. Returns -1 when nothing was read.
     */
    private static int readFully(InputStream in, byte[] buf) throws IOException {
        // Loops because a single read may return fewer bytes than requested. Returning -1 for zero
        // bytes matches the end-of-stream value of InputStream.read, while a partial final chunk
        // returns its true count.
        int total = 0;
        while (total < buf.length) {
            int n = in.read(buf, total, buf.length - total);
            if (n == -1) {
                break;
            }
            total += n;
        }
        return total == 0 ? -1 : total;
    }

    /**
     * Releases a temporary BLOB such as one made by stringToTmpBlob or molconvertb; the caller
     * decides when it is no longer needed.
     */
    public static void freeTemporary(BLOB blob) throws Exception {
        BLOB.freeTemporary(blob);
    }

    /**
     * Delegates to JFunctions.trace.
     */
    public static void trace(String msg) throws SQLException {
        JFunctions.trace(msg);
    }

    public static int isInsertable(BLOB structure, String schemaName, String tableName,
                                   String columnName) throws Exception {
        // Decodes the structure and returns JCartDml's int verdict for the given schema, table and
        // column.
        return JCartDml.isInsertable(blobToString(structure), schemaName, tableName, columnName);
    }

}
