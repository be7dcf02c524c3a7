package beldetia.marvin.io.image.encoder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;

/**
 * Encodes an image as a 24-bit Windows bitmap. The molecule source, if set, follows the pixel
 * data, where bitmap readers do not look.
 */
public class BmpEncoder {

    private BufferedImage image;
    private String molSource = null;

    public void setImage(BufferedImage image) {
        this.image = image;
    }

    public void setMolSource(String molSource) {
        this.molSource = molSource;
    }

    public byte[] encode() throws IOException {
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
        g.drawImage(image, 0, 0, null);
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (!ImageIO.write(rgb, "bmp", bos)) {
            throw new IOException("No BMP writer");
        }
        if (molSource != null) {
            bos.write(molSource.getBytes(StandardCharsets.UTF_8));
        }
        return bos.toByteArray();
    }
}
