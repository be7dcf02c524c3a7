/*
 * Shows an NMR prediction as a Swing panel, with a molecule viewer stacked over an info pane on
 * the left, the spectrum chart on the right and a status bar below. Setting a molecule runs an
 * NMRCalculator and stores the resulting spectrum and multiplets, then passes both to the chart
 * and the info pane. The unit, frequency, export and print calls all work on that stored spectrum,
 * so they expect a successful prediction first. Hover, click and selection events from the viewer,
 * the chart and the info pane all go through setSelection, so the three views mark the same
 * multiplet. The panel also prints itself as three pages and exports to JCAMP, PDF and the
 * clipboard.
 */
package beldetia.calculations.ui.nmr.prediction;

import beldetia.calculations.nmr.MeasuredNMRSpectrum;
import beldetia.calculations.nmr.Multiplet;
import beldetia.calculations.nmr.NMRCalculator;
import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculations.nmr.NMRSpectrum.Nucleus;
import beldetia.calculations.nmr.NMRSpectrum.Unit;
import beldetia.calculations.ui.nmr.SpectrumUtility;
import beldetia.calculations.ui.nmr.TextStatusBar;
import beldetia.calculations.ui.nmr.prediction.NMRChartComponent.InformationType;
import beldetia.calculations.ui.nmr.report.PDFReporter;
import beldetia.chart.dataset.DataSet.ValueType;
import beldetia.chart.gui.GuidelineChartComponent.ZoomType;
import beldetia.license.LicenseException;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.struc.Molecule;

import com.lowagie.text.Rectangle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * Implements Printable so that a print job can request pages 0 to 2 from print.
 */
public class NMRResultView extends JPanel implements Printable{

    /**
     * Chooses what copyToClipBoard copies: three text tables from the info pane, or images of the
     * molecule, the chart preview or the chart display.
     */
    public static enum ComponentType {SPECTRUM, MOLECULE, COUPLINGINFO, ATOMINFO, MULTIPLET, GUIDE};
    
    /**
     * Property name fired when the predicted molecule changes.
     */
    public static final String PROPERTY_KEY_MOLECULE = "molecule";
    
    /**
     * Either passed to the second constructor or created on demand by getMoleculeViewer; in both
     * cases initMoleculeViewer attaches the event listener.
     */
    private DefaultNMRMoleculeViewer moleculeViewer;
    private JSplitPane mainSplitPane;
    private JSplitPane moleculePane;
    private NMRChartComponent chart;
    private NMRInfoPane infoArea;
    private TextStatusBar statusBar;
    
    /**
     * Holds the molecule last passed to setUpPrediction. It is assigned before the calculation
     * runs, so it changes even when that prediction yields no atoms.
     */
    private Molecule molecule;
    
    /**
     * Red marks the atoms of the selected multiplet and pink marks hovered atoms. The pink marks
     * can be removed on their own, which leaves the selection marks in place.
     */
    private final Color highlightColor = Color.red;
    private final Color hoverColor = Color.pink;
    /**
     * Given to the calculator for each new prediction, and set directly on the current spectrum by
     * setCoupling.
     */
    private boolean coupling = true;
    /**
     * Starts as 13C until setMolecule(molecule, type) picks another nucleus; setMolecule(molecule)
     * and the viewer's molecule event reuse it.
     */
    private Nucleus predictionType = Nucleus.C13;
    /**
     * Null until the first prediction succeeds, and replaced only when a later one returns atom
     * indexes.
     */
    private NMRSpectrum spectrum;
    private Multiplet[] multiplets;
    /**
     * Applied to every newly calculated spectrum and changed through setImplicitHMode.
     */
    private boolean implicitHmode = false;
    /**
     * The last multiplet passed to setSelection, possibly null. It is re-applied after chart
     * reloads and option changes so that the marks are redrawn.
     */
    private Multiplet selected;
    
