/*
 * Records a series of timestamps for one insert, along with the table and batch sizes, in public
 * fields that its users set. It implements Serializable, so it can be passed through Java
 * serialization.
 */
package beldetia.jchem.cartridge.profiling;

import java.io.Serializable;

public class InsertProfile implements Serializable {

    public int id;

    public int sessionId;
	public String tableName;
	public int tableSize;
	public int insertSize;
	public long plsqlEntered;
	public long jspEntered;
    public long leaveJspForServlet;
    public long servletEntered;
    public long leavingServlet;
    public long backFromServlet;
    public long insertPsReady;
    public long startUpdateTracking;
    public long leaveJspForPlsql;
    public long backInPlsql;
    
    /**
     * Prints the class name followed by the ten timestamp fields. id, sessionId, tableName,
     * tableSize and insertSize are left out of the text, so log lines built from it cannot tell
     * two inserts apart.
     */
    public String toString() {
    	StringBuffer buffer = new StringBuffer();
    	buffer.append(getClass().getName()).
    	    append("[plsqlEntered=").append(plsqlEntered).
    	    append(", jspEntered=").append(jspEntered).
    	    append(", leaveJspForServlet=").append(leaveJspForServlet).
    	    append(", servletEntered=").append(servletEntered).
    	    append(", leavingServlet=").append(leavingServlet).
    	    append(", backFromServlet=").append(backFromServlet).
    	    append(", insertPsReady=").append(insertPsReady).
    	    append(", startUpdateTracking=").append(startUpdateTracking).
   	        append(", leaveJspForPlsql=").append(leaveJspForPlsql).
    	    append(", backInPlsql=").append(backInPlsql);
    	return buffer.toString();
    }
	
}
