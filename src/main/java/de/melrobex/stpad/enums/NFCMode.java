package de.melrobex.STPad.enums;

/**
 * Enum to set the NFC card reader mode on the sigPad device.
 *
 */
public enum NFCMode {
	
	/**
	 * Enables the NFC card reader on the sigPad device.
	 */
	SIGPAD_NFC_ON,
	
	
	/**
	 * Enables the NFC card reader on the sigPad device permanently.
	 */
	SIGPAD_NFC_ON_PERMANENT,

	/**
	 * Disables the NFC card reader on the sigPad device.
	 */
	SIGPAD_NFC_OFF,

	/**
	 * Disables the NFC card reader on the sigPad device permanently.
	 */
	SIGPAD_NFC_OFF_PERMANENT;

	/**
	 * Each constant is either enabled or disabled. Permanent variants count the same as their
	 * non-permanent counterparts.
	 */
	public final boolean isEnabled() {
		return this == SIGPAD_NFC_ON || this == SIGPAD_NFC_ON_PERMANENT;
	}

	public final boolean isDisabled() {
		return this == SIGPAD_NFC_OFF || this == SIGPAD_NFC_OFF_PERMANENT;
	}
}
