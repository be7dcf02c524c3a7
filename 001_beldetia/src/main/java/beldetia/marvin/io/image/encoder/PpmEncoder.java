package beldetia.marvin.io.image.encoder;

import beldetia.common.util.MProgressMonitor;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes an image as a binary portable pixmap (P6, 8 bits per channel). The progress monitor, if
 * given, advances once per row.
 */
public class PpmEncoder {

    private final Image image;
    private final OutputStream out;
    private final MProgressMonitor pmon;

    public PpmEncoder(Image image, OutputStream out, MProgressMonitor pmon) {
        this.image = image;
        this.out = out;
        this.pmon = pmon;
    }

    public void encode() throws IOException {
        BufferedImage img;
        if (image instanceof BufferedImage) {
            img = (BufferedImage) image;
        } else {
            int w = image.getWidth(null), h = image.getHeight(null);
            if (w < 0 || h < 0) {
                throw new IOException("Image not loaded");
            }
            img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            img.getGraphics().drawImage(image, 0, 0, null);
        }
        int w = img.getWidth(), h = img.getHeight();
        out.write(("P6\n" + w + " " + h + "\n255\n").getBytes(StandardCharsets.US_ASCII));
        byte[] row = new byte[3 * w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = img.getRGB(x, y);
                int a = (argb >>> 24) & 0xff;
                // transparent pixels are put on white
                int r = ((argb >> 16) & 0xff) * a / 255 + 255 - a;
                int g = ((argb >> 8) & 0xff) * a / 255 + 255 - a;
                int b = (argb & 0xff) * a / 255 + 255 - a;
                row[3 * x] = (byte) r;
                row[3 * x + 1] = (byte) g;
                row[3 * x + 2] = (byte) b;
            }
            out.write(row);
            if (pmon != null) {
                pmon.setProgressValue(y + 1);
            }
        }
        out.flush();
    }
}
