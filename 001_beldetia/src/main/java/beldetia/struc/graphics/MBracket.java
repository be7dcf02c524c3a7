package beldetia.struc.graphics;

import beldetia.struc.MPoint;

/**
 * A bracket drawn around an S-group, given by its two end points.
 */
public class MBracket extends MPolyline {
    private static final long serialVersionUID = 1L;

    public static final int T_SQUARE = 0;
    public static final int T_ROUND = 1;
    public static final int T_CHEMICAL_BOX = 2;

    private int type = T_SQUARE;
    private int orientation;

    public MBracket() {
        super(new MPoint(), new MPoint());
    }

    public MBracket(MPoint p1, MPoint p2) {
        super(p1, p2);
    }

    public int getType() {
        return type;
    }

    public void setType(int t) {
        type = t;
    }

    /**
     * Returns which side of the group the bracket stands on (a code of the reader that set it).
     */
    public int getBracketOrientation() {
        return orientation;
    }

    public void setBracketOrientation(int o) {
        orientation = o;
    }
}
