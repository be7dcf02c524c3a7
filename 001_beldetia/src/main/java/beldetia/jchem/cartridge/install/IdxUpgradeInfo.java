package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

/**
 * An index to be rebuilt by the upgrade, and whether its data must be
 * calculated again.
 */
public class IdxUpgradeInfo {

    private final JCartIndexDescriptor idxDescriptor;
    private final boolean indexDataRecalcRequired;

    public IdxUpgradeInfo(JCartIndexDescriptor idxDescriptor, boolean indexDataRecalcRequired) {
        this.idxDescriptor = idxDescriptor;
        this.indexDataRecalcRequired = indexDataRecalcRequired;
    }

    public JCartIndexDescriptor getIdxDescriptor() {
        return idxDescriptor;
    }

    public boolean isIndexDataRecalcRequired() {
        return indexDataRecalcRequired;
    }
}
