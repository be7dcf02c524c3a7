/*
 * Reads molecules one record at a time through a record reader that initMolImport builds over the
 * input stream, so initMolImport must run before readMol. Each readMol call takes the next record
 * and imports its structure string into the caller's molecule. It then copies each record property
 * onto that molecule. A null record marks the end of input and makes readMol return false. Record
 * parse failures come back out as IOException carrying the parse message.
 */
package beldetia.marvin.io.formats.jtf;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.IOException;

public class JTFImport extends MolImportModule {

    private String options = null;
    private MRecordReader reader = null;


    public void initMolImport(MolInputStream is) throws MolFormatException, IOException {
        reader = MFileFormatUtil.createRecordReader(is, null);
    }


    public boolean readMol(Molecule m) throws MolFormatException, IOException {
        MRecord record = null;
        try {
            record = reader.nextRecord();
        } catch (MRecordParseException e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }
        if (record == null) {
            return false;
        } else {
            String structure = record.getString();
            MolImporter.importMol(structure, m);

            // Values are copied as objects, so a property keeps whatever type the record stored.
            MPropertyContainer props = record.getPropertyContainer();
            String[] fields = props.getKeys();
            for (int x = 0; x < fields.length; x++) {
                String fieldName = fields[x];
                Object fieldValue = props.getObject(fields[x]);
                m.setPropertyObject(fieldName, fieldValue);
            }
            return true;
        }
    }


    public Molecule createMol() {
        return new RxnMolecule();
    }
}
