/*
 * Builds a PDF report of a predicted NMR spectrum: a structure image, a thin preview strip, a
 * large annotated spectrum chart, then shift, atom and coupling tables. report first writes the
 * pages into memory on the Swing event thread. During that pass a page event draws the header and
 * rule lines on every page, and the page count is recorded. A second pass reads those bytes back
 * and stamps "Page n of m" footers into the target file, because the total is known only after the
 * first pass closes. The document and writer fields are shared by the page event, the header and
 * the rule drawing, so those run only while a report is being built.
 */
package beldetia.calculations.ui.nmr.report;

import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculations.ui.nmr.NMRDataSource;
import beldetia.calculations.ui.nmr.SpectrumUtility;
import beldetia.calculations.ui.nmr.prediction.Drawable;
import beldetia.calculations.ui.nmr.prediction.NMRAtomInfo;
import beldetia.calculations.ui.nmr.prediction.NMRCouplingInfo;
import beldetia.calculations.ui.nmr.prediction.NMRMultipletInfo;
import beldetia.chart.dataset.Interval;
import beldetia.chart.gui.ChartPainter;
import beldetia.chart.gui.DefaultChartPainter;
import beldetia.chart.model.Chart;
import beldetia.chart.model.ChartEntry;
import beldetia.chart.model.Transformer;
import beldetia.chart.renderer.ChartRenderer;
import beldetia.chart.renderer.RenderOptions;
import beldetia.marvin.MolPrinter;
import beldetia.marvin.version.VersionInfo;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEvent;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

/**
 * Each instance holds one spectrum. Images it renders are stored in its Drawable fields, so a
 * later report on the same instance reuses them.
 */
public class PDFReporter {

  private Color integralColor = Color.pink;
  private Color spectrumColor = Color.darkGray;

  private String title = "NMR Prediction report";
  /**
   * A null image here is rendered when the report is built and then kept.
   */
  private Drawable molecule;
  private Drawable spectrumDisplay;
  private Drawable spectrumPreview;

  private NMRSpectrum spectrum;

  /**
   * Replaced on each report run and read by the page event, the header and the rule drawing;
   * addPageCounts replaces both again for the stamping pass.
   */
  private Document document;
  private PdfWriter writer;

  private static final String LOGO_PATH = "beldetia/icons/marvin/calculations/nmr/beldetia_logo.png";
  private static final Font BASE_FONT = new Font(Font.HELVETICA, 12, Font.NORMAL);
  /**
   * Gap in points between the top margin and the header rule; header items are placed at offsets
   * built from it.
   */
  private static final int IMAGE_DISTANCE = 4;
  /**
   * Distance in points of the footer below the bottom margin.
   */
  private static final int PAGE_END = 20;
  private Image logo;
  private Rectangle pageSize = PageSize.A4;
  /**
   * Total pages of the first pass, set before that document closes and read when footers are
   * stamped.
   */
  private int pageCount = 0;

  /**
   * Filled only by the spectrum-only constructor; createDisplay and createPreview paint these
   * charts.
   */
  private Chart chartDisplay;
  private Chart chartPreview;

  /**
   * Rendered charts are IMAGE_WIDTH pixels wide, and their heights follow the ratios: 1200 * 0.75
   * = 900 for the display and 1200 * 0.1 = 120 for the preview.
   */
  private static final double DISPLAY_RATIO = 0.75;
  private static final int IMAGE_WIDTH = 1200;
  private static final double PREVIEW_RATIO = 0.1;

  /**
   * Both charts share one data source. The preview shows only the spectrum curve, while the
   * display adds axis names, a red atom index chart and the integral curve. All image fields start
   * null, so report renders them.
   */
  public PDFReporter(NMRSpectrum spectrum, Rectangle pageSize) {
    this.pageSize = pageSize;
    URL sourceimage = ClassLoader.getSystemResource(LOGO_PATH);

    try {
      logo = ImageIO.read(sourceimage);
    } catch (IOException e) {
      e.printStackTrace();
    }

    this.spectrum = spectrum;
    NMRDataSource dataSource = new NMRDataSource(spectrum);

    chartPreview = new Chart();
    chartPreview.add(new ChartEntry(dataSource, true, spectrumColor));

    chartDisplay = new Chart();
    chartDisplay.setAxisXName(spectrum.getUnit().toString());
    chartDisplay.setAxisYName("Intensity");
    chartDisplay.add(new ChartEntry(dataSource, true, spectrumColor));
    chartDisplay.add(new ChartEntry(SpectrumUtility.createAtomIndexChart(spectrum), false, Color.red));
    chartDisplay.add(new ChartEntry(SpectrumUtility.createIntegralDatasource(dataSource), false, integralColor));

  }

