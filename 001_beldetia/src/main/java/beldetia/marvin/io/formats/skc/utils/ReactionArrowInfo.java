package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.DPoint3;

/**
 * A reaction arrow of an skc file: its end points (molecule coordinates), direction, style
 * and shaft spacing (non-zero for a double-shafted arrow).
 */
public class ReactionArrowInfo {
    private DPoint3 reactionArrowStartPoint;
    private DPoint3 reactionArrowEndPoint;
    private int arrowDir;
    private int arrowStyle;
    private double arrowShaftSpace;

    public DPoint3 getReactionArrowStartPoint() {
        return reactionArrowStartPoint;
    }

    public void setReactionArrowStartPoint(DPoint3 p) {
        reactionArrowStartPoint = p;
    }

    public DPoint3 getReactionArrowEndPoint() {
        return reactionArrowEndPoint;
    }

    public void setReactionArrowEndPoint(DPoint3 p) {
        reactionArrowEndPoint = p;
    }

    public int getArrowDir() {
        return arrowDir;
    }

    public void setArrowDir(int d) {
        arrowDir = d;
    }

    public int getArrowStyle() {
        return arrowStyle;
    }

    public void setArrowStyle(int s) {
        arrowStyle = s;
    }

    public double getArrowShaftSpace() {
        return arrowShaftSpace;
    }

    public void setArrowShaftSpace(double s) {
        arrowShaftSpace = s;
    }
}
