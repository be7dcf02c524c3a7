package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import org.dom4j.Element;

/**
 * Config element for the 3D Clean action.
 */
public class Clean3DElement extends ConfigElement {

    @Override
    public void store(Element rootElement) {
        super.store(rootElement, "Clean").addAttribute("Dim", "3");
    }
}
