/*
 * Displays an NMR spectrum in two linked charts stacked in a vertical split pane: a small
 * guideline preview on top and a zoomable detail chart below. reload builds a fresh Chart for each
 * from the current data source, the optional reference spectrum, shift or atom-index labels,
 * reference maxima and the integral curve. Property-change listeners keep the views in step:
 * detail domain or range changes move the preview's area, other preview changes set the detail's
 * visible area, and a highlight in either chart picks the multiplet there and passes it to select.
 * setSource must come before reload or any setter that reloads, since reload reads the source.
 */
package beldetia.calculations.ui.nmr.prediction;

import beldetia.calculations.nmr.MeasuredNMRSpectrum;
import beldetia.calculations.nmr.Multiplet;
import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculations.ui.nmr.MultipletDataSource;
import beldetia.calculations.ui.nmr.NMRDataSource;
import beldetia.calculations.ui.nmr.SpectrumUtility;
import beldetia.chart.dataset.DataSet;
import beldetia.chart.dataset.DataSource;
import beldetia.chart.dataset.DataSourceFactory;
import beldetia.chart.dataset.Interval;
import beldetia.chart.gui.DefaultChartComponent;
import beldetia.chart.gui.GuidelineChartComponent;
import beldetia.chart.gui.ZoomableChartComponent;
import beldetia.chart.model.Chart;
import beldetia.chart.model.ChartEntry;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;

/**
 * {@link DefaultChartComponent} based representation of the spectrum.
 */

public class NMRChartComponent extends JPanel {

//properties
    public static final String PROPERTY_KEY_MOUSE_LOCATION = "mouseLocation";
    /**
     * Fired by select with the previous and the new multiplet, either of which may be null.
     */
    public static final String PROPERTY_KEY_SELECTION = "selection";
    
    /**
     * SHIFT and ATOM_NUMBER choose the labels drawn over the spectrum, REFERENCE_MAXIMUMS is only
     * acted on as referenceInfoType, and NONE or any value not matched in reload's switches adds
     * nothing.
     */
    public enum InformationType {SHIFT, ATOM_NUMBER, REFERENCE_MAXIMUMS, NONE};
        
//window
    private GuidelineChartComponent chartPreview;
    private ZoomableChartComponent chartDisplay;
    private JSplitPane chartPane;
//display params
    private DataSet.ValueType renderMode = DataSet.ValueType.LINE;
    /**
     * Applied to both charts when they are created and by setZoomType; select also reads the
     * preview's type to decide whether following jumps to the multiplet's domain.
     */
    private GuidelineChartComponent.ZoomType zoomType = GuidelineChartComponent.ZoomType.DOMAIN;
    private Color highlightColor = Color.red;
    private Color integralColor = Color.pink;
    private Color referenceColor = Color.blue;
    private Color spectrumColor = Color.darkGray;  
    private boolean integralDisplayed = true;
    private InformationType infoType = InformationType.SHIFT;
    private InformationType referenceInfoType = InformationType.NONE;
    private boolean highlightFollowing = true;
    /**
     * Minimum width of the followed window, as a fraction of the preview's full domain: with a
     * full domain of 10 units, 0.10 keeps the zoomed window at least 1.0 wide.
     */
    private double highlightFollowingSize = 0.10;
//displayed datas
    private NMRDataSource source;
    private MeasuredNMRSpectrum referenceSpectrum;
    /**
     * Searched by SpectrumUtility.getMultipletAt whenever either chart reports a highlight.
     */
    private Multiplet[] multiplets;    
    /**
     * Last multiplet passed to select; color setters and setMultipletSelection re-apply it after
     * rebuilding.
     */
    private Multiplet selected;              
    /**
     * When true, the highlight draws the multiplet's own curve; when false, it draws the current
     * spectrum source over the multiplet's interval.
     */
    private boolean selectionModeMultiplet = false;    
    
    /**
     * Creates the chart.
     *
     */
    public NMRChartComponent(){   
        // Calling getChartPane here creates both charts and attaches their listeners.
        super(new BorderLayout());        
        add(getChartPane(), BorderLayout.CENTER);
    }    
    
//components----------------------------------    
    
