/*
 * Encodes a molecule rendering, or a given BufferedImage, as JPEG bytes through JpegEncoder, and
 * embeds the molecule source when saveSource is set. open sets the quality to 90 before delegating
 * to the superclass. parseOption handles the Q and nosource options that the superclass leaves
 * unconsumed, and can replace that quality.
 */
package beldetia.marvin.io.image.exporter;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.image.encoder.JpegEncoder;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.awt.image.BufferedImage;
import java.io.IOException;

public class JpegExport extends ImageExport {
	/**
	 * parseOption accepts only values from 0 to 100 here, and open resets it to 90.
	 */
	public int qualityValue;

	public Object convert(Molecule mol) throws MolExportException {
		BufferedImage img = (BufferedImage) super.convert(mol);
		return convert(img);
	}
	public Object convert(BufferedImage img) throws MolExportException {
		JpegEncoder encoder = new JpegEncoder();
		encoder.setImage(img);
		if (saveSource)
			encoder.setMolSource(getMolSource());
		encoder.setQuality(qualityValue);

		try {
			return encoder.encode();
		} catch (IOException e) {
			throw new MolExportException(e);
		}
	}


	public Object open(String fmtopts, MPropertyContainer props) throws MolExportException {
		qualityValue = 90;
		return super.open(fmtopts, props);
	}

	public byte[] doExportImage(Object img, MProgressMonitor pmon) throws MolExportException {
		JpegEncoder encoder = new JpegEncoder();
		encoder.setImage((BufferedImage)img);
		if (saveSource)
			encoder.setMolSource(getMolSource());
		encoder.setQuality(qualityValue);

		try {
			return encoder.encode();
		} catch (java.io.IOException ioe) {
			throw new MolExportException(ioe);
		}
	}

	protected int parseOption(String opts, int i) throws IllegalArgumentException {
		int ii = super.parseOption(opts, i);
		// A changed index means the superclass consumed the option, so it is not parsed again.
		if (ii != i) return ii;
		char c = opts.charAt(i);
		if (c == 'Q') {
			long k;
			int j = findEndInt(opts, i+1);
			// For Q75, digits are read from i+1 up to findEndInt's end, giving 75; anything below
			// 0 or above 100 is rejected.
			if ((k = readLong(opts, i+1, j, 10, "Quality (Q)")) < 0 || k > 100)
				throw new IllegalArgumentException("Invalid quality (Q) argument");
			qualityValue = (int) k;
			i = j;
		} else {
			int j;
			for (j=i; j < opts.length(); j++) {
				c = opts.charAt(j);
				// Any other option runs to the next space, comma or line break. Only nosource, in
				// any case, has an effect, and unknown words are skipped.
				if (" ,\n\r\t".indexOf(c) >= 0) break;
			}
			String lopt = opts.substring(i, j);
			if (lopt.equalsIgnoreCase("nosource")) saveSource = false;
			i += lopt.length();
	    }
		return i;
	}
}
