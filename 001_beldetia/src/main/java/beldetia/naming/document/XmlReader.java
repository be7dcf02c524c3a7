package beldetia.naming.document;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an XML document as characters in its own encoding: the one of its byte order mark or of
 * its XML declaration, UTF-8 otherwise.
 */
public class XmlReader extends Reader {

    private static final Pattern ENCODING = Pattern.compile("<\\?xml[^>]*encoding\\s*=\\s*[\"']([^\"']+)[\"']");

    private final Reader reader;

    public XmlReader(InputStream stream) throws IOException {
        BufferedInputStream in = new BufferedInputStream(stream);
        in.mark(1024);
        byte[] head = new byte[1024];
        int n = in.read(head);
        in.reset();
        String charset = "UTF-8";
        if (n >= 2 && (head[0] & 0xff) == 0xfe && (head[1] & 0xff) == 0xff) {
            charset = "UTF-16BE";
            in.skip(2);
        } else if (n >= 2 && (head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xfe) {
            charset = "UTF-16LE";
            in.skip(2);
        } else if (n > 0) {
            Matcher m = ENCODING.matcher(new String(head, 0, n, "ISO-8859-1"));
            if (m.find() && Charset.isSupported(m.group(1))) {
                charset = m.group(1);
            }
        }
        if (n >= 3 && (head[0] & 0xff) == 0xef && (head[1] & 0xff) == 0xbb && (head[2] & 0xff) == 0xbf) {
            in.skip(3);
        }
        reader = new InputStreamReader(in, charset);
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        return reader.read(cbuf, off, len);
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
