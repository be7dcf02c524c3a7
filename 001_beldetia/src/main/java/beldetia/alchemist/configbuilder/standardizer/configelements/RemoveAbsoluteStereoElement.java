package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import org.dom4j.Element;

/**
 * Config element for clearing the absolute stereo flag.
 */
public class RemoveAbsoluteStereoElement extends ConfigElement {

    @Override
    public void store(Element rootElement) {
        super.store(rootElement, "AbsoluteStereo").addAttribute("Act", "Clear");
    }
}
