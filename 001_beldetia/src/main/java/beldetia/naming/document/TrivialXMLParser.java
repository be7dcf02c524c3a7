/*
 * Strips XML markup by dropping every span from '<' through the next '>' and passing the remaining
 * characters to the handler in chunks of at most 1024. It registers itself as the document
 * locator, so during each characters call getCharacterOffset reports how many characters have been
 * read so far, which TikaParser uses to work out where each chunk starts.
 */
package beldetia.naming.document;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AbstractParser;
import org.apache.tika.parser.ParseContext;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Basic XML parser.
 * If all you need is to strip xml tags from content, use this instead
 * of Tika's XMLParser
 *
 */
public class TrivialXMLParser extends AbstractParser implements ExtendedLocator {

    private static final Set<MediaType> SUPPORTED_TYPES =
            Collections.unmodifiableSet(new HashSet<MediaType>(Arrays.asList(
                            MediaType.application("xml"))));

    @Override
    public Set<MediaType> getSupportedTypes(ParseContext context) {
        return SUPPORTED_TYPES;
    }

    @Override
    public void parse(InputStream stream, ContentHandler handler,
                      Metadata metadata, ParseContext context)
            throws IOException, SAXException, TikaException {
        // Set before any other callback so the handler can keep this object as its
        // ExtendedLocator.
        handler.setDocumentLocator(this);
        handler.startDocument();
        process(stream, handler);
        handler.endDocument();
    }

    private void process(InputStream stream, ContentHandler handler) throws IOException, SAXException {
        XmlReader reader = new XmlReader(stream);
        // Offset and buffer are instance fields, so they are reset for each parse.
        position = 0;
        length = 0;

        int c;
        while ((c = reader.read()) != -1) {
            // Every character read is counted, including '<' and tag contents. For "ab<" the flush
            // happens at position 3, and 3 - 2 gives a start of 1.
            position++;
            if (c == '<') {
                if (length > 0) {
                    handler.characters(text, 0, length);
                    length = 0;
                }

                // The tag's contents, up to '>' or end of stream, never reach the handler.
                do {
                    c = reader.read();
                    position++;
                } while (c != '>' && c != -1);
            }
            else {
                // A full buffer is flushed before the new character is stored; position already
                // counts that character, so the 1025th character flushes 1024 at offset 1025.
                if (length == MAX) {
                    handler.characters(text, 0, length);
                    length = 0;
                }
                text[length++] = (char) c;
            }
        }
        // Text after the last tag is flushed at end of stream.
        if (length > 0) {
            handler.characters(text, 0, length);
            length = 0;
        }
    }

    private static final int MAX = 1024;
    private char[] text = new char[MAX];
    private int length = 0;

    private int position = 0;

    @Override
    public String getPublicId() {
        return null;
    }

    @Override
    public String getSystemId() {
        return null;
    }

    @Override
    public int getLineNumber() {
        return -1;
    }

    @Override
    public int getColumnNumber() {
        return -1;
    }

    @Override
    public int getCharacterOffset() {
        return position;
    }
}
