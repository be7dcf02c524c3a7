package beldetia.chart.gui;

import beldetia.chart.dataset.Interval;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Shows the whole chart with the area that another view shows marked on it. Dragging moves the
 * area along the axes of the zoom type and reports it as the "domain" and "range" properties; a
 * click highlights and reports "highlight".
 */
public class GuidelineChartComponent extends DefaultChartComponent {

    private static final long serialVersionUID = 1L;

    /**
     * The axes that zooming and moving change.
     */
    public enum ZoomType {
        DOMAIN, RANGE, BOTH
    }

    private ZoomType type = ZoomType.BOTH;
    private Interval<Double> areaDomain;
    private Interval<Double> areaRange;
    private int pressX;
    private int pressY;
    private boolean dragged;

    public GuidelineChartComponent() {
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                pressX = e.getX();
                pressY = e.getY();
                dragged = false;
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                dragged = true;
                moveAreaTo(e.getX(), e.getY());
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (!dragged && Math.abs(e.getX() - pressX) < 3 && Math.abs(e.getY() - pressY) < 3
                        && e.getButton() == MouseEvent.BUTTON1) {
                    highlightAt(e.getX());
                }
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

    /**
     * Marks the area without reporting it; a null interval marks the whole axis.
     */
    public void setArea(Interval<Double> domain, Interval<Double> range) {
        areaDomain = domain == null ? null : new Interval<Double>(domain.getMin(), domain.getMax());
        areaRange = range == null ? null : new Interval<Double>(range.getMin(), range.getMax());
        repaint();
    }

    /**
     * The domain of the marked area.
     */
    public Interval<Double> getDomain() {
        Interval<Double> d = areaDomain != null ? areaDomain : getOptions().getDomain();
        return new Interval<Double>(d.getMin(), d.getMax());
    }

    /**
     * The range of the marked area.
     */
    public Interval<Double> getRange() {
        Interval<Double> r = areaRange != null ? areaRange : getOptions().getRange();
        return new Interval<Double>(r.getMin(), r.getMax());
    }

    private void moveAreaTo(int x, int y) {
        if (!getOptions().isValid()) {
            return;
        }
        if (type != ZoomType.RANGE) {
            Interval<Double> old = getDomain();
            double half = (old.getMax() - old.getMin()) / 2;
            double c = getTransformer().getDomainElement(x);
            areaDomain = new Interval<Double>(c - half, c + half);
            getPropertyChangeSupport().firePropertyChange("domain", old, getDomain());
        }
        if (type != ZoomType.DOMAIN) {
            Interval<Double> old = getRange();
            double half = (old.getMax() - old.getMin()) / 2;
            double c = getTransformer().getRangeElement(y);
            areaRange = new Interval<Double>(c - half, c + half);
            getPropertyChangeSupport().firePropertyChange("range", old, getRange());
        }
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (!getOptions().isValid() || areaDomain == null && areaRange == null) {
            return;
        }
        Interval<Double> d = getDomain();
        Interval<Double> r = getRange();
        int x1 = getTransformer().getX(d.getMin());
        int x2 = getTransformer().getX(d.getMax());
        int y1 = getTransformer().getY(r.getMax());
        int y2 = getTransformer().getY(r.getMin());
        int x = Math.min(x1, x2);
        int y = Math.min(y1, y2);
        g.setColor(new Color(0, 0, 255, 40));
        g.fillRect(x, y, Math.abs(x2 - x1), Math.abs(y2 - y1));
        g.setColor(Color.blue);
        g.drawRect(x, y, Math.abs(x2 - x1), Math.abs(y2 - y1));
    }
}
