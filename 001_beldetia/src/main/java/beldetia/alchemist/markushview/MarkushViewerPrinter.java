/*
 * Prints a Swing component as a single page through the Java print API. print() sets this object
 * as the job's Printable with the current page format and shows the print dialog. If the dialog is
 * accepted, it runs the job, which calls back into print(Graphics, PageFormat, int). The job and
 * the page format are created on first use and kept, so setPageFormat changes what later print()
 * calls use.
 */
package beldetia.alchemist.markushview;

import beldetia.alchemist.utils.AlchemistErrorDialog;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JComponent;
import javax.swing.RepaintManager;

public class MarkushViewerPrinter implements Printable {

	private JComponent componentToBePrinted;
	private PageFormat format;
	private PrinterJob job;

	public static void printComponent(JComponent component) {
		new MarkushViewerPrinter(component).print();
	}

	public MarkushViewerPrinter(JComponent componentToBePrinted) {
		this.setComponentToBePrinted(componentToBePrinted);
	}

	public void print() {
		getJob().setPrintable(this, getPageFormat());
		if (getJob().printDialog()) {
			try {
				getJob().print();
			} catch (PrinterException pe) {
				// A printing failure is reported in an error dialog rather than thrown to the
				// caller.
				AlchemistErrorDialog.showError("Printing failed.", pe);
			}
		}
	}
	
	@Override
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
		// Only page 0 exists, so the job stops after one page however large the component is.
		if (pageIndex > 0) {
			return (NO_SUCH_PAGE);
		} else {
			Graphics2D g2d = (Graphics2D) graphics;

			// Moves the origin to the top-left corner of the printable area; the component is then
			// painted at its own size with no scaling.
			g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
			// Double buffering is turned off only around this paint call and turned back on right
			// after it.
			disableDoubleBuffering(getComponentToBePrinted());
			getComponentToBePrinted().paint(g2d);
			enableDoubleBuffering(getComponentToBePrinted());
			return (PAGE_EXISTS);
		}
	}

	public PageFormat getPageFormat() {
		if (format == null) {
			format = getJob().defaultPage();
		}
		return format;
	}

	public void setPageFormat() {
		// pageDialog returns the format passed in when the user cancels, so a cancelled dialog
		// keeps the old format.
		format = getJob().pageDialog(getPageFormat());
	}

	/**
	 * The speed and quality of printing suffers dramatically if any of the
	 * containers have double buffering turned on. So this turns it off globally.
	 * 
	 * 
	 * @see #enableDoubleBuffering
	 * 
	 * @param c
	 *            The container
	 */
	public static void disableDoubleBuffering(JComponent c) {
		RepaintManager currentManager = RepaintManager.currentManager(c);
		currentManager.setDoubleBufferingEnabled(false);
	}

	/**
	 * Re-enables double buffering globally.
	 *
	 * 
	 * @see #disableDoubleBuffering
	 * 
	 * @param c
	 *            The container
	 */
	public static void enableDoubleBuffering(JComponent c) {
		RepaintManager currentManager = RepaintManager.currentManager(c);
		currentManager.setDoubleBufferingEnabled(true);
	}

	private PrinterJob getJob() {
		if (job == null) {
			job = PrinterJob.getPrinterJob();
		}
		return job;
	}

	private JComponent getComponentToBePrinted() {
		return componentToBePrinted;
	}

	public void setComponentToBePrinted(JComponent componentToBePrinted) {
		this.componentToBePrinted = componentToBePrinted;
	}

}
