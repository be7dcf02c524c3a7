package beldetia.marvin.io.image.encoder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Encodes an image as PNG with the given bits per pixel: 32 (RGB with alpha), 24 (RGB) or 8, 4,
 * 2, 1 (gray levels). The molecule source, if set, is stored in a zTXt chunk with the keyword
 * "molSource".
 */
public class PngEncoder {

    public static final String MOL_SOURCE_KEYWORD = "molSource";

    private BufferedImage image;
    private String molSource = null;
    private int bitDepth = 32;

    public void setImage(BufferedImage image) {
        this.image = image;
    }

    public void setMolSource(String molSource) {
        this.molSource = molSource;
    }

    public void setBitDepth(int bitDepth) {
        this.bitDepth = bitDepth;
    }

    /**
     * The image converted to the pixel layout of the bit depth.
     */
    private BufferedImage convert() {
        int w = image.getWidth(), h = image.getHeight();
        BufferedImage out;
        if (bitDepth >= 32) {
            out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        } else if (bitDepth == 24) {
            out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        } else if (bitDepth == 8) {
            out = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        } else {
            int levels = 1 << bitDepth;
            byte[] g = new byte[levels];
            for (int i = 0; i < levels; i++) {
                g[i] = (byte) (255 * i / (levels - 1));
            }
            out = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(bitDepth, levels, g, g, g));
        }
        Graphics2D gr = out.createGraphics();
        if (bitDepth < 32) {
            gr.setColor(Color.WHITE);
            gr.fillRect(0, 0, w, h);
        }
        gr.drawImage(image, 0, 0, null);
        gr.dispose();
        return out;
    }

    public byte[] encode() throws IOException {
        BufferedImage img = convert();
        Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName("png");
        if (!it.hasNext()) {
            throw new IOException("No PNG writer");
        }
        ImageWriter writer = it.next();
        IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(img), writer.getDefaultWriteParam());
        if (molSource != null) {
            String fmt = "javax_imageio_png_1.0";
            IIOMetadataNode root = new IIOMetadataNode(fmt);
            IIOMetadataNode ztxt = new IIOMetadataNode("zTXt");
            IIOMetadataNode entry = new IIOMetadataNode("zTXtEntry");
            entry.setAttribute("keyword", MOL_SOURCE_KEYWORD);
            entry.setAttribute("compressionMethod", "deflate");
            entry.setAttribute("text", molSource);
            ztxt.appendChild(entry);
            root.appendChild(ztxt);
            meta.mergeTree(fmt, root);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageOutputStream ios = ImageIO.createImageOutputStream(bos);
        writer.setOutput(ios);
        writer.write(new IIOImage(img, null, meta));
        ios.close();
        writer.dispose();
        return bos.toByteArray();
    }
}
