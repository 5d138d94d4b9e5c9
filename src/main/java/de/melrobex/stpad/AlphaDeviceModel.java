/*
 * Models an Alpha-series pad, which createDevice builds for the HID, serial and Ethernet Alpha
 * model numbers. Most queries return fixed answers, and RSA support is read from a capability bit
 * in the PadInfo held by AbstractSigPadDevice. Unlike Delta and Gamma, it accepts only fixed
 * buffer sizes and snaps clamped rectangles to an 8-pixel grid.
 */
package de.melrobex.STPad;

import de.melrobex.STPad.api.SigPadUtils;
import de.melrobex.STPad.driver.Constants;
import de.melrobex.STPad.driver.DriverType;
import de.melrobex.STPad.driver.PadInfo;

import java.awt.Rectangle;

/**
 * API "Model" fuer Alpha Serie
 */
final class AlphaDeviceModel extends AbstractSigPadDevice {

	private final int[] indexArray;

	/**
	 * Konstruktor.
	 * 
	 * @param info
	 *            Geraeteinformationen
	 */
	AlphaDeviceModel(final PadInfo info, final DriverType transport) {
		super(info, transport);

		// Built once from the buffer plus permanent store counts. getIndexArray hands out this
		// same array, not a copy, so a caller that writes to it changes what later callers see.
		indexArray = SigPadUtils.getIncrementalArray(getIndexCount(), 0);
	}


	@Override
	public final String getModelName() {
		// get name from type
		switch (getModelType()) {
		// The HID model number also covers WinUSB. getConnectionType returns the USB type only
		// when the COM number is the WinUSB marker.
		case Constants.SIGPAD_MODELTYPE_ALPHA_HID:
			// ask for Winusb
			if (getConnectionType() == Constants.SIGPAD_CONNECTION_TYPE_USB)
				return "Alpha WinUSB";
			else
				return "Alpha HID";
		case Constants.SIGPAD_MODELTYPE_ALPHA_SERIAL:
			return "Alpha Serial";
		case Constants.SIGPAD_MODELTYPE_ALPHA_ETHERNET:
			return "Alpha Ethernet";
		default:
			return "Unknown (Type " + getModelType() + ")";
		}
	}

	@Override
	public final boolean isModelSigma() {
		return false;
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
		return true;
	}

	@Override
	public final boolean isModelPenDisplay() {
		return false;
	}

	@Override
	public final boolean isRSAEnabled() {
		// Every RSA query in AbstractSigPadDevice requires this to be true. Only the capability
		// bit is checked, with no firmware minimum.
		return getDriver().hasCapability(Constants.SIGPAD_DEVOPT_RSAGLOBAL);
	}

	@Override
	public final boolean isRSAPasswordSupported() {
		return isRSAEnabled();
	}

	@Override
	public final int getMaxKeyLength() {
		return 0;
	}

	@Override
	public final boolean hasOrientationSupport() {
		return true;
	}

	@Override
	public final boolean isValidBufferSize(final int buffer) {
		// fixed buffer size
		return buffer == 0 || buffer == 1024 || buffer == 2048;
	}

	@Override
	public final int getHorizontalOffset() {
		return 0;
	}

	@Override
	public final int getDeviceCapacity() {
		return 1024;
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
		// Rectangle2D.intersect writes the overlap of r and the screen into screenRec, which is
		// then returned.
		java.awt.geom.Rectangle2D.intersect(r, screenRec, screenRec);
		// Each value is rounded down to a multiple of 8, and the width is not grown to compensate.
		// An overlap at x 13 with width 100 becomes x 8 with width 96, so its right edge moves
		// from 113 to 104.
		screenRec.x -= (screenRec.x % 8);
		screenRec.y -= (screenRec.y % 8);

		screenRec.width -= (screenRec.width % 8);
		screenRec.height -= (screenRec.height % 8);
		return screenRec;
	}

	@Override
	public final boolean isPenScrollSupported() {
		return false;
	}

	@Override
	public final boolean isBacklightAvailable() {
		return true;
	}

	@Override
	public final int[] getIndexArray() {
		return indexArray;
	}

	@Override
	public final boolean isServiceMenuSupported() {
		return true;
	}
}
