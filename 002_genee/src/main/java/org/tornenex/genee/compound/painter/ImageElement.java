package org.tornenex.genee.compound.painter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * A heat map cell's image: the file it comes from, read when it is first drawn.
 */
public class ImageElement {

    private File file;
    private BufferedImage image;
    private boolean read;

    public ImageElement(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    /**
     * @return the image, or null when the file can not be read as an image
     */
    public synchronized BufferedImage getImage() {
        if (!read) {
            read = true;
            try {
                image = ImageIO.read(file);
            } catch (IOException e) {
                System.err.println("Unable to read " + file + ": " + e.getMessage());
            }
        }
        return image;
    }

    @Override
    public String toString() {
        return file.getName();
    }
}
