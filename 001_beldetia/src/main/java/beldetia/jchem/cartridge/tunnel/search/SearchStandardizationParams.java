/*
 * Tells a structure search which standardizer configuration to use and whether the query, the
 * target or both must be standardized. The two flags are independent and set once in the
 * constructor.
 */
package beldetia.jchem.cartridge.tunnel.search;

import java.io.Serializable;

public class SearchStandardizationParams implements Serializable{

    /**
     * The configuration text is stored as given; this class neither parses nor validates it.
     */
    private String standardizerConfiguration;
    private boolean queryStandardizationNeeded;
    private boolean targetStandardizationNeeded;
    
    public SearchStandardizationParams(String standardizerConfiguration, boolean queryStandardizationNeeded,
            boolean targetStandardizationNeeded) {
        this.standardizerConfiguration = standardizerConfiguration;
        this.queryStandardizationNeeded = queryStandardizationNeeded;
        this.targetStandardizationNeeded = targetStandardizationNeeded;
    }

    public String getStandardizerConfiguration() {
        return standardizerConfiguration;
    }

    public boolean isQueryStandardizationNeeded() {
        return queryStandardizationNeeded;
    }

    public boolean isTargetStandardizationNeeded() {
        return targetStandardizationNeeded;
    }
    /**
     * The output is labelled StandardizationInfo rather than with the class name, so matching text
     * on the class name will not find it.
     */
    @Override
    public String toString() {
        return "StandardizationInfo [standardizerConfiguration=" + standardizerConfiguration + ", queryStandardizationNeeded="
                + queryStandardizationNeeded + ", targetStandardizationNeeded=" + targetStandardizationNeeded + "]";
    }
    
    
}
