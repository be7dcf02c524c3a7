/*
 * Keeps one shared map from user operation ids to search ids and turns a recorded search's
 * execution info into an Oracle SEARCH_EXEC_INFO struct. map stores the pairing. getSearchExInfo
 * looks it up, asks the JchemSearch server for the counts, and returns null when either lookup
 * finds nothing.
 */
package beldetia.jchem.cartridge.resultset;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.rmi.Directory;
import beldetia.jchem.cartridge.rmi.JchemSearch;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.tunnel.search.SearchExecInfo;

import java.util.HashMap;
import java.util.Map;

import oracle.sql.STRUCT;

public class SearchExInfoSupport {

	public static final SearchExInfoSupport instance = new SearchExInfoSupport();
	private final Map usrOpId2SearchId = new HashMap();

	public void map(String usrOpId, Long searchId) {
		usrOpId2SearchId.put(usrOpId, searchId);
	}

	public static STRUCT getSearchExInfo(String usrOpId) throws Exception {
		// Because the entry is removed, each mapping can be read only once, and a second call for
		// the same id returns null.
		Long searchId = (Long) instance.usrOpId2SearchId.remove(usrOpId);
		if (searchId == null) {
			return null;
		}
		JchemSearch jcsearch = (JchemSearch) RmiDirectory.instance().getServer(Directory.JCHEMSEARCH_SERVER);
		SearchExecInfo sei = jcsearch.getSearchExecInfo(searchId);
		if (sei == null) {
			return null;
		}
		return JFunctions.createSqlStruct("SEARCH_EXEC_INFO",
			new Object [] {
				new Integer(sei.screenedCountUnique), new Integer(sei.screenedCountTotal)
			});
	}

}