  /**
   * Uses the given images as they are instead of rendering charts; the spectrum still supplies the
   * header values and the tables.
   */
  public PDFReporter(Drawable molecule, Drawable preview, Drawable display, NMRSpectrum spectrum, Rectangle pageSize) {
    this.pageSize = pageSize;
    URL sourceimage = ClassLoader.getSystemResource(LOGO_PATH);

    try {
      logo = ImageIO.read(sourceimage);
    } catch (IOException e) {
      e.printStackTrace();
    }

    this.spectrum = spectrum;
    this.molecule = molecule;
    this.spectrumDisplay = display;
    this.spectrumPreview = preview;

  }


  /**
   * Creates the PDF document on the Swing event thread.
   *
   * @param path       Path of the PDF file created.
   * @param openWhenReady Set true if you want the file to be opened by the system
   * @throws IOException
   */
  public void report(final String path, final boolean openWhenReady) throws IOException {

    // The file is opened here, so a target that cannot be written fails this call. The document
    // is built later on the Swing event thread, so this method returns before the file is
    // written. Exceptions inside are printed, not passed to the caller.
    final FileOutputStream target = new FileOutputStream(path);
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        try {
          // First-pass bytes stay here until addPageCounts reads them back.
          ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
          DataOutputStream output = new DataOutputStream(outputStream);

          document = new Document();
          document.setPageSize(pageSize);
          // The top margin grows by 10 points to leave room for the header drawn above it.
          document.setMargins(document.leftMargin(), document.rightMargin(),
              document.topMargin() + 10, document.bottomMargin());

          writer = PdfWriter.getInstance(document, output);
          // Keeps images in the order they were added, rather than letting later text move ahead
          // of an image that does not fit on the page.
          writer.setStrictImageSequence(true);
          writer.setViewerPreferences(0x0100);

          document.addAuthor("BeldeTia NMR Predictor");
          document.addCreationDate();
          document.addTitle(title);

          // Registered before open, so every page, the first one included, gets its header and
          // rules from onEndPage.
          writer.setPageEvent(new ReportEvent());

          writer.open();
          document.open();

          if (spectrum != null) {
            // Usable width is page width minus both margins, e.g. 595 - 36 - 36 = 523 on A4. The
            // structure gets 60% of it, 313.8 points.
            float width = document.getPageSize().getWidth() -
                document.leftMargin() - document.rightMargin();

            document.add(getMolecule(width * 0.6f));
            document.add(getSpectrum(width));

            document.add(getMultipletTable());
            document.add(getAtomTable());
            document.add(getCouplingTable());
          }

          // Read before close, while the writer still reports the last page number.
          pageCount = writer.getPageNumber();

          document.close();
          writer.close();

          // Nothing is written to the target file before this step.
          addPageCounts(path, outputStream, target);
        } catch (DocumentException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        } finally {
          try {
            // The target stream is closed whether or not the build succeeded.
            target.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }

        // Opening is attempted even after a failed build, with whatever the file then holds.
        if (openWhenReady){
          try {
            Desktop.getDesktop().open(new File(path));
          } catch (IOException e) {
            e.printStackTrace();
          }
        }

      }

      // Second pass: reads the first-pass bytes back and stamps a centred footer over the existing
      // content of pages 1 to pageCount. The new document, opened with pageSize, supplies the
      // margins used to place the footer.
      private void addPageCounts(String path, ByteArrayOutputStream input, FileOutputStream output)
          throws IOException, DocumentException {
        byte[] content = input.toByteArray();

        PdfReader reader = new PdfReader(content);

        document = new Document(pageSize);
        writer = PdfWriter.getInstance(document, output);
        document.open();

        PdfStamper stamper = new PdfStamper(reader, output);
        // The stamper numbers pages from 1.
        for (int i = 1; i <= pageCount; i++) {
          PdfContentByte contentByte = stamper.getOverContent(i);
          // The footer is centred between the margins, PAGE_END points below the bottom margin.
          // On A4, x = (559 - 36) / 2 + 36 = 297.5.
          ColumnText.showTextAligned(contentByte, Element.ALIGN_CENTER,
              getFooter(i), (document.right() - document.left()) / 2 + document.leftMargin(),
              document.bottom() - PAGE_END, 0);
        }

        // Closing the stamper writes the stamped PDF to output.
        stamper.close();
      }
    });

  }

  /**
   * Each table section is a caption paragraph followed by a table copied from a Swing info pane
   * that has been filled with the spectrum and its multiplets.
   */
  private Paragraph getMultipletTable() {
    Paragraph result = new Paragraph();
    NMRMultipletInfo pane = new NMRMultipletInfo();
    pane.setSpectrum(spectrum, spectrum.getMultiplets());

    Paragraph text = new Paragraph("Shift list", BASE_FONT);
    text.setAlignment(Element.ALIGN_LEFT);
    result.add(text);
    result.add(getTable(pane));
    return result;
  }

  /**
   * Same layout as the shift list, taken from the coupling pane.
   */
  private Paragraph getCouplingTable() {
    Paragraph result = new Paragraph();
    NMRCouplingInfo pane = new NMRCouplingInfo();
    pane.setSpectrum(spectrum, spectrum.getMultiplets());

    Paragraph text = new Paragraph("Coupling constants", BASE_FONT);
    text.setAlignment(Element.ALIGN_LEFT);
    result.add(text);
    result.add(getTable(pane));
    return result;
  }

  /**
   * Same layout as the shift list, taken from the atom pane.
   */
  private Paragraph getAtomTable() {
    Paragraph result = new Paragraph();
    NMRAtomInfo pane = new NMRAtomInfo();
    pane.setSpectrum(spectrum, spectrum.getMultiplets());

    Paragraph text = new Paragraph("Atom list", BASE_FONT);
    text.setAlignment(Element.ALIGN_LEFT);
    result.add(text);
    result.add(getTable(pane));
    return result;
  }

  /**
   * Copies a Swing table model into a PDF table. Column names form one gray header row, which
   * setHeaderRows(1) repeats on each page the table spans. Each cell is then added as the toString
   * text of its value.
   */
  private PdfPTable getTable(JTable pane) {
    TableModel model = pane.getModel();
    PdfPTable table = new PdfPTable(model.getColumnCount());
    table.setHeaderRows(1);

    for (int i = 0; i < model.getColumnCount(); i++) {
      PdfPCell h1 = new PdfPCell(new Paragraph(model.getColumnName(i)));
      h1.setGrayFill(0.7f);
      table.addCell(h1);
    }

    for (int i = 0; i < model.getRowCount(); i++) {
      for (int j = 0; j < model.getColumnCount(); j++) {
        table.addCell(model.getValueAt(i, j).toString());
      }
    }
    return table;
  }

  /**
   * Caption plus the structure image scaled to fit a width by width square. A supplied molecule
   * image is preferred; otherwise one is drawn from the spectrum's molecule.
   */
  private Paragraph getMolecule(float width) {
    Paragraph result = new Paragraph();
    Paragraph text = new Paragraph("Compound structure", BASE_FONT);

    com.lowagie.text.Image moleculeImage = null;

    if (molecule == null) {
      moleculeImage = getImage(createMolecule(), width);
    } else {
      moleculeImage = getImage(molecule, width);
    }
    moleculeImage.setAlignment(Element.ALIGN_CENTER);
    result.add(text);
    result.add(moleculeImage);
    return result;
  }

  private com.lowagie.text.Image getImage(Drawable drawable, float width) {
    return getImage(drawable.getImage(), width);
  }

  /**
   * Converts an AWT image to a PDF image that fits inside width by width points, keeping its
   * aspect ratio, and frames it with a thin black border on all four sides. A 1200 x 900 image at
   * width 523 becomes 523 x 392.25. Returns null when conversion throws.
   */
  private com.lowagie.text.Image getImage(Image image, float width) {
    com.lowagie.text.Image result = null;
    try {
      result = com.lowagie.text.Image.getInstance(image, null);
      result.scaleToFit(width, width);
      result.setBorder(com.lowagie.text.Image.BOTTOM | com.lowagie.text.Image.TOP |
          com.lowagie.text.Image.LEFT | com.lowagie.text.Image.RIGHT);
      result.setBorderWidth(0.75f);
      result.setBorderColor(Color.black);

    } catch (BadElementException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Only onEndPage does any work; the other callbacks are required by PdfPageEvent and left empty.
   */
  private class ReportEvent implements PdfPageEvent {
    public void onOpenDocument(PdfWriter writer, Document document) {
    }

    public void onCloseDocument(PdfWriter writer, Document document) {
    }

    public void onParagraph(PdfWriter writer, Document document, float paragraphPosition) {
    }

    public void onParagraphEnd(PdfWriter writer, Document document, float paragraphPosition) {
    }

    public void onChapter(PdfWriter writer, Document document, float paragraphPosition, Paragraph title) {
    }

    public void onChapterEnd(PdfWriter writer, Document document, float paragraphPosition) {
    }

    public void onSection(PdfWriter writer, Document document, float paragraphPosition, int depth, Paragraph title) {
    }

    public void onSectionEnd(PdfWriter writer, Document document, float paragraphPosition) {
    }

    public void onGenericTag(PdfWriter writer, Document document, Rectangle rect, String text) {
    }

    public void onStartPage(PdfWriter writer, Document document) {
    }

    public void onEndPage(PdfWriter writer, Document document) {
      // Uses the outer writer field, which during the first pass is the writer that fires this
      // event.
      PdfContentByte hcb = PDFReporter.this.writer.getDirectContent();
      printHeader(hcb);
      drawBaseLines();
    }
  }

  /**
   * Two black 1-point rules across the text width: one IMAGE_DISTANCE above the top margin, under
   * the header, and one on the bottom margin, above the footer.
   */
  private void drawBaseLines() {
    PdfContentByte hcb = writer.getDirectContent();
    hcb.setLineWidth(1f);
    hcb.setGrayStroke(0f);

    hcb.moveTo(document.left(), document.top() + IMAGE_DISTANCE);
    hcb.lineTo(document.right(), document.top() + IMAGE_DISTANCE);
    hcb.stroke();

    hcb.moveTo(document.left(), document.bottom());
    hcb.lineTo(document.right(), document.bottom());
    hcb.stroke();

  }

  /**
   * Depends on pageCount being set, so it is called only from the stamping pass.
   */
  private Phrase getFooter(int current) {
    Phrase footer = new Phrase("Page " + current + " of " + pageCount);
    return footer;
  }

  /**
   * Header above the top margin: the logo at left, version and date beside it in two rows, and
   * nucleus type and frequency right-aligned in the same rows. The rows sit at top + 16 + 2 *
   * IMAGE_DISTANCE and top + IMAGE_DISTANCE + 4, that is 24 and 8 points above the top margin.
   */
  private void printHeader(PdfContentByte contentByte) {
    try {
      com.lowagie.text.Image logoImage = com.lowagie.text.Image.getInstance(logo, null);
      // The transform draws the logo 26 points wide and 24 high, with its bottom 8 points above
      // the top margin. This is why the text starts 26 + IMAGE_DISTANCE to the right of the
      // margin.
      contentByte.addImage(logoImage, 26, 0, 0, 24, document.left(),
          document.top() + IMAGE_DISTANCE + 4);

      ColumnText.showTextAligned(contentByte, Element.ALIGN_LEFT,
          new Phrase("BeldeTia NMR Predictor - Version " + VersionInfo.MARVIN_VERSION),
          document.left() + 26 + IMAGE_DISTANCE, document.top() + 16 + (IMAGE_DISTANCE * 2), 0);
      ColumnText.showTextAligned(contentByte, Element.ALIGN_LEFT,
          new Phrase("Date: " + new Date().toString()),
          document.left() + 26 + IMAGE_DISTANCE, document.top() + IMAGE_DISTANCE + 4, 0);


      Paragraph base = new Paragraph("Spectrum type: ", BASE_FONT);
      base.add(getValueOf(spectrum.getNucleusType()));

      ColumnText.showTextAligned(contentByte, Element.ALIGN_RIGHT,
          base,
          document.right(),
          document.top() + 16 + (IMAGE_DISTANCE * 2), 0);

      ColumnText.showTextAligned(contentByte, Element.ALIGN_RIGHT,
          new Phrase("Measurement frequency: " + spectrum.getFrequency() + " MHz", BASE_FONT),
          document.right(), document.top() + IMAGE_DISTANCE + 4, 0);

    } catch (BadElementException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (DocumentException e) {
      e.printStackTrace();
    }
  }

  /**
   * Caption, then the preview strip, then the large chart, each scaled to width. Missing images
   * are rendered first and stored in their fields.
   */
  private Paragraph getSpectrum(float width) {
    Paragraph result = new Paragraph();
    Paragraph text = new Paragraph("Spectrum", BASE_FONT);

    result.add(text);

    if (spectrumPreview == null) {
      createPreview((int) width);
    }
    com.lowagie.text.Image previewImage = getImage(spectrumPreview, width);
    previewImage.setAlignment(Element.ALIGN_CENTER);
    result.add(previewImage);

    if (spectrumDisplay == null) {
      createDisplay((int) width);
    }
    com.lowagie.text.Image displayImage = getImage(spectrumDisplay, width);
    displayImage.setAlignment(Element.ALIGN_CENTER);
    result.add(displayImage);

    return result;
  }

  /**
   * For C13 and H1, writes the mass number in 8-point type raised 6 points, followed by the
   * element symbol. Any other nucleus is shown as its enum name.
   */
  private Phrase getValueOf(NMRSpectrum.Nucleus nucleus) {
    Phrase result = new Phrase();
    Chunk number;
    final float textrise = 6; // superscript offset of the mass number
    switch (nucleus) {
      case C13:
        number = new Chunk("13");
        number.setTextRise(textrise);
        number.getFont().setSize(8);
        result.add(number);
        result.add(new Chunk("C"));
        break;
      case H1:
        number = new Chunk("1");
        number.setTextRise(textrise);
        number.getFont().setSize(8);
        result.add(number);
        result.add(new Chunk("H"));
        break;
      default:
        result.add(new Chunk(nucleus.name()));
        break;
    }
    return result;
  }


  /**
   * Paints the display chart, with grid lines, scales and a reversed domain, into a 1200 x 900 RGB
   * image, then stores that image as spectrumDisplay.
   */
  private void createDisplay(int width) {
    final Chart chart = chartDisplay;
    final BufferedImage image = new BufferedImage(IMAGE_WIDTH, (int) (IMAGE_WIDTH * DISPLAY_RATIO), BufferedImage.TYPE_INT_RGB);

    RenderOptions options = new RenderOptions(chart.getRange(), chart.getDomain());
    options.setVerticalPixels(new Interval(0, (int) (IMAGE_WIDTH * DISPLAY_RATIO)));
    options.setHorizontalPixels(new Interval(0, IMAGE_WIDTH));

    options.setHorizontalGridlineVisible(true);
    options.setVerticalGridlineVisible(true);
    options.setVerticalScalingVisible(true);
    options.setHorizontalScalingVisible(true);
    options.setGridlineColor(new Color(220, 220, 220));

    Transformer transformer = new Transformer(options);
    transformer.setReverseDomain(true);
    ChartRenderer renderer = new ChartRenderer(options, transformer);

    ChartPainter painter = new DefaultChartPainter();
    painter.paintChart(image.getGraphics(), options, chart, renderer, transformer);

    spectrumDisplay = new Drawable() {
      public Image getImage() {
        return image;
      }
    };
  }

  /**
   * Same steps as createDisplay, but into a 1200 x 120 ARGB image that starts fully transparent,
   * with no grid lines or scales.
   */
  private void createPreview(int width) {
    final Chart chart = chartPreview;
    final BufferedImage image = new BufferedImage(IMAGE_WIDTH, (int) (IMAGE_WIDTH * PREVIEW_RATIO), BufferedImage.TYPE_INT_ARGB);

    RenderOptions options = new RenderOptions(chart.getRange(), chart.getDomain());
    options.setVerticalPixels(new Interval(0, (int) (IMAGE_WIDTH * PREVIEW_RATIO)));
    options.setHorizontalPixels(new Interval(0, IMAGE_WIDTH));

    options.setHorizontalGridlineVisible(false);
    options.setVerticalGridlineVisible(false);
    options.setVerticalScalingVisible(false);
    options.setHorizontalScalingVisible(false);
    options.setGridlineColor(new Color(220, 220, 220));

    Transformer transformer = new Transformer(options);
    transformer.setReverseDomain(true);
    ChartRenderer renderer = new ChartRenderer(options, transformer);

    ChartPainter painter = new DefaultChartPainter();
    painter.paintChart(image.getGraphics(), options, chart, renderer, transformer);

    spectrumPreview = new Drawable() {
      public Image getImage() {
        return image;
      }
    };
  }

  /**
   * Draws the spectrum's molecule with atom numbers shown, at the largest scale that fits a 1200 x
   * 900 image.
   */
  private Image createMolecule() {
    BufferedImage image = new BufferedImage(IMAGE_WIDTH, IMAGE_WIDTH * 3 / 4, BufferedImage.TYPE_INT_ARGB_PRE);
    MolPrinter printer = new MolPrinter();
    printer.setBackgroundColor(Color.white);
    printer.setDisplayQuality(1);
    printer.setAtomNumbersVisible(true);

    Dimension size = new Dimension(image.getWidth(), image.getHeight());
    printer.setMol(spectrum.getMolecule());
    printer.setScale(printer.maxScale(size));
    printer.setTransparent(true);
    printer.paint(image.getGraphics(), new java.awt.Rectangle(size));
    return image;
  }
}
