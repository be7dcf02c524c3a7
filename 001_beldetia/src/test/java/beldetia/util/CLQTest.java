package beldetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CLQTest {

    @Test
    public void optionsAreFoundByEitherNameWithTheirValues() {
        CLQ clq = new CLQ(new String[] {"in.sdf", "--standardize=aromatize", "-g"}, "jcsearch");
        assertEquals("aromatize", clq.lookup("-S", "--standardize", "", 2, false, false).getString());
        assertNotNull(clq.lookup("-g", "--ignore-error", "", 1, false, false));
        assertNull(clq.lookup("-x", "--other", "", 1, false, false));
        // a value missing at the end is null, which SearchBase reports
        assertNull(new CLQ(new String[] {"-S"}, null).lookup("-S", "--standardize", "", 2, false, false).getString());
        try {
            clq.lookup("-q", "--query", "query file", 2, true, false);
            fail("a mandatory option is required");
        } catch (IllegalArgumentException e) {
            assertEquals("jcsearch: missing option --query (query file)", e.getMessage());
        }
    }
}
