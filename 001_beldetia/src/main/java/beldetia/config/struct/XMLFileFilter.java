package beldetia.config.struct;

/**
 * Accepts folders and XML files; the filter of
 * {@link beldetia.alchemist.utils.filefilters.XMLFileFilter} under the name
 * the configuration choosers use.
 */
public class XMLFileFilter extends beldetia.alchemist.utils.filefilters.XMLFileFilter {
}
