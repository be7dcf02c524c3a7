package org.tornenex.genee.cmap.rankedlist;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.tornenex.genee.gui.Drawable;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.rankedlist.RankedList;

/**
 * Draws a ranked list from the top rank down: a stripe of the scores (red for positive, blue for
 * negative, the stronger the darker) and beside it the instances of the highlight track, each a
 * mark at its rank in its track color and size. Instances are put in lanes by the track's
 * grouping attributes. With ranks drawn, each mark is labelled with its rank.
 */
public class RankedListComponent extends JComponent implements Drawable {

    private static final int MARGIN = 6;

    private static final int SCORE_WIDTH = 16;

    private static final int LANE_WIDTH = 18;

    private static final int RANK_WIDTH = 44;

    private static final int DEFAULT_HEIGHT = 500;

    private RankedList rankedList;

    private final HighlightTrack highlightTrack;

    private boolean drawRanks;

    public RankedListComponent(RankedList rankedList, HighlightTrack highlightTrack) {
        this.rankedList = rankedList;
        this.highlightTrack = highlightTrack;
        setOpaque(true);
        setBackground(Color.WHITE);
        setFont(new Font("SansSerif", Font.PLAIN, 10));
        highlightTrack.addHighlightTrackListener(new HighlightTrackListener() {
            public void trackChanged(HighlightTrackEvent e) {
                revalidate();
                repaint();
            }
        });
    }

    public RankedList getRankedList() {
        return rankedList;
    }

    public void setRankedList(RankedList rankedList) {
        this.rankedList = rankedList;
        repaint();
    }

    public void setDrawRanks(boolean drawRanks) {
        this.drawRanks = drawRanks;
        revalidate();
        repaint();
    }

    /**
     * The lanes: the instances of the track grouped by their values of the grouping attributes,
     * in order of first appearance.
     */
    private Map<List<Object>, List<Object>> getLanes() {
        List<Vector> groupBy = new ArrayList<Vector>();
        for (Vector[] vectors : new Vector[][]{highlightTrack.getGroupRowsBy(), highlightTrack.getGroupColumnsBy()}) {
            if (vectors != null) {
                for (Vector v : vectors) {
                    groupBy.add(v);
                }
            }
        }
        Map<List<Object>, List<Object>> lanes = new LinkedHashMap<List<Object>, List<Object>>();
        for (Object id : highlightTrack.getAllInstanceIds()) {
            if (rankedList.getIndex(id) == -1) {
                continue;
            }
            List<Object> key = new ArrayList<Object>();
            for (Vector v : groupBy) {
                key.add(getValue(v, id));
            }
            List<Object> ids = lanes.get(key);
            if (ids == null) {
                ids = new ArrayList<Object>();
                lanes.put(key, ids);
            }
            ids.add(id);
        }
        return lanes;
    }

    private Object getValue(Vector v, Object id) {
        return v instanceof IdSupplier ? ((IdSupplier) v).get(id) : v.getValue(rankedList.getIndex(id));
    }

    @Override
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet()) {
            return super.getPreferredSize();
        }
        int lanes = Math.max(1, getLanes().size());
        return new Dimension(2 * MARGIN + SCORE_WIDTH + lanes * LANE_WIDTH + (drawRanks ? RANK_WIDTH : 0), DEFAULT_HEIGHT);
    }

    private float getDrawHeight() {
        int height = getHeight() > 0 ? getHeight() : getPreferredSize().height;
        return Math.max(1, height - 2 * MARGIN);
    }

    /**
     * The y of a rank; all lanes share the same vertical scale.
     */
    public float rankedListIndexToPix(int rowIndex, int index) {
        int n = Math.max(1, rankedList.size() - 1);
        return MARGIN + getDrawHeight() * index / n;
    }

    /**
     * The rank at a y, within the list.
     */
    public int pixToRankedListIndex(int rowIndex, float y) {
        int n = Math.max(1, rankedList.size() - 1);
        int index = Math.round((y - MARGIN) * n / getDrawHeight());
        return Math.max(0, Math.min(rankedList.size() - 1, index));
    }

    public Dimension getDrawableSize() {
        return getWidth() > 0 ? getSize() : getPreferredSize();
    }

    public void draw(Graphics g, Rectangle clip) {
        paintComponent(g);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(getBackground());
        g2.fillRect(0, 0, getWidth() > 0 ? getWidth() : getPreferredSize().width,
                getHeight() > 0 ? getHeight() : getPreferredSize().height);
        int size = rankedList.size();
        if (size == 0) {
            return;
        }
        float maxAbs = Math.max(Math.abs(rankedList.getScore(0)), Math.abs(rankedList.getScore(size - 1)));
        int bottom = Math.round(rankedListIndexToPix(0, size - 1));
        for (int y = MARGIN; y <= bottom; y++) {
            float score = rankedList.getScore(pixToRankedListIndex(0, y));
            g2.setColor(getScoreColor(score, maxAbs));
            g2.drawLine(MARGIN, y, MARGIN + SCORE_WIDTH - 1, y);
        }
        g2.setColor(Color.GRAY);
        g2.drawRect(MARGIN, MARGIN, SCORE_WIDTH - 1, bottom - MARGIN);

        float minSize = Float.POSITIVE_INFINITY;
        float maxSize = Float.NEGATIVE_INFINITY;
        IdSupplier sizeBy = highlightTrack.getSizeBy();
        if (sizeBy != null && highlightTrack.isSizeByContinuous()) {
            for (Object id : highlightTrack.getAllInstanceIds()) {
                Object v = sizeBy.get(id);
                if (v instanceof Number) {
                    minSize = Math.min(minSize, ((Number) v).floatValue());
                    maxSize = Math.max(maxSize, ((Number) v).floatValue());
                }
            }
        }
        int x = MARGIN + SCORE_WIDTH;
        for (List<Object> ids : getLanes().values()) {
            for (Object id : ids) {
                int index = rankedList.getIndex(id);
                float y = rankedListIndexToPix(0, index);
                int thickness = 2;
                if (sizeBy != null && highlightTrack.isSizeByContinuous() && maxSize > minSize) {
                    Object v = sizeBy.get(id);
                    if (v instanceof Number) {
                        thickness = 1 + Math.round(5 * (((Number) v).floatValue() - minSize) / (maxSize - minSize));
                    }
                }
                g2.setColor(highlightTrack.getColor(id));
                g2.fillRect(x + 2, Math.round(y - thickness / 2f), LANE_WIDTH - 4, thickness);
                if (drawRanks) {
                    g2.setColor(Color.BLACK);
                    g2.drawString(String.valueOf(index + 1), x + LANE_WIDTH + 2, Math.round(y) + 4);
                }
            }
            x += LANE_WIDTH;
        }
    }

    private static Color getScoreColor(float score, float maxAbs) {
        if (Float.isNaN(score) || maxAbs == 0) {
            return Color.WHITE;
        }
        float f = Math.min(1, Math.abs(score) / maxAbs);
        int other = Math.round(255 * (1 - f));
        return score > 0 ? new Color(255, other, other) : new Color(other, other, 255);
    }
}
