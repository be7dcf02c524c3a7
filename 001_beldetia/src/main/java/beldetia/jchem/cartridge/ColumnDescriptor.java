/*
 * Describes one table column — name, JDBC type, size, default and not-null flag — and renders it
 * as a column definition with Oracle type names such as VARCHAR2 and NUMBER. A descriptor is built
 * either from given values or from a metadata row with COLUMN_NAME, DATA_TYPE, DATA_PRECISION,
 * DATA_LENGTH, DATA_DEFAULT and NULLABLE. equals and hashCode look only at the name, while isSame
 * compares every field.
 */
package beldetia.jchem.cartridge;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class ColumnDescriptor{
    public String colName; 
    /**
     * Stays OTHER when a metadata row has a type not mapped below, and toString then throws.
     */
    public int colType = Types.OTHER; 
    /**
     * -1 means no size was given or read; toString prints it as is for VARCHAR and NUMERIC.
     */
    public int colSize = -1; 
    public String dfltValue;
    public boolean notNull;

    public ColumnDescriptor(String _colName, int _colType, int _colSize, String _dfltValue, boolean _notNull){
        // Names given to these constructors are upper-cased; the ResultSet constructor stores
        // COLUMN_NAME as read.
        colName = _colName.toUpperCase();
        colType = _colType;
        colSize = _colSize;
        dfltValue = _dfltValue;
        notNull = _notNull;
    }
    public ColumnDescriptor(String _colName, int _colType, int _colSize){
        this(_colName, _colType, _colSize, null, false);
    }
    public ColumnDescriptor(String _colName, int _colType){
        this(_colName, _colType, -1, null, false);
    }
    /**
     * Maps BLOB, NUMBER, VARCHAR2, FLOAT and DATE to JDBC types. Size is read only for NUMBER
     * (precision) and VARCHAR2 (length).
     */
    public ColumnDescriptor(ResultSet rs) throws SQLException{
        colName = rs.getString("COLUMN_NAME");
        String typeStr = rs.getString("DATA_TYPE");
        if(typeStr.equals("BLOB")){
            colType = Types.BLOB;
        }
        else if(typeStr.equals("NUMBER")){
            colType = Types.NUMERIC;
            colSize = rs.getInt("DATA_PRECISION");
        }
        else if(typeStr.equals("VARCHAR2")){
            colType = Types.VARCHAR;
            colSize = rs.getInt("DATA_LENGTH");
        }
        else if(typeStr.equals("FLOAT")){
            colType = Types.FLOAT;
        }
        else if(typeStr.equals("DATE")){
            colType = Types.DATE;
        }
        // The default value is decoded with the platform charset; it stays null when readBytes
        // returns null.
        byte[] dfltValueAsBytes = JFunctions.readBytes(rs, "DATA_DEFAULT");
        if(dfltValueAsBytes != null){
            dfltValue = new String(dfltValueAsBytes);
        }
        // NULLABLE "N" marks a NOT NULL column.
        notNull = rs.getString("NULLABLE").equals("N");
    }
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((colName == null) ? 0 : colName.hashCode());
        return result;
    }
    @Override
    public boolean equals(Object obj){
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ColumnDescriptor other = (ColumnDescriptor) obj;
        if (colName == null) {
            if (other.colName != null)
                return false;
        } else if (!colName.equals(other.colName))
            return false;
        return true;
    }
    @Override
    public String toString(){
        // Example: ("cd_hash", NUMERIC, 10, null, true) renders "CD_HASH NUMBER(10,0) NOT NULL".
        // BIT renders as NUMBER(1,0), and any type not listed throws.
        StringBuffer buffer = new StringBuffer();
        buffer.append(colName).append(" ");
        switch (colType) {
        case Types.BLOB:
            buffer.append("BLOB");
            break;
        case Types.BIT:
            buffer.append("NUMBER(1,0)");
            break;
        case Types.VARCHAR:
            buffer.append("VARCHAR2(").append(colSize).append(")");
            break;
        case Types.DATE:
            buffer.append("DATE");
            break;
        case Types.FLOAT:
            buffer.append("FLOAT");
            break;
        case Types.NUMERIC:
            buffer.append("NUMBER(").append(colSize).append(",0)");
            break;
        default:
            throw new IllegalArgumentException("Unexpected SQL type: " + colType);
        }
        // dfltValue is appended after the type, following the DEFAULT keyword, exactly as stored.
        if(dfltValue != null){
            buffer.append(" DEFAULT ").append(dfltValue);
        }
        if(notNull){
            buffer.append(" NOT NULL");
        }
        return buffer.toString();
    }

    /**
     * Field-by-field comparison of name, size, type, default and not-null flag.
     */
    public boolean isSame(ColumnDescriptor obj){
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ColumnDescriptor other = obj;
        if (colName == null) {
            if (other.colName != null)
                return false;
        } else if (!colName.equals(other.colName))
            return false;
        if (colSize != other.colSize)
            return false;
        if (colType != other.colType)
            return false;
        if (dfltValue == null) {
            if (other.dfltValue != null)
                return false;
        } else if (!dfltValue.equals(other.dfltValue))
            return false;
        if (notNull != other.notNull)
            return false;
        return true;
    }
}
