package de.melrobex.STPad.driver;

/**
 * POJO to hold the coordinate raw data and other signature related information from a sigPad device.
 */
public class SignatureCoordinate {

    private final int xValue;

    private final int yValue;

    private final int xValueDisplay;

    private final int yValueDisplay;

    private final int pValue;

    private final int tValue;

    private final boolean signData;

    private final int windowId;

    /**
     * penUp is the only mutable field and no constructor parameter sets it, so it starts false.
     * The copy constructor and withPValue must copy it explicitly.
     */
    private boolean penUp;

    /**
     * Constructs a new coordinate with the given information from the sigPad device.
     *
     * @param x           the x-coordinate.
     * @param xd          the x-coordinate on the display.
     * @param y           the y-coordinate.
     * @param yd          the y-coordinate on the display.
     * @param p           the pen pressure value.
     * @param t           the pen event time.
     * @param signData    flag for use in capture sign window
     * @param windowId    id of the capture sign window for multiple capture sign windows.
     */
    public SignatureCoordinate(int x, int xd, int y, int yd, int p, int t, boolean signData, int windowId) {
        // The parameters interleave x, xd, y, yd, unlike the field order. All are int, so swapped
        // arguments still compile and go unnoticed.
        this.xValue = x;
        this.xValueDisplay = xd;
        this.yValue = y;
        this.yValueDisplay = yd;
        this.pValue = p;
        this.tValue = t;
        this.signData = signData;
        this.windowId = windowId;
    }

    /**
     * Creates a copy from the given instance.
     * @param orig the original instance that shall be copied.
     */
    public SignatureCoordinate(SignatureCoordinate orig) {
        this(orig.xValue, orig.xValueDisplay, orig.yValue, orig.yValueDisplay, orig.pValue, orig.tValue, orig.signData, orig.windowId);
        // The delegated constructor leaves penUp false. Without this line, a copy of a pen-up
        // point would read as pen down.
        this.penUp = orig.penUp;
    }

    /**
     * Gets the x-coordinate.
     * @return the x-coordinate.
     */
    public final int getXValue() {
        return xValue;
    }

    /**
     * Gets the y-coordinate.
     *
     * @return the y-coordinate.
     */
    public final int getYValue() {
        return yValue;
    }

    /**
     * Gets the x-coordinate on the display.
     *
     * @return the x-coordinate on the display.
     * @see SignatureCoordinate
     */
    public final int getXValueDisplay() {
        return this.xValueDisplay;
    }

    /**
     * Gets the y-coordinate on the display.
     *
     * @return the y-coordinate on the display.
     * @see SignatureCoordinate
     */
    public final int getYValueDisplay() {
        return this.yValueDisplay;
    }

    /**
     * Gets the pen event time.
     *
     * @return the time value.
     */
    public final int getTValue() {
        return this.tValue;
    }

    /**
     * Gets the flag for use in capture sign window
     */
    public final boolean getSignData() {
        return this.signData;
    }

    /**
     * Gets the id of the capture sign window
     */
    public final int getWindowId() {
        return this.windowId;
    }

    /**
     * Returns false unless setPenUp was called on this instance or on the instance it was copied
     * from.
     */
    public final boolean getPenUp() {
        return this.penUp;
    }

    public final void setPenUp(boolean penUp){
        this.penUp = penUp;
    }

    /**
     * Returns a string representation of this coordinate listing all of its values.
     *
     * @return a string representation of the object.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SignatureCoordinate [xValue=");
        builder.append(xValue);
        builder.append(", yValue=");
        builder.append(yValue);
        builder.append(", xValueDisplay=");
        builder.append(xValueDisplay);
        builder.append(", yValueDisplay=");
        builder.append(yValueDisplay);
        builder.append(", pValue=");
        builder.append(pValue);
        builder.append(", tValue=");
        builder.append(tValue);
        builder.append(", signData=");
        builder.append(signData);
        builder.append(", windowId=");
        builder.append(windowId);
        builder.append(", penUp=");
        builder.append(penUp);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Create a new instance from the given orig object and holds the given pressure value.
     *
     * @param orig the original object used by creating a new instance.
     * @param pValue the pressure value to hold.
     * @return the created instance of this class.
     */
    public static SignatureCoordinate withPValue(SignatureCoordinate orig, int pValue) {
        // Only the pressure is replaced. Raw and display coordinates, time, signData, windowId and
        // penUp are carried over from orig, which must not be null.
        SignatureCoordinate result = new SignatureCoordinate(orig.xValue, orig.xValueDisplay,
                orig.yValue, orig.yValueDisplay, pValue, orig.tValue, orig.signData, orig.windowId);
        result.penUp = orig.penUp;
        return result;
    }

    /**
     * Converts this SignatureCoordinate into a SigData object.
     */
    public final SigData toSigData() {
        // Only raw x, y, pressure and time go into SigData. Display coordinates, signData,
        // windowId and penUp are dropped.
        return new SigData(this.xValue, this.yValue, this.pValue, this.tValue);
    }
}
