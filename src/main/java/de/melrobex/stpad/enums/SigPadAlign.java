package de.melrobex.STPad.enums;

/**
 * Defines the text alignment.
 *
 */
public enum SigPadAlign {

	/**
	 * Declaration order fixes ordinal(), so reordering changes ordinal values.
	 */
	LEFT, CENTER, RIGHT
}
