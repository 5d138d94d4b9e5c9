package de.melrobex.STPad;

/**
 * A event class reacting on a button state change.
 */
public final class ButtonEvent {

    /**
     * The id of the button.
     */
    public final int id;
    
    /**
     * The new status of the button.
     */
    public final int status;

    /**
     * Constructor to model a button event.
     * @param id id of the button
     * @param status status of the button
     */
    public ButtonEvent(int id, int status){
        this.id = id;
        this.status = status;
    }

    @Override
    public final String toString() {
        return "DriverButtonEvent [id=" + id + ", status=" + status + "]";
    }
}
