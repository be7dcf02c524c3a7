package beldetia.struc.graphics;

/**
 * A rectangle with rounded corners.
 */
public class MRoundedRectangle extends MRectangle {
    private static final long serialVersionUID = 1L;

    private double arcWidth = 1;
    private double arcHeight = 1;

    public MRoundedRectangle() {
    }

    public double getArcWidth() {
        return arcWidth;
    }

    public void setArcWidth(double w) {
        arcWidth = w;
    }

    public double getArcHeight() {
        return arcHeight;
    }

    public void setArcHeight(double h) {
        arcHeight = h;
    }
}
