package beldetia.marvin.space.drawing;

import beldetia.marvin.space.drawing.iface.IDrawable;

import java.util.ArrayList;

/**
 * A double or triple bond drawn as parallel sticks side by side, in the plane given by the
 * bond and the direction to the viewer (the z axis).
 */
public class OrthoBond implements IDrawable {

    protected IDrawable _drawable;

    public OrthoBond(int drawType, int bondType, float[] startPos, float[] endPos, byte[] color1, byte[] color2)
            throws DrawableException {
        int n = bondType == 3 ? 3 : bondType == 2 ? 2 : 1;
        double[] e = {endPos[0] - startPos[0], endPos[1] - startPos[1], endPos[2] - startPos[2]};
        double[] side = VectorUtil.Cross(e, new double[] {0, 0, 1});
        if (side[0] * side[0] + side[1] * side[1] + side[2] * side[2] < 1e-12) {
            side = new double[] {1, 0, 0};
        }
        VectorUtil.Normalize(side);
        ArrayList<IDrawable> sticks = new ArrayList<IDrawable>(n);
        for (int i = 1; i <= n; i++) {
            float shift = DrawableFactory.GetSettingsProvider().GetBondShifting(i, n, drawType)[0];
            float[] s = new float[3], t = new float[3];
            for (int k = 0; k < 3; k++) {
                s[k] = startPos[k] + (float) side[k] * shift;
                t[k] = endPos[k] + (float) side[k] * shift;
            }
            sticks.add(new Bond(drawType, 1, s, t, color1, color2));
        }
        _drawable = new DrawableCollection(sticks);
    }

    public void cleanup() {
        _drawable.cleanup();
    }

    public void draw() {
        _drawable.draw();
    }

    public void init() {
        _drawable.init();
    }

    public void select(boolean select) {
        _drawable.select(select);
    }

    public void setColor(byte[] color) {
        _drawable.setColor(color);
    }

    public DrawType getDrawType() {
        return _drawable.getDrawType();
    }

    public int getVertexCount() {
        return _drawable.getVertexCount();
    }
}
