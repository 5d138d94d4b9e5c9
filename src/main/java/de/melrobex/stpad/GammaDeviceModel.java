/*
 * Represents a Gamma-series pad, built by createDevice for the HID and serial Gamma model numbers.
 * Orientation, pen scrolling and offset have fixed answers. Key length, signature overlay and
 * service menu depend on firmware checks through isMinVersion, and RSA support comes from the
 * global capability bit in the PadInfo.
 */
package de.melrobex.STPad;

import de.melrobex.STPad.api.SigPadUtils;
import de.melrobex.STPad.driver.Constants;
import de.melrobex.STPad.driver.DriverType;
import de.melrobex.STPad.driver.PadInfo;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * API "Model" fuer Gamma Serie
 */
final class GammaDeviceModel extends AbstractSigPadDevice {

	private final int[] indexArray;

	/**
	 * Konstruktor.
	 * 
	 * @param info
	 *            Geraeteinformationen
	 */
	GammaDeviceModel(final PadInfo info, final DriverType transport) {
		super(info, transport);

		// Built once from the buffer plus permanent store counts. getIndexArray returns this same
		// instance each time.
		indexArray = SigPadUtils.getIncrementalArray(getIndexCount(), 0);
	}

	@Override
	public final String getModelName() {
		// get name from type
		switch (getModelType()) {
		// The name reads WinUSB only when getConnectionType maps the COM number to the USB type.
		case Constants.SIGPAD_MODELTYPE_GAMMA_HID:
			// ask for Winusb
			if (getConnectionType() == Constants.SIGPAD_CONNECTION_TYPE_USB)
				return "Gamma WinUSB";
			else
				return "Gamma HID";
		case Constants.SIGPAD_MODELTYPE_GAMMA_SERIAL:
			return "Gamma Serial";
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
		return true;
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
		return getDriver().hasCapability(Constants.SIGPAD_DEVOPT_RSAGLOBAL);
	}

	@Override
	public final boolean isRSAPasswordSupported() {
		return isRSAEnabled();
	}

	@Override
	public final int getMaxKeyLength() {
		// Firmware 1.10 or later gives 32 and older firmware gives 16. Delta switches at 1.8.
		return isMinVersion(1, 10) ? 32 : 16;
	}

	@Override
	public final boolean hasOrientationSupport() {
		return false;
	}

	/**
	 * 0 passes alone. Otherwise the size must be a multiple of 8 from 1024 to getMaxPointCount, so
	 * 2048 always passes and 2056 passes only with the RSA4096 capability.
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
		// Available only from firmware 1.11, while every other model shown here reports no
		// overlay.
		return isMinVersion(1, 11);
	}

	@Override
	public final Rectangle clampToDisplay(final Rectangle r) {
		final Rectangle screenRec = getDriver().getScreenRectangle();
		Rectangle2D.intersect(r, screenRec, screenRec);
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
		// Depends on firmware 1.6 or later, whereas Alpha and Delta always report it.
		return isMinVersion(1, 6);
	}
}
