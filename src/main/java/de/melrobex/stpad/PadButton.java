/*
 * Holds one pad button: its id, its rectangle, whether it is fixed, and a mutable status that
 * starts at 0. The constructor copies the caller's rectangle, so later changes to that Rectangle
 * do not move the button. getBounds, however, returns the internal instance, so changes made
 * through it do.
 */
package de.melrobex.STPad;

import java.awt.Rectangle;

public final class PadButton {
    
    private final int buttonId;
    private final Rectangle bounds;
    private final boolean fixed;
    private int status;
    
    public PadButton(int id, Rectangle area, boolean fixed) {
        this.buttonId = id;
        this.bounds = new Rectangle(area);
        this.fixed = fixed;
        this.status = 0;
    }
    
    public final int getId() {
        return buttonId;
    }
    
    public final boolean isFixed() {
        return fixed;
    }
    
    /**
     * Always the inverse of isFixed, since no separate field backs it.
     */
    public final boolean isMovable() {
        return !fixed;
    }
    
    public final Rectangle getBounds() {
        return bounds;
    }
    
    public final int getStatus() {
        return status;
    }
    
    public final void setStatus(int status) {
        this.status = status;
    }
    
    @Override
    public final String toString() {
        return "Button [id=" + buttonId
                + ", bounds=" + bounds
                + ", fixed=" + fixed
                + ", status=" + status + "]";
    }
}
