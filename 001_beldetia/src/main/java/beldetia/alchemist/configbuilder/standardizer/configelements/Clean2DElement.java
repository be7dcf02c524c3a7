package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.formats.MolExporter;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.dom4j.Element;

/**
 * Config element for the 2D Clean action: the type of cleaning (Partial, Full or TemplateBased)
 * and, for template based cleaning, the template structures.
 */
public class Clean2DElement extends ConfigElement {

    public static final String PROPERTY_KEY_TYPE = "Type";
    public static final String PROPERTY_KEY_TEMPLATES = "Templates";
    private static final Collection<String> VALID_TYPES = Arrays.asList("Partial", "Full", "TemplateBased");

    private String type = "Partial";
    private List<Molecule> templates = new ArrayList<Molecule>();

    public String getType() {
        return type;
    }

    /**
     * @param type Partial, Full or TemplateBased (case ignored)
     * @throws IllegalArgumentException for another value
     */
    public void setType(String type) {
        String valid = null;
        for (String t : VALID_TYPES) {
            if (t.equalsIgnoreCase(type)) {
                valid = t;
            }
        }
        if (valid == null) {
            throw new IllegalArgumentException("Invalid value '" + type + "'\nAllowed values: " + VALID_TYPES);
        }
        String old = this.type;
        this.type = valid;
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_TYPE, old, valid);
        validate();
    }

    public List<Molecule> getTemplateMolecules() {
        return templates;
    }

    public void addTemplateMolecule(Molecule molecule) {
        templates.add(molecule);
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_TEMPLATES, null, templates);
        validate();
    }

    /**
     * Template based cleaning needs templates.
     */
    @Override
    protected void validate() {
        setValid(!"TemplateBased".equals(type) || !templates.isEmpty());
    }

    @Override
    public boolean isDefault() {
        return "Partial".equals(type);
    }

    /**
     * The templates are written as one attribute, each as extended SMARTS (the reader takes them
     * as queries), separated by a backslash and "n".
     */
    @Override
    public void store(Element rootElement) {
        Element e = super.store(rootElement, "Clean");
        e.addAttribute("Dim", "2");
        e.addAttribute(PROPERTY_KEY_TYPE, type);
        if ("TemplateBased".equals(type) && !templates.isEmpty()) {
            StringBuilder b = new StringBuilder();
            for (Molecule template : templates) {
                try {
                    b.append(b.length() > 0 ? "\\n" : "").append(MolExporter.exportToFormat(template, "cxsmarts"));
                } catch (MolExportException ex) {
                    // a template that cannot be written is left out
                }
            }
            e.addAttribute(PROPERTY_KEY_TEMPLATES, b.toString());
        }
    }

    @Override
    public Clean2DElement clone() throws CloneNotSupportedException {
        Clean2DElement copy = (Clean2DElement) super.clone();
        copy.templates = new ArrayList<Molecule>();
        for (Molecule m : templates) {
            copy.templates.add(m.cloneMolecule());
        }
        return copy;
    }
}
