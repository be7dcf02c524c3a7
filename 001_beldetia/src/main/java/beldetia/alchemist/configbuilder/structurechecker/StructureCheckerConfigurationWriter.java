/*
 * Collects the checkers held by wrapper elements and passes them, in order, to the inherited XML
 * writer, which writes them to the stream given to the constructor.
 */
package beldetia.alchemist.configbuilder.structurechecker;

import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.alchemist.configbuilder.ConfigurationWriter;
import beldetia.alchemist.configbuilder.structurechecker.configelements.StructureCheckerWrapper;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.runner.configuration.writer.XMLBasedConfigurationWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Extension of the {@link XMLBasedConfigurationWriter} to write a {@link ConfigElement} to a configuration file.
 */
public class StructureCheckerConfigurationWriter extends XMLBasedConfigurationWriter implements ConfigurationWriter {

	/**
	 * Supplied by the caller and used for every writeConfiguration call.
	 */
	private final OutputStream outputStream;

	public StructureCheckerConfigurationWriter(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	@Override
	public void writeConfiguration(ConfigElement[] elements) throws IOException {
		List<StructureChecker> itemList = new ArrayList<StructureChecker>(elements.length);
		for (int i = 0; i < elements.length; i++) {
			// Elements that are not StructureCheckerWrapper are skipped. An empty array writes an
			// empty checker list.
			if (elements[i] instanceof StructureCheckerWrapper) {
				itemList.add(((StructureCheckerWrapper) elements[i]).getItem());
			}
		}
		writeConfiguration(itemList, outputStream);
	}
	
}
