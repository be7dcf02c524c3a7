package beldetia.checkers.runner.configuration.reader;

import beldetia.checkers.FixMode;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Reads a checker configuration from XML:
 * <pre>
 * &lt;StructureCheckerConfiguration&gt;
 *   &lt;Checker class="beldetia.checkers.BondLengthChecker" fixMode="FIX"
 *            fixer="beldetia.fixers.CleanFixer" customName="..."&gt;
 *     &lt;Property name="long" value="true"/&gt;
 *   &lt;/Checker&gt;
 * &lt;/StructureCheckerConfiguration&gt;
 * </pre>
 * The class attribute may be replaced by the action string token (token="bondlength"). A missing
 * fixMode means {@link FixMode#ASK}. The input is read on the first call of
 * {@link #getCheckerList()}; unreadable input gives an empty list.
 */
public class XMLBasedConfigurationReader implements ConfigurationReader {

    private static final StructureCheckerFactory FACTORY = new StructureCheckerFactory(null, null);

    /**
     * The stream the configuration is read from.
     */
    protected final InputStream inputStream;
    private List<StructureChecker> checkerList = null;

    public XMLBasedConfigurationReader(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public List<StructureChecker> getCheckerList() {
        if (checkerList == null) {
            checkerList = new ArrayList<StructureChecker>();
            try {
                read();
            } catch (DocumentException e) {
                checkerList = null;
                throw new IllegalArgumentException("Invalid checker configuration: " + e.getMessage(), e);
            } catch (RuntimeException e) {
                checkerList = null;
                throw e;
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return checkerList;
    }

    @SuppressWarnings("unchecked")
    private void read() throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException ex) {
            // the parser does not support these features; continue with its defaults
        }
        Document document = reader.read(inputStream);
        for (Element element : (List<Element>) document.getRootElement().elements("Checker")) {
            String id = element.attributeValue("class");
            if (id == null) {
                id = element.attributeValue("token");
            }
            Map<String, String> params = new LinkedHashMap<String, String>();
            for (Element property : (List<Element>) element.elements("Property")) {
                params.put(property.attributeValue("name"), property.attributeValue("value"));
            }
            StructureChecker checker = FACTORY.getChecker(id, null);
            if (checker == null) {
                throw new IllegalArgumentException("Unknown checker: " + id);
            }
            StructureCheckerFactory.setPersistentValues(checker, params);
            String fixMode = element.attributeValue("fixMode");
            if (fixMode != null) {
                checker.getDescriptor().setFixMode(FixMode.valueOf(fixMode));
            }
            checker.getDescriptor().setFixerClassName(element.attributeValue("fixer"));
            String customName = element.attributeValue("customName");
            if (customName != null) {
                checker.getDescriptor().setCustomName(customName);
            }
            checkerList.add(checker);
        }
    }
}
