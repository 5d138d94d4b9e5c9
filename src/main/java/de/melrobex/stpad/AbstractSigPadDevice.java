package de.melrobex.STPad;

import de.melrobex.STPad.api.SigPadDevice;
import de.melrobex.STPad.api.SigPadUtils;
import de.melrobex.STPad.driver.Constants;
import de.melrobex.STPad.driver.DriverType;
import de.melrobex.STPad.driver.PadInfo;

import java.awt.Color;
import java.awt.Rectangle;

/**
 * Abstrakter Klasse das SigPadDevice.
 * 
 */
public abstract class AbstractSigPadDevice implements SigPadDevice {

	/**
	 * Generic constructor that creates the correct model. Some pads may not be
	 * supported.
	 * 
	 * @param info
	 *            Pad Model Info
	 * @param transport
	 *            pad transport
	 * @return pad device
	 * @throws IllegalArgumentException
	 *             if the model number is not supported
	 */
	public static AbstractSigPadDevice createDevice(final PadInfo info,
			final DriverType transport) {
		// Every number here must match the model's getModelName cases and isGammaModel or
		// isDeltaModel. An unknown number throws instead of returning null.
		switch (info.getModelNumber()) {
		// Sigma
		case Constants.SIGPAD_MODELTYPE_SIGMA_HID:
		case Constants.SIGPAD_MODELTYPE_SIGMA_SERIAL:
			return new SigmaDeviceModel(info, transport);
			// Omega
		case Constants.SIGPAD_MODELTYPE_OMEGA_HID:
		// Omega is split at firmware 2.0. isLegacyOmega uses the same boundary, so the two checks
		// must change together.
		case Constants.SIGPAD_MODELTYPE_OMEGA_SERIAL: {
			// check if the firmware is too old
			if (info.isVersionAtLeast(2, 0)) {
				// create new omega
				return new OmegaDeviceModel(info, transport);
			} else {
				// create legacy omega
				return new LegacyOmegaDeviceModel(info, transport);
			}
		}
			// Gamma
		case Constants.SIGPAD_MODELTYPE_GAMMA_HID:
		case Constants.SIGPAD_MODELTYPE_GAMMA_SERIAL:
			return new GammaDeviceModel(info, transport);
			// Delta
		case Constants.SIGPAD_MODELTYPE_DELTA_HID:
		case Constants.SIGPAD_MODELTYPE_DELTA_SERIAL:
		case Constants.SIGPAD_MODELTYPE_DELTA_ETHERNET:
			return new DeltaDeviceModel(info, transport);
			// Alpha
		case Constants.SIGPAD_MODELTYPE_ALPHA_HID:
		case Constants.SIGPAD_MODELTYPE_ALPHA_SERIAL:
		case Constants.SIGPAD_MODELTYPE_ALPHA_ETHERNET:
			return new AlphaDeviceModel(info, transport);
		case Constants.SIGPAD_MODELTYPE_PEN_DISPLAY:
			return new PenDisplayDeviceModel(info, transport);
		default:
			throw new IllegalArgumentException("unsupported model number "
					+ info.getModelNumber());
		}
	}

	private final PadInfo driver;

	/**
	 * Java-Modus oder Lib-Modus erkennen.
	 */
	@Deprecated
	private final boolean javaMode;

	private final DriverType transport;

	AbstractSigPadDevice(final PadInfo driver, final DriverType transport) {
		super();
		this.driver = driver;
		// equals and hashCode keep only whether the transport is STPAD_JAVA. Two devices with the
		// same info and different non-Java transports compare equal.
		javaMode = transport == DriverType.STPAD_JAVA;
		this.transport = transport;
	}

	/**
	 * Ermittelt die Art der Transportschicht, welche fuer die Verbindung zum
	 * Signaturpad verantwortlich ist.
	 * 
	 * @return Transport des Signaturpads
	 */
	public final DriverType getTransport() {
		return transport;
	}

	/**
	 * Get a driver reference.
	 * 
	 * @return driver
	 */
	public final PadInfo getDriver() {
		return driver;
	}

	@Override
	public final String getSerialNumber() {
		// A null firmware string gives an empty serial number.
		if (driver.getFirmwareString() == null)
			return "";

		// The serial is the text before the first NUL. split drops trailing empty strings, so "\0"
		// alone yields a zero-length array, hence the check below. "\0abc" yields an empty serial.
		final String[] serials = driver.getFirmwareString().split("\0");
		if (serials.length == 0)
			return "";

		return serials[0];
	}

	@Override
	public final int getModelType() {
		return driver.getModelNumber();
	}

