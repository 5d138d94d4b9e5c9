/*
 * Models a Delta-series pad, which createDevice builds for the HID, serial and Ethernet Delta
 * model numbers. RSA and pen-scroll support come from capability bits in the PadInfo, and the key
 * length comes from the firmware version. Clamped rectangles are plain intersections with the
 * screen, with no grid alignment.
 */
package de.melrobex.STPad;

import de.melrobex.STPad.api.SigPadUtils;
import de.melrobex.STPad.driver.Constants;
import de.melrobex.STPad.driver.DriverType;
import de.melrobex.STPad.driver.PadInfo;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * Auswerten Capabilities, Version
 */
final class DeltaDeviceModel extends AbstractSigPadDevice {

	private final int[] indexArray;

	/**
	 * Konstruktor.
	 * 
	 * @param info
	 *            Geraeteinformationen
	 */
	DeltaDeviceModel(final PadInfo info, final DriverType transport) {
		super(info, transport);

		// Built once from the buffer plus permanent store counts. getIndexArray returns this same
		// instance on every call.
		indexArray = SigPadUtils.getIncrementalArray(getIndexCount(), 0);
	}

	@Override
	public final String getModelName() {
		// get name from type
		switch (getModelType()) {
		// The HID model number also covers WinUSB. The name switches to WinUSB only when
		// getConnectionType reports the USB type.
		case Constants.SIGPAD_MODELTYPE_DELTA_HID:
			// ask for Winusb
			if (getConnectionType() == Constants.SIGPAD_CONNECTION_TYPE_USB)
				return "Delta WinUSB";
			else
				return "Delta HID";
		case Constants.SIGPAD_MODELTYPE_DELTA_SERIAL:
			return "Delta Serial";
		case Constants.SIGPAD_MODELTYPE_DELTA_ETHERNET:
			return "Delta Ethernet";
		}
		return "Unknown (Type " + getModelType() + ")";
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
		return true;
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
		return getDriver().hasCapability(Constants.SIGPAD_DEVOPT_RSAGLOBAL);
	}

	@Override
	public final boolean isRSAPasswordSupported() {
		return isRSAEnabled();
	}

	@Override
	public final int getMaxKeyLength() {
		// Firmware 1.8 or later gives 32 and anything older gives 16. Gamma uses 1.10 as its
		// threshold.
		return isMinVersion(1, 8) ? 32 : 16;
	}

	@Override
	public final boolean hasOrientationSupport() {
		return true;
	}

	/**
	 * Because && binds tighter than ||, 0 is valid on its own. Otherwise the size must lie between
	 * 1024 and getMaxPointCount (4096 with the RSA4096 capability, else 2048) and be divisible by
	 * 8. So 1032 passes, 1030 fails, and 3000 fails without that capability.
	 */
	@Override
	public final boolean isValidBufferSize(final int buffer) {
		// multiple of eight, maximum according to getter, minimum is 1024
		return buffer == 0 || 1024 <= buffer && buffer <= getMaxPointCount()
				&& buffer % 8 == 0;
	}

	@Override
	public final int getHorizontalOffset() {
		return 0;
	}

	@Override
	public final int getDeviceCapacity() {
		return 2048;
	}

	@Override
	public final int getPressureLevels() {
		return 2048;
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
		// Rectangle2D.intersect stores the overlap of r and the screen in screenRec, so the result
		// is the part of r on the screen.
		Rectangle2D.intersect(r, screenRec, screenRec);
		return screenRec;
	}

	@Override
	public final boolean isPenScrollSupported() {
		return getDriver().hasCapability(Constants.SIGPAD_DEVOPT_PENSCROLL);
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
