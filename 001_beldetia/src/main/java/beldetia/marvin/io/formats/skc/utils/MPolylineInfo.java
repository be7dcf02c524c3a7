/*
 * Turns stored SKC line settings into arrowheads, colors and width on an MPolyline. Callers fill
 * the fields through the setters, then call handleGraphicsGenericLines. That method scales the
 * arrow sizes, picks head and tail arrow flags from the direction and style codes in PropConstant,
 * and applies pen or fill colors and a converted thickness. It only reads the fields, so one
 * instance can be applied to several polylines with the same settings.
 */
package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;

import java.awt.Color;

public class MPolylineInfo {
    private double arrowLength = 0;
    private double arrowWidth = 0;
    private int arrowDir = 0;
    /**
     * Style code: 1 to 5 and 15 to 17 give full arrows, and 10 to 14 give half arrows. Any other
     * value leaves arrow sizes and flags untouched.
     */
    private int arrowStyle = 0;
    private Color penColor = null;
    /**
     * A non-null fill makes an MRectangle take separate line and background colors. Other
     * polylines ignore it.
     */
    private Color fillColor = null;

    private double thickness = 0;

    /**
     * @param arrowLength
     *            the arrowLength to set
     */
    public void setArrowLength(double arrowLength) {
        this.arrowLength = arrowLength;
    }

    /**
     * @param arrowWidth
     *            the arrowWidth to set
     */
    public void setArrowWidth(double arrowWidth) {
        this.arrowWidth = arrowWidth;
    }

    /**
     * @param arrowDir
     *            the arrowDir to set
     */
    public void setArrowDir(int arrowDir) {
        this.arrowDir = arrowDir;
    }

    /**
     * @param arrowStyle
     *            the arrowStyle to set
     */
    public void setArrowStyle(int arrowStyle) {
        this.arrowStyle = arrowStyle;
    }

    /**
     * @param penColor
     *            the penColor to set
     */
    public void setPenColor(Color penColor) {
        this.penColor = penColor;
    }

