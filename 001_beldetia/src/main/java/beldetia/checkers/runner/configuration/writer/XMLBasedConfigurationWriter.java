package beldetia.checkers.runner.configuration.writer;

import beldetia.checkers.AbstractStructureChecker;
import beldetia.checkers.StructureChecker;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Writes checkers as an XML checker configuration, the format
 * {@link beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader} reads.
 */
public class XMLBasedConfigurationWriter {

    /**
     * Writes the checkers with their persistent settings and fix settings. The stream is flushed,
     * not closed.
     */
    public void writeConfiguration(List<StructureChecker> checkers, OutputStream outputStream) throws IOException {
        Document document = DocumentHelper.createDocument();
        Element root = document.addElement("StructureCheckerConfiguration");
        for (StructureChecker checker : checkers) {
            Element element = root.addElement("Checker");
            element.addAttribute("class", checker.getClass().getName());
            element.addAttribute("fixMode", checker.getDescriptor().getFixMode().name());
            if (checker.getDescriptor().getFixerClassName() != null) {
                element.addAttribute("fixer", checker.getDescriptor().getFixerClassName());
            }
            if (checker.getDescriptor().getCustomName() != null) {
                element.addAttribute("customName", checker.getDescriptor().getCustomName());
            }
            for (Field field : AbstractStructureChecker.getPersistentFields(checker.getClass())) {
                Object value;
                try {
                    value = field.get(checker);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                if (value != null) {
                    Element property = element.addElement("Property");
                    property.addAttribute("name", AbstractStructureChecker.getPersistentName(field));
                    property.addAttribute("value", value.toString());
                }
            }
        }
        XMLWriter writer = new XMLWriter(outputStream, OutputFormat.createPrettyPrint());
        writer.write(document);
        writer.flush();
    }
}
