package de.melrobex.STPad.enums;

/**
 * Simplification of the LEDs status of a sigPad device.
 *
 */
public enum SigPadLed {

	/** LEDs off */
	LED_OFF,

	/** Yellow LED */
	LED_YELLOW,

	/** Green LED */
	LED_GREEN,

	/** Orange LED */
	LED_ORANGE
}
