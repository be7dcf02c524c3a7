/*
 * Swing action that turns a pasted list of codes, one per line, into PNG barcode images in a
 * chosen directory. execute reads the three inputs, builds a file name for each non-blank line and
 * calls generateBarcode. generateBarcode fetches the image from a barcode web service and writes
 * it as the file name plus .png. The service address can be replaced through the URL_PROPERTY
 * system property, and any failed barcode aborts the run with a RuntimeException.
 */
package org.tornenex.genee.cmap;

import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.tree.MutableTreeNode;

import org.tornenex.genee.gui.AbstractGenericInputAction;
import org.tornenex.genee.gui.ProgressNotifier;
import org.tornenex.genee.gui.parameters.CheckBoxParameter;
import org.tornenex.genee.gui.parameters.FileInputParameter;
import org.tornenex.genee.gui.parameters.TextAreaParameter;
import org.tornenex.genee.math.adjust.LogScaleUnivariateFunction;

public class BarcodeGeneratorAction extends AbstractGenericInputAction<Void> {

    private static final String ADD_ORDER_PREFIX = "Add order prefix";
    private static final String BARCODE_OUTPUT_DIRECTORY = "Barcode output directory";
    private static final String ENTER_BARCODES = "Barcodes";
    private static final String BARCODE_WIDTH = "Barcode width (inches)";
    private static final String BARCODE_HEIGHT = "Barcode  height (inches)";

    /**
     * The setting that points the barcode service at another server, such as one on this machine.
     */
    public static final String URL_PROPERTY = "genee.barcode.url";

    public BarcodeGeneratorAction() {
        super("Barcode Generator");
        addParameter(ENTER_BARCODES, new TextAreaParameter(), true);
        addParameter(ADD_ORDER_PREFIX, new CheckBoxParameter(), false);
        addParameter(BARCODE_OUTPUT_DIRECTORY, new FileInputParameter("",
                FileInputParameter.OPEN_DIRECTORY), false);
    }

    @Override
    protected Void execute(Map<String, Object> inputMap, ProgressNotifier status) throws Exception {
        // The directory input arrives as a File array and only its first entry is used; a missing
        // directory is created together with its parents.
        final File directory = ((File[])inputMap.get(BARCODE_OUTPUT_DIRECTORY))[0];
        if(!directory.exists())
            directory.mkdirs();
        final String text = (String)inputMap.get(ENTER_BARCODES);
        // Blank lines are skipped below but still count in i, so order prefixes stay tied to line
        // positions.
        final String[] barcodes = text.split("\n");
        final boolean addPrefix = (Boolean)inputMap.get(ADD_ORDER_PREFIX);
        int numDigits = (int)(Math.floor(LogScaleUnivariateFunction.log10(barcodes.length)) + 1);
        System.out.println(numDigits);

        for(int i=0; i < barcodes.length; i++) {
            String code = barcodes[i];
            code = code.trim();
            if(code.length() > 0) {
                final int iPlus1 = i + 1;

                final StringBuilder name = new StringBuilder();
                if(addPrefix) {
                    name.append(iPlus1);

                    // zero-pad the order number so file names sort correctly
                    while(name.length() < numDigits)
                        name.insert(0, "0");

                    name.append("_");
                }
                // URL-encoding keeps spaces and characters such as '/' out of the file name, so
                // "AB 12" is saved as AB+12.png.
                name.append(URLEncoder.encode(code, "UTF-8"));
                generateBarcode(directory, code, name.toString(), -1, -1);
            }
        }
        return null;
    }

    /**
     * Nothing is shown after the run; the only output is the files written.
     */
    @Override
    protected void succeeded(Map<String, Object> stringObjectMap, MutableTreeNode mutableTreeNode, Void aVoid) {

    }

    private static void generateBarcode(File directory, String unencodedCode, String fileName,
                                        float barCodeWidthInches, float BarCodeHeightInches) {
        try {
            final String encodedCode = URLEncoder.encode(unencodedCode, "UTF-8");
            final float dotsPerInch = Toolkit.getDefaultToolkit().getScreenResolution();
            // The base address comes from URL_PROPERTY when it is set and from the built-in
            // default otherwise; the code is sent URL-encoded in the Message parameter along with
            // fixed layout settings.
            final URL url = new URL(System.getProperty(URL_PROPERTY, "http://www.morovia.com/free-online-barcode-generator/barcode.asp") + "?" +
                    "Symbology=5&BarHeight=150&ShowHRText=1&NarrowBarWidth=10&Message=" + encodedCode + "&Rotation=0");

            final BufferedImage image = ImageIO.read(url);
            // ImageIO.read gives null when no installed reader can decode the response, for
            // example when the service answers with an error page.
            if(image == null)
                throw new RuntimeException("Unable to create barcode for " + unencodedCode + ".");

            final float  w = image.getWidth() / dotsPerInch;
            final float  h = image.getHeight() / dotsPerInch;
            final int pw = (int)Math.floor(barCodeWidthInches * dotsPerInch);
            final int ph = (int)Math.floor(BarCodeHeightInches * dotsPerInch);

            if(fileName == null)
                fileName = encodedCode;

            File file = new File(directory, fileName + ".png");
            ImageIO.write(image, "png", file);
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure, including the null-image case above, ends here and is rethrown, which
            // stops execute at the first barcode that cannot be made.
            throw new RuntimeException("Unable to create barcode for " + unencodedCode + ".");
        }
    }
}
