package beldetia.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SGMLAnnotatorTest {

    /**
     * The structures found in the text are tagged, drawn into the preview page and saved as SD
     * file; the name check of de-annotation needs name to structure, which is refused here.
     */
    @Test
    public void annotatesFile() throws Exception {
        File dir = Files.createTempDirectory("sgml").toFile();
        File in = new File(dir, "paper.html");
        Files.write(in.toPath(), "<p>The solvent <i>toluene</i> (Cc1ccccc1) was used.</p>\n".getBytes("UTF-8"));
        new SGMLAnnotator().run(new String[] {in.getPath()});
        String annotated = new String(Files.readAllBytes(new File(dir, "paper_annot.html").toPath()), "UTF-8");
        assertEquals("<p>The solvent <i>toluene</i> (<chemical-structure>Cc1ccccc1</chemical-structure>) was used.</p>\n",
                annotated);
        String preview = new String(Files.readAllBytes(new File(dir, "paper.html.html").toPath()), "UTF-8");
        assertTrue(preview.contains("data:image/png;base64,"));
        String sdf = new String(Files.readAllBytes(new File(dir, "paper.sdf").toPath()), "UTF-8");
        assertTrue(sdf.startsWith("cc1ccccc1"));
        assertTrue(sdf.contains("$$$$"));
    }
}
