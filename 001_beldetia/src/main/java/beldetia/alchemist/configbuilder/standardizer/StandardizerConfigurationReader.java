/*
 * Turns an XML standardizer configuration into an ordered list of configuration elements, one per
 * recognized action. readConfiguration parses the input stream with dom4j. getConfigElements then
 * walks the children of the Actions node in document order, skips any action whose Groups
 * attribute shares no name with an optional filter, and maps legacy action names to current ones.
 * For each action it asks the factory for the matching element and fills in settings from the
 * node's attributes. Template and transformation structures come either from a file through
 * inlineMolecules or from an attribute string through decodeMolecules. Several invalid setting
 * values are reported on standard error and replaced by defaults.
 */
package beldetia.alchemist.configbuilder.standardizer;

import beldetia.alchemist.configbuilder.AbstractConfigurationReader;
import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.alchemist.configbuilder.ConfigElementFactory;
import beldetia.alchemist.configbuilder.standardizer.configelements.AbstractSgroupsElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.AromatizeElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.Clean2DElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.Clean3DElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.ClearStereoElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.ContractGroupsElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.ConvertDoubleBondsElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.ConvertToEnhancedStereoElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.CreateGroupElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.ExpandElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.ExpandGroupsElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.RemoveAbsoluteStereoElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.RemoveExplicitHElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.RemoveFragmentElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.RemoveRGroupsElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.SetAbsoluteStereoElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.TransformElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.UngroupElement;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class StandardizerConfigurationReader extends AbstractConfigurationReader {
    /**
     * Default string for the boolean attributes, so a missing attribute parses to false.
     */
    private static final String PROPERTY_VALUE_FALSE             = "false";
    /**
     * Used both as the default Clean Type and as the fallback when the Clean2D element rejects the
     * given type.
     */
    private static final String PROPERTY_KEY_PARTIAL             = "Partial";
    /**
     * Attribute naming a template file; when it is present and non-empty it takes precedence over
     * the inline Templates attribute.
     */
    private static final String PROPERTY_KEY_TEMPLATE_FILE       = "TemplateFile";
    private static final String PROPERTY_KEY_TYPE                = "Type";

    /**
     * Creates every element, either by class or by the action name as written in the XML after
     * alias mapping.
     */
    private final ConfigElementFactory factory;

    /**
     * The stream is handed to the base class and is read later by readConfiguration, not here.
     */
    public StandardizerConfigurationReader(ConfigElementFactory factory, InputStream inputStream) {
        super(inputStream);
        this.factory = factory;
    }

    /**
     * Unchecked is suppressed because dom4j's selectNodes returns a raw List that is iterated as
     * Element. The method returns an empty list when the root is not named
     * StandardizerConfiguration (compared case-insensitively) or has no Actions child. A null
     * groupFilter disables filtering. Elements keep the document order of their action nodes, and
     * unknown actions are dropped.
     */
    @SuppressWarnings("unchecked")
    protected List<ConfigElement> getConfigElements(Element rootElement, String[] groupFilter) {
        List<ConfigElement> elementList = new ArrayList<ConfigElement>();
        String actionName;
        ConfigElement configElement;

        if ("StandardizerConfiguration".equalsIgnoreCase(rootElement.getName())) {
            Element actionsNode = (Element) rootElement.selectSingleNode("Actions");
            if (actionsNode == null) {
                return elementList;
            }
            // iterate through all standardizer action nodes
            int size = actionsNode.nodeCount();
            for (int i = 0; i < size; i++) {
                if (actionsNode.node(i) instanceof Element) {
                    configElement = null;
                    Element actionNode = (Element) actionsNode.node(i);
                    actionName = actionNode.getName();

                    // Filtering happens before alias mapping and dispatch, so a filtered-out node
                    // is never built, even if it is unknown.
                    if (groupFilter != null && !hasGroup(actionNode, groupFilter)) {
                        // none of the elements' groups appear in the group filter
                        continue;
                    } else {
                        // Legacy names are rewritten before dispatch so they reuse the newer
                        // branches. For example, ImplH is handled by the RemoveExplicitH branch
                        // and reads its Charged, Isotopic and other flags, and the rewritten name
                        // is what the factory receives.
                        if ("Reaction".equalsIgnoreCase(actionName)) {
                            actionName = "Transformation";
                        } else if ("ImplH".equalsIgnoreCase(actionName)) {
                            actionName = "RemoveExplicitH";
                        } else if ("Hydrogenize".equalsIgnoreCase(actionName)) {
                            actionName = "AddExplicitH";
                        } else if ("UnmapReaction".equalsIgnoreCase(actionName)) {
                            actionName = "Unmap";
                        }
                        // <AbsoluteStereo action
                        if ("AbsoluteStereo".equalsIgnoreCase(actionName)) {
                            // Only an Act of Clear, in any case, selects removal; any other value,
                            // including a missing attribute, sets absolute stereo.
                            String act = actionNode.attributeValue("Act", "");
                            if ("Clear".equalsIgnoreCase(act)) {
                                configElement = factory.create(RemoveAbsoluteStereoElement.class);
                            } else {
                                configElement = factory.create(SetAbsoluteStereoElement.class);
                            }
                            // <AliasToAtom action
                        } else if ("AliasToAtom".equalsIgnoreCase(actionName)) {
                            // Name-based creation passes actionName with the casing used in the
                            // document, so the factory receives it exactly as written.
                            configElement = factory.create(actionName); 
                            // <AliasToGroup action
                        } else if ("AliasToGroup".equalsIgnoreCase(actionName)) {
                            configElement = factory.create(actionName); 
                            // <Aromatize action
                        } else if ("Aromatize".equalsIgnoreCase(actionName)) {
                            // Type values beldetia, basic or 1 map to basic and loose maps to
                            // loose. Any other value leaves the element's type as the factory
                            // created it, because setType is not called.
                            configElement = (AromatizeElement) factory.create(AromatizeElement.class);
                            String type = actionNode.attributeValue("Type", "");
                            if ("beldetia".equalsIgnoreCase(type) 
                                    || "basic".equalsIgnoreCase(type) || "1".equals(type)) {
                                ((AromatizeElement) configElement).setType("basic");
                            } else if ("loose".equalsIgnoreCase(type)) {
                                ((AromatizeElement) configElement).setType("loose");
                            }
                            // <ClearIsotopes action
                        } else if ("ClearIsotopes".equalsIgnoreCase(actionName)) {
                            configElement = factory.create(actionName);
                            // <ClearStereo action
                        } else if ("ClearStereo".equalsIgnoreCase(actionName)) {
                            // All three flags are cleared first so that only the listed kinds are
                            // enabled. The default Type of All turns every one on. For example,
                            // Type="Chirality, DoubleBond" is split on commas and trimmed,
                            // enabling tetrahedral and double bond but leaving single up or down
                            // bonds false. Unrecognized tokens are ignored.
                            configElement = factory.create(ClearStereoElement.class);
                            ((ClearStereoElement) configElement).setTetrahedral(false);
                            ((ClearStereoElement) configElement).setDoubleBond(false);
                            ((ClearStereoElement) configElement).setSingleUpOrDownBond(false);
                            String type = actionNode.attributeValue("Type", "All");
                            String[] options = type.split(",");
                            for (int j = 0; j < options.length; j++) {
                                if (options[j].trim().equalsIgnoreCase("all")
                                        || options[j].trim().equalsIgnoreCase("Chirality")) {
                                    ((ClearStereoElement) configElement).setTetrahedral(true);
                                }
                                if (options[j].trim().equalsIgnoreCase("all")
                                        || options[j].trim().equalsIgnoreCase("DoubleBond")) {
                                    ((ClearStereoElement) configElement).setDoubleBond(true);
                                }
                                if (options[j].trim().equalsIgnoreCase("all")
                                        || options[j].trim().equalsIgnoreCase("SingleUpOrDownBond")) {
                                    ((ClearStereoElement) configElement).setSingleUpOrDownBond(true);
                                }
                            }
                            // <Clean action
                        } else if ("Clean".equalsIgnoreCase(actionName)) {
                            // 3D clean action
                            if (actionNode.attributeValue("Dim", "").equalsIgnoreCase("3")) {
                                configElement = factory.create(Clean3DElement.class);
                                // 2D clean action
                            } else {
                                configElement = factory.create(Clean2DElement.class);
                                // setType can reject the value with IllegalArgumentException; the
                                // message is printed and Partial is used instead, so parsing
                                // continues.
                                try {
                                    String type = actionNode.attributeValue(PROPERTY_KEY_TYPE, PROPERTY_KEY_PARTIAL);
                                    ((Clean2DElement) configElement).setType(type);
                                } catch (IllegalArgumentException ex) {
                                    System.err.println(ex.getMessage());
                                    ((Clean2DElement) configElement).setType(PROPERTY_KEY_PARTIAL);
                                }
                                // The attribute is read again here, so a TemplateBased value (in
                                // any case) loads templates even though setType received the raw
                                // string above.
                                if (actionNode.attributeValue(PROPERTY_KEY_TYPE, PROPERTY_KEY_PARTIAL)
                                        .equalsIgnoreCase("TemplateBased")) {
                                    List<Molecule> moleculeList = null;
                                    // A non-empty TemplateFile wins over Templates. Inline
                                    // templates are decoded in query mode, and decodeMolecules may
                                    // return null, which is why the list is checked before use.
                                    if (!"".equals(actionNode.attributeValue(PROPERTY_KEY_TEMPLATE_FILE, ""))) {
                                        // read templates from TemplateFile attribute
                                        moleculeList = inlineMolecules(actionNode.attributeValue(PROPERTY_KEY_TEMPLATE_FILE, ""));
                                    } else {
                                        // decode templates from Templates attribute
                                        moleculeList = decodeMolecules(actionNode.attributeValue("Templates", ""), true);
                                    }
                                    if (moleculeList != null) {
                                        for (int j = 0; j < moleculeList.size(); j++) {
                                            ((Clean2DElement) configElement).addTemplateMolecule(moleculeList.get(j));
                                        }
                                    }
                                }
                            }
                            // <ConvertDoubleBonds action
                        } else if ("ConvertDoubleBonds".equalsIgnoreCase(actionName)) {
                            configElement = factory.create(ConvertDoubleBondsElement.class);
                            // Wiggly is both the default when the attribute is absent and the
                            // fallback when setType throws.
                            String type = actionNode.attributeValue("Type", "Wiggly");
                            try {
                                ((ConvertDoubleBondsElement) configElement).setType(type);
                            } catch (IllegalArgumentException ex) {
                                System.err.println(ex.getMessage());
                                ((ConvertDoubleBondsElement) configElement).setType("Wiggly");
                            }
                            // <ConvertToEnhancedStereo action
                        } else if ("ConvertToEnhancedStereo".equalsIgnoreCase(actionName)) {
                            configElement = factory.create(ConvertToEnhancedStereoElement.class);
                            // parseBoolean yields true only for true in any case, so values like
                            // yes or 1 leave absolute stereo off.
                            String absStereo = actionNode.attributeValue("AbsStereo", PROPERTY_VALUE_FALSE);
                            if (Boolean.parseBoolean(absStereo)) {
                                ((ConvertToEnhancedStereoElement) configElement).setAbsoluteStereo(true);
                            } else {
                                ((ConvertToEnhancedStereoElement) configElement).setAbsoluteStereo(false);
                            }
                            // The group name defaults to and and reverts to and if the setter
                            // rejects it.
                            String defaultNonAbsStereoGroup = actionNode.attributeValue("DefaultNonAbsStereoGroup", "and");
                            try {
                                ((ConvertToEnhancedStereoElement) configElement).setDefaultNonAbsoluteStereoGroup(defaultNonAbsStereoGroup);
                            } catch (IllegalArgumentException ex) {
                                System.err.println(ex.getMessage());
                                ((ConvertToEnhancedStereoElement) configElement).setDefaultNonAbsoluteStereoGroup("and");
                            }
                            // <ConvertWedgeInterpretation action
                        } else if ("ConvertWedgeInterpretation".equalsIgnoreCase(actionName)) {
                            configElement = factory.create(actionName);
                            // <CreateGroup action
                        } else if ("CreateGroup".equalsIgnoreCase(actionName)) {
                            configElement = factory.create(CreateGroupElement.class);
                            // Each GroupDefinition child needs a non-empty abbr attribute and
                            // non-empty trimmed text holding the structure. A structure that fails
                            // to import is skipped without any message.
                            List<Element> groupDefList = actionNode.selectNodes("GroupDefinition");
                            for (Element definition : groupDefList) {
                                String abbr = definition.attributeValue("abbr", "");
                                String struct = definition.getTextTrim();
                                if (!("".equals(abbr)) && !("".equals(struct))) {
                                    try {
                                        ((CreateGroupElement) configElement).addGroupData(abbr, MolImporter.importMol(struct));
                                    } catch (MolFormatException ex) {}
                                }
                            }
                            // The list type follows from what was actually added. For example, two
                            // definitions where one fails to import still give one group and
                            // custom, while none, or all failing, give default.
                            if (((CreateGroupElement) configElement).getGroupList().size() > 0) {
                                ((CreateGroupElement) configElement).setListType("custom");
                            } else {
                                ((CreateGroupElement) configElement).setListType("default");
                            }
                            // <Dearomatize action
                        } else if ("Dearomatize".equalsIgnoreCase(actionName)) {
                            configElement = factory.create(actionName);
                            // <Tautomerize action
                        } else if ("Tautomerize".equalsIgnoreCase(actionName)) {
                            configElement = factory.create(actionName); 
                            // <Map action
                        } else if ("Map".equalsIgnoreCase(actionName)) {
                            configElement = factory.create(actionName);
                            // <MapReaction action
                        } else if ("MapReaction".equalsIgnoreCase(actionName)) {
                            configElement = factory.create(actionName);
                            // <UnmapReaction action
                        } else if ("Unmap".equalsIgnoreCase(actionName)) {
                            configElement = factory.create(actionName);
                            // <Mesomerize action
                        } else if ("Mesomerize".equalsIgnoreCase(actionName)) {
                            configElement = factory.create(actionName);
                            // <Neutralize action
                        } else if ("Neutralize".equalsIgnoreCase(actionName)) {
                            configElement = factory.create(actionName);
                            // <Dehydrogenize action
                        } else if ("Dehydrogenize".equalsIgnoreCase(actionName)) {
                            // Dehydrogenize reuses the explicit-H removal element but reads none
                            // of its flag attributes, so the element keeps the factory's settings.
                            configElement = factory.create(RemoveExplicitHElement.class);
                            // <RemoveAtomValues action
                        } else if ("RemoveAtomValues".equalsIgnoreCase(actionName)) {
                            configElement = factory.create(actionName);
                            // <RemoveAttachedData action
                        } else if ("RemoveAttachedData".equalsIgnoreCase(actionName)) {
                            configElement = factory.create(actionName);
                            // <RemoveExplicitH action
                        } else if ("RemoveExplicitH".equalsIgnoreCase(actionName)) {
                            // Each flag is true only when its attribute is true in any case; a
                            // missing attribute uses the false default.
                            configElement = factory.create(RemoveExplicitHElement.class);
                            ((RemoveExplicitHElement) configElement).setCharged(Boolean.valueOf(actionNode.attributeValue("Charged", PROPERTY_VALUE_FALSE))); //charged hydrogens check box
                            ((RemoveExplicitHElement) configElement).setIsotopic(Boolean.valueOf(actionNode.attributeValue("Isotopic", PROPERTY_VALUE_FALSE))); //isotopic hydrogens check box
                            ((RemoveExplicitHElement) configElement).setLonely(Boolean.valueOf(actionNode.attributeValue("Lonely", PROPERTY_VALUE_FALSE)));  //lonely h's check box
                            ((RemoveExplicitHElement) configElement).setMapped(Boolean.valueOf(actionNode.attributeValue("Mapped", PROPERTY_VALUE_FALSE))); //mapped hydrogen check box
                            ((RemoveExplicitHElement) configElement).setRadical(Boolean.valueOf(actionNode.attributeValue("Radical", PROPERTY_VALUE_FALSE)));  //radical hydrogens check box
                            ((RemoveExplicitHElement) configElement).setWedged(Boolean.valueOf(actionNode.attributeValue("Wedged", PROPERTY_VALUE_FALSE))); //wedged hydrogen's checkbox
                            // <RemoveStereoCareBox action
                        } else if ("RemoveStereoCareBox".equalsIgnoreCase(actionName)) {
                            configElement = factory.create(actionName); 
                            // <Expand action
                        } else if ("Expand".equalsIgnoreCase(actionName)) {
                            configElement = factory.create(ExpandElement.class);
                            // The default or any casing of Stoichiometry means non-custom
                            // expansion. Any other value switches to custom mode and keeps the raw
                            // string as the data.
                            String data = actionNode.attributeValue("Data", "Stoichiometry");
                            if (data.equalsIgnoreCase("Stoichiometry")) {
                                ((ExpandElement) configElement).setCustom(false);
                            } else {
                                ((ExpandElement) configElement).setCustom(true);
                                ((ExpandElement) configElement).setCustomData(data);
                            }
                            // <Sgroups action
                        } else if ("Sgroups".equalsIgnoreCase(actionName)) {
                            // get the current action type the default: Contract
                            String act = actionNode.attributeValue("Act", "Contract");
                            // get the current type of exclusion
                            String exclude = actionNode.attributeValue("Exclude", "");
                            // Expand action
                            if ("Expand".equalsIgnoreCase(act)) {
                                configElement = factory.create(ExpandGroupsElement.class);
                                // Ungroup action
                            } else if ("Ungroup".equalsIgnoreCase(act)) {
                                configElement = factory.create(UngroupElement.class);
                                // Contract action
                            } else {
                                configElement = factory.create(ContractGroupsElement.class);
                            }
                            ((AbstractSgroupsElement) configElement).setExclude(exclude);
                            // <AddExplicitH action
                        } else if ("AddExplicitH".equalsIgnoreCase(actionName)) {
                            configElement = factory.create(actionName);
                            // <Transformation action
                        } else if ("Transformation".equalsIgnoreCase(actionName)) {
                            configElement = factory.create(TransformElement.class);
                            // The raw SearchOptions string is applied after the base options are
                            // built, so it adjusts whichever base was chosen from Exact.
                            String strOpts = actionNode.attributeValue("SearchOptions", null);
                            MolSearchOptions searchOptions;
                            // the search type depends on the Exact attribute
                            if (Boolean.valueOf(actionNode.attributeValue("Exact", PROPERTY_VALUE_FALSE))) {
                                // The numeric argument is 7 when Exact is true, in any case, and 2
                                // otherwise.
                                searchOptions = new MolSearchOptions(7);
                            } else {
                                searchOptions = new MolSearchOptions(2);
                            }
                            if (strOpts != null) {
                                searchOptions.setOptions(strOpts);
                            }
                            ((TransformElement) configElement).setSearchOptions(searchOptions);
                            ((TransformElement) configElement).setName(actionNode.attributeValue("ID", "Transform"));
                            List<Molecule> moleculeList = null;
                            // A Type of Path reads the Structure attribute as a file location;
                            // otherwise Structure holds the encoded reaction text, decoded in
                            // query mode.
                            if (actionNode.attributeValue(PROPERTY_KEY_TYPE, "").equalsIgnoreCase("Path")) {
                                // read structures from the file named in the Structure attribute
                                moleculeList = inlineMolecules(actionNode.attributeValue("Structure", ""));
                            } else {
                                // decode structures from Structure attribute
                                moleculeList = decodeMolecules(actionNode.attributeValue("Structure", ""), true);
                            }
                            // Only the first decoded molecule is used and is stored as a formatted
                            // string. With no molecules, or a null list from a decode failure, the
                            // structure is left unset.
                            if (moleculeList != null && !moleculeList.isEmpty()) {
                                ((TransformElement) configElement).setStructure(moleculeList.get(0).toFormat("cxsmarts:+c"));
                            }
                            // <Removal action
                        } else if ("Removal".equalsIgnoreCase(actionName)) {
                            // Only a Method of rgroups selects R-group removal; every other value,
                            // including the default keepLargest, builds a fragment-removal
                            // element.
                            if (actionNode.attributeValue("Method", "keepLargest").equalsIgnoreCase("rgroups")) {
                                configElement = factory.create(RemoveRGroupsElement.class);
                            } else {
                                configElement = factory.create(RemoveFragmentElement.class);
                                // Method and Measure are validated by their setters. A rejected
                                // value is printed and replaced by keepLargest or atomCount, and
                                // the two checks are independent.
                                String method = actionNode.attributeValue("Method", "keepLargest");
                                try {
                                    ((RemoveFragmentElement) configElement).setMethod(method);
                                } catch (IllegalArgumentException ex) {
                                    System.err.println(ex.getMessage());
                                    ((RemoveFragmentElement) configElement).setMethod("keepLargest");
                                }
                                String measure = actionNode.attributeValue("Measure", "atomCount");
                                try {
                                    ((RemoveFragmentElement) configElement).setMeasure(measure);
                                } catch (IllegalArgumentException ex) {
                                    System.err.println(ex.getMessage());
                                    ((RemoveFragmentElement) configElement).setMeasure("atomCount");
                                }
                            }
                            // <WedgeClean action
                        } else if ("WedgeClean".equalsIgnoreCase(actionName)) {
                            configElement = factory.create(actionName);
                            // unknown action
                        } else {
                            // Unknown actions leave configElement null, so nothing is added for
                            // them.
                            System.err.println("Unknown element: " + actionName);
                        }
                        if (configElement != null) {
                            // An absent or empty Groups attribute splits to a single empty string,
                            // and the length check then adds no groups. Names are not trimmed, so
                            // "a, b" adds "a" and " b".
                            String[] groups = actionNode.attributeValue("Groups", "").split(",");
                            if (groups[0].length() > 0) {
                                for (int j = 0; j < groups.length; j++) {
                                    configElement.addGroup(groups[j]);
                                }
                            }
                            // Elements are added in the order their nodes appear, which is the
                            // order the returned array keeps.
                            elementList.add(configElement);
                        }
                    }
                }
            }
        }
        return elementList;
    }
    
    /**
     * Checks if the element contains one or more groups listed in the group filter. 
     *
     * @param element     the config element (XML node)
     * @param groupFilter the configuration group filter
     * @return the element belongs to any of the groups in the filter
     */
    private boolean hasGroup(Element element, String[] groupFilter) {
        String[] group = element.attributeValue("Groups", "").split(",");
        Arrays.sort(groupFilter);
        for (int i = 0; i < group.length; i++) {
            if (Arrays.binarySearch(groupFilter, group[i]) >= 0) {
                return true;
            }
        }
        return false;
    }   
    
    /**
     * Returns the molecule objects in the specified file.
     *
     * @param path  the path to the file
     * @return decoded molecule objects
     */
    private List<Molecule> inlineMolecules(String path) {
        List<Molecule> list = new ArrayList<Molecule>();
        try {
            MolImporter importer = new MolImporter(path);
            try {
                Molecule mol = null;
                while ((mol = importer.read()) != null) {
                    list.add(mol);                
                }
            } finally {
                importer.close();
            }
        } catch (IOException e) {
            list.clear();
        }
        return list;
    }
    
    /**
     * Returns the molecule objects found in the data string.
     *
     * @param data  the data string
     * @return decoded molecule objects
     */
    private List<Molecule> decodeMolecules(String data, boolean queryMode) {
        MolImporter importer = null;
        List<Molecule> list = null;
        try {
            importer = new MolImporter(new ByteArrayInputStream(data.replaceAll("\\\\n", "\n").getBytes()));
            importer.setQueryMode(queryMode);
            list = new ArrayList<Molecule>();
            MDocument doc;
            while ((doc = importer.nextDoc()) != null) {
                list.add(doc.getPrimaryMolecule());
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
        } finally {
            try {
                if (importer != null) {
                    importer.close();
                }
            } catch (IOException ex) {}
        }
        return list;
    }

    /**
     * Returns the parsed config elements.
     *
     * @param groupFilter specifies the groups to process
     * @return the list of config elements read from the input
     */
    @Override
    public ConfigElement[] readConfiguration(String[] groupFilter) {
        List<ConfigElement> elementList = new ArrayList<ConfigElement>();
        // These features tell the parser not to resolve external general or parameter entities and
        // not to load an external DTD. A parser that lacks a feature throws SAXException, which is
        // ignored so reading goes ahead with its defaults.
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException ex) {
            // the parser does not support these features; continue with its defaults
        }
        Document document = null;
        try {
           // Reads the stream given to the constructor. A DocumentException leaves the list empty,
           // so malformed XML yields an empty array instead of an error.
           document = reader.read(inputStream);
           elementList = getConfigElements(document.getRootElement(), groupFilter);
        } catch (DocumentException ex) {
        }
        return elementList.toArray(new ConfigElement[elementList.size()]);
    }
    
    /**
     * Returns the parsed config elements.
     * 
     * @return the list of config elements read from the input
     */
    @Override
    public ConfigElement[] readConfiguration() {
        // A null filter turns off group filtering, so every recognized action is returned.
        return readConfiguration(null);
    }
}
