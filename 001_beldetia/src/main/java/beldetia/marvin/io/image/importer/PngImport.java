package beldetia.marvin.io.image.importer;

import beldetia.common.util.ByteVector;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class PngImport extends ImageImportModule {


	protected byte[] readSourceFromImage(InputStream stream) throws IOException {
		byte[] data = this.getStreamData(stream); // read all data from the stream
		ByteVector vec = new ByteVector();

		int i = 0;
		// the molsource is stored inside the PNG image in the zTXt chunk
		// first we try to find the string "zTXt" inside the image data
		while ((i < (data.length - 4)) && !((data[i] == 'z') && (data[i + 1] == 'T') && (data[i + 2] == 'X') && (data[i + 3] == 't'))) {
			i++;
		}
		// if the zTXt chunk header is found, we check the associated keyword

		// string:molSource
		if ((i < (data.length - 4)) && (i > 3)) {
			int length = ((data[i - 4] & 0xFF) << 24) | ((data[i - 3] & 0xFF) << 16) | ((data[i - 2] & 0xFF) << 8) | (data[i - 1] & 0xFF);
			if ((length >= 0) && (length < (data.length - i - 4))) {
				vec.addElements(data, i + 4, length);
				byte[] source = vec.toArray();
				if (new String(source).startsWith("molSource")) { // 1st 9 bytes represent the keyword
					// removing the 1st 9 bytes from the data
					for (int k = 0; k < "molSource".length(); k++) {
						vec.removeElementAt(0);
					}
					// removing the zero separator byte from the data
					vec.removeElementAt(0);
					// removing the compression method byte from the data
					vec.removeElementAt(0);
					source = vec.toArray();
					vec.removeAllElements();
					// uncompressing the data and merging the decompressed content back into the origial vector
					Inflater inflater = new Inflater(false);
					InflaterInputStream s = new InflaterInputStream(new ByteArrayInputStream(source), inflater);
					byte[] buf = new byte[100];
					int num = 0;
					try {
						while ((num = s.read(buf)) != -1) {
							vec.addElements(buf, 0, num);
						}
					} finally {
						s.close();
						inflater.end();
					}
				} else {
					return null;
				}
				return vec.toArray();
			}
		}
		return null;
	}
}
