package beldetia.jchem.cartridge.batch;

import beldetia.jchem.cartridge.JFunctions;

import java.sql.ResultSet;

/**
 * Creates a String with format <code>foobar__</code>, 
 * where the part before the '__' sign is a string read from the result set passed to the <code>create</code> method.
 */
public class JCInsertEntryFactory extends EntryFactoryBase {

	public JCInsertEntryFactory() {
		super(null, null, null, null, false);
	}
	
	@Override
	public String create(ResultSet rset) throws Exception {
		byte[] bytes = JFunctions.readBytes(rset, 1);
		// A null byte array gives the literal "null__", which cannot be told apart from a stored
		// value "null".
		if (bytes == null) {
		    return "null__";
		}
		return (new String(bytes, "ASCII") + "__");
	}
}
