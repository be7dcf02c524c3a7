/*
 * Keeps the unique and total counts of screened items as public mutable fields, which callers read
 * and write directly.
 */
package beldetia.jchem.cartridge.tunnel.search;

import java.io.Serializable;

/**
 * Class holding statistics about a structure search.
 *
 */
public class SearchExecInfo implements Serializable {
	public int screenedCountUnique;
	public int screenedCountTotal;

	public SearchExecInfo(int screenedCountUnique, 
			int screenedCountTotal) {
		this.screenedCountUnique = screenedCountUnique;
		this.screenedCountTotal = screenedCountTotal;
	}
}