    /**
     * The molecule viewer is created on demand while getMainSplitPane builds the left-hand pane.
     */
    public NMRResultView(){
        this.setLayout(new BorderLayout());
        this.setMinimumSize(new Dimension(400, 300));
        
        this.add(getMainSplitPane(), BorderLayout.CENTER);
        this.add(getStatusBar(), BorderLayout.SOUTH);
    }
    
    /**
     * Unlike the no-argument constructor, this one sets no minimum size.
     */
    public NMRResultView(DefaultNMRMoleculeViewer moleculeViewer){
        this.setLayout(new BorderLayout());
        this.moleculeViewer = moleculeViewer;
        initMoleculeViewer();
        
        this.add(getMainSplitPane(), BorderLayout.CENTER);
        this.add(getStatusBar(), BorderLayout.SOUTH);
    }

    private TextStatusBar getStatusBar() {
        if(statusBar == null){
            // Five slots, addressed by index in setComponentAt: 0 nucleus, 1 unit, 2 frequency and
            // 3 mouse position. Slot 4 is not written in this class.
            statusBar = new TextStatusBar(new int[]{10, 20, 20, -1, 10});
        }
        return statusBar;
    }
    
    private DefaultNMRMoleculeViewer getMoleculeViewer(){
        if(moleculeViewer == null){
            moleculeViewer = new DefaultNMRMoleculeViewer();
            initMoleculeViewer();
        }
        return moleculeViewer;
    }

