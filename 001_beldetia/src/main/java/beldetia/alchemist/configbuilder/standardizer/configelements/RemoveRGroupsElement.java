package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import org.dom4j.Element;

/**
 * Config element for removing the R-group definitions.
 */
public class RemoveRGroupsElement extends ConfigElement {

    @Override
    public void store(Element rootElement) {
        super.store(rootElement, "Removal").addAttribute("Method", "rgroups");
    }
}
