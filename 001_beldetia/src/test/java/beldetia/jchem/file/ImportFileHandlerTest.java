package beldetia.jchem.file;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.junit.Test;

/**
 * Reading the records of a structure file for an import.
 */
public class ImportFileHandlerTest {

    @Test
    public void tabSeparatedSmilesKeepsTheWholeMoleculeName() throws Exception {
        Vector<String> fields = new Vector<String>();
        fields.add(ImportFileHandler.MOLECULE_NAME_FIELD);
        ImportFileHandler ifh = new ImportFileHandler(
                new ByteArrayInputStream("CCO\tethyl alcohol\n".getBytes("ASCII")), fields, "names.smi");
        MolRecord record = ifh.getRecord();
        assertEquals("ethyl alcohol", record.getField(0).getValue());
    }
}
