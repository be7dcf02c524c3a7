package beldetia.clustering.boundary;

/**
 * Creates the comparable descriptors of one kind, configured by a small XML
 * text such as <code>&lt;metric&gt;tanimoto&lt;/metric&gt;</code>.
 */
public interface DescriptorFactory {

    /**
     * Creates a descriptor.
     *
     * @param config the configuration, null for the default one
     * @return the descriptor, null if the configuration names an unknown metric
     */
    ComparableDescriptor getDescriptor(String config);

    /**
     * Describes the descriptor kind and its metric.
     */
    String getSummaryString();
}
