/*
 * Renders this panel with a translucent composite and a clip that limits its height, both driven
 * by two float fields read in paintComponent. fadeInOut and grow start 2000 ms animations that
 * update those fields and repaint, and setAlpha and setScale set them directly. A single Animator
 * field is shared, so starting either effect stops whichever animation is running.
 */
package org.tornenex.genee.heatmap;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;
import org.jdesktop.animation.timing.interpolation.SplineInterpolator;

/**
 * Panel whose contents can be animated by fading out and in, or by growing vertically.
 */
public class EffectsPanel extends JPanel {
    /**
     * A value of exactly 1.0 means opaque or full height, and paintComponent then leaves the
     * Graphics untouched.
     */
    private float alpha = 1.0f;
    private Animator animator;
    private float scale = 1.0f;

    public void fadeInOut(final ActionListener listener) {
        // The running animation is stopped first, so only one animator writes alpha or scale at
        // a time.
        if (animator != null) {
            animator.stop();
        }
        animator = new Animator(2000, new TimingTarget() {
            private boolean halfway = false;

            @Override
            public void begin() {}

            @Override
            public void end() {
                // Resets alpha to fully opaque at the end, whatever the last fraction was.
                alpha = 1.0f;
                repaint();
            }

            @Override
            public void repeat() {}

            @Override
            public void timingEvent(float fraction) {
                // Alpha falls from 1 to 0.5 over the first half and rises from 0.5 back to 1 over
                // the second: fraction 0.3 gives 0.7, and 0.8 gives 0.8. The listener fires once,
                // on the first tick past the midpoint, with the timing target as the event source.
                // If the animation is stopped before then, the listener never fires.
                if (fraction > 0.5f) {
                    alpha = fraction;
                    if (!halfway) {
                        listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                        halfway = true;
                    }
                }
                else {
                    alpha = 1.0f - fraction;
                }
                repaint();
            }
        });
        animator.start();
    }

    public void grow() {
        if (animator != null) {
            animator.stop();
        }
        animator = new Animator(2000, new TimingTarget() {
            @Override
            public void begin() {}

            @Override
            public void end() {
                scale = 1.0f;
                repaint();
            }

            @Override
            public void repeat() {}

            @Override
            public void timingEvent(float fraction) {
                // With grow, the visible height runs from 0 to full as fraction goes from 0 to 1,
                // and end restores it to full.
                scale = fraction;
                repaint();
            }
        });
        // The spline eases the timing fraction, so the growth does not advance at a constant rate.
        animator.setInterpolator(new SplineInterpolator(1.0f, 0.0f, 0.0f, 1.0f));
        animator.start();
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        repaint();
    }

    public void setScale(float scale) {
        // Unlike setAlpha, this setter does not repaint, so the new scale shows only at the next
        // paint.
        this.scale = scale;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // The field is read once into a local, so the check and the composite use the same value.
        float alpha = this.alpha;
        if (alpha != 1.0f) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        }
        float scale = this.scale;
        if (scale != 1.0f) {
            Graphics2D g2 = (Graphics2D) g;
            Rectangle clip = g.getClipBounds();
            // With no clip, the rectangle starts at the origin with full width. The height is then
            // replaced by getHeight() times scale; for example, height 200 and scale 0.25 leave 50
            // pixels visible. Both settings are left on g after super.paintComponent, so later
            // drawing through this Graphics is affected.
            if (clip == null) {
                clip = new Rectangle(0, 0, getWidth(), 0);
            }
            g2.setClip(clip.x, clip.y, clip.width, (int) (getHeight() * scale));
        }
    }

}
