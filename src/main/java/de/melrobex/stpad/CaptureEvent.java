package de.melrobex.STPad;

/**
 * A Captured Event model object.
 */
public final class CaptureEvent {
    @Override
    public final String toString() {
        return "DriverCaptureEvent []";
    }
}
