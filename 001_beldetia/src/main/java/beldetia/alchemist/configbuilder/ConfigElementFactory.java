package beldetia.alchemist.configbuilder;

import beldetia.alchemist.utils.AlchemistIconFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Creates configuration elements from element definitions, read from a class path resource:
 * <pre>
 * &lt;ConfigElements&gt;
 *   &lt;Element id="Aromatize" class="...AromatizeElement" name="Aromatize"
 *            icon="/path/icon.png" tooltip="..." editor="...Editor"
 *            license="product"&gt;help text&lt;/Element&gt;
 * &lt;/ConfigElements&gt;
 * </pre>
 * An element without class is a plain {@link ConfigElement}.
 */
public class ConfigElementFactory {

    private final List<Element> definitions = new ArrayList<Element>();

    /**
     * @param definitionPath the class path resource of the element definitions; null for none
     */
    @SuppressWarnings("unchecked")
    public ConfigElementFactory(String definitionPath) {
        if (definitionPath == null) {
            return;
        }
        InputStream in = ConfigElementFactory.class.getResourceAsStream(definitionPath);
        if (in == null) {
            throw new IllegalArgumentException("Missing element definitions: " + definitionPath);
        }
        try {
            Document document = new SAXReader().read(in);
            definitions.addAll(document.getRootElement().elements("Element"));
        } catch (DocumentException e) {
            throw new IllegalArgumentException("Invalid element definitions: " + definitionPath, e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * @return the ids of the defined elements, in order
     */
    public List<String> getElementIds() {
        List<String> ids = new ArrayList<String>();
        for (Element definition : definitions) {
            ids.add(definition.attributeValue("id"));
        }
        return ids;
    }

    /**
     * Creates the element with the given id (case ignored).
     *
     * @throws IllegalArgumentException if no element has the id
     */
    public ConfigElement create(String id) {
        for (Element definition : definitions) {
            if (definition.attributeValue("id").equalsIgnoreCase(id)) {
                return create(definition);
            }
        }
        throw new IllegalArgumentException("Unknown element: " + id);
    }

    /**
     * Creates the element defined with the given class.
     *
     * @throws IllegalArgumentException if no element has the class
     */
    public ConfigElement create(Class<? extends ConfigElement> elementClass) {
        for (Element definition : definitions) {
            if (elementClass.getName().equals(definition.attributeValue("class"))) {
                return create(definition);
            }
        }
        throw new IllegalArgumentException("Unknown element class: " + elementClass.getName());
    }

    private static ConfigElement create(Element definition) {
        String className = definition.attributeValue("class");
        ConfigElement element;
        try {
            element = className == null ? new ConfigElement()
                    : Class.forName(className).asSubclass(ConfigElement.class).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create element " + className, e);
        }
        element.setId(definition.attributeValue("id"));
        if (definition.attributeValue("name") != null) {
            element.setName(definition.attributeValue("name"));
        }
        element.setTooltip(definition.attributeValue("tooltip"));
        element.setIcon(AlchemistIconFactory.getIcon(definition.attributeValue("icon")));
        element.setEditorClassName(definition.attributeValue("editor"));
        element.setRequiredLicense(definition.attributeValue("license"));
        String help = definition.getTextTrim();
        element.setHelpText(help.isEmpty() ? null : help);
        element.validate();
        return element;
    }
}
