package de.melrobex.STPad.enums;

/**
 * Selects which device service utility is opened.
 */
public enum SigPadService {

	/**
	 * Opens the sigPad service menu.
	 */
	SERVICE_MENU,

	/**
	 * Opens the display calibration utility.
	 */
	DISPLAY_CALIBRATION;

}
