/*
 * Holds a rectangle as four mutable float edges plus an int gravity, all public and each with a
 * plain getter. The constructor takes the edges in left, top, right, bottom order, then gravity.
 */
package app.geometry2;

public class Bounds {
    public int gravity;
    public float left;
    public float top;
    public float right;
    public float bottom;

    public Bounds(float left, float top,
                  float right, float bottom, int gravity) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.gravity = gravity;
    }

    public float getTop() {
        return top;
    }

    public float getRight() {
        return right;
    }

    public float getBottom() {
        return bottom;
    }

    public float getLeft() {
        return left;
    }

    public int getGravity() {
        return gravity;
    }
}
