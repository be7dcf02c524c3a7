/*
 * Encodes a molecule rendering as PNG bytes through PngEncoder at the depth held in bitsPerPixel,
 * and embeds the molecule source when saveSource is set. open sets 32 bits before delegating to
 * the superclass. The b option in parseOption can change the depth, while convert forces 32 again
 * when the alpha channel is enabled.
 */
package beldetia.marvin.io.image.exporter;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.image.encoder.PngEncoder;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;

public class PngExport extends ImageExport {
	public int bitsPerPixel;
	/**
	 * These are the only bit depths the b option accepts, and any other value throws.
	 */
	private static final long[] validBitrates = { 1, 2, 4, 8, 24, 32 };

	public Object convert(Molecule mol) throws MolExportException {
		Image img = (Image) super.convert(mol);
		return this.convert(img);
	}
	public Object convert(Image img) throws MolExportException {
		// Alpha forces 32 bits here, replacing any depth set by a b option.
		if (this.isAlphaChannelEnabled())
			this.bitsPerPixel = 32;
		return this.encodeImage(img);
	}

	public Object open(String fmtopts, MPropertyContainer props) throws MolExportException {
		bitsPerPixel = 32;
		return super.open(fmtopts, props);
	}

	public byte[] doExportImage(Object img, MProgressMonitor pmon) throws MolExportException {
		return this.encodeImage(img);
	}

	private byte[] encodeImage(Object img) throws MolExportException {
		PngEncoder encoder = new PngEncoder();
		encoder.setImage((BufferedImage)img);
		if (this.saveSource)
			encoder.setMolSource(this.getMolSource());
		encoder.setBitDepth(bitsPerPixel);

		try {
			return encoder.encode();
		} catch (java.io.IOException ioe) {
			throw new MolExportException(ioe);
		}
	}

	protected int parseOption(String opts, int i) throws IllegalArgumentException {
		int ii = super.parseOption(opts, i);
		if (ii != i) return ii;
		char c = opts.charAt(i);
		if (c == 'b') {
			int j = findEndInt(opts, i + 1);
			long k = readLong(opts, i + 1, j, 10, "Bits/pixel");
			boolean contains = false;
			// The linear search stops at the first match, so b24 matches 24 at index 4 and b16
			// finds none and throws.
			for (int idx = 0; (idx < validBitrates.length) && !contains; idx++) {
				contains = validBitrates[idx] == k;
			}
			if (!contains)
				throw new IllegalArgumentException("Invalid bits/pixel option \"" + opts.substring(i, j) + "\". Valid values are 1, 2, 4, 8, 24, 32");
			bitsPerPixel = (int) k;
			i = j;
		} else {
			int j;
			for (j = i; j < opts.length(); j++) {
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
