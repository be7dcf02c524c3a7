package beldetia.marvin.io.image.importer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SvgImport extends ImageImportModule {


	protected byte[] readSourceFromImage(InputStream stream) throws IOException {
		if (!stream.markSupported()) {
			stream = new BufferedInputStream(stream);
		}
		stream.mark(Integer.MAX_VALUE); //mark the whole stream in order to be able to repeat it from the beginning

		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		String line = null;


		boolean readingmol = false;
		boolean molSourceRead = false;

		StringBuilder builder = new StringBuilder();

		while (!molSourceRead && ((line = reader.readLine()) != null)) { // when the molsource has been read, we simply stop reading from the stream
			if (readingmol) {
				builder.append(line);
				builder.append("\n");
				if (line.contains("</cml>")) {
					molSourceRead = true;
				}
			}

			if (line.startsWith("MolSource:")) {
				readingmol = true;
			}
		}

		stream.reset();
		return builder.toString().getBytes();
	}
}
