/*
 * Encodes a molecule rendering as BMP bytes through BmpEncoder, and convert passes the rendered
 * image to doExportImage with no progress monitor.
 */
package beldetia.marvin.io.image.exporter;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.image.encoder.BmpEncoder;
import beldetia.struc.Molecule;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;

public class MsbmpExport extends ImageExport {

  public Object convert(Molecule mol) throws MolExportException {
    Image img = (Image)super.convert(mol);
    return this.doExportImage(img, null);
  }

  public byte[] doExportImage(Object imgo, MProgressMonitor pmon) throws MolExportException {
    BmpEncoder encoder = new BmpEncoder();

    // The molecule source is set here without checking saveSource.
    encoder.setMolSource(this.getMolSource());

    encoder.setImage((BufferedImage)imgo);
    try {
      return encoder.encode();
    } catch (IOException ioe) {
      throw new MolExportException(ioe);
    }
  }
}
