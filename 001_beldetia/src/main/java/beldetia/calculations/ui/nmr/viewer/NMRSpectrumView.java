/*
 * Displays a measured NMR spectrum in a Swing window with two linked chart components: a small
 * guide chart at the top and a larger zoomable chart below it. setSpectrum builds a separate chart
 * for each component from the same spectrum. It adds axis names and optional local-maximum markers
 * to the zoomable chart only, then fills the status bar from the spectrum's metadata.
 * Property-change listeners on the two components copy domain and range changes across, so zooming
 * one keeps the other aligned. The menus import a file, switch units, toggle the markers and drive
 * the zoom. getFrame must run before setSpectrum, because the View menu that setSpectrum enables
 * is only created while the frame is built.
 */
package beldetia.calculations.ui.nmr.viewer;

import beldetia.calculations.nmr.MeasuredNMRSpectrum;
import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculations.ui.nmr.NMRPrediction;
import beldetia.calculations.ui.nmr.SpectrumUtility;
import beldetia.calculations.ui.nmr.TextStatusBar;
import beldetia.chart.dataset.DataSet;
import beldetia.chart.dataset.DataSource;
import beldetia.chart.dataset.DataSourceFactory;
import beldetia.chart.dataset.Interval;
import beldetia.chart.gui.GuidelineChartComponent;
import beldetia.chart.gui.GuidelineChartComponent.ZoomType;
import beldetia.chart.gui.ZoomableChartComponent;
import beldetia.chart.model.Chart;
import beldetia.chart.model.ChartEntry;
import beldetia.edu.stanford.ejalbert.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.filechooser.FileFilter;

/**
 *
 * A simple spectrum viewer class for NMRSpectrum objects.
 *
 */
public class NMRSpectrumView {

  //main frame of the window
  private JFrame mainFrame;

  //chart component with the entire spectrum
  private GuidelineChartComponent guide;

  //chart component with the recent zoom
  private ZoomableChartComponent zoomed;

  //mode of the zoom (domain/both)
  private ZoomType zoomType = ZoomType.DOMAIN;

  //filechooser to select a spectrum file
  private JFileChooser spectrumFileChooser;

  //spectrum to draw
  private MeasuredNMRSpectrum base;

  //menubar on the top of the frame
  private JMenuBar menuBar;

  //view menu/submenu
  private JMenu viewMenu;
  /**
   * Built once by getUnitMenu and reused, so the radio items and the two unit actions below stay
   * tied to one menu.
   */
  private JMenu unitMenu;

  //status bar at the bottom of the frame
  private TextStatusBar statusBar;

  //url of the help
  private static final String HELP_URL = //$NON-NLS-1$
    "http://www.nmrviewer.example/help/calculations/nmrview.html"; //$NON-NLS-1$

  /**
   * Read each time setSpectrum builds the charts; the View menu check box flips it and rebuilds,
   * so the markers appear or vanish at once.
   */
  private boolean displayMaxPlaces = true;

  /**
   * Kept as fields so setUnit can move the radio selection when the unit changes in code, not only
   * through a click.
   */
  private Action hzAction;
  private Action ppmAction;


