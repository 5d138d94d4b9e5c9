/*
 * Defines a Sigma-series pad, built by createDevice for the HID and serial Sigma model numbers.
 * RSA support needs both the global capability bit and firmware 1.16. Backlight availability comes
 * from its own capability bit, and the other queries return fixed values. Clamped rectangles are
 * plain intersections with the screen.
 */
package de.melrobex.STPad;

import de.melrobex.STPad.api.SigPadUtils;
import de.melrobex.STPad.driver.Constants;
import de.melrobex.STPad.driver.DriverType;
import de.melrobex.STPad.driver.PadInfo;

import java.awt.Rectangle;

/**
 * API "Model" fuer Sigma Serie
 */
final class SigmaDeviceModel extends AbstractSigPadDevice {

	private final int[] indexArray;

	/**
	 * Konstruktor.
	 * 
	 * @param info
	 *            Geraeteinformationen
	 */
	SigmaDeviceModel(final PadInfo info, final DriverType transport) {
		super(info, transport);

		// Built once from the buffer plus permanent store counts. getIndexArray returns this same
		// instance, not a copy.
		indexArray = SigPadUtils.getIncrementalArray(getIndexCount(), 0);
	}

	@Override
	public final String getModelName() {
		// get name from type
		switch (getModelType()) {
		// Unlike the other HID models, no WinUSB variant name is produced, whatever
		// getConnectionType reports.
		case Constants.SIGPAD_MODELTYPE_SIGMA_HID:
			return "Sigma HID";
		case Constants.SIGPAD_MODELTYPE_SIGMA_SERIAL:
			return "Sigma Serial";
		}
		return "Unknown (Type " + getModelType() + ")";
	}

	@Override
	public final boolean isModelSigma() {
		return true;
	}

	@Override
	public final boolean isModelOmega() {
		return false;
	}

	@Override
	public final boolean isModelGamma() {
		return false;
	}

	@Override
	public final boolean isModelDelta() {
		return false;
	}

	@Override
	public final boolean isModelAlpha() {
		return false;
	}

	@Override
	public final boolean isModelPenDisplay() {
		return false;
	}

	@Override
	public final boolean isRSAEnabled() {
		// Every RSA query in AbstractSigPadDevice requires this, so firmware below 1.16 reports
		// none of them even with the bit set.
		return getDriver().hasCapability(Constants.SIGPAD_DEVOPT_RSAGLOBAL)
				&& isMinVersion(1, 16);
	}

	/**
	 * isRSAEnabled is checked first, so firmware 1.18 without the capability bit still gives
	 * false.
	 */
	@Override
	public final boolean isRSAPasswordSupported() {
		// function requires at least 1.18
		return isRSAEnabled() && isMinVersion(1, 18);
	}

	@Override
	public final int getMaxKeyLength() {
		return 0;
	}

	@Override
	public final boolean hasOrientationSupport() {
		return false;
	}

	/**
	 * Only 0, 1024 or exactly 2048 pass; 1032 is rejected here.
	 */
	@Override
	public final boolean isValidBufferSize(final int buffer) {
		// fixed buffer size
		return buffer == 0 || buffer == 1024 || buffer == 2048;
	}

	@Override
	public final int getHorizontalOffset() {
		return 1828;
	}

	@Override
	public final int getDeviceCapacity() {
		return 4900;
	}

	@Override
	public final int getPressureLevels() {
		return 1024;
	}

	@Override
	public final boolean isSignInterruptible() {
		// no interruiptible signing
		return false;
	}
	
	@Override
	public final boolean hasSignatureOverlay() {
		return false;
	}

	@Override
	public final Rectangle clampToDisplay(final Rectangle r) {
		final Rectangle screenRec = getDriver().getScreenRectangle();
		java.awt.geom.Rectangle2D.intersect(r, screenRec, screenRec);
		return screenRec;
	}

	@Override
	public final boolean isPenScrollSupported() {
		return false;
	}

	@Override
	public final int[] getIndexArray() {
		return indexArray;
	}

	@Override
	public final boolean isBacklightAvailable() {
		// Only Sigma reads a capability bit for the backlight; the other models return a fixed
		// answer.
		return getDriver().hasCapability(Constants.SIGPAD_DEVOPT_SIGMABACKLIGHT);
	}

	@Override
	public final boolean isServiceMenuSupported() {
		return false;
	}
}
