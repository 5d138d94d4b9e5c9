package de.melrobex.STPad.enums;

/** Defines the behavior for start of the slide show on the sigPad device. */
public enum SlideShowStartMode {

	/**
	 * 0 - Never.
	 */
	SIGPAD_SLIDE_NONE,

	/**
	 * 1 - Close.
	 */
	SIGPAD_SLIDE_CLOSE,

	/**
	 * 2 - Power Up.
	 */
	SIGPAD_SLIDE_POWERUP,

	/**
	 * 3 - Power Up and Close.
	 */
	SIGPAD_SLIDE_POWERUP_CLOSE
}