	@Override
	public final int getConnectionType() {
		// COM numbers -1, -3, -2 and -4 map to 0, 1, 3 and 4. Any other value maps to 2. Type 1
		// selects the WinUSB names in the models.
		switch (driver.getComNumber()) {
		case Constants.SIGPAD_API_COMNUMHID:
			return Constants.SIGPAD_CONNECTION_TYPE_HID;
		case Constants.SIGPAD_API_COMNUMWINUSB:
			return Constants.SIGPAD_CONNECTION_TYPE_USB;
		case Constants.SIGPAD_API_COMNUMIP:
			return Constants.SIGPAD_CONNECTION_TYPE_ETHERNET;
		case Constants.SIGPAD_API_COMNUMPENDISPLAY:
			return Constants.SIGPAD_CONNECTION_TYPE_PENDISPLAY;
		default:
			return Constants.SIGPAD_CONNECTION_TYPE_SERIAL;
		}

	}

	@Override
	public final int getComPort() {
		// COM numbers -1, -2 and -4 give port 0. Every other number, -3 included, is returned
		// unchanged.
		switch (driver.getComNumber()) {
		case Constants.SIGPAD_API_COMNUMHID:
		case Constants.SIGPAD_API_COMNUMIP:
		case Constants.SIGPAD_API_COMNUMPENDISPLAY:
			return 0;
		default:
			return driver.getComNumber();
		}

	}

	@Override
	public final String getIpAddress() {
		return driver.getDeviceName();
	}

	@Override
	public final String getVersion() {
		return driver.getMajorVersion() + "." + driver.getMinorVersion();
	}

	@Override
	public final boolean isMinVersion(final int major, final int minor) {
		return driver.isVersionAtLeast(major, minor);
	}

	public final int getId() {
		return driver.getDeviceId();
	}

	@Override
	public final int getDisplayWidth() {
		return driver.getScreenWidth();

	}

	@Override
	public final int getDisplayHeight() {
		return driver.getScreenHeight();
	}

	@Override
	public final int getBufferWidth() {
		return driver.getViewWidth();
	}

	@Override
	public final int getBufferHeight() {
		return driver.getViewHeight();
	}

	public final int getSensorDisplayWidth() {
		return driver.getSensorDisplayWidth();
	}

	public final int getSensorDisplayHeight() {
		return driver.getSensorDisplayHeight();
	}

	public final int getSensorDisplayX() {
		return driver.getSensorDisplayX();
	}

	public final int getSensorDisplayY() {
		return driver.getSensorDisplayY();
	}

	public final int getPhysicalWidth() {
		return driver.getPhysicalWidth();
	}

	public final int getPhysicalHeight() {
		return driver.getPhysicalHeight();
	}

	@Override
	public final float getDisplayXPpi() {
		// Float division keeps the fraction. Example: width 640 with physical width 101600 gives
		// 640 / 4 = 160. A physical width of 0 yields Infinity, not an exception.
		return driver.getScreenWidth() / (driver.getPhysicalWidth() / 25400f);
	}

	@Override
	public final float getDisplayYPpi() {
		return driver.getScreenHeight() / (driver.getPhysicalHeight() / 25400f);
	}

	@Override
	public final boolean isNFCAvailable() {
		return driver.hasCapability(Constants.SIGPAD_DEVOPT_NFCREADER);
	}

	public final int getDisplayMemoryCount() {
		return driver.getDisplayMemoryCount();
	}

	public final int getBufferStoreCount() {
		return driver.getBufferStoreCount();
	}

	public final int getIndexCount() {
		// Buffer stores plus permanent stores. The models build their index arrays from this count
		// once, in their constructors.
		return driver.getBufferStoreCount() + driver.getPermanentStoreCount();
	}

	@Override
	public final boolean isSigningKeyGeneratorEnabled() {
		return driver.hasCapability(Constants.SIGPAD_DEVOPT_RSAGENKEY1);
	}

	public final int getMaxPointCount() {
		// Capability 8192 raises both this limit (2048 to 4096) and getMaxChunkSize (253 to 508).
		// It also gates isRSA4096KeyLengthSupported.
		if (driver.hasCapability(Constants.SIGPAD_DEVOPT_RSA4096)) {
			return 4096;
		} else {
			return 2048;
		}
	}

	public final int getMaxChunkSize() {
		if (driver.hasCapability(Constants.SIGPAD_DEVOPT_RSA4096)) {
			return 508;
		} else {
			return 253;
		}
	}

	public final boolean hasExtendedPressure() {
		return driver.hasCapability(1024);
	}

	public final boolean hasMultiLevelDisplay() {
		return driver.getDisplayMemoryCount() > 3;
	}

	public abstract int[] getIndexArray();

	public abstract int getMaxKeyLength();

	public abstract boolean hasOrientationSupport();

	public abstract boolean isValidBufferSize(int buffer);

	public abstract int getHorizontalOffset();

	public abstract int getDeviceCapacity();

