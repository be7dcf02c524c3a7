package beldetia.marvin.space.drawing.iface;

/**
 * Something that can be drawn. init prepares it (geometry, display lists), draw draws it,
 * cleanup frees what init made. A STATIC drawable can be compiled once; a DYNAMIC one is drawn
 * anew each time.
 */
public interface IDrawable {

    enum DrawType {
        STATIC, DYNAMIC
    }

    void init();

    void draw();

    void cleanup();

    void select(boolean select);

    /**
     * RGB color, one byte per channel.
     */
    void setColor(byte[] color);

    DrawType getDrawType();

    int getVertexCount();
}
