/*
 * Result set over rowids given as comma-separated bytes. The bytes are split into rowidArray, and
 * each prepareExec call builds a query for the next nextCount rowids of the index table. It runs
 * that query as a ref cursor on the stored-procedure session's connection. The inherited
 * idArrayIdx is the position of the next unread rowid.
 */
package beldetia.jchem.cartridge.resultset;

import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.StringTokenizer;

import oracle.jdbc.OracleConnection;

public class UserFuncResultSet extends ResultSetBase {
	
	private String[] rowidArray;

	public UserFuncResultSet(String tblQName, byte[] data) throws Exception {
		super(tblQName, false, data);
	}
	
	@Override
	protected void createIdArray(byte[] data) {
		// The slot count is the comma count, so each rowid must be followed by a comma: "a,b,"
		// gives 2 slots filled by 2 tokens.
		int counter = 0;
		for (int i = 0; i < data.length; ++i) {
			if (data[i] == ',') {
				++counter;
			}
		}
		int resultCount = counter;
		
		this.rowidArray = new String[resultCount];
		int rowidIdx = 0;
		counter = 0;
		for (StringTokenizer st = new StringTokenizer(new String(data), ","); st.hasMoreTokens();) {
			rowidArray[counter++] = st.nextToken();
		}
	}
	
	@Override
	protected void createIdArray(int[] hits) {
		// Should be never executed.
	}
	
	@Override
	public int getNrRemainingRowids() {
		if (rowidArray == null) {
			return 0;
		} else {
			return rowidArray.length - idArrayIdx;
		}
	}
	
	@Override
	public ResultSet prepareExec(int nextCount) throws Exception {
		String stmt = prepareStatement(nextCount);
		OracleConnection oconn = (oracle.jdbc.OracleConnection)JavaStoredProcSession.instance().getConnection();
		// Ref-cursor mode is switched on only for this createStatement and switched off right
		// after it.
		oconn.setCreateStatementAsRefCursor(true);
		Statement statement = oconn.createStatement();
		oconn.setCreateStatementAsRefCursor(false);
		ResultSet rs = statement.executeQuery(stmt);
		// When this batch reaches the end of the array, the rowids are dropped, so
		// getNrRemainingRowids then returns 0.
		if (idArrayIdx + nextCount == rowidArray.length) {
			rowidArray = null;
			System.gc();
		}
		return rs;
	}
	
	public String prepareStatement(int count) throws Exception {			
		// Starts with the rowid at idArrayIdx and appends the next count - 1, so count must be at
		// least 1 and idArrayIdx + count must not exceed the array length.
		StringBuffer sb = new StringBuffer("select rowid from " +
			idxTblQName + " where rowid in (" + rowidArray[idArrayIdx + 0]);		
		for (int ix = 0; ix < count - 1; ix++) {
			// A new IN list opens after every 1000 rowids: with count 2500, the lists hold 1000,
			// 1000 and 500 rowids.
			if ((ix + 1) % 1000 == 0) {
				// Oracle restricts the length of the list in
				// the IN condition.
				sb.append(
					") OR rowid IN (" + rowidArray[idArrayIdx + ix + 1]);
			} else {
				sb.append(", " + rowidArray[idArrayIdx + ix + 1]);
			}				
		}
		sb.append(")");	
		return sb.toString();
	}

	@Override
	public void cleanup() throws Exception {
		rowidArray = null;
	}
}
