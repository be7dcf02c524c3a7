package beldetia.alchemist.configbuilder.standardizer.configelements;

/**
 * Config element for contracting S-groups.
 */
public class ContractGroupsElement extends AbstractSgroupsElement {

    @Override
    protected String getAct() {
        return "Contract";
    }
}
