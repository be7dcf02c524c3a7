/*
 * Converts a molecule to skc bytes by letting the helper write it into an output stream and
 * returning that stream's contents as a byte array.
 */
package beldetia.marvin.io.formats.skc;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.skc.skcexport.SkcExportHelper;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class SkcExport extends MolExportModule {
    @Override
    public Object convert(Molecule mol) throws MolExportException {
        OutputStream os = new SkcExportHelper().write(mol);
        // The cast requires the helper to return a ByteArrayOutputStream; any other stream type
        // throws ClassCastException here.
        return ((ByteArrayOutputStream) os).toByteArray();
    }
}
