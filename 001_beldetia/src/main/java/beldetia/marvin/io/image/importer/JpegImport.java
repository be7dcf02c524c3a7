/*
 * Finds molecule source embedded in a JPEG comment (COM) segment. After an FF FE marker, it
 * collects bytes from the first '<' through the closing </cml> tag, and stops early when an FF
 * byte ends the segment. It returns null when nothing was collected.
 */
package beldetia.marvin.io.image.importer;

import beldetia.common.util.ByteVector;

import java.io.IOException;
import java.io.InputStream;

public class JpegImport extends ImageImportModule {

	protected byte[] readSourceFromImage(InputStream stream) throws IOException {
		byte[] data = this.getStreamData(stream); // read all data from the stream

		boolean molSourceRead = false;
		boolean COMMarkerfound = false;
		boolean xmlStarted = false;
		boolean xmlFinished = false;
		boolean COMSegmentEnd = false;

		byte[] xmlterminator = "</cml>".getBytes("ascii");

		ByteVector vec = new ByteVector();
		// the molsource is stored inside the Jpeg in the COM (comment) segment
		for (int i = 1; (i < data.length) && !molSourceRead && !COMSegmentEnd; i++) {
			if ((data[i - 1] == (byte) 0xFF) && (data[i] == (byte) 0xFE)) {
				COMMarkerfound = true;
				// With the loop's own increment, scanning resumes on the first payload byte.
				i += 2; // the two bytes of the segment length, which may be '<' or 0xFF
				continue;
			}
			if (COMMarkerfound && !xmlStarted && (data[i] == "<".getBytes()[0])) {
				xmlStarted = true;
			}
			// Any FF byte after the marker is taken as the end of the segment, so nothing more is
			// collected.
			if (COMMarkerfound && (data[i] == (byte) 0xFF)) {
				COMSegmentEnd = true;
			}

			if (!COMSegmentEnd && xmlStarted && !xmlFinished) {
				// The check looks six bytes ahead, so for x</cml> it matches while i is on x. x is
				// then appended, followed by the six terminator bytes, and the loop ends.
				if (((i + 6) < data.length)) {
					if ((data[i + 1] == xmlterminator[0])
							&& (data[i + 2] == xmlterminator[1])
							&& (data[i + 3] == xmlterminator[2])
							&& (data[i + 4] == xmlterminator[3])
							&& (data[i + 5] == xmlterminator[4])
							&& (data[i + 6] == xmlterminator[5])) {
						xmlFinished = true;
					}
				}
			}


			if (!COMSegmentEnd && xmlStarted) {
				vec.addElement(data[i]);
			}
			if (!COMSegmentEnd && xmlFinished) {
				vec.addElements(xmlterminator);
				molSourceRead = true;
			}
		}
		return (vec.size() > 0) ? vec.toArray() : null;
	}
}
