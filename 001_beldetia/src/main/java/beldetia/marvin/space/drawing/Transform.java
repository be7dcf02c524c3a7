package beldetia.marvin.space.drawing;

import beldetia.marvin.space.drawing.iface.IDrawable;
import beldetia.marvin.space.drawing.iface.ITransform;

/**
 * A drawable drawn with its own placement: the transform is applied around the drawing.
 */
public class Transform implements IDrawable {

    protected IDrawable _drawable;
    protected ITransform _transform;

    public Transform(IDrawable drawable) {
        _drawable = drawable;
        _transform = DrawableFactory.Get().CreateTransform();
    }

    public ITransform getTransform() {
        return _transform;
    }

    public void init() {
        _drawable.init();
    }

    public void draw() {
        _transform.push();
        _transform.translate();
        _transform.rotate();
        _transform.scale();
        _drawable.draw();
        _transform.pop();
    }

    public void cleanup() {
        _drawable.cleanup();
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
