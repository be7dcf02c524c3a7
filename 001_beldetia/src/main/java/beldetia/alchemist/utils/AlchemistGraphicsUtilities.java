package beldetia.alchemist.utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

/**
 * Colors and strokes shared by the tools' drawings.
 */
public final class AlchemistGraphicsUtilities {

    /** Background of the tooltips drawn by the tools. */
    public static final Color ALCHEMIST_TOOLTIP_BGR = new Color(255, 255, 225);

    /** A one pixel dashed line. */
    public static final Stroke DASHED_STROKE = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
            10f, new float[] {3f, 3f}, 0f);

    /** A one pixel solid line. */
    public static final Stroke NORMAL_STROKE = new BasicStroke(1f);

    private AlchemistGraphicsUtilities() {
    }
}
