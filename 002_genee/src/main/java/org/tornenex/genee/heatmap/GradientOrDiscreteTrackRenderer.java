package org.tornenex.genee.heatmap;

import java.awt.Color;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import org.jdesktop.swingx.JXMultiThumbSlider;
import org.jdesktop.swingx.color.GradientTrackRenderer;
import org.jdesktop.swingx.multislider.Thumb;

/**
 * Paints the track of a colour slider as a gradient through the thumbs' colours, or, when
 * discrete, as bands: each thumb's colour from the previous thumb up to it.
 */
public class GradientOrDiscreteTrackRenderer extends GradientTrackRenderer {

    private boolean discrete;

    private JXMultiThumbSlider<Color> slider;

    public void setDiscrete(boolean discrete) {
        this.discrete = discrete;
        repaint();
    }

    @Override
    @SuppressWarnings("unchecked")
    public JComponent getRendererComponent(JXMultiThumbSlider slider) {
        this.slider = slider;
        return super.getRendererComponent(slider);
    }

    @Override
    public void paint(Graphics g) {
        if (!discrete || slider == null) {
            super.paint(g);
            return;
        }
        List<Thumb<Color>> thumbs = new ArrayList<Thumb<Color>>(slider.getModel().getSortedThumbs());
        if (thumbs.isEmpty()) {
            return;
        }
        Collections.sort(thumbs, (a, b) -> Float.compare(a.getPosition(), b.getPosition()));
        int width = getWidth();
        int height = getHeight();
        int x = 0;
        for (Thumb<Color> thumb : thumbs) {
            int end = Math.round(thumb.getPosition() * width);
            g.setColor(thumb.getObject());
            g.fillRect(x, 0, Math.max(0, end - x), height);
            x = end;
        }
        g.setColor(thumbs.get(thumbs.size() - 1).getObject());
        g.fillRect(x, 0, Math.max(0, width - x), height);
    }
}