  /**
   * Constructs a new NMR spectrum viewer
   */
  public NMRSpectrumView() {
    // One border instance is shared by both components.
    Border border = BorderFactory.createBevelBorder(BevelBorder.LOWERED);
    // The zoomed component is created before the guide, because the guide's listener reads the
    // zoomed field directly rather than through getZoomed.
    getZoomed().setBorder(border);
    getGuide().setBorder(border);
  }

  
  /**
   * Sets a MeasuredNMRSpectrum object on the view.
   */
  public void setSpectrum(MeasuredNMRSpectrum spectrum) {

    // Stored first because the status-bar code below, the mouse listener and the menu actions all
    // read base rather than the argument.
    base = spectrum;

    // Two separate charts are built from the same data so that the axis names and marker overlay
    // added to chart2 do not show up in the guide.
    Chart chart1 = this.createChart(spectrum);
    Chart chart2 = this.createChart(spectrum);

    // set the name of the axes
    if (spectrum.getXLabel() == null) {
      chart2.setAxisXName("Frequency (" + spectrum.getUnit().toString() + ")");
    } else {
      chart2.setAxisXName(spectrum.getXLabel());
    }
    if (spectrum.getYLabel() == null) {
      chart2.setAxisYName("Intensity");
    } else {
      chart2.setAxisYName(spectrum.getYLabel());
    }

    // Markers are drawn only when the toggle is on and the spectrum reports at least one maximum;
    // a null or empty array skips the overlay.
    if (this.displayMaxPlaces &&
      spectrum.getLocalMaximumPlaces() != null &&
      spectrum.getLocalMaximumPlaces().length != 0) {
      chart2.add(SpectrumUtility.createLocalMaxChart(spectrum));
    }
    
    getZoomed().setChart(chart2);
    getGuide().setChart(chart1);

    // Menu actions that read base stay unreachable until this point, since getFrame disables the
    // View menu. This line throws if getFrame has not built the menu yet.
    viewMenu.setEnabled(true);

    // Status slots are used as 0 nucleus, 1 frequency, 2 owner, 3 file name and 4 cursor position.
    // A slot is cleared when its value is missing.
    if (base.getNucleus() != null) {
      getStatusBar().setComponentAt(0, "Nucleus: " + base.getNucleus().toString());
    } else {
      getStatusBar().setComponentAt(0, "");
    }
    
    // A frequency of 0.0 is treated as unknown, and status slot 1 is cleared for it.
    if (!Double.valueOf(base.getFrequency()).equals(0.0)) {
      // Double.equals compares bit patterns, so only positive 0.0 counts as unknown; a value of
      // -0.0 would still be shown.
      getStatusBar().setComponentAt(1, "Frequency: " + SpectrumUtility.FORMATTER.format(base.getFrequency()));
    } else {
      getStatusBar().setComponentAt(1, "");
    }
    
    if (base.getOwner() != null) {
      getStatusBar().setComponentAt(2, "Owner: " + base.getOwner());
    } else {
      getStatusBar().setComponentAt(2, "");
    }

    // Both components are repainted after every rebuild, including the unit switch and marker
    // toggle that call back into this method.
    getZoomed().repaint();
    getGuide().repaint();
  }
  
  
  /**
   * Creates a chart from the MeasuredNMRSpectrum object.
   */
  private Chart createChart(MeasuredNMRSpectrum spectrum) {
    // Builds a line-type data source from the spectrum's X and Y arrays, in whatever unit the
    // spectrum currently holds. Calling it again after a unit change therefore picks up the
    // converted values.
    Chart chart = new Chart();
    DataSource source = DataSourceFactory.createSource(
      spectrum.getXValues(),
      spectrum.getYValues(),
      DataSet.ValueType.LINE);
    chart.add(new ChartEntry(source, false, Color.black));
    return chart;
  }


