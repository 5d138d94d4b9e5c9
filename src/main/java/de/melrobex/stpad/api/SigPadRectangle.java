package de.melrobex.STPad.api;

import java.awt.Rectangle;

/**
 * This class is used to determine the signature capture area.
 */
public class SigPadRectangle {

    /**
     * After set(), 0 <= left <= display width and left + width <= display width. The same holds
     * for top and height.
     */
    private int left, top, width, height;
    /**
     * The display size is fixed at construction and bounds every setter.
     */
    private final int padDisplayWidth, padDisplayHeight;

    /**
     * Generate an instance of {@link SigPadRectangle} with the whole available signature area.
     *
     * @param instance sigPadInstance
     */
    public SigPadRectangle(SigPadApi instance) {
        // Takes the display size from the pad of the given instance and covers the whole area.
        this(instance.getPad().getDisplayWidth(), instance.getPad().getDisplayHeight());
    }

    /**
     * Generate an instance of {@link SigPadRectangle}.
     *
     * @param left           Position of the left border of the signature area
     * @param top            Position of the top border of the signature area
     * @param width          Width of the signature area
     * @param height         Height of the signature area
     * @param sigPadInstance sigPadInstance
     */
    public SigPadRectangle(int left, int top, int width, int height, SigPadApi sigPadInstance) {
        this(left, top, width, height, sigPadInstance.getPad().getDisplayWidth(),
                sigPadInstance.getPad().getDisplayHeight());
    }

    /**
     * Generate an instance of {@link SigPadRectangle}.
     *
     * @param left              Position of the left border of the signature area
     * @param top               Position of the top border of the signature area
     * @param width             Width of the signature area
     * @param height            Height of the signature area
     * @param padDisplayWidth   Device display width
     * @param padDisplayHeight  Device display height
     *
     * @deprecated Use {@link #SigPadRectangle(int, int, int, int, SigPadApi)} instead.
     */
    @Deprecated
    public SigPadRectangle(int left, int top, int width, int height, int padDisplayWidth, int padDisplayHeight) {
        // The display size must be assigned before set(), because the setters clamp against it.
        this.padDisplayWidth = padDisplayWidth;
        this.padDisplayHeight = padDisplayHeight;
        set(left, top, width, height);
    }

    /**
     * Generate an instance of {@link SigPadRectangle} with the whole available signature area.
     *
     * @param width             Width of the signature area
     * @param height            Height of the signature area
     *
     * @deprecated Use {@link #SigPadRectangle(int, int, int, int, SigPadApi)} instead.
     */
    @Deprecated
    public SigPadRectangle(int width, int height) {
        // No clamping here: the area is the full given size, starting at 0,0.
        this.padDisplayWidth = width;
        this.padDisplayHeight = height;
        this.left = 0;
        this.top = 0;
        this.width = padDisplayWidth;
        this.height = padDisplayHeight;
    }

    /**
     * Set new values to this instance of {@link SigPadRectangle}
     *
     * @param left      Position of the left border of the signature area
     * @param top       Position of the top border of the signature area
     * @param width     Width of the signature area
     * @param height    Height of the signature area
     */
    public void set(int left, int top, int width, int height) {
        // Left and top are set first, so width and height are clamped against the new position.
        setLeft(left);
        setTop(top);
        setWidth(width);
        setHeight(height);
    }

    /**
     * Set left border position of the signature area.
     * If the given value is smaller than 0 the left position is set to 0.
     * If the given value is greater than the display width the left position is set to the
     * display width.
     * @param left Position of the left border
     */
    public void setLeft(int left) {
        // Left may equal the display width. A following setWidth then yields width 0.
        if (left < 0)
            this.left = 0;
        else if (left > padDisplayWidth)
            this.left = padDisplayWidth;
        else
            this.left = left;
    }

    /**
     * Set top border position of the signature area.
     * If the given value is smaller than 0 the top position is set to 0.
     * If the given value is greater than the display height the top position is set to the
     * display height.
     * @param top Position of the top border
     */
    public void setTop(int top) {
        if (top < 0)
            this.top = 0;
        else if (top > padDisplayHeight)
            this.top = padDisplayHeight;
        else
            this.top = top;
    }

    /**
     * Set width of the signature area.
     * If the value is not positive or there is not enough horizontal space the width is changed
     * to fill the whole space.
     * @param width Width of the signature area
     */
    public void setWidth(int width) {
        // Clamped against the current left only; a later setLeft does not revisit it. Example:
        // display 320 and left 300 turn a width of 50, or of 0, into 20.
        if(width <= 0 || (width + left) > padDisplayWidth)
            this.width = padDisplayWidth - left;
        else
            this.width = width;
    }

    /**
     * Set height of the signature area.
     * If the value is not positive or there is not enough vertical space the height is changed
     * to fill the whole vertical space.
     * @param height Height of the signature area
     */
    public void setHeight(int height) {
        // Same rule as width. Example: display 200 and top 150 turn a height of 100 into 50.
        if(height <= 0 || (height + top) > padDisplayHeight)
            this.height = padDisplayHeight - top;
        else
            this.height = height;
    }

    /**
     * Get left border position
     * @return left
     */
    public int getLeft() {
        return left;
    }

    /**
     * Get top border position
     * @return top
     */
    public int getTop() {
        return top;
    }

    /**
     * Get width of the signature area
     * @return width
     */
    public int getWidth() {
        return width;
    }

    /**
     * Get height of the signature area
     * @return height
     */
    public int getHeight() {
        return height;
    }

    /**
     * Get right border position
     * @return right border position
     */
    public int getRight() {
        // Exclusive right edge. It never exceeds the display width when the values were set
        // through set().
        return left + width;
    }

    /**
     * Get bottom border position
     * @return bottom border position
     */
    public int getBottom() {
        return top + height;
    }

    /**
     * Convert this instance of {@link SigPadRectangle} into {@link Rectangle}
     * @return {@link Rectangle}
     */
    public Rectangle toRectangle() {
        return new Rectangle(left, top, width, height);
    }

    @Override
    public String toString() {
        return "SigPadRectangle [left=" + left + ", top=" + top + ", width=" + width + ", height=" + height
                + ", padDisplayWidth=" + padDisplayWidth + ", padDisplayHeight=" + padDisplayHeight + "]";
    }

}