    private JSplitPane getChartPane(){
        // Each component getter creates its component only on first call, so listeners are
        // attached once and all later calls share the same instances.
        if(chartPane == null){      
            chartPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true,
                                            getGuidelineChart(),
                                            getPredictionChart()); 
            // Gives the preview 10% of any extra height when the pane is resized.
            chartPane.setResizeWeight(0.10);
            chartPane.setDoubleBuffered(true);                    
            chartPane.setContinuousLayout(true);
        }
        return chartPane;
    }
    
    private GuidelineChartComponent getGuidelineChart(){
        if(chartPreview == null){
            chartPreview = new GuidelineChartComponent();
            chartPreview.setDoubleBuffered(true);      
            chartPreview.setType(zoomType);            
            // Reversed domain axis, matching the detail chart so both views run the same way.
            chartPreview.getTransformer().setReverseDomain(true);   
            chartPreview.getOptions().setHighlightColor(highlightColor); 
            chartPreview.setMinimumDomain(0.01);
            chartPreview.setMinimumRange(0.01); 
            
            chartPreview.addMouseListener(new MouseAdapter(){
                public void mousePressed(MouseEvent evt){
                    // Right button opens a popup whose one item copies this chart as an image.
                    if(evt.getButton() == evt.BUTTON3)
                        getPopUpMenu(chartPreview).show(evt.getComponent(), evt.getX(), evt.getY());
                }
            });      
                                              
            chartPreview.getPropertyChangeSupport().addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt){
                    // A highlight on the preview selects the multiplet under the preview
                    // chart's highlighted interval. Any other preview property change copies the
                    // preview's area into the detail chart.
                    if(evt.getPropertyName().equals("highlight")){
                        Interval target = getGuidelineChart().getHighlightedInterval();
                        // A highlight event with no interval leaves the current selection
                        // unchanged.
                        if(target == null)
                            return;
                        Multiplet multiplet = SpectrumUtility.getMultipletAt(target, multiplets);                        
                        // If no multiplet lies in the interval, nothing is selected and the old
                        // selection stays.
                        if(multiplet != null)
                            select(multiplet);                                                                        
                    }else
                       getPredictionChart().setVisibleArea(getGuidelineChart().getDomain(),
                                               getGuidelineChart().getRange());
                }
            });
        }
        return chartPreview;
    }
    
    private ZoomableChartComponent getPredictionChart(){
        if(chartDisplay == null){
            chartDisplay = new ZoomableChartComponent();
            chartDisplay.setDoubleBuffered(true);            
            chartDisplay.setMinimumSize(new Dimension(200, 200));                       
            chartDisplay.getPropertyChangeSupport().addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt){
                    if(evt.getPropertyName().equals("domain") || 
                       evt.getPropertyName().equals("range")){
                        // Mirrors the detail chart's visible domain and range into the preview so
                        // it marks the part being viewed.
                        getGuidelineChart().setArea(getPredictionChart().getVisibleDomain(),
                                                getPredictionChart().getVisibleRange());    
                    }else if(evt.getPropertyName().equals("highlight")){
                        Interval target = getPredictionChart().getHighlightedInterval();    
                        Multiplet multiplet = SpectrumUtility.getMultipletAt(target, multiplets);                        
                        if(multiplet != null)
                            select(multiplet);                                                         
                    }
                }                    
            });                  
            chartDisplay.addMouseListener(new MouseAdapter(){
                public void mousePressed(MouseEvent evt){
                    if(evt.getButton() == evt.BUTTON3){
                        getPopUpMenu(chartDisplay).show(evt.getComponent(), evt.getX(), evt.getY());                
                    }
                }
            });               
            // Same zoom type, minimum sizes, reversed domain and highlight color as the preview.
            chartDisplay.setType(zoomType);
            chartDisplay.setMinimumDomain(0.01);
            chartDisplay.setMinimumRange(0.01);
            chartDisplay.getTransformer().setReverseDomain(true);        
            chartDisplay.getOptions().setHighlightColor(highlightColor);
            chartDisplay.getOptions().setGridlineColor(new Color(220,220,220));
            
            chartDisplay.addMouseMotionListener(new MouseMotionAdapter() {
                public void mouseMoved(MouseEvent event) {
                    // Reports the pointer only while the chart options are valid, converting pixel
                    // x and y to domain and range values with the chart's transformer; the old
                    // value is null, so each move is delivered as a change.
                    if(chartDisplay.getOptions().isValid()){
                        firePropertyChange(PROPERTY_KEY_MOUSE_LOCATION, 
                                           null, 
                                           new Point2D.Double(getPredictionChart().getTransformer().getDomainElement(event.getPoint().x), 
                                                              getPredictionChart().getTransformer().getRangeElement(event.getPoint().y)));
                    }
                }
            });            
        }              
        return chartDisplay;    
    }

    /**
     * In LINEPEAKS mode wraps the spectrum source with its local maximum places; in any other mode
     * returns the source itself.
     */
    private DataSource getCurrentDatasource(){
        DataSource result = null;
        if(DataSet.ValueType.LINEPEAKS == renderMode)
            result = DataSourceFactory.createSource(source, source.getSpectrum().getLocalMaximumPlaces(), 
                                                    DataSet.ValueType.LINEPEAKS);
        else
            result = source;
        return result;
    }
    
    /**
     * Builds a new source from the reference's x and y arrays in the current render mode; reload
     * calls it only when a reference is set.
     */
    private DataSource getReferenceDatasource(){            
        DataSource result = DataSourceFactory.createSource(referenceSpectrum.getXValues(), referenceSpectrum.getYValues(), renderMode);
        return result;
    }
    
    /**
     * Sets the spectrum to be displayed. 
     * @param spectrum the displayed spectrum
     * @param multiplets array of multiplets
     */
    public void setSource(NMRSpectrum spectrum, Multiplet[] multiplets){
        // reload() here, not reload(false), so the new spectrum is shown without keeping the
        // previous zoom.
        source = new NMRDataSource(spectrum); 
        this.multiplets = multiplets;
        reload();
    }                                
    
    /**
     * Sets a 2nd reference spectrum to be displayed with the spectrum.
     * @param spectrum the reference spectrum
     */
    public void setReferenceSpectrum(MeasuredNMRSpectrum spectrum){
        referenceSpectrum = spectrum;
        // Keeps the current zoom while adding or replacing the reference curve.
        reload(false);
    }        
    
    
    /**
     * Sets the selected multiplet.
     * Triggers {@link beldetia.calculations.ui.nmr.prediction.NMRChartComponent#PROPERTY_KEY_SELECTION} event.
     * @param multiplet the selected multiplet
     * @see PropertyChangeEvent
     */
    public void select(final Multiplet multiplet){
        Multiplet oldValue = selected;
        selected = multiplet;                                                
        
        // Firing is skipped when both are null; Component.firePropertyChange also skips equal
        // non-null values, so reselecting the same multiplet only redraws the highlight.
        if(multiplet != null || oldValue != null) 
            firePropertyChange(PROPERTY_KEY_SELECTION, 
                               oldValue, 
                               multiplet);
        
        if(multiplet != null){
            DataSource selectionSource = null;
            if(selectionModeMultiplet){
                MultipletDataSource multipletSource = new MultipletDataSource(multiplet);
                // renderMode is only ever LINE or LINEPEAKS, so the else branch is the peak view
                // built from the multiplet's own maxima.
                if(renderMode == DataSet.ValueType.LINE)
                    selectionSource = multipletSource;
                else
                    selectionSource = DataSourceFactory.createSource(multipletSource, multiplet.getLocalMaximumPlaces(),
                                                                     DataSet.ValueType.LINEPEAKS);
            }else
                selectionSource = getCurrentDatasource();
            
            // Both charts highlight the same source over the multiplet's domain bounds.
            getPredictionChart().setHighlight(selectionSource, new Interval(multiplet.getDomainMin(), multiplet.getDomainMax()));
            getGuidelineChart().setHighlight(selectionSource,  new Interval(multiplet.getDomainMin(), multiplet.getDomainMax()));                                        
            
            if(highlightFollowing){
                // Starts from the detail chart's current window; unless the zoom type is RANGE it
                // is replaced by the multiplet's bounds, so RANGE zoom keeps the current domain
                // and only widens it if too narrow.
                Interval<Double> domain = getPredictionChart().getVisibleDomain();                
                double domainSize = getGuidelineChart().getOptions().getDomain().getMax() - 
                                    getGuidelineChart().getOptions().getDomain().getMin();
                if(getGuidelineChart().getType() != GuidelineChartComponent.ZoomType.RANGE)
                    domain = new Interval(multiplet.getDomainMin(), multiplet.getDomainMax());
                // Widens a narrow window around its center: full domain 10, size 0.10, multiplet
                // 3.0 to 3.4 is under 1.0 wide, so center 3.2 gives 2.7 to 3.7.
                if(domain.getMax()-domain.getMin() < highlightFollowingSize*domainSize){
                    double center = (domain.getMax()+domain.getMin())/2;
                    domain.setMax(center + highlightFollowingSize/2*domainSize);
                    domain.setMin(center - highlightFollowingSize/2*domainSize);
                }                                                                
                // Only the domain moves; the visible range is kept.
                getPredictionChart().setVisibleArea(domain, getPredictionChart().getVisibleRange());                                           
            }
        }else{
            // A null selection clears the highlight on both charts.
            getPredictionChart().setHighlight(null, null);
            getGuidelineChart().setHighlight(null, null);
        }            
    }
           
    /**
     * Reloads the spectrum, and the reference spectrum if it was defined.
     */
    public void reload(){
        DataSource result = getCurrentDatasource();                     
            
        // Both charts get new Chart objects on each reload, replacing highlights and other content
        // drawn on the old ones.
        Chart full = new Chart();
        Chart guide = new Chart();
        full.setAxisXName(source.getSpectrum().getUnit().toString());
        full.setAxisYName("Intensity");
        // The reference entry object is shared by both charts and added before the spectrum
        // entries.
        if(referenceSpectrum != null){
            ChartEntry referenceEntry = new ChartEntry(getReferenceDatasource(), false, referenceColor);
            guide.add(referenceEntry);
            full.add(referenceEntry);            
        }
            
        full.add(new ChartEntry(result, true, spectrumColor));  
        guide.add(new ChartEntry(result, true, spectrumColor)); 
        // Labels go only into the detail chart; NONE and REFERENCE_MAXIMUMS fall through both
        // cases and add nothing.
        switch(infoType){
            case ATOM_NUMBER:
                full.add(new ChartEntry(SpectrumUtility.createAtomIndexChart(source.getSpectrum()), false, Color.red));
                break;
            case SHIFT:
                full.add(new ChartEntry(SpectrumUtility.createShiftChart(source.getSpectrum()), false, Color.red));
                break;         
        }
        switch(referenceInfoType){
            case REFERENCE_MAXIMUMS:
                // Reference maxima are drawn only when a reference is set and has at least one
                // local maximum place.
                if((referenceSpectrum != null) && 
                   (referenceSpectrum.getLocalMaximumPlaces() != null) && 
                   (referenceSpectrum.getLocalMaximumPlaces().length > 0))
                        full.add(SpectrumUtility.createLocalMaxChart(referenceSpectrum));
                break;                
        }                                                    
        // The integral curve is built from the main source and shown only in the detail chart.
        if(integralDisplayed)
            full.add(new ChartEntry(SpectrumUtility.createIntegralDatasource(source), false, integralColor));
                                
        getGuidelineChart().setChart(guide);
        getPredictionChart().setChart(full);        
        revalidate();
        repaint();
    }    
            
    /**
     * Reloads the spectrum, and the reference spectrum if it was defined.
     * @param clearSettings if true, it discards any viewer setting 
     */
    public void reload(boolean clearSettings){
        // Reads the visible area before reload replaces the charts and restores it afterwards;
        // with clearSettings true the view is left as setChart sets it.
        Interval<Double> domain=null;
        Interval<Double> range=null;
        if(!clearSettings){
            domain = getPredictionChart().getVisibleDomain();
            range = getPredictionChart().getVisibleRange();
        }        
        reload();
        if(!clearSettings)
            getPredictionChart().setVisibleArea(domain, range);                   
    }
    
    /**
     * Toggles whether the integral function would be displayed in the chart.
     * @param visible 'true' if the integral function should be displayed
     */
    public void setIntegralFunctionVisible(boolean visible){
        // Reloads keeping the current zoom; the same pattern is used by the other display setters.
        integralDisplayed = visible;
        reload(false);
    }
    
    /**
     * Sets whether the atom numbers or shifts would be displayed in the chart.
     * @param type The type of the displayed information
     * @see InformationType
     */
    public void setInformationType(InformationType type){
        infoType = type;
        reload(false);
    }        
    
    public void setRenderMode(DataSet.ValueType type){
        // Other value types are ignored, leaving the mode and charts unchanged.
        if(type == DataSet.ValueType.LINE || type == DataSet.ValueType.LINEPEAKS){
            renderMode = type;
            reload(false);
        }
    }
    
    /**
     * Sets the highlight mode.
     * After this option is set, the view follows the selected multiplet.
     * @param following True if the spectrum has to zoom to selected multiplet
     */
    public void setHighlightFollowing(boolean following){
        // Takes effect at the next select; the current view is not moved.
        highlightFollowing = following;
    }
    
    /**
     * Sets the zoom type.
     * @param type ZoomType
     * @see GuidelineChartComponent.ZoomType
     */
    public void setZoomType(GuidelineChartComponent.ZoomType type){
        // The field is also kept so later reads of zoomType match the charts.
        zoomType = type;
        getPredictionChart().setType(type);
        getGuidelineChart().setType(type);
    }
    
    /**
     * Zooms out on the spectrum.
     */
    public void zoomOut(){
        getPredictionChart().zoomOut();        
    }    
    
    /**
     * Zooms in on the spectrum.
     */
    public void zoomIn(){
        getPredictionChart().zoomIn();
    }
    
    /**
     * Sets the zoom interval back to the default.
     */
    public void resetZoom(){
        // Restores the detail chart's full domain and range; the preview follows through the
        // detail chart's listener.
        Chart chart = getPredictionChart().getChart();        
        getPredictionChart().setVisibleArea(chart.getDomain(), chart.getRange());
    }
    
    /**
     * Gets the reference spectrum.
     * @return The reference spectrum
     */
    public MeasuredNMRSpectrum getReferenceSpectrum() {
        return referenceSpectrum;
    }          
    
    /**
     * Sets whether the selection mode should be multiplet-based or whole spectrum.
     * @param multipletBased if mode should be multiplet-based then true, else false
     */
    public void setMultipletSelection(boolean multipletBased){
        Multiplet tempSelected = selected;
        // Clearing first and then reselecting makes listeners receive two selection events, null
        // and then the old multiplet, and rebuilds the highlight in the new mode.
        select(null);
        selectionModeMultiplet = multipletBased;
        select(tempSelected);        
    }
    
    /**
     * Toggles whether an kind of information would be displayed for the measured spectrum.
     * @param type The type of the displayed information
     * @see InformationType
     */
    public void setReferenceInformationType(InformationType type){
        referenceInfoType = type;
        reload(false);      
    }
    
    /**
     * Sets the color to be used for displaying the spectrum.
     */
    public void setSpectrumColor(Color color){
        this.spectrumColor = color;
        reload(false);    
        // reload replaced the charts and dropped the highlight, so it is rebuilt; with an
        // unchanged selection no selection event is fired.
        select(selected);    
    }
    
    /**
     * Sets the color to highlight the selected multiplet.
     */
    public void setHighlightColor(Color color){
        // The new highlight color goes straight into both charts' options; the field only backs
        // getHighlightColor.
        this.getPredictionChart().getOptions().setHighlightColor(color);
        this.getGuidelineChart().getOptions().setHighlightColor(color);
        this.highlightColor = color;
        reload(false);
        select(selected);
    }
        
    /**
     * Sets the reference spectrum color.
     */
    public void setReferenceColor(Color color){
        this.referenceColor = color;
        reload(false); 
        select(selected);
    }
    
    public Color getHighlightColor(){
        return this.highlightColor;
    }
    
    public Color getReferenceColor(){
        return this.referenceColor;
    }
    
    public Color getSpectrumColor(){
        return this.spectrumColor;
    }
    
    public void setDecimalCount(int count){
        // The same decimal count is passed for both axes of the detail chart.
        getPredictionChart().setDecimalCount(count, count);
    }
    
    public void print(Graphics graphics){
        // Draws into a copy of the graphics so the translation does not leak to the caller; the
        // copy is disposed at the end.
        Graphics2D g2d = (Graphics2D) graphics.create();        
        chartPreview.print(g2d);
        
        // The detail chart is printed below the preview, offset by the preview's height plus a 10
        // pixel gap.
        g2d.translate(0, 10+chartPreview.getHeight());
        chartDisplay.print(g2d);
        g2d.dispose();
    }
    
    public Drawable getDisplay(){
        // The image is taken when getImage is called, not when the Drawable is created, so it
        // shows the chart's state at that moment.
        return new Drawable(){
            public Image getImage(){
                return NMRChartComponent.this.getImage(chartDisplay);
            }
        };
    }
    
    public Drawable getPreview(){
        return new Drawable(){
            public Image getImage(){
                return NMRChartComponent.this.getImage(chartPreview);
            }
        };
    }
    
    public DefaultChartComponent getPreviewComponent(){
        return chartPreview;
    }
    
    public DefaultChartComponent getDisplayComponent(){
        return chartDisplay;
    }
           
    private BufferedImage getImage(JComponent component){
        // Image size is the component's current size, so the component must be laid out with
        // nonzero width and height; TYPE_INT_RGB has no alpha channel.
        BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_RGB);
        component.paint(image.getGraphics());            
        return image;
    }
    
    private JPopupMenu getPopUpMenu(final JComponent target){
        // A new menu is built on each right click, and its single action captures the chart that
        // was clicked.
        JPopupMenu menu = new JPopupMenu("Menu");
        Action copyAction = new AbstractAction(){
            public void actionPerformed(ActionEvent e){
                ClipboardHandler.putImageToClipboard(getImage(target));
            }                
        };
        copyAction.putValue(Action.NAME, "Copy to clipboard");
        menu.add(new JMenuItem(copyAction));
        
        return menu;
    }
}
