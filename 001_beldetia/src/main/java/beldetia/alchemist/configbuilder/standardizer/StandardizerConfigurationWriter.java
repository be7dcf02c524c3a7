package beldetia.alchemist.configbuilder.standardizer;

import beldetia.alchemist.configbuilder.AbstractConfigurationWriter;
import beldetia.alchemist.configbuilder.ConfigElement;

import java.io.IOException;
import java.io.OutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Writes Standardizer configuration elements as a StandardizerConfiguration XML document, the
 * format {@link StandardizerConfigurationReader} and the Standardizer read.
 */
public class StandardizerConfigurationWriter extends AbstractConfigurationWriter {

    public StandardizerConfigurationWriter(OutputStream outputStream) {
        super(outputStream);
    }

    /**
     * Writes each element under the Actions element, in order. The stream is flushed, not closed.
     */
    @Override
    public void writeConfiguration(ConfigElement[] elements) throws IOException {
        Document document = DocumentHelper.createDocument();
        Element actions = document.addElement("StandardizerConfiguration").addElement("Actions");
        for (ConfigElement element : elements) {
            element.store(actions);
        }
        XMLWriter writer = new XMLWriter(outputStream, OutputFormat.createPrettyPrint());
        writer.write(document);
        writer.flush();
    }
}
