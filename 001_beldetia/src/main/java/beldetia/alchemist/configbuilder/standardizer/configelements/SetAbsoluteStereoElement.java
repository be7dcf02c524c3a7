package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import org.dom4j.Element;

/**
 * Config element for setting the absolute stereo flag.
 */
public class SetAbsoluteStereoElement extends ConfigElement {

    @Override
    public void store(Element rootElement) {
        super.store(rootElement, "AbsoluteStereo").addAttribute("Act", "Set");
    }
}
