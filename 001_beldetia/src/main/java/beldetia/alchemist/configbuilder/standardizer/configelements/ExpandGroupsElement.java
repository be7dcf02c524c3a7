package beldetia.alchemist.configbuilder.standardizer.configelements;

/**
 * Config element for expanding S-groups.
 */
public class ExpandGroupsElement extends AbstractSgroupsElement {

    @Override
    protected String getAct() {
        return "Expand";
    }
}
