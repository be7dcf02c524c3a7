/*
 * Turns the checkers parsed by XMLBasedConfigurationReader from an XML stream into config elements
 * for the builder panel. Each checker is wrapped the same way the panel's checker list wraps
 * checkers, so loaded entries match list entries.
 */
package beldetia.alchemist.configbuilder.structurechecker;

import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.alchemist.configbuilder.ConfigurationReader;
import beldetia.alchemist.configbuilder.structurechecker.configelements.StructureCheckerWrapper;
import beldetia.alchemist.configbuilder.structurechecker.configelements.SubstructureCheckerWrapper;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.SubstructureChecker;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.naming.OperationNotSupportedException;

/**
 * Extension of the {@link XMLBasedConfigurationReader} to create a {@link ConfigElement}
 * from a configuration file.
 */
public class StructureCheckerConfigurationReader extends XMLBasedConfigurationReader implements ConfigurationReader {

	/**
	 * Instantiates a new StructureCheckerConfigurationReader
	 * @param inputStream the stream to read the configuration from
	 */
	public StructureCheckerConfigurationReader(InputStream inputStream) {
		super(inputStream);
	}
	
	@Override
	public ConfigElement[] readConfiguration() {
		List<ConfigElement> elementList = new ArrayList<ConfigElement>();
		// The stream handed to the constructor is consumed by the base class's getCheckerList. The
		// wrappers keep the order in which the checkers appear there.
		List<StructureChecker> itemList = getCheckerList();
		for (StructureChecker item : itemList) {
			StructureCheckerWrapper wrapper = null;
			if (item instanceof SubstructureChecker) {
				wrapper = new SubstructureCheckerWrapper();
			} else {
				wrapper = new StructureCheckerWrapper();
			}
			// A custom name, when present, overwrites the descriptor's name so the panel shows it.
			// This changes the checker's descriptor itself.
			if (item.getDescriptor().getCustomName() != null) {
				item.getDescriptor().setName(item.getDescriptor().getCustomName());
			}
			wrapper.setItem(item);
			elementList.add(wrapper);
		}
		return elementList.toArray(new ConfigElement[elementList.size()]);
	}

	@Override
	public ConfigElement[] readConfiguration(String[] groupFilter) throws OperationNotSupportedException {
		return readConfiguration();
	}

}