	public abstract boolean hasSignatureOverlay();

	public abstract Rectangle clampToDisplay(Rectangle r);

	/**
	 * Ermittelt den zu verwendenden ColorImageType.
	 * 
	 * @param colors
	 *            verwendete Farben
	 * @return the image type
	 */
	public final int getColorImageType(final Color... colors) {
		// A colour depth of 1 forces image type 12 whatever the colours are. hasColorDisplay treats
		// only values above 1 as colour.
		if (driver.getColorDepth() != 1)
			return SigPadUtils.getImageType(colors);

		return 12;
	}

	/**
	 * Ermittelt den zu verwendenden Monochrome ImageType.
	 * 
	 * @return the image type
	 */
	public final int getMonoImageType() {
		// Uses the same colour depth test as getColorImageType, so keep both in step.
		if (driver.getColorDepth() == 1)
			return 12;

		return 5;
	}

	/**
	 * Checks if the Omega Pad is an Omega model with a firmware older than 2.0.
	 */
	public final boolean isLegacyOmega() {
		// Uses the same 2.0 boundary that createDevice uses to pick LegacyOmegaDeviceModel.
		return isModelOmega() && !isMinVersion(2, 0);
	}

	/**
	 * Checks if the Pad is an Omega model with at least the given firmware
	 * version.
	 * 
	 * @param major
	 *            major firmware version
	 * @param minor
	 *            minor firmware version
	 */
	public final boolean isOmegaAtLeast(final int major, final int minor) {
		return isModelOmega() && isMinVersion(major, minor);
	}

	/**
	 * Checks if a model is a Gamma pad.
	 * 
	 * @param model
	 *            model constant
	 * @return true if it is a gamma pad
	 */
	public static boolean isGammaModel(final int model) {
		// Must list the same numbers as the Gamma cases in createDevice.
		switch (model) {
		case Constants.SIGPAD_MODELTYPE_GAMMA_HID:
		case Constants.SIGPAD_MODELTYPE_GAMMA_SERIAL:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Checks if a model is a Delta
	 * 
	 * @param model
	 *            model constant
	 * 
	 * @return true if the model is a Delta
	 */
	public static boolean isDeltaModel(final int model) {
		switch (model) {
		case Constants.SIGPAD_MODELTYPE_DELTA_HID:
		case Constants.SIGPAD_MODELTYPE_DELTA_SERIAL:
		case Constants.SIGPAD_MODELTYPE_DELTA_ETHERNET:
			return true;
		default:
			return false;
		}
	}

	@Override
	public final boolean hasColorDisplay() {
		return driver.getColorDepth() > 1;
	}

	@Override
	public final boolean isScrollHorizontalSupported() {
		// True only when the buffer is strictly wider than the screen. Equal sizes give false.
		return driver.getViewWidth() > driver.getScreenWidth();
	}

	@Override
	public final boolean isScrollVerticalSupported() {
		return driver.getViewHeight() > driver.getScreenHeight();
	}

	@Override
	public final boolean isRSA4096KeyLengthSupported() {
		// This and the following key checks all require isRSAEnabled first, so its per-model
		// firmware limits apply to them too.
		return isRSAEnabled()
				&& driver.hasCapability(Constants.SIGPAD_DEVOPT_RSA4096);
	}

	@Override
	public final boolean isSigningKeyStorable() {
		return isRSAEnabled()
				&& driver.hasCapability(Constants.SIGPAD_DEVOPT_RSASTOREKEY1);
	}

	@Override
	public final boolean isEncryptionKeyStorable() {
		return isRSAEnabled()
				&& driver.hasCapability(Constants.SIGPAD_DEVOPT_RSASTOREKEY2);
	}

	@Override
	public final boolean isHashSigningAvailable() {
		return isRSAEnabled()
				&& driver
						.hasCapability(Constants.SIGPAD_DEVOPT_RSAEXTSIGN);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses. Only javaMode and driver contribute,
		// matching equals.
		result = prime * result + (javaMode ? 1231 : 1237);
		result = prime * result + ((driver == null) ? 0 : driver.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact classes, so an OmegaDeviceModel and a LegacyOmegaDeviceModel are never
		// equal.
		if (getClass() != obj.getClass())
			return false;

		final AbstractSigPadDevice other = (AbstractSigPadDevice) obj;
		if (javaMode != other.javaMode)
			return false;

		if (driver == null) {
			if (other.driver != null)
				return false;
		} else if (!driver.equals(other.driver))
			return false;

		return true;
	}

	@Override
	public String toString() {
		return new StringBuilder("SigPadDevice [id=").append(driver.getDeviceId())
				.append(", name=").append(getModelName())
				.append(", serialNumber=").append(getSerialNumber())
				.append("]").toString();

	}
}
