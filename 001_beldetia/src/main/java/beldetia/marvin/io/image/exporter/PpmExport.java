/*
 * Writes a molecule rendering as PPM bytes by running PpmEncoder into an in-memory buffer. convert
 * passes no progress monitor, while doExportImage forwards the caller's monitor.
 */
package beldetia.marvin.io.image.exporter;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.image.encoder.PpmEncoder;
import beldetia.struc.Molecule;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PpmExport extends ImageExport {
	public Object convert(Molecule mol) throws MolExportException {
		Image img = (Image) super.convert(mol);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			PpmEncoder encoder = new PpmEncoder(img, out, null);
			encoder.encode();
		} catch (IOException ex) {
			// Only the exception message is kept, and the cause is not attached.
			throw new MolExportException(ex.getMessage());
		}
		return out.toByteArray();
	}

	public byte[] doExportImage(Object img, MProgressMonitor pmon) throws MolExportException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			PpmEncoder encoder = new PpmEncoder((Image)img, baos, pmon);
			encoder.encode();
		} catch (IOException ex) {
			throw new MolExportException(ex.getMessage());
		}
		return baos.toByteArray();
	}
}
