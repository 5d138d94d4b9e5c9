package de.melrobex.STPad;

/**
 * A pen position reported by the driver (the pen-scroll position of the pad).
 */
public final class CapturePoint {

    /**
     * The x-coordinate of the position.
     */
    public final int x;

    /**
     * The y-coordinate of the position.
     */
    public final int y;

    /**
     * Constructor to model a captured position.
     * @param x x-coordinate of the position
     * @param y y-coordinate of the position
     */
    public CapturePoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public final String toString() {
        return "DriverCapturePoint [x=" + x + ", y=" + y + "]";
    }
}
