/*
 * Models an Omega pad whose firmware is below 2.0; createDevice picks it over OmegaDeviceModel by
 * that version test. It adds firmware minimums for RSA, passwords and interruptible signing, keeps
 * fixed buffer sizes, and aligns clamped rectangles to an 8-pixel grid.
 */
package de.melrobex.STPad;

import de.melrobex.STPad.driver.Constants;
import de.melrobex.STPad.driver.DriverType;
import de.melrobex.STPad.driver.PadInfo;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * API "Model" fuer Omega Serie mit Firmware vor 2.0
 */
final class LegacyOmegaDeviceModel extends OmegaPadModel {

	/**
	 * Konstruktor.
	 * 
	 * @param info
	 *            Geraeteinformationen
	 */
	LegacyOmegaDeviceModel(final PadInfo info, final DriverType transport) {
		super(info, transport);
	}

	/**
	 * Every RSA query in AbstractSigPadDevice goes through this, so firmware below 1.25 reports
	 * none of them even when the capability bit is set.
	 */
	@Override
	public final boolean isRSAEnabled() {
		// RSA support requires at least 1.25
		return getDriver().hasCapability(Constants.SIGPAD_DEVOPT_RSAGLOBAL)
				&& isMinVersion(1, 25);
	}

	@Override
	public final boolean isRSAPasswordSupported() {
		// RSA password support requires at least 1.28
		return isRSAEnabled() && isMinVersion(1, 28);
	}

	@Override
	public final int getMaxKeyLength() {
		return 0;
	}

	@Override
	public final boolean isValidBufferSize(final int buffer) {
		// fixed buffer size
		return buffer == 0 || buffer == 1024 || buffer == 2048;
	}

	@Override
	public final Rectangle clampToDisplay(final Rectangle r) {
		final Rectangle screenRec = getDriver().getScreenRectangle();
		Rectangle2D.intersect(r, screenRec, screenRec);
		// After the intersection, position and size are rounded down to multiples of 8; an x of 13
		// becomes 8 without widening the rectangle.
		screenRec.x -= (screenRec.x % 8);
		screenRec.y -= (screenRec.y % 8);

		screenRec.width -= (screenRec.width % 8);
		screenRec.height -= (screenRec.height % 8);
		return screenRec;
	}

	@Override
	public final boolean isSignInterruptible() {
		// requires at least 1.38
		return isMinVersion(1, 38);
	}

	@Override
	public final boolean isServiceMenuSupported() {
		return false;
	}
}