    /**
     * Handles three viewer properties: atomHovered, atomClicked and molecule.
     */
    private void initMoleculeViewer() {
        getMoleculeViewer().addPropertyChangeListener(new PropertyChangeListener(){

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if(evt.getPropertyName().equals("atomHovered")){
                    int index = ((Integer)evt.getNewValue()).intValue();
                    // An index of -1 means the pointer left all atoms. Only the pink hover marks
                    // are removed, so the red selection stays.
                    if(index == -1){
                        getMoleculeViewer().removeColorMark(hoverColor);
                    }
                    else{
                        setHighlight(index);
                    }
                }
                else if(evt.getPropertyName().equals("atomClicked")){
                    int markIndex = ((Integer)evt.getNewValue()).intValue();
                    // Maps the clicked atom to the multiplet that contains it, then updates all
                    // three views.
                    setSelection(SpectrumUtility.getMultipletFor(markIndex, spectrum));
                } 
                else if(evt.getPropertyName().equals("molecule")){
                    // Recalculates only when the viewer reports a molecule that differs by
                    // reference from the stored one, keeping the current nucleus type.
                    if(molecule != (Molecule)evt.getNewValue()){
                        setUpPrediction((Molecule)evt.getNewValue(), predictionType);
                    }                    
                }
                // Refreshed after every viewer event. Only H1 is shown as 1H; any other nucleus is
                // shown as 13C.
                getStatusBar().setComponentAt(0, "Nucleus: " + (predictionType == Nucleus.H1 ? "1H" : "13C"));
            }
        });
    }
    
    private JSplitPane getMainSplitPane() {
        if(mainSplitPane == null){
            // The chart's preferred width of 700 against the viewer's 300, with a resize weight of
            // 0.3, gives the chart most of the width and 70% of any extra space.
            getChart().setPreferredSize(new Dimension(700, 300));
            mainSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, getMoleculePane(), getChart());
            mainSplitPane.setResizeWeight(0.3);
            mainSplitPane.setDoubleBuffered(true);
            mainSplitPane.setContinuousLayout(true);
        }
        return mainSplitPane;
    }

    private NMRChartComponent getChart() {
        if(chart == null){
            chart = new NMRChartComponent();
            chart.addPropertyChangeListener(new PropertyChangeListener(){

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if("mouseLocation".equals(evt.getPropertyName())){
                        // The point arrives in chart coordinates. X is followed by the spectrum's
                        // unit, and both values use the shared formatter whose precision comes
                        // from setDecimalCount.
                        Point2D.Double newSelected = (Point2D.Double) evt.getNewValue();
                        StringBuilder mouseString = new StringBuilder("X = ");
                        mouseString.append(SpectrumUtility.FORMATTER.format(newSelected.getX()));
                        mouseString.append(" ");
                        mouseString.append(spectrum.getUnit().toString());
                        mouseString.append("; Y = ");
                        mouseString.append(SpectrumUtility.FORMATTER.format(newSelected.getY()));
                        getStatusBar().setComponentAt(3, mouseString.toString());
                    }
                    else if("selection".equals(evt.getPropertyName())){
                        // Forwards a selection made on the chart so that the viewer and the info
                        // pane follow it.
                        setSelection((Multiplet)evt.getNewValue());
                    }
                }                
            });
        }
        return chart;
    }

    private JSplitPane getMoleculePane() {
        if(moleculePane == null){
            getMoleculeViewer().setPreferredSize(new Dimension(300, 300));
            moleculePane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, getMoleculeViewer(), getInfoArea());
            // Viewer above and info pane below, each taking half of any extra height.
            moleculePane.setResizeWeight(0.5);
            moleculePane.setDoubleBuffered(true);
            moleculePane.setContinuousLayout(true);
        }
        return moleculePane;
    }
    
    private NMRInfoPane getInfoArea() {
        if(infoArea == null){
            infoArea = new NMRInfoPane();
            infoArea.addPropertyChangeListener(new PropertyChangeListener(){

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if("selection".equals(evt.getPropertyName())){
                        int atomIndex = ((Integer)evt.getNewValue()).intValue();
                        // The info pane reports an atom index, which is resolved to its multiplet
                        // the same way as a click in the viewer.
                        setSelection(SpectrumUtility.getMultipletFor(atomIndex, spectrum));
                    }
                }                
            });
        }
        return infoArea;
    }

    /**
     * Keeps the current nucleus type and discards the success flag.
     */
    public void setMolecule(Molecule molecule){
        setMolecule(molecule, predictionType);
    }
    
    /**
     * Returns false only when setUpPrediction returns null, that is, when the calculated spectrum
     * has no atom indexes. A null molecule is ignored and counts as success, and the viewer gets
     * the molecule only on success.
     */
    public boolean setMolecule(Molecule molecule, Nucleus type){
        if(molecule != null){
            Molecule parsed = setUpPrediction(molecule, type);
            if(parsed == null){
                return false;
            }
            getMoleculeViewer().setMolecule(parsed);
        }
        return true;
    }

    /**
     * Sets predictionType and the molecule field before calculating. If the spectrum has no atom
     * indexes, it returns null before spectrum, multiplets, chart or info pane are touched, so the
     * previous result stays on screen. On a LicenseException it shows a dialog and returns the
     * molecule it was given, again keeping the old spectrum.
     */
    private Molecule setUpPrediction(Molecule molecule, Nucleus type) {
        predictionType = type;
        Molecule temp = this.molecule;
        this.molecule = molecule;
        try{
            NMRCalculator calculator = new NMRCalculator();
            calculator.setNucleus(type);
            calculator.setMolecule(molecule);
            calculator.setCoupled(coupling);
            NMRSpectrum calculated = calculator.calculate();
            // Set on the fresh spectrum before anything else reads from it.
            calculated.setImplicitHydrogenMode(implicitHmode);
            if(calculated.getAtomIndexes() == null || calculated.getAtomIndexes().isEmpty()){
                return null;
            }
            spectrum = calculated;
            multiplets = spectrum.getMultiplets();
            // The chart and the info pane receive the new data before the change event fires, so
            // listeners already see the updated views.
            getChart().setSource(spectrum, multiplets);
            getInfoArea().setSpectrum(spectrum, multiplets);
            // This becomes the return value that setMolecule hands to the viewer. The old value
            // saved in temp is sent as the event's previous molecule.
            molecule = spectrum.getMolecule();
            firePropertyChange(PROPERTY_KEY_MOLECULE, temp, molecule);
            getStatusBar().setComponentAt(1, "Unit: " + spectrum.getUnit().toString());
            getStatusBar().setComponentAt(2, "Frequency: " + spectrum.getFrequency());
        }catch (LicenseException exception){
            JOptionPane.showMessageDialog(this, exception.getLocalizedMessage(), "License error", JOptionPane.ERROR_MESSAGE);
        }
        return molecule;
    }
    
    public Molecule getMolecule(){
        return molecule;
    }
    
    /**
     * Order of steps: the info pane is updated first, then every viewer mark (hover marks
     * included) is cleared before the red marks are drawn, then the chart. The multiplet is kept
     * so that later reloads can re-apply it.
     */
    private void setSelection(Multiplet selectedMultiplet) {
        getInfoArea().select(selectedMultiplet);
        getMoleculeViewer().removeColorMarks();
        getMoleculeViewer().markAtoms(selectedMultiplet, highlightColor);
        chart.select(selectedMultiplet);
        selected = selectedMultiplet;
    }
    
    private void setHighlight(int index) {
        // Adds pink marks without clearing earlier ones. An atom with no multiplet adds nothing.
        Multiplet mult = SpectrumUtility.getMultipletFor(index, spectrum);
        if(mult != null){
            getMoleculeViewer().markAtoms(mult, hoverColor);
        }        
    }

    /**
     * Always stores the flag for future predictions. For a molecule that has atoms, it toggles
     * coupling on the existing spectrum and reloads the chart instead of recalculating.
     */
    public void setCoupling(boolean mode){
        this.coupling = mode;
        if(molecule != null && molecule.getAtomCount() > 0){
            spectrum.setCouplingNeeded(mode);
            getChart().reload();
            setSelection(selected);
        }        
    }
    
    public void setMeasurementUnit(Unit type){
        // Does nothing when the unit is unchanged. Hz uses 0 decimals and every other unit uses 2.
        // For example, switching to Hz formats 7.256 as 7.
        if(type != spectrum.getUnit()){
            if(type == Unit.Hz){
                setDecimalCount(0);
            }
            else{
                setDecimalCount(2);
            }
            spectrum.setUnit(type);
            // Any imported reference spectrum is converted too, so both curves share one axis
            // unit.
            if(getReferenceSpectrum() != null){
                getReferenceSpectrum().setUnit(type);
            }
            // The info pane is refilled before the chart reloads, and the selection is then
            // redrawn on both.
            getInfoArea().setSpectrum(spectrum, multiplets);
            getChart().reload();
            setSelection(selected);        
            getStatusBar().setComponentAt(1, "Unit: " + spectrum.getUnit().toString());
        }
    }
    
    public void setImplicitHMode(boolean mode){
        if(mode != this.implicitHmode){
            // After the mode is set on the current spectrum, setMolecule runs a new prediction
            // with the current molecule and nucleus. The new spectrum gets the new mode because
            // the field is updated first.
            spectrum.setImplicitHydrogenMode(mode);
            this.implicitHmode = mode;
            setMolecule(molecule);            
        }
    }
    
    /**
     * Changes the frequency in place on the current spectrum without recalculating, then redraws
     * the chart and the selection.
     */
    public void setFrequency(double freq){
        spectrum.setFrequency(freq);
        getChart().reload();
        setSelection(selected);
        getStatusBar().setComponentAt(2, "Frequency: " + freq);
    }
    
    public double getFrequency(){
        return spectrum.getFrequency();
    }

    public void exportJCAMP(String file) {
        try {
            SpectrumUtility.exportJCAMP(spectrum, file);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, "The selected file could not be exported!", "Export error", JOptionPane.ERROR_MESSAGE);
        }
    }

    public void importJCAMP(String file) {        
        try {
            MeasuredNMRSpectrum importedSpectrum = SpectrumUtility.importJCAMP(file);
            // The imported spectrum is converted to the predicted spectrum's unit before the chart
            // overlays it as a reference.
            if(spectrum.getUnit() != importedSpectrum.getUnit()){
                importedSpectrum.setUnit(spectrum.getUnit());
            }            
            getChart().setReferenceSpectrum(importedSpectrum);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, "The selected file could not be imported!", "Import error", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * The extension and label are passed to SpectrumUtility.export unchanged; an IOException is
     * shown as a dialog.
     */
    public void export(String file, String ext, String label) {        
        try {
            SpectrumUtility.export(spectrum, file, ext, label);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, "The selected file could not be exported!", "Export error", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    public void removeReferenceSpectrum(){
        getChart().setReferenceSpectrum(null);
    }
    
    public void setInformationType(InformationType type){
        // Only ATOM_NUMBER shows atom numbers in the viewer, and every other type hides them. The
        // chart receives the type in every case.
        switch(type){
            case ATOM_NUMBER: getMoleculeViewer().setAtomNumbersVisible(true); break;
            default:
                getMoleculeViewer().setAtomNumbersVisible(false);
        }
        getChart().setInformationType(type);
    }

    public void setIntegralFunctionVisible(boolean selected){
        // Changing chart display options redraws the chart, so the stored selection is applied
        // again.
        getChart().setIntegralFunctionVisible(selected);
        setSelection(this.selected);
    }

    public void setHighlightFollowing(boolean selected){
        getChart().setHighlightFollowing(selected);
        setSelection(this.selected);
    }
    
    public void zoomIn(){
        getChart().zoomIn();
    }
    
    public void zoomOut(){
        getChart().zoomOut();
    }
    
    public void resetZoom(){
        getChart().resetZoom();
    }

    public void setRenderMode(ValueType value) {
        getChart().setRenderMode(value);
        setSelection(selected);
    }

    public void setZoomType(ZoomType value) {
        getChart().setZoomType(value);
    }    
    
    public MeasuredNMRSpectrum getReferenceSpectrum(){
        return chart.getReferenceSpectrum();
    }

    public void setMultipletSelection(boolean enabled) {
        chart.setMultipletSelection(enabled);
    }

    public Nucleus getNucleusType() {
        return predictionType;
    }

    public void setReferenceInformationType(InformationType used) {
        getChart().setReferenceInformationType(used);
    }
    
    public void setSpectrumColor(Color color){
        getChart().setSpectrumColor(color);
    }
    
    public void setHighlightColor(Color color){
        getChart().setHighlightColor(color);
    }
    
    public void setReferenceColor(Color color){
        getChart().setReferenceColor(color);
    }
            
    public Color getHighlightColor(){
        return getChart().getHighlightColor();
    }
    
    public Color getReferenceColor(){
        return getChart().getReferenceColor();
    }
    
    public Color getSpectrumColor(){
        return getChart().getSpectrumColor();
    }
    
    /**
     * Changes SpectrumUtility's shared formatter, which also formats the mouse coordinates shown
     * in the status bar.
     */
    public void setDecimalCount(int count){
        SpectrumUtility.setFormatter(count);
    }

    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
        Graphics2D g2;
        switch (pageIndex) {
            case 0:
                // y starts at the top of the imageable area. After each line it moves down by the
                // font height plus a 10-point gap.
                double y = pageFormat.getImageableY();
                g2 = (Graphics2D) graphics.create();
                String header = "NMR Prediction report";            
                g2.setFont(g2.getFont().deriveFont(14f));
                // The title is centred within the imageable width. For example, a width of 468 and
                // a text width of 168 give x = 150.
                g2.drawString(header, 
                        (int) ((pageFormat.getImageableWidth() - g2.getFontMetrics().stringWidth(header))/2), 
                        (int) (y + g2.getFontMetrics().getMaxAscent()));
                y += g2.getFontMetrics().getHeight() + 10;
                g2.setFont(g2.getFont().deriveFont(10f));
                // The first call sets the size to 10 points and the second keeps that size while
                // making the font plain.
                g2.setFont(g2.getFont().deriveFont(Font.PLAIN));
                g2.drawString("Nucleus: " + getNucleusType().toString(), 10, (int) (y + g2.getFontMetrics().getMaxAscent()));
                y += g2.getFontMetrics().getHeight() + 10;
                g2.drawString("Frequency: " + getFrequency(), 10, (int) (y + g2.getFontMetrics().getMaxAscent()));
                y += g2.getFontMetrics().getHeight() + 10;
                g2.drawString("Unit: " + spectrum.getUnit().toString(), 10, (int) (y + g2.getFontMetrics().getMaxAscent()));
                y += g2.getFontMetrics().getHeight() + 10;
                // Centres the viewer horizontally below the text. Double buffering is turned off
                // so the component paints straight onto the printer graphics, then turned back on.
                g2.translate((pageFormat.getImageableWidth() - getMoleculeViewer().getWidth())/2, y);
                getMoleculeViewer().setDoubleBuffered(false);
                getMoleculeViewer().print(g2);
                getMoleculeViewer().setDoubleBuffered(true);
                g2.dispose();
                break;
            case 1:
                g2 = (Graphics2D) graphics.create();
                // The chart and info pane pages start at the top of the imageable area, centred by
                // each component's on-screen width.
                g2.translate((pageFormat.getImageableWidth() - getChart().getWidth())/2, pageFormat.getImageableY());
                getChart().setDoubleBuffered(false);
                getChart().print(g2);
                getChart().setDoubleBuffered(true);
                g2.dispose();
                break;
            case 2:
                g2 = (Graphics2D) graphics.create();
                g2.translate((pageFormat.getImageableWidth() - getInfoArea().getWidth())/2, pageFormat.getImageableY());
                getInfoArea().setDoubleBuffered(false);
                getInfoArea().print(g2);
                getInfoArea().setDoubleBuffered(true);
                g2.dispose();
                break;
            default:
                return NO_SUCH_PAGE;
        }
        return Printable.PAGE_EXISTS;
    }
    
    public void exportPDF(String file, com.lowagie.text.Rectangle pageSize, boolean saveAll) {
        try {
            PDFReporter reporter;
            // With saveAll set, the report also includes the molecule viewer and the chart's
            // preview and display; otherwise it is built from the spectrum alone.
            if(saveAll) {
                reporter = new PDFReporter(moleculeViewer, chart.getPreview(), chart.getDisplay(), spectrum, pageSize);
            }
            else{
                reporter = new PDFReporter(spectrum, pageSize);
            }
            reporter.report(file, true);
        } catch (IOException ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, "The selected file could not be exported!", "Export error", JOptionPane.ERROR_MESSAGE);
        }
    }

    public void copyToClipBoard(ComponentType type) {
        // The table cases are copied as text by the info pane; the other cases copy a component
        // image through ClipboardHandler.
        switch(type){
            case ATOMINFO:
                getInfoArea().copyAtomInfoToClipBoard();
                break;
            case COUPLINGINFO:
                getInfoArea().copyCouplingInfoToClipBoard();
                break;
            case MULTIPLET:
                getInfoArea().copyMultipletInfoToClipBoard();
                break;
            case MOLECULE:
                ClipboardHandler.putImageToClipboard(getMoleculeViewer().getImage());
                break;
            case GUIDE:
                ClipboardHandler.putImageToClipboard(getChart().getPreview().getImage());
                break;
            case SPECTRUM:
                ClipboardHandler.putImageToClipboard(getChart().getDisplay().getImage());
            default:
        }        
    }
}
