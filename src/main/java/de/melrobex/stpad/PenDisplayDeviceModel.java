/*
 * Represents a pen display, built by createDevice for the pen display model number. Nearly every
 * query returns a fixed value: no RSA, no valid buffer sizes, no index slots and no backlight.
 * Only clampToDisplay reads the PadInfo, intersecting with its screen rectangle.
 */
package de.melrobex.STPad;

import de.melrobex.STPad.driver.DriverType;
import de.melrobex.STPad.driver.PadInfo;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * API "Model" fuer PenDisplay
 * 
 */
final class PenDisplayDeviceModel extends AbstractSigPadDevice {

	/**
	 * Konstruktor.
	 * 
	 * @param info
	 *            Geraeteinformationen
	 */
	PenDisplayDeviceModel(final PadInfo info, final DriverType transport) {
		super(info, transport);

	}

	@Override
	public final String getModelName() {
		// The name is fixed whatever the model number or connection type.
		return "Pen Display";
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
		return false;
	}

	@Override
	public final boolean isModelPenDisplay() {
		return true;
	}

	@Override
	public final boolean isRSAEnabled() {
		// Because this is false, the RSA queries in AbstractSigPadDevice (4096-bit keys, storable
		// keys, hash signing) all report false.
		return false;
	}

	@Override
	public final boolean isRSAPasswordSupported() {
		return false;
	}

	@Override
	public final int getMaxKeyLength() {
		return 0;
	}

	@Override
	public final boolean hasOrientationSupport() {
		return false;
	}

	@Override
	public final boolean isValidBufferSize(final int buffer) {
		// Even 0 is rejected here, which every other model shown accepts.
		return false;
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
		return false;
	}

	@Override
	public final boolean hasSignatureOverlay() {
		return false;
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
	public final int[] getIndexArray() {
		// A new empty array is made on each call, so there is no shared instance as in the other
		// models, and getIndexCount is not consulted.
		return new int[0];
	}

	@Override
	public final boolean isBacklightAvailable() {
		return false;
	}

	@Override
	public final boolean isServiceMenuSupported() {
		return false;
	}
}
