/*
 * Wraps an NMRResultView in a frame whose menus drive the view and save the user's choices. A
 * static Properties object is shared by every instance and loaded once, from the user's settings
 * file or else from a bundled default. Each menu builder reads it to seed its own selection and
 * the view's state, and each menu action writes the new value back and then applies it. Closing
 * the window writes the whole set back to the settings file. getFrame builds the frame, menus and
 * choosers lazily, and only after the constructor has marked the instance valid.
 */
package beldetia.calculations.ui.nmr;

import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculations.nmr.NMRSpectrum.Nucleus;
import beldetia.calculations.nmr.NMRSpectrum.Unit;
import beldetia.calculations.ui.nmr.prediction.NMRChartColorPicker;
import beldetia.calculations.ui.nmr.prediction.NMRChartComponent;
import beldetia.calculations.ui.nmr.prediction.NMRResultView;
import beldetia.calculations.ui.nmr.prediction.QuickHelp;
import beldetia.calculations.ui.nmr.report.ReportPageFormatAccessory;
import beldetia.chart.dataset.DataSet.ValueType;
import beldetia.chart.gui.GuidelineChartComponent.ZoomType;
import beldetia.edu.stanford.ejalbert.BrowserLauncher;
import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.filechooser.FileFilter;

/**
 * Callers create one instance per molecule and nucleus and then call getFrame; a null frame means
 * either the view rejected the molecule or the settings could not be loaded.
 */
public class NMRPrediction {

    /**
     * Nmr View.
     */
    private final NMRResultView nmrView;

    /**
     * File chooser to select export file format
     */
    private JFileChooser fileChooser;

    /**
     * File Chooser to select import / export file.
     */
    private JFileChooser spectrumFileChooser;

    /**
     * Menu item for setting the measurement unit.
     */
    private JMenu unitMenu;

    /**
     * Frame containing the nmr view.
     */
    private JFrame nmrFrame;

    /**
     * Properties of the application.
     */
    private static Properties properties;

    /**
     * User-level settings file: when it exists it takes precedence over the bundled defaults, and
     * it is the only file the window-closing handler writes to.
     */
    private static final File PROPERTY_FILE = DotfileUtil.getDotFile("/calculations/nmr/nmr.properties");

    /**
     * Classpath resource that is read while the user settings file does not exist yet, so a first
     * run starts from the shipped defaults.
     */
    private static final String DEFAULT_PROPERTY_PATH = "/beldetia/calculations/ui/nmr/nmr.properties";

    /**
     * Flag indicating whether this component can be invoked.
     */
    private boolean valid = true;

    /**
     * Opened in the system browser by the Help Contents action; a failure to launch it is only
     * printed.
     */
    private final static String HELP_URL = "http://help.example/calculations/nmr.html";

    /**
     * One QuickHelp instance serves both the Help menu entry and the icon item at the right end of
     * the menu bar, so both open the same window.
     */
    private QuickHelp quickHelp = new QuickHelp();

    /**
     * Created on the first PDF export; its accessory updates reportPageSize and
     * keepSettingsInReport, which exportPDF then passes on.
     */
    private JFileChooser pdfFileChooser;

    /**
     * Size of the PDF page when exporting the report.
     */
    private Rectangle reportPageSize = PageSize.A4;

    /**
     * Flag indicating whether report will containt the same view that was present in the moment of export.
     */
    private boolean keepSettingsInReport = false;