  /**
   * Creates the recent spectrum chart component
   */
  private ZoomableChartComponent getZoomed() {
    // Created lazily on first use. The zoomType field only sets the starting type here; later
    // changes go through setZoomType.
    if (zoomed == null) {
      zoomed = new ZoomableChartComponent();
      zoomed.setType(zoomType);
      zoomed.setMinimumDomain(0.01);
      zoomed.setMinimumRange(0.01);
      //spectrum values must be printed in reverse
      zoomed.getTransformer().setReverseDomain(true);
      zoomed.getOptions().setGridlineColor(new Color(220, 220, 220));
      // A domain event from the zoomed chart keeps the guide's current range, and a range event
      // keeps its current domain. Only the changed axis moves on the guide.
      zoomed.getPropertyChangeSupport().addPropertyChangeListener(
        new PropertyChangeListener() {
          public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("domain")) { //$NON-NLS-1$
              getGuide().setArea((Interval)evt.getNewValue(),getGuide().getRange());
            }
            if (evt.getPropertyName().equals("range")) { //$NON-NLS-1$
              getGuide().setArea(getGuide().getDomain(),(Interval)evt.getNewValue());
            }
          }
        });
      zoomed.addMouseMotionListener(new MouseMotionAdapter() {
          @Override
          public void mouseMoved(MouseEvent event) {
            // Skipped while the chart options are not valid, so moving the mouse over an empty
            // chart leaves status slot 4 unchanged.
            if (zoomed.getOptions().isValid()) {
              StringBuilder builder = new StringBuilder("X = "); //$NON-NLS-1$
              builder.append(SpectrumUtility.FORMATTER.format(
                zoomed.getTransformer().getDomainElement(event.getPoint().x)));
              builder.append(" "); //$NON-NLS-1$
              builder.append(base.getUnit().toString());
              builder.append("; Y = "); //$NON-NLS-1$
              builder.append(SpectrumUtility.FORMATTER.format(
                zoomed.getTransformer().getRangeElement(event.getPoint().y)));
              getStatusBar().setComponentAt(4, builder.toString());
            }
          }
        });
    }
    return zoomed;
  }


  /**
   * Creates the guideline chart component with the whole spectrum.
   */
  private GuidelineChartComponent getGuide() {
    // Set up like the zoomed component, so both read the domain reversed. It has no mouse
    // listener, so pointing at the guide leaves the status bar as it is.
    if (guide == null) {
      guide = new GuidelineChartComponent();
      guide.setType(zoomType);
      guide.setMinimumDomain(0.01);
      guide.setMinimumRange(0.01);
      //spectrum values must be printed in reverse
      guide.getTransformer().setReverseDomain(true);
      // Mirrors the listener in getZoomed. A domain change on the guide moves only the zoomed
      // chart's visible domain and leaves its visible range unchanged, and a range change does the
      // reverse.
      guide.getPropertyChangeSupport().addPropertyChangeListener(
        new PropertyChangeListener() {
          public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("domain")) { //$NON-NLS-1$
              zoomed.setVisibleArea((Interval)evt.getNewValue(), getZoomed().getVisibleRange());
            }
            if (evt.getPropertyName().equals("range")) { //$NON-NLS-1$
              zoomed.setVisibleArea(getZoomed().getVisibleDomain(), (Interval)evt.getNewValue());
            }
          }
        });
        // Gives the guide its height at the top of the BorderLayout; the zoomed chart in the
        // centre takes the rest.
        guide.setPreferredSize(new Dimension(150, 100));
    }
    return guide;
  }

  
  /**
   * Sets the type of the zoom.
   */
  private void setZoomType(ZoomType type) {
    // Both components get the same type so that zooming in either one behaves alike. The zoomType
    // field is left unchanged.
    getGuide().setType(type);
    getZoomed().setType(type);
  }


  /**
   * Creates the main frame.
   */
  public JFrame getFrame() {
    // Built only once; Exit merely hides the frame, so a later call returns the same window with
    // its loaded spectrum.
    if (mainFrame == null) {
      mainFrame = new JFrame("NMR Spectrum Viewer"); //$NON-NLS-1$
      mainFrame.setSize(640, 480);
      mainFrame.setIconImage(
        new ImageIcon(NMRSpectrumView.class.getResource("/beldetia/icons/marvin/calculations/nmr/predictor_48.png")).getImage());  //$NON-NLS-1$
      mainFrame.setLayout(new BorderLayout());

      JPanel chartPanel = new JPanel(new BorderLayout());
      chartPanel.add(getGuide(), BorderLayout.NORTH);
      chartPanel.add(getZoomed(), BorderLayout.CENTER);

      mainFrame.add(getStatusBar(), BorderLayout.SOUTH);
      // The menu bar is placed as an ordinary component in the north slot, above the chart panel.
      mainFrame.add(getMenuBar(), BorderLayout.NORTH);
      mainFrame.add(chartPanel,BorderLayout.CENTER);

      // Disabled until setSpectrum runs, so Zoom, Reset, unit and marker actions never see a null
      // base.
      viewMenu.setEnabled(false);
    }
    return mainFrame;
  }


  /**
   * Creates the status bar.
   */
  private TextStatusBar getStatusBar() {
    // Created on first use, so every caller shares one bar and the slots written by setSpectrum,
    // importSpectrum and the mouse listener.
    if (statusBar == null) {
      //the spectrum's metadata will be displayed here
      statusBar = new TextStatusBar(new int[] {
        0, 20, 20,
        20, -1, 0
      });
    }
    return statusBar;
  }


  /**
   * Creates the menubar.
   */
  private JMenuBar getMenuBar() {
    // Builds a new bar and a new viewMenu on every call. getFrame calls it only once, which keeps
    // the viewMenu field pointing at the menu on screen.
    menuBar = new JMenuBar();
    menuBar.add(getFileMenu());
    menuBar.add(getViewMenu());
    menuBar.add(getHelpMenu());
    return menuBar;
  }


  /**
   * Creates the Help menu(bar).
   */
  private JMenu getHelpMenu() {
    JMenu result = new JMenu("Help"); //$NON-NLS-1$
    Action helpContent = new AbstractAction("Help Contents") { //$NON-NLS-1$
        public void actionPerformed(ActionEvent e) {
          try {
            // A failure to open the browser is only printed to the error stream; the user gets no
            // dialog.
            BrowserLauncher.openURL(HELP_URL);
          } catch (IOException ex) {
            ex.printStackTrace();
          }
        }
      };
    helpContent.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_H);
    helpContent.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/help24.png"))); //$NON-NLS-1$
    helpContent.putValue(Action.SMALL_ICON, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/help16.png"))); //$NON-NLS-1$
    result.add(helpContent);
    return result;
  }


  /**
   * Creates the File menu(bar).
   */
  private JMenu getFileMenu() {
    JMenu result = new JMenu("File"); //$NON-NLS-1$
    Action importJCAMP = new AbstractAction("Import from JCAMP-DX") { //$NON-NLS-1$
        public void actionPerformed(ActionEvent e) {
          importSpectrum();
        }
      };
    importJCAMP.putValue(Action.SHORT_DESCRIPTION, "Import a spectrum from JCAMP-DX file."); //$NON-NLS-1$
    importJCAMP.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_I);
    importJCAMP.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/open24.png"))); //$NON-NLS-1$
    importJCAMP.putValue(Action.SMALL_ICON, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/open16.png"))); //$NON-NLS-1$
    result.add(importJCAMP);
    Action exit = new AbstractAction("Exit") { //$NON-NLS-1$
        public void actionPerformed(ActionEvent e) {
          // Hides the window without disposing it or stopping the program.
          getFrame().setVisible(false);
        }
      };
    exit.putValue(Action.SHORT_DESCRIPTION, "Exit the application"); //$NON-NLS-1$
    exit.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_X);
    exit.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_close_app_16.png"))); //$NON-NLS-1$
    exit.putValue(Action.SMALL_ICON, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_close_app_16.png"))); //$NON-NLS-1$
    result.add(exit);
    return result;
  }


  /**
   * Creates the View menu(bar).
   */
  private JMenu getViewMenu() {
    // Assigned to the field so that getFrame and setSpectrum can switch the whole menu on and off.
    viewMenu = new JMenu("View"); //$NON-NLS-1$
    viewMenu.add(getUnitMenu());
    viewMenu.add(getZoomTypeMenu());

    Action maxAction = new AbstractAction("Display local maximum places") { //$NON-NLS-1$
        public void actionPerformed(ActionEvent e) {
          // Flips the flag and reuses setSpectrum to rebuild both charts, since the marker overlay
          // is only added while a chart is built.
          displayMaxPlaces = !displayMaxPlaces;
          setSpectrum(base);
        }
      };
      
    // Starts checked to match the default of displayMaxPlaces; after that the check box tracks its
    // own state through the shared action.
    maxAction.putValue(Action.SELECTED_KEY, this.displayMaxPlaces);
    maxAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_M);

    viewMenu.add(new JCheckBoxMenuItem(maxAction));

    Action zoomInAction = new AbstractAction("Zoom In") { //$NON-NLS-1$
        public void actionPerformed(ActionEvent e) {
          getZoomed().zoomIn();
        }
      };
    zoomInAction.putValue(Action.SHORT_DESCRIPTION, "Zoom in in NMR chart"); //$NON-NLS-1$
    zoomInAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_I);
    zoomInAction.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/zoom-in24.png"))); //$NON-NLS-1$
    zoomInAction.putValue(Action.SMALL_ICON, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/zoom-in16.png"))); //$NON-NLS-1$
    viewMenu.add(zoomInAction);

    Action zoomOutAction = new AbstractAction("Zoom Out") { //$NON-NLS-1$
        public void actionPerformed(ActionEvent e) {
          getZoomed().zoomOut();
        }
      };
    zoomOutAction.putValue(Action.SHORT_DESCRIPTION, "Zoom out in NMR chart"); //$NON-NLS-1$
    zoomOutAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_O);
    zoomOutAction.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/zoom-out24.png"))); //$NON-NLS-1$
    zoomOutAction.putValue(Action.SMALL_ICON, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/zoom-out16.png"))); //$NON-NLS-1$
    viewMenu.add(zoomOutAction);

    Action resetZoomAction = new AbstractAction("Reset Zoom") { //$NON-NLS-1$
        public void actionPerformed(ActionEvent e) {
          // Sets the zoomed view back to the spectrum's full extent on both axes, whatever the
          // current zoom mode.
          getZoomed().setVisibleArea(
            new Interval(base.getDomainMin(), base.getDomainMax()),
            new Interval(base.getRangeMin(), base.getRangeMax()));
        }
      };
    resetZoomAction.putValue(Action.SHORT_DESCRIPTION, "Reset zoom on NMR chart"); //$NON-NLS-1$
    resetZoomAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_R);
    resetZoomAction.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/zoom-all24.png"))); //$NON-NLS-1$
    resetZoomAction.putValue(Action.SMALL_ICON, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/zoom-all16.png"))); //$NON-NLS-1$
    viewMenu.add(resetZoomAction);

    return viewMenu;
  }


  /**
   * Creates the Zoom mode menu(bar).
   */
  private JMenu getZoomTypeMenu() {
    JMenu result = new JMenu("Zoom Mode"); //$NON-NLS-1$
    result.setToolTipText("Select a zoom mode"); //$NON-NLS-1$
    // The button group keeps exactly one mode selected at a time.
    ButtonGroup itemGroup = new ButtonGroup();

    Action domainAction = new AbstractAction("X-Axis") { //$NON-NLS-1$
        public void actionPerformed(ActionEvent e) {
          setZoomType(ZoomType.DOMAIN);
        }
      };
    // X-Axis starts selected to match the DOMAIN default that both components were created with.
    domainAction.putValue(Action.SELECTED_KEY, true);
    domainAction.putValue(Action.SHORT_DESCRIPTION,"Set the zoom mode to zoom on domain only"); //$NON-NLS-1$
    domainAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_D);
    JRadioButtonMenuItem domainItem = new JRadioButtonMenuItem(domainAction);

    Action bothAction = new AbstractAction("Both Axes") { //$NON-NLS-1$
        public void actionPerformed(ActionEvent e) {
          setZoomType(ZoomType.BOTH);
        }
      };
    bothAction.putValue(Action.SELECTED_KEY, false);
    bothAction.putValue(Action.SHORT_DESCRIPTION, "Set the zoom mode to zoom on both domain and range"); //$NON-NLS-1$
    bothAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_B);
    JRadioButtonMenuItem bothItem = new JRadioButtonMenuItem(bothAction);

    result.add(domainItem);
    result.add(bothItem);

    itemGroup.add(domainItem);
    itemGroup.add(bothItem);
    return result;
  }


  /**
   * Creates the unit menu(bar).
   */
  private JMenu getUnitMenu() {
    // Built only once, so hzAction and ppmAction are assigned a single time and setUnit always
    // updates the pair on screen.
    if (unitMenu == null) {
      unitMenu = new JMenu("Measurement Unit"); //$NON-NLS-1$
      ButtonGroup itemGroup = new ButtonGroup();

      hzAction = new AbstractAction("Hz") { //$NON-NLS-1$
          public void actionPerformed(ActionEvent e) {
            setUnit(NMRSpectrum.Unit.Hz);
          }
        };
      hzAction.putValue(Action.SELECTED_KEY, false);
      hzAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_H);
      JRadioButtonMenuItem hz = new JRadioButtonMenuItem(hzAction);

      ppmAction = new AbstractAction("ppm") { //$NON-NLS-1$
          public void actionPerformed(ActionEvent e) {
            setUnit(NMRSpectrum.Unit.ppm);
          }
        };
      // ppm starts selected, but importSpectrum calls setUnit with the file's own unit, which
      // resets this choice.
      ppmAction.putValue(Action.SELECTED_KEY, true);
      ppmAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_P);
      JRadioButtonMenuItem ppm = new JRadioButtonMenuItem(ppmAction);

      itemGroup.add(hz);
      itemGroup.add(ppm);

      unitMenu.add(hz);
      unitMenu.add(ppm);
    }

    return unitMenu;
  }


  /**
   * Sets the unit of the measurement to be displayed.
   */
  private void setUnit(NMRSpectrum.Unit unit) {
    // The spectrum converts its own unit. setSpectrum then rebuilds both charts, so plotted
    // values, the default axis name and cursor readouts all follow the new unit.
    base.setUnit(unit);
    setSpectrum(base);

    // Keeps the radio items in step when the unit is set from code. For example, a file imported
    // in Hz leads to setUnit(Hz), which selects Hz and clears ppm.
    if (unit == NMRSpectrum.Unit.Hz) {
      ppmAction.putValue(Action.SELECTED_KEY, false);
      hzAction.putValue(Action.SELECTED_KEY, true);
    } else {
      ppmAction.putValue(Action.SELECTED_KEY, true);
      hzAction.putValue(Action.SELECTED_KEY, false);
    }
  }


  /**
   * Imports a new spectrum from file.
   */
  private void importSpectrum() {
    // Returns quietly if the dialog is cancelled or closed.
    int result = this.getSpectrumFileChooser().showOpenDialog(this.getFrame());
    if (result == JFileChooser.APPROVE_OPTION) {
      File target = this.getSpectrumFileChooser().getSelectedFile();
      if (!target.exists() ) {
        JOptionPane.showMessageDialog(
          this.getFrame(),
          "The target file does not exist!", //$NON-NLS-1$
          "Warning", //$NON-NLS-1$
          JOptionPane.WARNING_MESSAGE);
      } else {
        try {
          // The spectrum is built and shown first. If reading fails, the IOException skips every
          // step below, so the earlier spectrum, title and status stay in place.
          setSpectrum(SpectrumUtility.importJCAMP(target.getAbsolutePath(), 100.0));
          // Reapplies the file's own unit, which rebuilds the charts once more and moves the unit
          // radio items to match the new data.
          setUnit(base.getUnit());
          // The title comes from the spectrum's title when it has one; otherwise the file's full
          // path is used.
          if (base != null && base.getTitle() != null) {
            getFrame().setTitle(base.getTitle() + " - NMR Spectrum Viewer");  //$NON-NLS-1$
          } else 	if (base != null) {
            getFrame().setTitle(target.getAbsolutePath() + " - NMR Spectrum Viewer");  //$NON-NLS-1$
          }
          // Only the short file name goes to slot 3, while the title may carry the full path.
          getStatusBar().setComponentAt(3, "File: " + target.getName()); //$NON-NLS-1$
        } catch (IOException e) {
          JOptionPane.showMessageDialog(
            this.getFrame(),
            "The selected file could not be imported!", //$NON-NLS-1$
            "Import error", //$NON-NLS-1$
            JOptionPane.ERROR_MESSAGE);
        }
      }
    }
  }


  /**
   * Creates a filechooser for selecting spectrum files.
   */
  private JFileChooser getSpectrumFileChooser() {
    if (spectrumFileChooser == null) {
      // Kept in a field and reused, so the chooser opens in the folder used last time.
      spectrumFileChooser = new JFileChooser();
      spectrumFileChooser.setFileFilter(
        new FileFilter() {
          @Override
          public String getDescription() {
            return "JCAMP-DX spectrum files (*.jdx)"; //$NON-NLS-1$
          }

          @Override
          public boolean accept(File f) {
            // Directories are always accepted so the user can browse into them.
            if (f.isDirectory()) {
              return true;
            } else {
              final String filename = f.getName();
              // The match is case-sensitive, so a file named SPEC.JDX is hidden while spec.jdx is
              // listed.
              return filename.endsWith(".jdx");//$NON-NLS-1$
            }
          }
      });
    }
    return spectrumFileChooser;
  }


}
