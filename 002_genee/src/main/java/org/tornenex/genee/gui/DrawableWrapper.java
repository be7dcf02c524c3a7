package org.tornenex.genee.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Lets any AWT Component be used as a Drawable. If the component is already a Drawable, drawing
 * and sizing are passed to it. Otherwise it is printed.
 */
public class DrawableWrapper implements Drawable {
    protected Component c;
    private Color backgroundColor;
    private Dimension drawableSizeSpecified;
    private boolean forcePrintAtPreferredSize;

    public DrawableWrapper(Component c) {
        this(c, false);
    }

    public DrawableWrapper(Component c, boolean forcePrintAtPreferredSize) {
        this(c, forcePrintAtPreferredSize, Color.WHITE);
    }

    public DrawableWrapper(Component c, boolean forcePrintAtPreferredSize,
                           Color backgroundColor) {
        // The component is checked here so that drawing and sizing never start from a null
        // component set by a constructor.
        if (c == null)
            throw new NullPointerException("Component is null.");
        this.c = c;
        this.backgroundColor = backgroundColor;
        this.forcePrintAtPreferredSize = forcePrintAtPreferredSize;
    }

    public DrawableWrapper copy() {
        // The copy wraps the same component and holds the same size object. It does not clone
        // either one.
        DrawableWrapper wrapper = new DrawableWrapper(c, forcePrintAtPreferredSize);
        wrapper.drawableSizeSpecified = drawableSizeSpecified;
        wrapper.backgroundColor = backgroundColor;
        return wrapper;
    }

    /**
     * Make <code>c</code> have properties such that we can print it correctly.
     * <p/>
     * Gives <code>c</code> bounds of the given size and, if it is not showing,
     * calls addNotify() on it and makes it visible.
     *
     * @param c        Component to set properties of
     * @param prefSize Dimension of component
     */
    public static void setPropsToPrint(Component c, Dimension prefSize) {
        setPropsToPrint(c, prefSize, null);
    }

    /**
     * Make <code>c</code> have properties such that we can print it correctly.
     * <p/>
     * Gives <code>c</code> the size and bounds specified and, if it is not
     * showing, calls addNotify() on it and makes it visible.
     *
     * @param c        Component to set properties of
     * @param prefSize Dimension of component
     * @param clip     Bounds of component (currently ignored)
     */
    public static void setPropsToPrint(Component c, Dimension prefSize,
                                       Rectangle clip) {
        clip = null;
        // Because clip was cleared above, the bounds always come from prefSize and sit at (0, 0).
        Rectangle bounds =
                clip == null ? new Rectangle(prefSize) : new Rectangle(clip.width,
                        clip.height);
        if (c.isShowing()) { // on form
            c.setSize(prefSize);
            c.setBounds(bounds);
        } else { // not on form
            c.setBounds(bounds);
            // A component that is not showing gets its peer from addNotify, so it can be laid out
            // and painted off screen.
            c.addNotify();
            c.setVisible(true);
        }
        // Invalidating first makes validate lay out the children again at the new bounds before
        // anything is printed.
        c.invalidate();
        c.validate();
    }

    public void draw(Graphics g, java.awt.Rectangle clip) {
        beforeDraw(g, clip);

        // Use background color specified. If null, use background already set
        // for c.
        Color savedBackground = null;
        // A null backgroundColor keeps the component's own background. Only a non-null colour is
        // swapped in and restored after drawing.
        if (backgroundColor != null) {
            savedBackground = c.getBackground();
            c.setBackground(backgroundColor);
        }

        // The caller's clip and transform are saved so the Graphics is left as it was found. The
        // cast requires a Graphics2D.
        Shape savedClip = g.getClip();
        Graphics2D g2 = (Graphics2D) g;
        AffineTransform savedTransform = g2.getTransform();

        // The graphics are shifted so the clip's top-left corner draws at the origin. For example,
        // with a clip at (10, 20), component point (10, 20) lands at device (0, 0). The clip is
        // set after the shift, so it is read in the shifted coordinates.
        if (clip != null) {
            g2.translate(-clip.x, -clip.y);
            g2.setClip(clip);
        }


        if (c instanceof Drawable)
            ((Drawable) c).draw(g, clip);
        else
            print(c, g, forcePrintAtPreferredSize);

        // The transform is restored before the clip, because the saved clip is in the caller's
        // coordinates. The background is put back only if it was replaced.
        g2.setTransform(savedTransform);
        g.setClip(savedClip);
        if (backgroundColor != null)
            c.setBackground(savedBackground);

        afterDraw(g, clip);
    }

    protected void afterDraw(Graphics g, java.awt.Rectangle clip) { }

    protected void beforeDraw(Graphics g, java.awt.Rectangle clip) { }

    public Drawable getDrawable() {
        return this;
    }

    public Dimension getDrawableSize() {
        // An explicitly specified size wins. Otherwise the size comes from the inner Drawable or
        // from the component's preferred size.
        if (drawableSizeSpecified != null) {
            return drawableSizeSpecified;
        } else
            return c instanceof Drawable ? ((Drawable) c).getDrawableSize() : c.getPreferredSize();
    }

    public Dimension getPreferredSize() {
        return c.getPreferredSize();
    }

    public void setComponent(JComponent c) {
        this.c = c;
    }

    public void setDrawableSizeSpecified(Dimension drawableSizeSpecified) {
        this.drawableSizeSpecified = drawableSizeSpecified;
    }

    public void setPreferredSize(Dimension size) {
        c.setPreferredSize(size);
    }

    /**
     * Print <code>c</code> out to g.
     * <p/>
     * If <code>c</code> is not showing, it is temporarily laid out at its
     * preferred size (inside a panel if it has no parent) and its old size is
     * restored afterwards.
     *
     * @param c      Component to print
     * @param g      Graphics to print onto
     * @param forcePrintAtPreferredSize currently unused
     */
    private static void print(Component c, Graphics g, boolean forcePrintAtPreferredSize) {
        // A component with no parent, or one that is not showing, is laid out at its preferred
        // size. One with no parent is placed inside a throwaway panel. Only its size is restored
        // afterwards.
        if (c.getParent() == null || !c.isShowing()) {
            JPanel panel = new JPanel();
            boolean detached = c.getParent() == null;
            Dimension oldSize = c.getSize();
            setPropsToPrint(c, c.getPreferredSize());
            if (detached)
                panel.add(c);
            c.print(g);
            c.setSize(oldSize);
            if (detached)
                panel.remove(c);
        } else
            c.print(g);
    }
}
