/*
 * Contract for a long-running operation whose progress is reported to the database session: total
 * and completed work, target and operation names, an id, a connection and disposal.
 */
package beldetia.jchem.cartridge.oresident.longop;

import java.sql.Connection;

public interface LongOp {
	public int getTotalWork() throws Exception;
	public int getSofar() throws Exception;
	public String getTarget() throws Exception;
	public String getOpName() throws Exception;
	public boolean waitForRefresh() throws Exception;
	public long getId() throws Exception;
	public Connection getConnection() throws Exception;
	public void dispose() throws Exception;
}
