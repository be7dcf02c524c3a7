/*
 * Collects MAF files one by one with add, then writes their combined result with save.
 */
package org.tornenex.genee.cmdline;

import java.io.IOException;

public interface MafConcat {
	void add(String mafFile) throws IOException;
	void save(String file) throws IOException;
}