    /**
     * Builds a panel, adds its own components and sets the NMR prediction visualizer.
     *
     * @param molecule query molecule
     * @param type     type of Nucleus
     */
    public NMRPrediction(Molecule molecule, Nucleus type) {
        // The view is created before the settings are loaded, so even an invalid instance holds a
        // view.
        nmrView = new NMRResultView();
        // The view receives the result of cloneMoleculeWithDocument rather than the caller's
        // molecule, and the boolean that setMolecule returns decides whether this instance may
        // build a frame.
        valid = nmrView.setMolecule(molecule.cloneMoleculeWithDocument(), type);
        // Settings are shared statically, so only the first valid instance loads them; later
        // instances reuse the same object and see changes made through any other open window.
        if (valid && properties == null) {
            properties = new Properties();
            InputStream in = null;
            try {
                // Once a window close has written the user file, it replaces the bundled defaults
                // on every later load.
                if (!PROPERTY_FILE.exists()) {
                    in = NMRPrediction.class.getResourceAsStream(DEFAULT_PROPERTY_PATH);
                } else {
                    in = new FileInputStream(PROPERTY_FILE);
                }
                // Parses key=value lines into the shared object; the menu builders read keys such
                // as frequency, measurementUnit, renderMode, infoType and referenceInfoType from
                // it.
                properties.load(in);
            } catch (IOException e) {
                // If loading fails, the properties are discarded and this instance becomes
                // invalid, so a later instance retries the load.
                e.printStackTrace();
                properties = null;
                valid = false;
            } finally {
                // in stays null when opening the stream failed, so the close is guarded.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Gets the frame with members.
     *
     * @return frame
     */
    public JFrame getFrame() {
        // Callers must handle null. It is returned whenever the view rejected the molecule or the
        // properties could not be loaded in the constructor.
        if (!valid) {
            return null;
        }
        // The frame is built once and cached; every later call returns the same frame with the
        // same menus.
        if (nmrFrame == null) {
            // The title prefix is C only for Nucleus.C13 and H for every other nucleus, so a
            // carbon prediction is titled CNMR Prediction (BETA).
            nmrFrame = new JFrame((Nucleus.C13.equals(nmrView.getNucleusType()) ? "C" : "H") + "NMR Prediction (BETA)");
            nmrFrame.setSize(1024, 768);
            nmrFrame.setMinimumSize(new Dimension(800, 600));
            nmrFrame.setLayout(new BorderLayout());
            // Building the menu bar is what pushes the stored settings into the view, because each
            // menu builder calls the matching nmrView setter; the view therefore gets its saved
            // state here on the first getFrame call, not in the constructor.
            nmrFrame.setJMenuBar(getMenuBar());

            // getResource resolves a classpath icon to a URL for ImageIcon; every icon in this
            // class is loaded the same way.
            nmrFrame.setIconImage(new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_16.png")).getImage());

            nmrFrame.add(nmrView, BorderLayout.CENTER);

            // Settings are saved only here, when the user closes the window; hiding the frame
            // through the Exit item does not fire windowClosing.
            nmrFrame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    OutputStream out = null;
                    try {
                        // The settings directory may not exist on a first run; mkdirs creates
                        // every missing parent so that FileOutputStream can create the file.
                        File nmrDirectory = DotfileUtil.getDotFile("/calculations/nmr");
                        if (!nmrDirectory.exists()) {
                            nmrDirectory.mkdirs();
                        }
                        out = new FileOutputStream(PROPERTY_FILE);
                        // Writes every key currently held, including values changed by menu
                        // actions during this session, with the given text as a header comment.
                        properties.store(out, "NMR Prediction properties");
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    } finally {
                        // out stays null when the stream could not be opened.
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
        return nmrFrame;
    }

    /**
     * Gets the menu of the panel.
     *
     * @return menu of the panel
     */
    private JMenuBar getMenuBar() {
        // The order of the add calls sets the left-to-right order of the menus in the bar.
        JMenuBar result = new JMenuBar();

        result.add(getFileMenu());
        result.add(getOptionsMenu());
        result.add(getViewMenu());
        result.add(getHelpMenu());
        // JMenuBar lays out its children in a horizontal BoxLayout, so this glue absorbs the free
        // width and pushes the quick-help item to the right edge.
        result.add(Box.createHorizontalGlue());
        AbstractAction quickAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                quickHelp.setVisible(true);
            }
        };
        // These string keys are the values of Action.LARGE_ICON_KEY and Action.SMALL_ICON; a menu
        // item displays the small icon.
        quickAction.putValue("SwingLargeIconKey", new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/help24.png")));
        quickAction.putValue("SmallIcon", new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/help16.png")));
        
        JMenuItem quickItem = new JMenuItem(quickAction);
        // Fixing the minimum and maximum size to the preferred size stops the box layout from
        // stretching the item across the space the glue should take.
        quickItem.setMinimumSize(quickItem.getPreferredSize());
        quickItem.setMaximumSize(quickItem.getPreferredSize());
        quickItem.setActionCommand("ActionText");
        // A non-opaque item does not paint its own background, so it blends into the menu bar.
        quickItem.setOpaque(false);

        result.add(quickItem);

        return result;
    }

    /**
     * Creates help menu.
     *
     * @return help menu
     */
    private JMenu getHelpMenu() {
        JMenu result = new JMenu("Help");

        // Opens the same QuickHelp as the icon item on the menu bar, but is also reachable from
        // the keyboard through the Q mnemonic.
        AbstractAction quickAction = new AbstractAction("Quick Help") {
            public void actionPerformed(ActionEvent e) {
                quickHelp.setVisible(true);
            }
        };

        quickAction.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_Q);
        result.add(quickAction);

        AbstractAction helpAction = new AbstractAction("Help Contents") {
            public void actionPerformed(ActionEvent e) {
                try {
                    // Runs on the event thread; an IOException from the launcher is only printed,
                    // so the user gets no message when the page fails to open.
                    BrowserLauncher.openURL(HELP_URL);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        };

        helpAction.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_H);
        result.add(helpAction);
        return result;
    }

    /**
     * Creates option menu.
     *
     * @return the option menu
     */
    private JMenu getOptionsMenu() {
        JMenu result = new JMenu("Options");
        // The coupling and implicit-hydrogen switches exist only for H1 spectra; for any other
        // nucleus the Options menu holds just the frequency submenu.
        if (Nucleus.H1 == nmrView.getNucleusType()) {
            AbstractAction couplingAction = new AbstractAction("Proton Coupling") {
                public void actionPerformed(ActionEvent e) {
                    // A JCheckBoxMenuItem built from an action flips SELECTED_KEY before it fires,
                    // so getValue already holds the new state; it is stored as the text true or
                    // false and parsed back, which keeps the saved file and the view in step.
                    properties.setProperty("coupling", getValue(AbstractAction.SELECTED_KEY).toString());
                    nmrView.setCoupling(Boolean.parseBoolean(properties.getProperty("coupling")));
                }
            };
            // Boolean.parseBoolean returns false for a missing key or for any text other than true
            // (case ignored), so an absent coupling entry starts with coupling off.
            nmrView.setCoupling(Boolean.parseBoolean(properties.getProperty("coupling")));

            // Seeding SELECTED_KEY makes the check box show the stored state as soon as the item
            // is built.
            couplingAction.putValue(AbstractAction.SELECTED_KEY, Boolean.parseBoolean(properties.getProperty("coupling")));
            couplingAction.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_C);
            couplingAction.putValue("SwingLargeIconKey", new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_couple_24.png")));
            couplingAction.putValue("SmallIcon", new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_couple_16.png")));
            result.add(new JCheckBoxMenuItem(couplingAction));

            AbstractAction implicitHAction = new AbstractAction("Implicit Hydrogen Mode") {
                public void actionPerformed(ActionEvent e) {
                    properties.setProperty("implicitHmode", getValue(AbstractAction.SELECTED_KEY).toString());
                    nmrView.setImplicitHMode(Boolean.parseBoolean(properties.getProperty("implicitHmode")));
                }
            };
            // Uses the same read, apply and seed pattern as coupling, for the implicitHmode key.
            nmrView.setImplicitHMode(Boolean.parseBoolean(properties.getProperty("implicitHmode")));

            implicitHAction.putValue(AbstractAction.SELECTED_KEY, Boolean.parseBoolean(properties.getProperty("implicitHmode")));
            implicitHAction.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_H);
            result.add(new JCheckBoxMenuItem(implicitHAction));
        }
        result.add(getFrequencyMenu());

        return result;
    }

    /**
     * Creates view menu.
     *
     * @return view menu
     */
    private JMenu getViewMenu() {
        JMenu result = new JMenu("View");

        // Like every submenu builder called below, the render menu applies its stored setting to
        // the view as it is built.
        result.add(getRenderMenu());

        AbstractAction integralDisplayAction = new AbstractAction("Integral Curve") {
            public void actionPerformed(ActionEvent e) {
                properties.setProperty("integral", getValue(AbstractAction.SELECTED_KEY).toString());
                nmrView.setIntegralFunctionVisible(Boolean.parseBoolean(properties.getProperty("integral")));
            }
        };
        // Applied at build time so the chart matches the saved integral setting before any click.
        nmrView.setIntegralFunctionVisible(Boolean.parseBoolean(properties.getProperty("integral")));
        integralDisplayAction.putValue(AbstractAction.SELECTED_KEY, Boolean.parseBoolean(properties.getProperty("integral")));
        integralDisplayAction.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_C);
        integralDisplayAction.putValue("SwingLargeIconKey", new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_integral_2_24.png")));
        integralDisplayAction.putValue("SmallIcon", new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_integral_2_16.png")));
        

        result.add(new JCheckBoxMenuItem(integralDisplayAction));

        // getUnitMenu caches its menu, and the Remove Imported Spectrum action depends on getting
        // this same instance back.
        result.add(getUnitMenu());

        result.add(getDisplayInfromationMenu());

        result.add(getReferenceSpectrumMenu());

        AbstractAction selectionMultiplet = new AbstractAction("Select Individual Multiplets") {
            public void actionPerformed(ActionEvent e) {
                // Same toggle, store and apply pattern as the integral item, for the
                // multipletSelection key.
                properties.setProperty("multipletSelection", getValue(AbstractAction.SELECTED_KEY).toString());
                nmrView.setMultipletSelection(Boolean.parseBoolean(properties.getProperty("multipletSelection")));
            }
        };
        nmrView.setMultipletSelection(Boolean.parseBoolean(properties.getProperty("multipletSelection")));

        selectionMultiplet.putValue(AbstractAction.SELECTED_KEY, Boolean.parseBoolean(properties.getProperty("multipletSelection")));
        selectionMultiplet.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_S);
        selectionMultiplet.putValue("SwingLargeIconKey", new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_selection_24.png")));
        selectionMultiplet.putValue("SmallIcon", new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_selection_16.png")));
        result.add(new JCheckBoxMenuItem(selectionMultiplet));

        AbstractAction setColorAction = new AbstractAction("Set Chart Colors") {
            public void actionPerformed(ActionEvent e) {
                // A new picker is built on each click and handed nmrView; the dialog's return
                // value is discarded, so nothing in this method applies a result.
                NMRChartColorPicker picker = new NMRChartColorPicker(nmrView);
                // By the time this action can fire, getFrame returns the cached frame, which
                // becomes the dialog's parent.
                JOptionPane.showInputDialog(getFrame(), picker, "Chart color selector", JOptionPane.INFORMATION_MESSAGE);
            }
        };
        setColorAction.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_O);
        setColorAction.putValue("SwingLargeIconKey", new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/color24.png")));
        setColorAction.putValue("SmallIcon", new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/color16.png")));
        result.add(setColorAction);

        AbstractAction selectionFollowingAction = new AbstractAction("Zoom Follows Selection") {
            public void actionPerformed(ActionEvent e) {
                // Stored under the key following and applied through setHighlightFollowing.
                properties.setProperty("following", getValue(AbstractAction.SELECTED_KEY).toString());
                nmrView.setHighlightFollowing(Boolean.parseBoolean(properties.getProperty("following")));
            }
        };
        nmrView.setHighlightFollowing(Boolean.parseBoolean(properties.getProperty("following")));

        selectionFollowingAction.putValue(AbstractAction.SELECTED_KEY, Boolean.parseBoolean(properties.getProperty("following")));
        selectionFollowingAction.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_Z);
        selectionFollowingAction.putValue("SwingLargeIconKey", new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_zoom_24.png")));
        selectionFollowingAction.putValue("SmallIcon", new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_zoom_16.png")));
        result.add(new JCheckBoxMenuItem(selectionFollowingAction));

        // Unlike most items above, the zoom mode is not stored in the settings.
        result.add(getZoomTypeMenu());

        AbstractAction zoomInAction = new AbstractAction("Zoom In") {
            public void actionPerformed(ActionEvent e) {
                // Zoom in, zoom out and reset act on the view directly and are not stored in the
                // settings.
                nmrView.zoomIn();
            }
        };
        zoomInAction.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_I);
        zoomInAction.putValue("SwingLargeIconKey", new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/zoom-in24.png")));
        zoomInAction.putValue("SmallIcon", new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/zoom-in16.png")));
        result.add(zoomInAction);

        AbstractAction zoomOutAction = new AbstractAction("Zoom Out") {
            public void actionPerformed(ActionEvent e) {
                nmrView.zoomOut();
            }
        };
        zoomOutAction.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_O);
        zoomOutAction.putValue("SwingLargeIconKey", new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/zoom-out24.png")));
        zoomOutAction.putValue("SmallIcon", new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/zoom-out16.png")));
        result.add(zoomOutAction);

        AbstractAction resetZoomAction = new AbstractAction("Reset Zoom") {
            public void actionPerformed(ActionEvent e) {
                nmrView.resetZoom();
            }
        };
        resetZoomAction.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_R);
        resetZoomAction.putValue("SwingLargeIconKey", new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/zoom-all24.png")));
        resetZoomAction.putValue("SmallIcon", new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/zoom-all16.png")));
        result.add(resetZoomAction);

        return result;
    }

    /**
     * Creates frequency menu.
     *
     * @return frequency menu
     */
    private JMenu getFrequencyMenu() {
        // The frequency list comes from NMRSpectrum; one radio item is created per entry, in array
        // order.
        final double[] freqs = NMRSpectrum.getMeaningfulFrequencies();

        JMenu result = new JMenu("NMR Prediction Frequency");
        result.setIcon(new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_hz_16.png")));
        // The button group keeps at most one frequency selected.
        final ButtonGroup itemGroup = new ButtonGroup();
        for (int i = 0; i < freqs.length; i++) {
            // Copied into a final local so the anonymous listener can index freqs for its own
            // entry.
            final int index = i;
            // The label uses the double's string form, so 400.0 is shown as 400.0 MHz.
            final JRadioButtonMenuItem item = new JRadioButtonMenuItem(freqs[i] + " MHz");
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    item.setSelected(true);
                    // Double.toString followed by Double.valueOf round-trips exactly, so a saved
                    // 400.0 is read back as the same double and matches its item on the next
                    // build.
                    properties.setProperty("frequency", Double.toString(freqs[index]));
                    nmrView.setFrequency(Double.valueOf(properties.getProperty("frequency")));
                }
            });
            result.add(item);
            itemGroup.add(item);
            // The frequency key must be present, because Double.valueOf rejects a null string.
            // Double.equals compares exact values, so a stored 400.0 selects the 400.0 entry,
            // while a value not in freqs selects no item and leaves the view's frequency unset by
            // this menu.
            if (Double.valueOf(properties.getProperty("frequency")).equals(freqs[i])) {
                item.setSelected(true);
                nmrView.setFrequency(Double.valueOf(properties.getProperty("frequency")));
            }
        }
        return result;
    }

    /**
     * Gets the unit menu.
     *
     * @return unit menu
     */
    private JMenu getUnitMenu() {
        // Built once and cached, so the menu shown under View and the one re-enabled by the File
        // menu's remove action are the same object.
        if (unitMenu == null) {
            unitMenu = new JMenu("Measurement Unit");
            final ButtonGroup itemGroup = new ButtonGroup();

            AbstractAction hzAction = new AbstractAction("Hz") {
                public void actionPerformed(ActionEvent e) {
                    // Stores the enum constant's name, which Unit.valueOf reads back on the next
                    // start.
                    properties.setProperty("measurementUnit", Unit.Hz.toString());
                    nmrView.setMeasurementUnit(Unit.Hz);
                    // Any imported reference spectrum is switched to the same unit as the
                    // prediction.
                    if (nmrView.getReferenceSpectrum() != null) {
                        nmrView.getReferenceSpectrum().setUnit(Unit.Hz);
                    }
                }
            };
            // Unit.valueOf requires the stored text to equal a constant name exactly, such as Hz
            // or ppm; any other value, or a missing one, throws and the menu is not built.
            hzAction.putValue(AbstractAction.SELECTED_KEY, Unit.valueOf(properties.getProperty("measurementUnit")) == Unit.Hz);
            hzAction.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_H);
            final JRadioButtonMenuItem hz = new JRadioButtonMenuItem(hzAction);
            AbstractAction ppmAction = new AbstractAction("ppm") {
                public void actionPerformed(ActionEvent e) {
                    properties.setProperty("measurementUnit", Unit.ppm.toString());
                    nmrView.setMeasurementUnit(Unit.ppm);
                    if (nmrView.getReferenceSpectrum() != null) {
                        nmrView.getReferenceSpectrum().setUnit(Unit.ppm);
                    }
                }
            };
            ppmAction.putValue(AbstractAction.SELECTED_KEY, Unit.valueOf(properties.getProperty("measurementUnit")) == Unit.ppm);
            ppmAction.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_P);
            final JRadioButtonMenuItem ppm = new JRadioButtonMenuItem(ppmAction);

            // The group allows only one unit to be selected; clicking an item fires its action,
            // which updates the property, the view and any reference spectrum.
            itemGroup.add(hz);
            itemGroup.add(ppm);
            unitMenu.add(hz);
            unitMenu.add(ppm);

            // Applied after the items exist, so the view starts in the stored unit; an imported
            // reference spectrum is not touched at this point.
            nmrView.setMeasurementUnit(Unit.valueOf(properties.getProperty("measurementUnit")));
        }
        return unitMenu;
    }

    /**
     * Menu for setting rendering property of the spectrum graph.
     *
     * @return rendering menu item
     */
    private JMenu getRenderMenu() {
        JMenu result = new JMenu("Spectrum Display");
        final ButtonGroup itemGroup = new ButtonGroup();
        // Realistic Spectrum maps to ValueType.LINE and Line Spectrum to ValueType.LINEPEAKS; the
        // renderMode key stores the chosen constant's name.
        AbstractAction realAction = new AbstractAction("Realistic Spectrum") {
            public void actionPerformed(ActionEvent e) {
                // Here the view is updated before the property is stored; both receive the same
                // constant, so the order has no effect.
                nmrView.setRenderMode(ValueType.LINE);
                properties.setProperty("renderMode", ValueType.LINE.toString());
            }
        };
        // ValueType.valueOf requires renderMode to hold an exact constant name, otherwise it
        // throws.
        realAction.putValue(AbstractAction.SELECTED_KEY, ValueType.valueOf(properties.getProperty("renderMode")) == ValueType.LINE);
        realAction.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_R);
        realAction.putValue("SwingLargeIconKey", new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_realistic_24_2.png")));
        realAction.putValue("SmallIcon", new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_realistic_16_2.png")));
        JRadioButtonMenuItem real = new JRadioButtonMenuItem(realAction);
        AbstractAction peaksAction = new AbstractAction("Line Spectrum") {
            public void actionPerformed(ActionEvent e) {
                nmrView.setRenderMode(ValueType.LINEPEAKS);
                properties.setProperty("renderMode", ValueType.LINEPEAKS.toString());
            }
        };
        peaksAction.putValue(AbstractAction.SELECTED_KEY, ValueType.valueOf(properties.getProperty("renderMode")) == ValueType.LINEPEAKS);
        peaksAction.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_L);
        peaksAction.putValue("SwingLargeIconKey", new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_realistic_24_1.png")));
        peaksAction.putValue("SmallIcon", new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_realistic_16_1.png")));
        JRadioButtonMenuItem peaks = new JRadioButtonMenuItem(peaksAction);
        result.add(real);
        result.add(peaks);
        itemGroup.add(real);
        itemGroup.add(peaks);

        // Applies the stored mode to the view at build time; the radio buttons above were seeded
        // from the same value.
        nmrView.setRenderMode(ValueType.valueOf(properties.getProperty("renderMode")));

        return result;
    }

    /**
     * Creates a menu for the panel.
     *
     * @return the created menu
     */
    private JMenu getFileMenu() {
        JMenu result = new JMenu("File");

        // Each File action hands off to a private method that runs the chooser dialog and the
        // checks.
        AbstractAction export = new AbstractAction("Export to Molfile") {
            public void actionPerformed(ActionEvent e) {
                exportMolecule();
            }
        };
        export.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_E);
        export.putValue("SwingLargeIconKey", new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/save24.png")));
        export.putValue("SmallIcon", new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/save16.png")));        
        result.add(export);        

        AbstractAction exportJCAMP = new AbstractAction("Export to JCAMP-DX") {
            public void actionPerformed(ActionEvent e) {
                exportSpectrum();
            }
        };
        exportJCAMP.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_P);
        exportJCAMP.putValue("SwingLargeIconKey", new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/save24.png")));
        exportJCAMP.putValue("SmallIcon", new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/save16.png")));
        result.add(exportJCAMP);

        AbstractAction importJCAMP = new AbstractAction("Import from JCAMP-DX") {
            public void actionPerformed(ActionEvent e) {
                importSpectrum();
            }
        };
        importJCAMP.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_I);
        importJCAMP.putValue("SwingLargeIconKey", new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/open24.png")));
        importJCAMP.putValue("SmallIcon", new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/open16.png")));
        result.add(importJCAMP);
        AbstractAction clear = new AbstractAction("Remove Imported Spectrum") {
            public void actionPerformed(ActionEvent e) {
                // Because getUnitMenu returns the same instance on every call, this re-enables the
                // unit menu that is actually shown under View.
                nmrView.removeReferenceSpectrum();
                getUnitMenu().setEnabled(true);
            }
        };
        clear.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_R);
        clear.putValue("SwingLargeIconKey", new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_delete_24.png")));
        clear.putValue("SmallIcon", new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_delete_16.png")));
        result.add(clear);

        AbstractAction exportDefaultPDF = new AbstractAction("Export Prediction to PDF") {
            public void actionPerformed(ActionEvent e) {
                exportPDF();
            }
        };
        exportDefaultPDF.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_D);
        exportDefaultPDF.putValue("SwingLargeIconKey", new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/save24.png")));
        exportDefaultPDF.putValue("SmallIcon", new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/save16.png")));
        result.add(exportDefaultPDF);

        result.add(getCopyMenu());

        AbstractAction exit = new AbstractAction("Exit") {
            public void actionPerformed(ActionEvent e) {
                // Hides the frame without disposing of it, so a later getFrame returns the same
                // window with its state intact.
                nmrFrame.setVisible(false);
            }
        };
        exit.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_X);
        exit.putValue("SwingLargeIconKey", new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_close_app_16.png")));
        exit.putValue("SmallIcon", new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_close_app_16.png")));
        result.add(exit);

        return result;
    }

    /**
     * Import a spectrum by using a JChooser.
     */
    private void importSpectrum() {
        // The spectrum chooser is shared with export, so its title is reset on every use.
        getSpectrumFileChooser().setDialogTitle("Import spectrum");
        int result = getSpectrumFileChooser().showOpenDialog(nmrFrame);
        if (result == JFileChooser.APPROVE_OPTION) {
            File target = getSpectrumFileChooser().getSelectedFile();
            // A chooser can approve a typed name for a file that does not exist, so existence is
            // checked before the path is handed to the view.
            if (!target.exists()) {
                JOptionPane.showMessageDialog(nmrFrame, "The target file dose not exist!", "Warning", JOptionPane.WARNING_MESSAGE);
            } else {
                // Reading and parsing the JCAMP file happen inside the view's importJCAMP.
                nmrView.importJCAMP(target.getAbsolutePath());
            }
        }
    }

    /**
     * Exports the molecule with predicted shifts.
     */
    private void exportMolecule() {
        // Uses the lazily built molecule chooser, whose filters come from createSaveFileFilters.
        getMoleculeFileChooser().setDialogTitle("Export molecule and spectrum data");
        int result = getMoleculeFileChooser().showSaveDialog(nmrFrame);
        if (result == JFileChooser.APPROVE_OPTION) {
            FileFilter filter = getMoleculeFileChooser().getFileFilter();
            // Only a MolFileFilter supplies an extension; with any other filter selected, an
            // approved dialog does nothing.
            if (filter instanceof MolFileFilter) {
                MolFileFilter mfilter = (MolFileFilter) filter;
                String fileName = getMoleculeFileChooser().getSelectedFile().getAbsolutePath();
                // Example: a chosen name spec with extension mrv becomes spec.mrv, while a name
                // that already contains .mrv, such as spec.mrv.old, is kept as typed.
                String ext = mfilter.getExtension();
                File file;
                // lastIndexOf searches the whole absolute path, so a directory name containing the
                // dot and extension also prevents the extension from being appended.
                if (fileName.lastIndexOf("." + ext) == -1) {
                    file = new File(fileName + "." + ext);
                } else {
                    file = getMoleculeFileChooser().getSelectedFile();
                }
                boolean save = true;
                if (file.exists()) {
                    // Any answer other than Yes, including closing the dialog, cancels the save.
                    int action = JOptionPane.showConfirmDialog(nmrFrame, "The target file exists already! Do you want to override?", "Warning", JOptionPane.YES_NO_OPTION);
                    if (action != JOptionPane.YES_OPTION) {
                        save = false;
                    }
                }
                if (save) {
                    // Writes the file in the chosen format; the third argument is passed through
                    // to the view unchanged.
                    nmrView.export(file.getAbsolutePath(), ext, "NMR Spectrum");
                }
            }
        }
    }

    /**
     * Save the spectrum data to selected file.
     */
    private void exportSpectrum() {
        getSpectrumFileChooser().setDialogTitle("Export spectrum");
        int result = getSpectrumFileChooser().showSaveDialog(nmrFrame);
        if (result == JFileChooser.APPROVE_OPTION) {
            String path = getSpectrumFileChooser().getSelectedFile().getAbsolutePath();
            // Appends .jdx unless the path already ends with it; the check is case-sensitive, so
            // spec becomes spec.jdx and spec.JDX becomes spec.JDX.jdx.
            if (!path.endsWith(".jdx")) {
                path = path + ".jdx";
            }
            File target = new File(path);
            boolean save = true;
            // Same overwrite confirmation as the molecule export: No or a closed dialog leaves the
            // existing file alone.
            if (target.exists()) {
                int action = JOptionPane.showConfirmDialog(nmrFrame, "The target file exists already! Do you want to override?", "Warning", JOptionPane.YES_NO_OPTION);
                if (action != JOptionPane.YES_OPTION) {
                    save = false;
                }
            }
            if (save) {
                nmrView.exportJCAMP(target.getAbsolutePath());
            }
        }
    }

    /**
     * Creates a pdf file of the component.
     */

    private void exportPDF() {
        getPDFFileChooser().setDialogTitle("Export prediction");
        int result = getPDFFileChooser().showSaveDialog(nmrFrame);
        if (result == JFileChooser.APPROVE_OPTION) {
            String path = getPDFFileChooser().getSelectedFile().getAbsolutePath();
            // Same extension rule as the JCAMP export: report becomes report.pdf.
            if (!path.endsWith(".pdf")) {
                path = path + ".pdf";
            }
            File target = new File(path);
            boolean save = true;
            if (target.exists()) {
                int action = JOptionPane.showConfirmDialog(nmrFrame, "The target file exists already! Do you want to override?", "Warning", JOptionPane.YES_NO_OPTION);
                if (action != JOptionPane.YES_OPTION) {
                    save = false;
                }
            }
            if (save) {
                // The page size and keep-view flag come from the chooser accessory; until it
                // fires, A4 and false are used.
                nmrView.exportPDF(target.getAbsolutePath(), reportPageSize, keepSettingsInReport);
            }
        }
    }

    /**
     * Gets the file chooser.
     *
     * @return filechooser
     */
    private JFileChooser getMoleculeFileChooser() {
        // Built once, so the last chosen filter and directory carry over between exports.
        if (fileChooser == null) {
            fileChooser = new JFileChooser();
            FileFilter[] filters = createSaveFileFilters();
            FileFilter mrvFilter = null;
            for (FileFilter filter : filters) {
                fileChooser.addChoosableFileFilter(filter);
                // The loop keeps the last filter, in sorted order, whose description contains mrv,
                // and makes it the default selection.
                if (filter.getDescription().contains("mrv")) {
                    mrvFilter = filter;
                }
            }
            fileChooser.setFileFilter(mrvFilter);
        }
        return fileChooser;
    }

    /**
     * Gets the spectrum file chooser.
     *
     * @return spectrum file chooser
     */
    private JFileChooser getSpectrumFileChooser() {
        if (spectrumFileChooser == null) {
            spectrumFileChooser = new JFileChooser();
            // The filter lets directories through for navigation and otherwise accepts only names
            // ending in .jdx, case-sensitively.
            spectrumFileChooser.setFileFilter(new FileFilter() {
                /**
                 * Gets the description of file filter.
                 *
                 * @return description of filter
                 */
                public String getDescription() {
                    return "JCAMP-DX spectrum files (*.jdx)";
                }

                /**
                 * Checks the file accept ability.
                 *
                 * @param f file to check
                 * @return true if the file can be loaded, false if not
                 */
                public boolean accept(File f) {
                    // Directories must pass the filter, or the user could not navigate into
                    // folders.
                    if (f.isDirectory()) {
                        return true;
                    }
                    String filename = f.getName();
                    return filename.endsWith(".jdx");
                }
            });
        }
        return spectrumFileChooser;
    }

    /**
     * Gets the pdf filechooser.
     *
     * @return pdf file choos if does not exist creates a new
     */
    private JFileChooser getPDFFileChooser() {
        if (pdfFileChooser == null) {
            pdfFileChooser = new JFileChooser();
            // Same directory-plus-extension rule as the spectrum filter, applied to .pdf.
            pdfFileChooser.setFileFilter(new FileFilter() {
                /**
                 * Gets the description of file filter.
                 *
                 * @return description of filter
                 */
                public String getDescription() {
                    return "Portable Document Format files (*.pdf)";
                }

                /**
                 * Checks the file accept ability.
                 *
                 * @param f file to check
                 * @return true if the file can be loaded, false if not
                 */
                public boolean accept(File f) {
                    if (f.isDirectory()) {
                        return true;
                    }
                    String filename = f.getName();
                    return filename.endsWith(".pdf");
                }
            });


            // The accessory sits beside the file list and reports the page size and the keep-view
            // choice through property change events.
            ReportPageFormatAccessory rpfa = new ReportPageFormatAccessory(pdfFileChooser);
            pdfFileChooser.setAccessory(rpfa);

            // The listener copies each change into the fields that exportPDF reads, so the last
            // choice holds for later exports from this window but is never written to the settings
            // file.
            rpfa.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    // Register size of the page
                    if (evt.getPropertyName().equals(ReportPageFormatAccessory.PROPERTY_KEY_PAGE_SIZE)) {
                        // The event's new value is cast to ReportPageFormatAccessory.PageInfo, and
                        // its getSize result becomes the PDF page rectangle.
                        reportPageSize = ((ReportPageFormatAccessory.PageInfo) evt.getNewValue()).getSize();
                    }
                    // Register flag
                    if (evt.getPropertyName().equals(ReportPageFormatAccessory.PROPERTY_KEY_KEEP_VIEW)) {
                        // The event's Boolean becomes the flag that exportPDF passes to the view.
                        keepSettingsInReport = ((Boolean) evt.getNewValue()).booleanValue();
                    }
                }
            });
        }

        return pdfFileChooser;
    }

    /**
     * Gets the zoom type selector menu.
     *
     * @return menu item
     */
    private JMenu getZoomTypeMenu() {
        // Each new zoom menu starts on X-Axis, and the view's zoom type is changed only when one
        // of these actions fires.
        JMenu result = new JMenu("Zoom Mode");
        final ButtonGroup itemGroup = new ButtonGroup();
        AbstractAction domainAction = new AbstractAction("X-Axis") {
            public void actionPerformed(ActionEvent e) {
                nmrView.setZoomType(ZoomType.DOMAIN);
            }
        };
        // Only marks the item as selected; setZoomType is called from the actions alone.
        domainAction.putValue(AbstractAction.SELECTED_KEY, true);
        domainAction.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_X);
        final JRadioButtonMenuItem domainItem = new JRadioButtonMenuItem(domainAction);
        AbstractAction bothAction = new AbstractAction("Both Axes") {
            public void actionPerformed(ActionEvent e) {
                nmrView.setZoomType(ZoomType.BOTH);
            }
        };
        bothAction.putValue(AbstractAction.SELECTED_KEY, false);
        bothAction.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_B);
        final JRadioButtonMenuItem bothItem = new JRadioButtonMenuItem(bothAction);

        result.add(domainItem);
        result.add(bothItem);
        itemGroup.add(domainItem);
        itemGroup.add(bothItem);
        return result;
    }

    /**
     * Gets the menu for setting spectrum displaying informations.
     *
     * @return item for setting spectrum informations
     */
    private JMenu getDisplayInfromationMenu() {
        // The infoType key must hold an InformationType constant name; the view is set from it
        // first, then the radio items are seeded from the same value.
        NMRChartComponent.InformationType current = NMRChartComponent.InformationType.valueOf(properties.getProperty("infoType"));
        nmrView.setInformationType(current);
        JMenu result = new JMenu("Spectrum Labels");
        final ButtonGroup itemGroup = new ButtonGroup();
        AbstractAction numberDisplayAction = new AbstractAction("Atom Numbers") {
            public void actionPerformed(ActionEvent e) {
                properties.setProperty("infoType", NMRChartComponent.InformationType.ATOM_NUMBER.toString());
                nmrView.setInformationType(NMRChartComponent.InformationType.ATOM_NUMBER);
            }
        };
        // One of the three items starts selected when infoType is ATOM_NUMBER, SHIFT or NONE; any
        // other constant leaves all three unselected.
        numberDisplayAction.putValue(AbstractAction.SELECTED_KEY, current == NMRChartComponent.InformationType.ATOM_NUMBER);
        numberDisplayAction.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_A);
        AbstractAction displayShiftAction = new AbstractAction("Chemical Shifts") {
            public void actionPerformed(ActionEvent e) {
                properties.setProperty("infoType", NMRChartComponent.InformationType.SHIFT.toString());
                nmrView.setInformationType(NMRChartComponent.InformationType.SHIFT);
            }
        };
        displayShiftAction.putValue(AbstractAction.SELECTED_KEY, current == NMRChartComponent.InformationType.SHIFT);
        displayShiftAction.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_S);

        AbstractAction noneAction = new AbstractAction("None") {
            public void actionPerformed(ActionEvent e) {
                properties.setProperty("infoType", NMRChartComponent.InformationType.NONE.toString());
                nmrView.setInformationType(NMRChartComponent.InformationType.NONE);
            }
        };
        noneAction.putValue(AbstractAction.SELECTED_KEY, current == NMRChartComponent.InformationType.NONE);
        noneAction.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_M);

        final JRadioButtonMenuItem numberItem = new JRadioButtonMenuItem(numberDisplayAction);
        final JRadioButtonMenuItem shiftItem = new JRadioButtonMenuItem(displayShiftAction);
        final JRadioButtonMenuItem noneItem = new JRadioButtonMenuItem(noneAction);

        result.add(numberItem);
        result.add(shiftItem);
        result.add(noneItem);
        itemGroup.add(numberItem);
        itemGroup.add(shiftItem);
        itemGroup.add(noneItem);
        return result;
    }

    /**
     * Creates  menu for selecting displaying mode for reference spectrum.
     *
     * @return menu for reference spectrum
     */
    private JMenu getReferenceSpectrumMenu() {
        // Same pattern for the referenceInfoType key, whose value is passed to
        // setReferenceInformationType.
        NMRChartComponent.InformationType current = NMRChartComponent.InformationType.valueOf(properties.getProperty("referenceInfoType"));
        nmrView.setReferenceInformationType(current);
        JMenu result = new JMenu("Reference Spectrum");
        final ButtonGroup itemGroup = new ButtonGroup();
        AbstractAction shiftAction = new AbstractAction("Display Shifts") {
            public void actionPerformed(ActionEvent e) {
                properties.setProperty("referenceInfoType", NMRChartComponent.InformationType.REFERENCE_MAXIMUMS.toString());
                nmrView.setReferenceInformationType(NMRChartComponent.InformationType.REFERENCE_MAXIMUMS);
            }
        };
        // Only REFERENCE_MAXIMUMS and NONE have items; any other stored constant is still applied
        // to the view but leaves both items unselected.
        shiftAction.putValue(AbstractAction.SELECTED_KEY, current == NMRChartComponent.InformationType.REFERENCE_MAXIMUMS);
        shiftAction.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_S);

        AbstractAction noneAction = new AbstractAction("None") {
            public void actionPerformed(ActionEvent e) {
                properties.setProperty("referenceInfoType", NMRChartComponent.InformationType.NONE.toString());
                nmrView.setReferenceInformationType(NMRChartComponent.InformationType.NONE);
            }
        };
        noneAction.putValue(AbstractAction.SELECTED_KEY, current == NMRChartComponent.InformationType.NONE);
        noneAction.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_M);

        final JRadioButtonMenuItem shiftItem = new JRadioButtonMenuItem(shiftAction);
        final JRadioButtonMenuItem noneItem = new JRadioButtonMenuItem(noneAction);
        result.add(shiftItem);
        result.add(noneItem);
        itemGroup.add(shiftItem);
        itemGroup.add(noneItem);
        return result;
    }

    /**
     * Creates the list of file filters for saving.
     *
     * @return array of filters
     */
    public static final FileFilter[] createSaveFileFilters() {
        // Each format returned here becomes a MolFileFilter, and that filter's extension is what
        // exportMolecule appends.
        MFileFormat[] formats = MFileFormatUtil.findFormats(null, 1L, 385L);
        List<FileFilter> filters = new ArrayList<FileFilter>(formats.length);
        for (int i = 0; i < formats.length; i++) {
            filters.add(new MolFileFilter(formats[i]));
        }
        // String.compareTo orders by UTF-16 code units, so descriptions starting with uppercase
        // letters sort before lowercase ones.
        Collections.sort(filters, new Comparator<FileFilter>() {
            public int compare(FileFilter o1, FileFilter o2) {
                return o1.getDescription().compareTo(o2.getDescription());
            }
        });

        // Public and static, so it needs no instance; each call builds a new array.
        return filters.toArray(new FileFilter[filters.size()]);
    }

    /**
     * Gets the menu for copy to clipboard.
     *
     * @return copy menu
     */
    private JMenu getCopyMenu() {
        // Each entry asks the view to copy one of its parts, identified by a ComponentType
        // constant.
        JMenu result = new JMenu("Copy to Clipboard");
        AbstractAction spectrumAction = new AbstractAction("Spectrum Display") {
            public void actionPerformed(ActionEvent e) {
                nmrView.copyToClipBoard(NMRResultView.ComponentType.SPECTRUM);
            }
        };
        spectrumAction.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_S);
        AbstractAction moleculeAction = new AbstractAction("Molecule") {
            public void actionPerformed(ActionEvent e) {
                nmrView.copyToClipBoard(NMRResultView.ComponentType.MOLECULE);
            }
        };
        moleculeAction.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_M);
        AbstractAction couplingAction = new AbstractAction("Coupling Table") {
            public void actionPerformed(ActionEvent e) {
                nmrView.copyToClipBoard(NMRResultView.ComponentType.COUPLINGINFO);
            }
        };
        couplingAction.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_C);
        AbstractAction atomAction = new AbstractAction("Atom Table") {
            public void actionPerformed(ActionEvent e) {
                nmrView.copyToClipBoard(NMRResultView.ComponentType.ATOMINFO);
            }
        };
        atomAction.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_A);
        AbstractAction multipletAction = new AbstractAction("Multiplet Table") {
            public void actionPerformed(ActionEvent e) {
                nmrView.copyToClipBoard(NMRResultView.ComponentType.MULTIPLET);
            }
        };
        multipletAction.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_U);
        AbstractAction guideAction = new AbstractAction("Spectrum Preview") {
            public void actionPerformed(ActionEvent e) {
                nmrView.copyToClipBoard(NMRResultView.ComponentType.GUIDE);
            }
        };
        guideAction.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_G);

        // Items are added in this order rather than in creation order: spectrum, preview,
        // molecule, then the multiplet, atom and coupling tables.
        result.add(new JMenuItem(spectrumAction));
        result.add(new JMenuItem(guideAction));
        result.add(new JMenuItem(moleculeAction));
        result.add(new JMenuItem(multipletAction));
        result.add(new JMenuItem(atomAction));
        result.add(new JMenuItem(couplingAction));
        return result;
    }

}
