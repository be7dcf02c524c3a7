package beldetia.naming.document;

import org.xml.sax.Locator;

/**
 * A locator that also tells the character offset of the current position in the document.
 */
public interface ExtendedLocator extends Locator {

    /**
     * The number of characters read from the document so far.
     */
    int getCharacterOffset();
}
