package de.melrobex.STPad.enums;

/**
 * Defines the brightness mode of the display backlight.
 *
 */
public enum BacklightMode {

    /**
     * Switch background light off.
     *
     */
    OFF,

    /**
     * Switch background light on.
     *
     */
    ON,

    /**
     * Set background light to medium intensity.
     *
     */
    MEDIUM,

    /**
     * Set background light to the highest available intensity.
     *
     */
    MAXIMUM
}
