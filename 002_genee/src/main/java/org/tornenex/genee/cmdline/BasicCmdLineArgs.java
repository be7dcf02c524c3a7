/*
 * Declares the jewel-cli options that the command-line tools share: the input dataset file, a help
 * switch, and optional lists of row and column ids that pick part of the data.
 */
package org.tornenex.genee.cmdline;

import java.util.List;

import uk.co.flamingpenguin.jewel.cli.Option;

public interface BasicCmdLineArgs {
	@Option(shortName = "f", longName = "gct",
		description = "the input dataset file"
	)
	public String getInputDataset();

	@Option(helpRequest = true, description = "display help", shortName = "h", longName = "help"
	)
	boolean getHelp();

	/**
	 * With defaultToNull the getter returns null when the option is absent, and CmdLineUtil.read
	 * skips row or column subsetting when it sees null.
	 */
	@Option(longName = "column-id", description = "list of ids or one grp file of ids to subset the columns", defaultToNull = true)
	List<String> getColumnIds();

	@Option(longName = "row-id", description = "list of ids or one grp file of ids to subset the rows", defaultToNull = true)
	List<String> getRowIds();
}
