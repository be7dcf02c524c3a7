package beldetia.chart.gui;

import beldetia.chart.dataset.Interval;
import beldetia.chart.gui.GuidelineChartComponent.ZoomType;
import beldetia.chart.model.Chart;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Shows a part of the chart. Dragging a rectangle zooms to it along the axes of the zoom type, a
 * click highlights; changes of the visible area are reported as the "domain" and "range"
 * properties, highlights as "highlight".
 */
public class ZoomableChartComponent extends DefaultChartComponent {

    private static final long serialVersionUID = 1L;

    private ZoomType type = ZoomType.BOTH;
    private int pressX;
    private int pressY;
    private int dragX = -1;
    private int dragY = -1;

    public ZoomableChartComponent() {
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                pressX = e.getX();
                pressY = e.getY();
                dragX = -1;
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                dragX = e.getX();
                dragY = e.getY();
                repaint();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (dragX >= 0 && (Math.abs(dragX - pressX) > 3 || Math.abs(dragY - pressY) > 3)) {
                    zoomTo(pressX, pressY, dragX, dragY);
                } else if (e.getButton() == MouseEvent.BUTTON1) {
                    highlightAt(e.getX());
                }
                dragX = -1;
                repaint();
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    public ZoomType getType() {
        return type;
    }

    public void setType(ZoomType type) {
        this.type = type;
    }

    @Override
    public void setChart(Chart chart) {
        Interval<Double> oldDomain = getVisibleDomain();
        Interval<Double> oldRange = getVisibleRange();
        super.setChart(chart);
        getPropertyChangeSupport().firePropertyChange("domain", oldDomain, getVisibleDomain());
        getPropertyChangeSupport().firePropertyChange("range", oldRange, getVisibleRange());
    }

    public Interval<Double> getVisibleDomain() {
        Interval<Double> d = getOptions().getDomain();
        return new Interval<Double>(d.getMin(), d.getMax());
    }

    public Interval<Double> getVisibleRange() {
        Interval<Double> r = getOptions().getRange();
        return new Interval<Double>(r.getMin(), r.getMax());
    }

    /**
     * Shows the given area, not narrower than the minimum domain and range; a null interval keeps
     * that axis.
     */
    public void setVisibleArea(Interval<Double> domain, Interval<Double> range) {
        Interval<Double> oldDomain = getVisibleDomain();
        Interval<Double> oldRange = getVisibleRange();
        if (domain != null) {
            getOptions().setDomain(widen(domain, getMinimumDomain()));
        }
        if (range != null) {
            getOptions().setRange(widen(range, getMinimumRange()));
        }
        repaint();
        getPropertyChangeSupport().firePropertyChange("domain", oldDomain, getVisibleDomain());
        getPropertyChangeSupport().firePropertyChange("range", oldRange, getVisibleRange());
    }

    private static Interval<Double> widen(Interval<Double> i, double minimum) {
        double min = Math.min(i.getMin(), i.getMax());
        double max = Math.max(i.getMin(), i.getMax());
        if (max - min < minimum) {
            double c = (min + max) / 2;
            min = c - minimum / 2;
            max = c + minimum / 2;
        }
        return new Interval<Double>(min, max);
    }

    private static Interval<Double> scale(Interval<Double> i, double factor) {
        double c = (i.getMin() + i.getMax()) / 2;
        double half = (i.getMax() - i.getMin()) / 2 * factor;
        return new Interval<Double>(c - half, c + half);
    }

    public void zoomIn() {
        zoom(0.5);
    }

    public void zoomOut() {
        zoom(2);
    }

    private void zoom(double factor) {
        setVisibleArea(type != ZoomType.RANGE ? scale(getVisibleDomain(), factor) : null,
                type != ZoomType.DOMAIN ? scale(getVisibleRange(), factor) : null);
    }

    private void zoomTo(int x1, int y1, int x2, int y2) {
        Interval<Double> d = new Interval<Double>(getTransformer().getDomainElement(x1), getTransformer().getDomainElement(x2));
        Interval<Double> r = new Interval<Double>(getTransformer().getRangeElement(y2), getTransformer().getRangeElement(y1));
        setVisibleArea(type != ZoomType.RANGE ? d : null, type != ZoomType.DOMAIN ? r : null);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (dragX >= 0) {
            g.setColor(Color.gray);
            g.drawRect(Math.min(pressX, dragX), Math.min(pressY, dragY), Math.abs(dragX - pressX), Math.abs(dragY - pressY));
        }
    }
}
