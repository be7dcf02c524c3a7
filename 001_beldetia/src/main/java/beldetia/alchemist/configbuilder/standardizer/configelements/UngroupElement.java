package beldetia.alchemist.configbuilder.standardizer.configelements;

/**
 * Config element for ungrouping S-groups.
 */
public class UngroupElement extends AbstractSgroupsElement {

    @Override
    protected String getAct() {
        return "Ungroup";
    }
}
