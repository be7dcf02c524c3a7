/*
 * Imports molecules from images by choosing a delegate importer. When a subclass's
 * readSourceFromImage finds embedded molecule source, an MRV importer reads it. Otherwise an SDF
 * importer reads what the OSRA tool recognizes in the image. initMolImport must run first, and
 * until it sets the delegate the reading methods return defaults such as false, null or 0. After a
 * completed init, later calls return at once.
 */
package beldetia.marvin.io.image.importer;

import beldetia.common.util.ByteVector;
import beldetia.formats.MFileFormat;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.util.OSRA;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class ImageImportModule extends MolImportModule {
	/**
	 * The delegate is chosen in initMolImport, and it stays null before then or when the format is
	 * not an image format listed there.
	 */
	private MolImportModule importer = null;
	private boolean initialized = false;

	public boolean readMol(Molecule m) throws MolFormatException, IOException {
		return (importer == null) ? false : importer.readMol(m);
	}

	public Molecule createMol() {
		return (importer == null) ? new Molecule() : importer.createMol();
	}

	public void setOptions(String options) throws IllegalArgumentException {
		if (importer != null)
			importer.setOptions(options);
	}

	public void initMolImport(MRecord record, String fname) throws MolFormatException, IOException {
		// The record text is turned back into bytes with its own encoding, or with the platform
		// default when it has none.
		String dataStr = record.getString();
		String enc = record.getEncoding();
		byte[] moldata = null;
		if (enc != null)
			moldata = dataStr.getBytes(record.getEncoding());
		else
			moldata = dataStr.getBytes();
		InputStream bais = new ByteArrayInputStream(moldata);
		initMolImport(new MolInputStream(bais, record.getFormat(), enc, fname));
	}

	public synchronized void initMolImport(MolInputStream is) throws MolFormatException, IOException {

		// Only the first call sets up the delegate. A call that throws leaves this flag false, so
		// a retry runs the setup again.
		if (initialized)
			return;

		MolInputStream molSourceStream = null;

		List<String> availableFormats = Arrays.asList("osraimage", "jpeg", "png", "ppm", "svg");
		if (availableFormats.contains(is.getFormat())) {
			byte[] molSource = null;
			IOException ex = null;


			// osraimage input skips the embedded-source search and always goes to OSRA.
			if (!is.getFormat().equals("osraimage")) {
				try {
					molSource = readSourceFromImage(is);
				} catch (IOException e) {
					ex = e;
				}
			}

			// An empty array counts as no embedded source.
			if ((molSource != null) && (molSource.length != 0)) {
				importer = MFileFormat.MRV.createImportModule();
			} else {
				importer = MFileFormat.SDF.createImportModule();
				try {
					// This throw is caught just below and rewrapped with the OSRA error message.
					if ("svg".equals(is.getFormat())) {
						throw new IOException("Svg file does not contain the molecule source.");

					}
					if (OSRA.isAvailable()) {
						molSource = OSRA.readSDFFromStream(is);
						// A successful OSRA read discards any error from the embedded-source
						// search.
						ex = null;
					} else {
						// The earlier search error, if any, is kept as the cause.
						ex = new IOException("OSRA is not available on your computer.", ex);
					}
				} catch (IOException e) {
					String errorMessage = "An error occured in the OSRA software\n"
							+ "The problem can be one of the following common problems:\n"
							+ "- OSRA can not open small images, and molecules (less than 6 atoms)\n"
							+ "- OSRA can not open all image file types perfectly, in some cases conversion to png file format helps\n"
							+ "- to open a pdf/ps file Adobe Acrobat Reader/Ghostscript has to be installed" + "\n";
					ex = new IOException(errorMessage, e);
				}
			}

			// A stored error takes precedence. With no error and no data, a MolFormatException
			// names the path.
			if ((molSource == null) || (ex != null)) {
				if (ex != null)
					throw ex;
				throw new MolFormatException("Molecule could not be imported from this image:" + is.getPath());
			}
			molSourceStream = new MolInputStream(new ByteArrayInputStream(molSource));
		}

		// For formats outside the list this is null, so nothing is initialized but the flag is
		// still set.
		if (importer != null) {
			importer.initMolImport(molSourceStream);
		}
		this.initialized = true;
	}

	protected byte[] readSourceFromImage(InputStream stream) throws IOException {
		return null; // by default there is no image containing MolSource
	}


	public boolean isDocumentImporter() {
		return (importer == null) ? false : importer.isDocumentImporter();
	}

	public MDocument readDocument(MDocument doc) throws IOException {
		return (importer == null) ? null : importer.readDocument(doc);
	}

	public int getLineCount() {
		return (importer == null) ? 0 : importer.getLineCount();
	}


	/**
	 * Reads the whole stream into a byte array and then rewinds to the mark set before reading. A
	 * stream without mark support is first wrapped in a BufferedInputStream.
	 */
	protected byte[] getStreamData(InputStream stream) throws IOException {
		ByteVector v = new ByteVector();
		if (!stream.markSupported()) {
			stream = new BufferedInputStream(stream);
		}
		stream.mark(Integer.MAX_VALUE); // mark the whole stream in order to be able to repeat it from the beginning
		// Data is copied in 100-byte chunks, so 250 bytes arrive as reads of 100, 100 and 50.
		byte[] buf = new byte[100];
		int num;
		while ((num = stream.read(buf)) != (-1)) {
			v.addElements(buf, 0, num);
		}
		stream.reset();
		byte[] data = v.toArray();
		return data;
	}


}
