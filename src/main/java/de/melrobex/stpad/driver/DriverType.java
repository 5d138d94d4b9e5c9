/*
 * Enumerates three driver kinds: STPAD_NATIVE, STPAD_JAVA and PEN_DISPLAY.
 */
package de.melrobex.STPad.driver;

public enum DriverType {

    STPAD_NATIVE,
    STPAD_JAVA,
    PEN_DISPLAY;

}
