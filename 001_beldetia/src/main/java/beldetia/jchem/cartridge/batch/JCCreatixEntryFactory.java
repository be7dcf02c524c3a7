/*
 * Turns one row into "rowid+_value__", reading the rowid from column 1 and the value from column 2
 * as ASCII; a null value gives "rowid+___".
 */
package beldetia.jchem.cartridge.batch;

import beldetia.jchem.cartridge.JFunctions;

import java.sql.ResultSet;

/**
 * Creates an ascii String with format <code>rowid+_value__</code>.
 */
public class JCCreatixEntryFactory extends EntryFactoryBase {
	
	public JCCreatixEntryFactory() {
		super(null, null, null, null, false);
	}

	@Override
	public String create(ResultSet rset) throws Exception {
		String rowid = rset.getString(1);
		byte[] bytes = JFunctions.readBytes(rset, 2);
		return (rowid + "+_" + (bytes == null ? "" : new String(bytes, "ASCII")) + "__");
	}
}
