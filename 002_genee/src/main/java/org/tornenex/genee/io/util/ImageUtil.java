package org.tornenex.genee.io.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import org.tornenex.genee.gui.Drawable;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Colors as text, and image files.
 */
public class ImageUtil {
    private ImageUtil() {
    }

    /**
     * Reads a color written by toString ("#rrggbb").
     *
     * @throws NumberFormatException if the text is not a color
     */
    public static Color decodeColor(String s) {
        return Color.decode(s);
    }

    /**
     * The file name extensions of an image format, the format's own name first: "jpeg" gives
     * "jpeg" and "jpg", "tiff" gives "tiff" and "tif".
     */
    public static String[] getExtensions(String format) {
        format = format.toLowerCase();
        if (format.equals("jpeg") || format.equals("jpg")) {
            return new String[] { "jpeg", "jpg" };
        } else if (format.equals("tiff") || format.equals("tif")) {
            return new String[] { "tiff", "tif" };
        }
        return new String[] { format };
    }

    private static boolean hasExtension(File file, String format) {
        String name = file.getName().toLowerCase();
        for (String extension : getExtensions(format)) {
            if (name.endsWith("." + extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @throws UncheckedIOException when the file can not be read as an image
     */
    public static BufferedImage readImage(File file) {
        BufferedImage image;
        try {
            image = ImageIO.read(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (image == null) {
            throw new UncheckedIOException(new IOException("Unable to read image " + file.getName() + "."));
        }
        return image;
    }

    /**
     * The color as "#rrggbb".
     */
    public static String toString(Color color) {
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    /**
     * Draws the drawable whole into an image.
     */
    public static BufferedImage createImage(Drawable drawable, int imageType) {
        Dimension size = drawable.getDrawableSize();
        int width = Math.max(1, size.width);
        int height = Math.max(1, size.height);
        BufferedImage image = new BufferedImage(width, height, imageType);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        drawable.draw(g, new Rectangle(0, 0, width, height));
        g.dispose();
        return image;
    }

    /**
     * Saves the drawable whole as an image in the format (bmp, jpeg, pdf, png or tiff).
     *
     * @param appendExtension whether to add the format's extension to a file name that lacks it
     */
    public static void saveImage(Drawable drawable, String format, File file, boolean appendExtension)
            throws IOException {
        format = format.toLowerCase();
        if (appendExtension && !hasExtension(file, format)) {
            file = new File(file.getPath() + "." + getExtensions(format)[0]);
        }
        if (format.equals("pdf")) {
            savePdf(drawable, file, false, false);
            return;
        }
        boolean alpha = format.equals("png");
        BufferedImage image = createImage(drawable, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        if (!ImageIO.write(image, format.equals("jpg") ? "jpeg" : (format.equals("tif") ? "tiff" : format), file)) {
            throw new IOException("The image format " + format + " is not supported.");
        }
    }

    /**
     * Saves the drawable as a PDF spread over letter-sized pages, in columns and/or rows of pages.
     */
    public static void saveTiledPdf(Drawable drawable, File file, boolean tileColumns, boolean tileRows)
            throws IOException {
        savePdf(drawable, file, tileColumns, tileRows);
    }

    private static void savePdf(Drawable drawable, File file, boolean tileColumns, boolean tileRows)
            throws IOException {
        Dimension size = drawable.getDrawableSize();
        int width = Math.max(1, size.width);
        int height = Math.max(1, size.height);
        float pageWidth = tileColumns ? PageSize.LETTER.getWidth() : width;
        float pageHeight = tileRows ? PageSize.LETTER.getHeight() : height;
        Document document = new Document(new com.lowagie.text.Rectangle(pageWidth, pageHeight), 0, 0, 0, 0);
        try (FileOutputStream out = new FileOutputStream(file)) {
            PdfWriter writer = PdfWriter.getInstance(document, out);
            document.open();
            PdfContentByte cb = writer.getDirectContent();
            boolean first = true;
            for (float y = 0; y < height; y += pageHeight) {
                for (float x = 0; x < width; x += pageWidth) {
                    if (!first) {
                        document.newPage();
                    }
                    first = false;
                    Graphics2D g = cb.createGraphics(pageWidth, pageHeight);
                    g.translate(-x, -y);
                    drawable.draw(g, new Rectangle((int) x, (int) y, (int) Math.ceil(pageWidth), (int) Math.ceil(pageHeight)));
                    g.dispose();
                }
            }
            document.close();
        } catch (DocumentException e) {
            throw new IOException(e);
        }
    }
}
