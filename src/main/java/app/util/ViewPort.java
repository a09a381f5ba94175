package app.util;

/**
 * A screen size in pixels, sent as "widthxheight".
 */
public class ViewPort {
    public final int width;
    public final int height;

    public ViewPort(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
