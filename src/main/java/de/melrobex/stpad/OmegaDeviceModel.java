/*
 * Covers an Omega pad with firmware 2.0 or later, chosen by createDevice when isVersionAtLeast(2,
 * 0) holds. Unlike the legacy variant, RSA needs only the capability bit, buffer sizes range in
 * steps of 8, and clamped rectangles are not grid-aligned.
 */
package de.melrobex.STPad;

import de.melrobex.STPad.driver.Constants;
import de.melrobex.STPad.driver.DriverType;
import de.melrobex.STPad.driver.PadInfo;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * API "Model" fuer Omega Serie ab Firmware 2.0
 */
final class OmegaDeviceModel extends OmegaPadModel {

	/**
	 * Konstruktor.
	 * 
	 * @param info
	 *            Geraeteinformationen
	 */
	OmegaDeviceModel(final PadInfo info, final DriverType transport) {
		super(info, transport);
	}

	@Override
	public final boolean isRSAEnabled() {
		return getDriver().hasCapability(Constants.SIGPAD_DEVOPT_RSAGLOBAL);
	}

	@Override
	public final boolean isRSAPasswordSupported() {
		return isRSAEnabled();
	}

	@Override
	public final int getMaxKeyLength() {
		return 16;
	}

	/**
	 * 0 is valid alone. Otherwise the size must be 1024 up to getMaxPointCount and divisible by 8,
	 * so 1032 passes and 1030 fails.
	 */
	@Override
	public final boolean isValidBufferSize(final int buffer) {
		// multiple of eight, maximum according to getter, minimum is 1024
		return buffer == 0 || 1024 <= buffer && buffer <= getMaxPointCount()
				&& buffer % 8 == 0;
	}

	@Override
	public final Rectangle clampToDisplay(final Rectangle r) {
		final Rectangle screenRec = getDriver().getScreenRectangle();
		Rectangle2D.intersect(r, screenRec, screenRec);
		return screenRec;
	}

	@Override
	public final boolean isSignInterruptible() {
		return false;
	}

	@Override
	public final boolean isServiceMenuSupported() {
		// The service menu needs firmware 2.3 or later.
		return isMinVersion(2, 3);
	}
}