    /**
     * @param fillColor
     *            the fillColor to set
     */
    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }

    /**
     * @param thickness
     *            the thickness to set
     */
    public void setThickness(double thickness) {
        this.thickness = thickness;
    }

    /**
     * The polyline must not be null: a null fails the instanceof test and then setColor is called
     * on it. The field defaults of 0 and null give direction 0, no colors and no thickness change.
     */
    public void handleGraphicsGenericLines(MPolyline mPolyline) {
        // These locals shadow the fields, so below, the bare names are the scaled values. For
        // example, a raw length of 250 becomes 250 / 12.5 = 20, and a raw width of 105 becomes
        // 10.5, because the field is a double.
        double arrowLength = this.arrowLength / PropConstant.SKC_ARROW_LENGTH_PROPORTION;
        double arrowWidth = this.arrowWidth / PropConstant.SKC_ARROW_WIDTH_PROPORTION;
        int arrowDir = this.arrowDir;
        int arrowStyle = this.arrowStyle;
        // Direction 0 sets only the head flags and no sizes.
        if (arrowDir == PropConstant.SKC_LINE_WITHOUT_ARROW) {
            mPolyline.setArrowFlags(MPolyline.HEAD, MPolyline.ARROW_HALF_MASK);
        } else if (arrowDir == PropConstant.SKC_LINE_TOWARD_HEAD) {
            // The style ranges 1 to 5, 10 to 14 and 15 to 17 do not overlap, so at most one of the
            // two ifs in each direction branch runs. For full head arrows only the sizes change;
            // the head flags stay as they were.
            if ((arrowStyle >= 1 && arrowStyle <= 5) || (arrowStyle >= PropConstant.SKC_EQUILIBRIUM_ARROW_FIRST && arrowStyle <= PropConstant.SKC_EQUILIBRIUM_ARROW_LAST)) {
                mPolyline.setArrowWidth(MPolyline.HEAD, arrowWidth);
                mPolyline.setArrowLength(MPolyline.HEAD, arrowLength);
            }
            if (arrowStyle >= PropConstant.SKC_HALF_ARROW_FIRST && arrowStyle <= PropConstant.SKC_HALF_ARROW_LAST) {
                mPolyline.setArrowWidth(MPolyline.HEAD, arrowWidth);
                mPolyline.setArrowLength(MPolyline.HEAD, arrowLength);
                mPolyline.setArrowFlags(MPolyline.HEAD, MPolyline.ARROW_HALF_LEFT);
            }
        } else if (arrowDir == PropConstant.SKC_LINE_TOWARD_END) {
            if ((arrowStyle >= 1 && arrowStyle <= 5) || (arrowStyle >= PropConstant.SKC_EQUILIBRIUM_ARROW_FIRST && arrowStyle <= PropConstant.SKC_EQUILIBRIUM_ARROW_LAST)) {
                mPolyline.setArrowWidth(MPolyline.TAIL, arrowWidth);
                mPolyline.setArrowLength(MPolyline.TAIL, arrowLength);
                mPolyline.setArrowFlags(MPolyline.TAIL, MPolyline.ARROW_BACK_FLAG);
            }
            if (arrowStyle >= PropConstant.SKC_HALF_ARROW_FIRST && arrowStyle <= PropConstant.SKC_HALF_ARROW_LAST) {
                mPolyline.setArrowWidth(MPolyline.TAIL, arrowWidth);
                mPolyline.setArrowLength(MPolyline.TAIL, arrowLength);
                // Half tail arrows use the literal flag value 5.
                mPolyline.setArrowFlags(MPolyline.TAIL, 5);
            }
        } else if (arrowDir == PropConstant.SKC_LINE_TOWARD_BOTH) {
            if ((arrowStyle >= 1 && arrowStyle <= 5) || (arrowStyle >= PropConstant.SKC_EQUILIBRIUM_ARROW_FIRST && arrowStyle <= PropConstant.SKC_EQUILIBRIUM_ARROW_LAST)) {
                mPolyline.setArrowWidth(MPolyline.HEAD, arrowWidth);
                mPolyline.setArrowLength(MPolyline.HEAD, arrowLength);
                mPolyline.setArrowWidth(MPolyline.TAIL, arrowWidth);
                mPolyline.setArrowLength(MPolyline.TAIL, arrowLength);
                mPolyline.setArrowFlags(MPolyline.TAIL, MPolyline.ARROW_BACK_FLAG);
            }
            if (arrowStyle >= PropConstant.SKC_HALF_ARROW_FIRST && arrowStyle <= PropConstant.SKC_HALF_ARROW_LAST) {
                mPolyline.setArrowWidth(MPolyline.HEAD, arrowWidth);
                mPolyline.setArrowLength(MPolyline.HEAD, arrowLength);
                mPolyline.setArrowWidth(MPolyline.TAIL, arrowWidth);
                mPolyline.setArrowLength(MPolyline.TAIL, arrowLength);
                mPolyline.setArrowFlags(MPolyline.HEAD, MPolyline.ARROW_HALF_LEFT);
                mPolyline.setArrowFlags(MPolyline.TAIL, 5);
            }
        } else if (arrowDir == PropConstant.SKC_LINE_EQUILIBRIUM_TOWARD_BOTH || arrowDir == PropConstant.SKC_LINE_HALFE_QUILIBRIUM_TOWARD_BOTH) {
            if (arrowStyle >= 1 && arrowStyle <= 5) {
                mPolyline.setArrowWidth(MPolyline.HEAD, arrowWidth);
                mPolyline.setArrowLength(MPolyline.HEAD, arrowLength);
                mPolyline.setArrowWidth(MPolyline.TAIL, arrowWidth);
                mPolyline.setArrowLength(MPolyline.TAIL, arrowLength);
                mPolyline.setArrowFlags(MPolyline.TAIL, MPolyline.ARROW_BACK_FLAG);
            } else if (arrowStyle >= PropConstant.SKC_HALF_ARROW_FIRST && arrowStyle <= PropConstant.SKC_HALF_ARROW_LAST) {
                mPolyline.setArrowWidth(MPolyline.HEAD, arrowWidth);
                mPolyline.setArrowLength(MPolyline.HEAD, arrowLength);
                mPolyline.setArrowWidth(MPolyline.TAIL, arrowWidth);
                mPolyline.setArrowLength(MPolyline.TAIL, arrowLength);
                mPolyline.setArrowFlags(MPolyline.HEAD, MPolyline.ARROW_HALF_LEFT);
                mPolyline.setArrowFlags(MPolyline.TAIL, 5);
            }
        }
        // Otherwise the pen color goes to setColor even when it is null, and any fill is dropped.
        if (this.fillColor != null && mPolyline instanceof MRectangle) {
            ((MRectangle) mPolyline).setLineColor(this.penColor);
            ((MRectangle) mPolyline).setBackground(this.fillColor);

        } else {
            mPolyline.setColor(this.penColor);
        }
        // For example, the default raw thickness 17 times THICKNESS_MODULUS is about 0.155, so it
        // is applied. A raw 7 gives about 0.064, right at the floor, so what round returns decides
        // the outcome.
        double thickness = MolBondInfo.round(this.thickness * PropConstant.THICKNESS_MODULUS, 2);
        // The comparison is strict, so results at or below MRV_BASE_THICKNESS, including the
        // default 0, keep the polyline's current thickness.
        if (thickness > PropConstant.MRV_BASE_THICKNESS) {
            mPolyline.setThickness(thickness);
        }
    }
}
