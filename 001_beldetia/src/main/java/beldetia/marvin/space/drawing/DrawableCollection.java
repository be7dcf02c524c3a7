package beldetia.marvin.space.drawing;

import beldetia.marvin.space.drawing.iface.IDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawables handled as one: each call goes to all of them. It is static only if all of them are.
 */
public class DrawableCollection implements IDrawable {

    protected List<IDrawable> _drawables;

    public DrawableCollection(List<IDrawable> drawables) {
        _drawables = drawables == null ? new ArrayList<IDrawable>() : drawables;
    }

    public void init() {
        for (IDrawable d : _drawables) {
            d.init();
        }
    }

    public void draw() {
        for (IDrawable d : _drawables) {
            d.draw();
        }
    }

    public void cleanup() {
        for (IDrawable d : _drawables) {
            d.cleanup();
        }
    }

    public void select(boolean select) {
        for (IDrawable d : _drawables) {
            d.select(select);
        }
    }

    public void setColor(byte[] color) {
        for (IDrawable d : _drawables) {
            d.setColor(color);
        }
    }

    public DrawType getDrawType() {
        for (IDrawable d : _drawables) {
            if (d.getDrawType() != DrawType.STATIC) {
                return DrawType.DYNAMIC;
            }
        }
        return DrawType.STATIC;
    }

    public int getVertexCount() {
        int n = 0;
        for (IDrawable d : _drawables) {
            n += d.getVertexCount();
        }
        return n;
    }
}
