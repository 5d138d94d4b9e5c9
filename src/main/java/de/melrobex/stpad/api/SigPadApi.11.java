package de.melrobex.STPad.api;

import de.melrobex.STPad.AbstractSigPadDevice;
import de.melrobex.STPad.ButtonEvent;
import de.melrobex.STPad.DeviceEventListener;
import de.melrobex.STPad.ScrollEvent;
import de.melrobex.STPad.api.events.DisconnectListener;
import de.melrobex.STPad.api.events.SignatureListener;
import de.melrobex.STPad.api.exceptions.Error;
import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.api.util.KeyLoader;
import de.melrobex.STPad.driver.PadDataEncoder;
import de.melrobex.STPad.driver.PadDisplay;
import de.melrobex.STPad.driver.SigData;
import de.melrobex.STPad.enums.BacklightMode;
import de.melrobex.STPad.enums.NFCMode;
import de.melrobex.STPad.enums.SigPadService;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;

/**
 * Main API to control a signature pad.
 */
public class SigPadApi extends SignDataConverter {

	private static String sharedText;
	private final PadController padDriver;
	private final AbstractSigPadDevice device;
	@Deprecated
	private final PadDisplay driver;
	private List<SigData>[] signatureData = null;
	private int[] bufferIds = null;
	private final ImageStructCollection[] bufferStores;
	private final int[] bufferStates;
	/**
	 * -1 means the protect state is unknown, so the first refreshPadStates always resets
	 * protection.
	 */
	private int activeBuffer = -1;
	private final ImageStructCollection[] displayBuffers;
	private Rectangle bounds = null;
	private ScrollAnimationTask eventHandler = null;
	private Timer timer = null;
	private CoordinateMapper displayInfo = null;
	private int activeIndex = -1;
	private Rectangle[] dirtyRegions = null;
	private long lastEventTime = 0;
	private boolean closing2 = false;
	private int state = ConnectionState.DISCONNECTED;
	private boolean closed = false;
	private boolean busy = false;
	private DisconnectListener disconnectListener = null;
	private SignatureListener signatureListener = null;
	private final EventDispatcher mirrorDisplay;

	// cached encryption values
	private int cachedBlockSize = 0;
	/**
	 * A zero size or null value means not yet read from the device. The getters then query the
	 * device and fill it.
	 */
	private int cachedKeySize = 0;
	private String cachedCertId = null;
	private byte[] cachedCertBytes = null;
	private AesBioData[] cachedKeyBlocks = null;

	/**
	 * Maps button ids to hotspots.
	 */
	private HotspotRegistry eventMapper;

	/**
	 * Handles events reported by the device.
	 */
	final class PadEventHandler implements DeviceEventListener {

		private SigPadApi owner;

		private PadEventHandler() {
			owner = SigPadApi.this;
		}

		@Override
		public final void onClose() {
			owner.fireSignatureEvents();
		}

		@Override
		public final void onCapture(final ScrollEvent event) {
			Point scrollPosition = owner.getScrollPosition();
			// Only a real position change is forwarded. Listeners receive the new position before
			// the old one.
			if (event.x != scrollPosition.x || event.y != scrollPosition.y) {
				owner.getConnection().setBufferPosition(event.x, event.y);
				owner.mirrorDisplay.fireScrollPositionChanged(event.x, event.y, scrollPosition.x,
						scrollPosition.y);
			}
		}

		@Override
		public final void onButton(final ButtonEvent event) {
			try {
				// Button ids without a mapped hotspot are ignored.
				Hotspot hotspot = owner.eventMapper.getHotspot(event.id);
				if (hotspot != null) {
					owner.handleHotspotEvent(hotspot, event.status);
				}
			} catch (SigPadApiException e) {
				// errors while processing a button event are ignored
			}
		}

		@Override
		public final void onReset() {
			// The state is set to disconnected before closing. Close errors are swallowed so the
			// disconnect listener is still notified.
			owner.state = ConnectionState.DISCONNECTED;
			try {
				owner.closeDevice();
			} catch (SigPadApiException e) {
			}
			if (owner.disconnectListener != null) {
				owner.disconnectListener.disconnect();
			}
		}
	}

	//
	// Encrypt
	//

	/**
	 * Sets the encryption certificate used for hardware encryption from a KeyStore file.
	 * 
	 * @param certStore
	 *            location of the KeyStore
	 * @param certStorePassword
	 *            password of the KeyStore
	 * @param keyAlias
	 *            key alias within the KeyStore
	 * @param keyPassword
	 *            password for storing the certificate on the device
	 * @throws SigPadApiException
	 *             if an error occurs (IO, certificate contents, pad errors)
	 * @deprecated use {@link #setEncryptionCert(X509Certificate, char[])} instead
	 */
	@Deprecated
	public synchronized void setEncryptionCert(final String certStore, final String certStorePassword, final String keyAlias,
			final String keyPassword) throws SigPadApiException {
		setEncryptionCert(certStore, null, certStorePassword, keyAlias, keyPassword);
	}

	/**
	 * Sets the encryption certificate used for hardware encryption from a KeyStore file.
	 * 
	 * @param certStore
	 *            location of the KeyStore
	 * @param keyStoreType
	 *            key store type
	 * @param certStorePassword
	 *            password of the KeyStore
	 * @param keyAlias
	 *            key alias within the KeyStore
	 * @param keyPassword
	 *            password for storing the certificate on the device
	 * @throws SigPadApiException
	 *             if an error occurs (IO, certificate contents, pad errors)
	 * @deprecated use {@link #setEncryptionCert(X509Certificate, char[])} instead
	 */
	@Deprecated
	public synchronized void setEncryptionCert(final String certStore, final String keyStoreType, final String certStorePassword,
			final String keyAlias, final String keyPassword) throws SigPadApiException {
		// The char copies are wiped in finally, also when loading or storing throws.
		char[] c1 = SigPadUtils.getStringChars(certStorePassword);
		char[] c2 = SigPadUtils.getStringChars(keyPassword);
		try {
			setEncryptionCertFromFile(certStore, keyStoreType, c1, keyAlias, c2);
		} finally {
			SigPadUtils.clearArray(c1);
			SigPadUtils.clearArray(c2);
		}
	}

	/**
	 * Sets the encryption certificate used for hardware encryption from a KeyStore file.
	 * 
	 * @param certStore
	 *            location of the KeyStore
	 * @param keyStoreType
	 *            key store type
	 * @param certStorePassword
	 *            password of the KeyStore
	 * @param keyAlias
	 *            key alias within the KeyStore
	 * @param keyPassword
	 *            password for storing the certificate on the device
	 * @throws SigPadApiException
	 *             if an error occurs (IO, certificate contents, pad errors)
	 * @deprecated use {@link #setEncryptionCert(X509Certificate, char[])} instead
	 */
	@Deprecated
	private synchronized void setEncryptionCertFromFile(final String certStore, final String keyStoreType, final char[] certStorePassword,
			final String keyAlias, final char[] keyPassword) throws SigPadApiException {
		// The file stream is closed in finally. Any IOException is reported as Error.FILE.
		FileInputStream in = null;
		try {
			in = new FileInputStream(certStore);
			setEncryptionCertFromStream(in, keyStoreType, certStorePassword, keyAlias, keyPassword);
		} catch (IOException e) {
			throw new SigPadApiException(Error.FILE, e.getMessage(), e);
		} finally {
			SigPadUtils.close(in);
		}
	}

	/**
	 * Sets the encryption certificate used for hardware encryption from a KeyStore stream. Without a given alias a
	 * PKCS12 KeyStore is expected, otherwise a JKS KeyStore.
	 * 
	 * @param certStore
	 *            certificate InputStream to obtain input from
	 * @param certStorePassword
	 *            password of the KeyStore
	 * @param keyAlias
	 *            key alias within the KeyStore, <code>null</code> to use the first certificate found
	 * @throws SigPadApiException
	 *             if an error occurs (IO, certificate contents, pad errors)
	 * @deprecated use {@link #setEncryptionCert(X509Certificate, char[])} instead
	 */
	@Deprecated
	public synchronized void setEncryptionCert(final InputStream certStore, final String certStorePassword, final String keyAlias)
			throws SigPadApiException {
		setEncryptionCert(certStore, null, certStorePassword, keyAlias, null);
	}

	/**
	 * Sets the encryption certificate used for hardware encryption from a KeyStore stream. Without a given alias a
	 * PKCS12 KeyStore is expected, otherwise a JKS KeyStore.
	 * 
	 * @param certStore
	 *            certificate InputStream to obtain input from
	 * @param certStorePassword
	 *            password of the KeyStore
	 * @param keyAlias
	 *            key alias within the KeyStore, <code>null</code> to use the first certificate found
	 * @param keyPassword
	 *            password for storing the certificate on the device
	 * @throws SigPadApiException
	 *             if an error occurs (IO, certificate contents, pad errors)
	 * @deprecated use {@link #setEncryptionCert(X509Certificate, char[])} instead
	 */
	@Deprecated
	public synchronized void setEncryptionCert(final InputStream certStore, final String certStorePassword, final String keyAlias,
			final String keyPassword) throws SigPadApiException {
		setEncryptionCert(certStore, null, certStorePassword, keyAlias, keyPassword);
	}

	/**
	 * Sets the encryption certificate used for hardware encryption from a KeyStore stream.
	 * 
	 * @param certStore
	 *            certificate InputStream to obtain input from
	 * @param keyStoreType
	 *            key store type, <code>null</code> for PKCS12 without alias and JKS with alias
	 * @param certStorePassword
	 *            password of the KeyStore
	 * @param keyAlias
	 *            key alias within the KeyStore, <code>null</code> to use the first certificate found
	 * @param keyPassword
	 *            password for storing the certificate on the device
	 * @throws SigPadApiException
	 *             if an error occurs (IO, certificate contents, pad errors)
	 * @deprecated use {@link #setEncryptionCert(X509Certificate, char[])} instead
	 */
	@Deprecated
	public synchronized void setEncryptionCert(final InputStream certStore, final String keyStoreType, final String certStorePassword,
			final String keyAlias, final String keyPassword) throws SigPadApiException {
		char[] c1 = SigPadUtils.getStringChars(certStorePassword);
		char[] c2 = SigPadUtils.getStringChars(keyPassword);
		try {
			setEncryptionCertFromStream(certStore, keyStoreType, c1, keyAlias, c2);
		} finally {
			SigPadUtils.clearArray(c1);
			SigPadUtils.clearArray(c2);
		}
	}

	/**
	 * Sets the encryption certificate used for hardware encryption from a KeyStore stream.
	 * 
	 * @param certStore
	 *            certificate InputStream to obtain input from
	 * @param keyStoreType
	 *            key store type, <code>null</code> for PKCS12 without alias and JKS with alias
	 * @param certStorePassword
	 *            password of the KeyStore
	 * @param keyAlias
	 *            key alias within the KeyStore, <code>null</code> to use the first certificate found
	 * @param keyPassword
	 *            password for storing the certificate on the device
	 * @throws SigPadApiException
	 *             if an error occurs (IO, certificate contents, pad errors)
	 * @deprecated use {@link #setEncryptionCert(X509Certificate, char[])} instead
	 */
	@Deprecated
	private synchronized void setEncryptionCertFromStream(final InputStream certStore, final String keyStoreType, final char[] certStorePassword,
			final String keyAlias, final char[] keyPassword) throws SigPadApiException {
		X509Certificate cert = null;

		try {
			String type = keyStoreType;
			// An explicit store type always wins. Otherwise a null alias selects PKCS12 and any
			// alias selects JKS.
			if (type == null) {
				type = keyAlias == null ? "PKCS12" : "JKS"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			KeyStore store = KeyStore.getInstance(type);
			store.load(certStore, certStorePassword);
			// The caller's stream is closed here as soon as the store is loaded, also for the
			// public InputStream overloads.
			certStore.close();

			if (keyAlias == null) {
				// -- Find first certificate usable
				Enumeration<String> aliases = store.aliases();
				// Picks the first alias that yields a certificate. A failing alias is skipped
				// unless it is the last one; then its exception propagates and is wrapped as
				// INTERNAL.
				while (aliases.hasMoreElements()) {
					String alias = aliases.nextElement();
					try {
						cert = (X509Certificate) store.getCertificate(alias);
						if (cert != null) {
							break;
						}
					} catch (Exception e) {
						// ignore certificate
						if (!aliases.hasMoreElements()) {
							throw e;
						}
					}
				}
			} else {
				cert = (X509Certificate) store.getCertificate(keyAlias);
			}
		} catch (Exception e) {
			throw new SigPadApiException(Error.INTERNAL, e.getMessage(), e);
		}

		// Reached when the given alias is unknown or when no alias held a certificate.
		if (cert == null) {
			throw new SigPadApiException(Error.INTERNAL, "Could not find certificate with given alias");
		}

		setEncryptionCert(cert, keyPassword);
	}

	/**
	 * Sets the encryption certificate used for hardware encryption from a certificate file.
	 * 
	 * @param certLocation
	 *            location of the certificate file
	 * @throws SigPadApiException
	 *             if an error occurs (IO, certificate contents, pad errors)
	 * @deprecated use {@link #setEncryptionCert(X509Certificate, char[])} instead
	 */
	@Deprecated
	public synchronized void setEncryptionCert(final String certLocation) throws SigPadApiException {
		setEncryptionCertFromPath(certLocation, null);
	}

	/**
	 * Sets the encryption certificate used for hardware encryption from a certificate file.
	 * 
	 * @param certLocation
	 *            location of the certificate file
	 * @param password
	 *            password for storing the certificate on the device
	 * @throws SigPadApiException
	 *             if an error occurs (IO, certificate contents, pad errors)
	 * @deprecated use {@link #setEncryptionCert(X509Certificate, char[])} instead
	 */
	@Deprecated
	public synchronized void setEncryptionCert(final String certLocation, final String password) throws SigPadApiException {
		char[] c = SigPadUtils.getStringChars(password);
		try {
			setEncryptionCertFromPath(certLocation, c);
		} finally {
			SigPadUtils.clearArray(c);
		}
	}

	/**
	 * Sets a new cert from a given filepath
	 * 
	 * @param certLocation
	 *            the file path where the cert is placed
	 * @param certPassword
	 *            password for storing the certificate on the device
	 * @throws SigPadApiException
	 *             if an error occurs (IO, certificate contents, pad errors)
	 * @deprecated use {@link #setEncryptionCert(X509Certificate, char[])} instead
	 */
	@Deprecated
	private synchronized void setEncryptionCertFromPath(final String certLocation, final char[] certPassword) throws SigPadApiException {
		try {
			// IO problems map to Error.FILE and unparsable content maps to Error.CERTIFICATE.
			setEncryptionCert(KeyLoader.getX509Certificate(new File(certLocation)), certPassword);
		} catch (IOException e) {
			throw new SigPadApiException(Error.FILE, e.getMessage(), e);
		} catch (CertificateException e) {
			throw new SigPadApiException(Error.CERTIFICATE, "Could not read certificate: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	/**
	 * Sets the encryption certificate used for hardware encryption.
	 * 
	 * @param certificate
	 *            the certificate to set
	 * @throws SigPadApiException
	 *             if an error occurs (certificate contents, pad errors)
	 * @deprecated use {@link #setEncryptionCert(X509Certificate, char[])} instead
	 */
	@Deprecated
	public synchronized void setEncryptionCert(final X509Certificate certificate) throws SigPadApiException {
		// The cast selects the char[] overload. A bare null would be ambiguous between the String
		// and char[] overloads.
		setEncryptionCert(certificate, (char[]) null);
	}

	/**
	 * Sets the encryption certificate used for hardware encryption.
	 * 
	 * @param certificate
	 *            the certificate to set
	 * @param certificatePassword
	 *            password for storing the certificate on the device
	 * @throws SigPadApiException
	 *             if an error occurs (certificate contents, pad errors)
	 * @deprecated use {@link #setEncryptionCert(X509Certificate, char[])} instead
	 */
	@Deprecated
	public synchronized void setEncryptionCert(final X509Certificate certificate, final String certificatePassword) throws SigPadApiException {
		char[] c = SigPadUtils.getStringChars(certificatePassword);
		try {
			setEncryptionCert(certificate, c);
		} finally {
			SigPadUtils.clearArray(c);
		}
	}

	/**
	 * Sets the encryption certificate used for hardware encryption on the connected device.
	 * 
	 * @param certificate
	 *            the certificate to set
	 * @param certificatePassword
	 *            password for storing the certificate on the device
	 * @throws SigPadApiException
	 *             if the function is not supported or an error occurs (certificate contents, pad errors)
	 */
	public synchronized void setEncryptionCert(final X509Certificate certificate, final char[] certificatePassword) throws SigPadApiException {
		// All encryption functions check in this order: operating system, native driver, then
		// device capability.
		if (SigPadUtils.isOSLinux()) {
			throw new SigPadApiException(Error.NOTSUPPORTED, "This function is not supported in Linux!"); //$NON-NLS-1$
		}
		if (!isNativeDriver()) {
			throw new SigPadApiException(Error.NOTSUPPORTED, "This function is supported when using SigPadFacade only!"); //$NON-NLS-1$
		}
		if (!device.isEncryptionKeyStorable()) {
			throw new SigPadApiException(Error.NOTSUPPORTED, "This function is not supported by the connected device!"); //$NON-NLS-1$
		}

		byte[] password = null;
		byte[] data = null;
		try {
			// The encoded password and the key bytes are wiped in finally on every exit path.
			password = PadDataEncoder.encodePassword(certificatePassword);

			// -- Encode key-data
			final RSAPublicKey key = (RSAPublicKey) certificate.getPublicKey();
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final int bits = PadDataEncoder.writeRsaKey(key, out);
			data = out.toByteArray();
			// The ID is written as UTF-16LE plus two zero bytes, one UTF-16 null character. For
			// example "AB" becomes 41 00 42 00 00 00, six bytes. getEncryptionCertId strips that
			// character again when reading.
			final String certId = SecurityUtil.getId(certificate, device.getMaxChunkSize());
			final ByteArrayOutputStream id = new ByteArrayOutputStream();
			try {
				id.write(certId.getBytes("UTF-16LE"));
				id.write(0);
				id.write(0);
			} catch (Exception e) {
				throw new SigPadApiException(Error.INTERNAL, "Internal error when reading ID: " + e.getMessage(), e); //$NON-NLS-1$
			}
			final byte[] idData = id.toByteArray();

			// -- Store key on device
			final Integer idLen = idData != null ? Integer.valueOf(idData.length) : null;
			// A result of -20 triggers one erase and one retry. If the erase or the retry throws,
			// result keeps -20 and is reported below.
			int result = driver.captureSignature(device.getDriver(), 22, 0, data, 0, password, 0, idData, idLen);
			if (result == -20) {
				// -- Retry to store the key after an erase
				try {
					eraseEncryptionCert((char[]) null);
					password = PadDataEncoder.encodePassword(certificatePassword);
					result = driver.captureSignature(device.getDriver(), 22, 0, data, 0, password, 0, idData, idLen);
				} catch (SigPadApiException e) {
					// if it fails, ignore
				}
			}
			if (result < 0) {
				throw new SigPadApiException(result, "padEncrypt"); //$NON-NLS-1$
			}

			// -- Cache key size and id
			this.cachedKeySize = bits;
			this.cachedCertId = certId;
		} finally {
			SigPadUtils.clearArray(password);
			SigPadUtils.clearArray(data);
		}
	}

	/**
	 * Erase the encryption certificate from the connected device.
	 * 
	 * @throws SigPadApiException
	 *             if an error occurs (pad errors)
	 * @deprecated use {@link #eraseEncryptionCert(char[])} instead
	 */
	@Deprecated
	public synchronized void eraseEncryptionCert() throws SigPadApiException {
		// The cast selects the char[] overload. A bare null would be ambiguous with the String
		// overload.
		eraseEncryptionCert((char[]) null);
	}

	/**
	 * Erase the encryption certificate from the connected device.
	 * 
	 * @param password
	 *            password used previously to set certificate
	 * @throws SigPadApiException
	 *             if an error occurs (pad errors)
	 * @deprecated use {@link #eraseEncryptionCert(char[])} instead
	 */
	@Deprecated
	public synchronized void eraseEncryptionCert(final String password) throws SigPadApiException {
		char[] c = SigPadUtils.getStringChars(password);
		try {
			eraseEncryptionCert(c);
		} finally {
			SigPadUtils.clearArray(c);
		}
	}

	/**
	 * Erase the encryption certificate from the connected device.
	 * 
	 * @param password
	 *            password used previously to set certificate
	 * @throws SigPadApiException
	 *             if the function is not supported or a pad error occurs
	 */
	public synchronized void eraseEncryptionCert(final char[] password) throws SigPadApiException {
		if (SigPadUtils.isOSLinux()) {
			throw new SigPadApiException(Error.NOTSUPPORTED, "This function is not supported in Linux!"); //$NON-NLS-1$
		}
		if (!isNativeDriver()) {
			throw new SigPadApiException(Error.NOTSUPPORTED, "This function is supported when using SigPadFacade only!"); //$NON-NLS-1$
		}
		// Erasing checks isRSAEnabled, while storing checks isEncryptionKeyStorable.
		if (!device.isRSAEnabled()) {
			throw new SigPadApiException(Error.NOTSUPPORTED, "This function is not supported by the connected device!"); //$NON-NLS-1$
		}

		byte[] password2 = null;
		byte[] data = null;
		try {
			// -- Store dummy key data to invalidate the stored key
			password2 = PadDataEncoder.encodePassword(password);
			// Dummy key of 1172 bytes: 16 zero bytes, then 260 bytes of 0xFF (indexes 16 to 275),
			// then 896 zero bytes (indexes 276 to 1171).
			final int keyLen = 1172;
			data = new byte[keyLen];
			Arrays.fill(data, 0, 16, (byte) 0);
			Arrays.fill(data, 16, 276, (byte) -1);
			Arrays.fill(data, 276, keyLen, (byte) 0);
			int result = padDriver.encryptPadData(22, 0, data, 0, password2, 0, null, Integer.valueOf(0));
			// Unlike the store call, which accepts any non-negative result, erasing requires
			// exactly 0.
			if (result != 0) {
				throw new SigPadApiException(result, "padEncrypt"); //$NON-NLS-1$
			}

			// -- Clear cached X.509 data
			this.cachedKeySize = 0;
			this.cachedCertId = null;
		} finally {
			SigPadUtils.clearArray(password2);
			SigPadUtils.clearArray(data);
		}
	}

	public synchronized String getEncryptionCertId() throws SigPadApiException {
		if (SigPadUtils.isOSLinux()) {
			throw new SigPadApiException(Error.NOTSUPPORTED, "This function is not supported in Linux!"); //$NON-NLS-1$
		}
		if (!isNativeDriver()) {
			throw new SigPadApiException(Error.NOTSUPPORTED, "This function is supported when using SigPadFacade only!"); //$NON-NLS-1$
		}
		if (!device.isRSAEnabled()) {
			throw new SigPadApiException(Error.NOTSUPPORTED, "This function is not supported by the connected device!"); //$NON-NLS-1$
		}

		// Queried once per cached value: first the byte length, then the data into a buffer of
		// that length. A zero length is reported as -28.
		if (this.cachedCertId == null) {
			// -- Get length of KeyId
			int len = padDriver.encryptPadData(7, 0, null, 0, null, 0, null, Integer.valueOf(0));
			if (len == 0) {
				throw new SigPadApiException(-28, null);
			}

			// -- Get KeyId
			byte[] certId = new byte[len];
			padDriver.encryptPadData(7, 0, null, 0, null, 0, certId, Integer.valueOf(certId.length));
			String result;
			try {
				result = new String(certId, "UTF-16LE"); //$NON-NLS-1$

				// -- Remove trailing null character
				result = result.substring(0, result.length() - 1);
			} catch (UnsupportedEncodingException e) {
				throw new SigPadApiException(Error.INTERNAL, "Internal error when reading ID: " + e.getMessage(), e); //$NON-NLS-1$
			}

			// -- Cache for later usage
			this.cachedCertId = result;
		}

		return this.cachedCertId;
	}

	private int getEncryptionBlockSize() throws SigPadApiException {
		if (SigPadUtils.isOSLinux()) {
			throw new SigPadApiException(Error.NOTSUPPORTED, "This function is not supported in Linux!"); //$NON-NLS-1$
		}
		if (!isNativeDriver()) {
			throw new SigPadApiException(Error.NOTSUPPORTED, "This function is supported when using SigPadFacade only!"); //$NON-NLS-1$
		}
		if (!device.isRSAEnabled()) {
			throw new SigPadApiException(Error.NOTSUPPORTED, "This function is not supported by the connected device!"); //$NON-NLS-1$
		}

		// Zero means not yet read. The device value is divided by 8, for example 1024 gives 128. A
		// reported value below 8 yields 0 again, so the query repeats on the next call.
		if (this.cachedBlockSize == 0) {
			// -- Get length of encryption block size
			int len = padDriver.encryptPadData(16, 0, null, 0, null, 0, null, Integer.valueOf(0));
			if (len == 0) {
				throw new SigPadApiException(-28, null);
			}

			// -- Get Block size
			this.cachedBlockSize = len / 8;
		}

		return this.cachedBlockSize;
	}

	private int getEncryptionCertSize() throws SigPadApiException {
		if (SigPadUtils.isOSLinux()) {
			throw new SigPadApiException(Error.NOTSUPPORTED, "This function is not supported in Linux!"); //$NON-NLS-1$
		}
		if (!isNativeDriver()) {
			throw new SigPadApiException(Error.NOTSUPPORTED, "This function is supported when using SigPadFacade only!"); //$NON-NLS-1$
		}
		if (!device.isRSAEnabled()) {
			throw new SigPadApiException(Error.NOTSUPPORTED, "This function is not supported by the connected device!"); //$NON-NLS-1$
		}

		// The KeyId length query runs first and its result is not used. Only the key data length
		// divided by 8 is cached, for example 2048 gives 256.
		if (this.cachedKeySize == 0) {
			// -- Query length of KeyId
			padDriver.encryptPadData(7, 0, null, 0, null, 0, null, Integer.valueOf(0));

			// -- Query length of key data
			int len = padDriver.encryptPadData(17, 0, null, 0, null, 0, null, Integer.valueOf(0));
			if (len == 0) {
				throw new SigPadApiException(-28, null);
			}

			// -- Cache initialized value
			this.cachedKeySize = len / 8;
		}

		return this.cachedKeySize;
	}

	/**
	 * Hands out each encrypted key block once. The first call reads the key data and one block per
	 * signatureData entry, so signatureData must be set and block must lie in [0,
	 * signatureData.length). A block already taken yields null while other blocks remain. Once the
	 * last block is taken the cache is dropped, and the next call reads everything from the device
	 * again.
	 */
	final AesBioData takeKeyBlock(final int block) throws SigPadApiException {
		if (SigPadUtils.isOSLinux()) {
			throw new SigPadApiException(Error.NOTSUPPORTED, "This function is not supported in Linux!"); //$NON-NLS-1$
		}
		if (!isNativeDriver()) {
			throw new SigPadApiException(Error.NOTSUPPORTED, "This function is supported when using SigPadFacade only!"); //$NON-NLS-1$
		}
		if (!device.isRSAEnabled()) {
			throw new SigPadApiException(Error.NOTSUPPORTED, "This function is not supported by the connected device!"); //$NON-NLS-1$
		}

		if (this.cachedKeyBlocks == null) {
			// -- Get key data
			byte[] keyData = new byte[getEncryptionCertSize()];
			int result = padDriver.encryptPadData(13, 0, null, 0, keyData, getEncryptionCertSize(), null, null);
			if (result != 0) {
				throw new SigPadApiException(result, "padEncrypt"); //$NON-NLS-1$
			}

			// -- Get encrypted blocks
			this.cachedKeyBlocks = new AesBioData[signatureData.length];
			for (int i = 0; i < cachedKeyBlocks.length; i++) {
				int len = padDriver.encryptPadData(14, 0, null, i, null, 0, null, Integer.valueOf(0));
				if (len == 0) {
					// A block with zero length is reported as -17 and leaves the cache partly
					// filled.
					throw new SigPadApiException(-17, null);
				}

				// -- Fill block data
				byte[] buf = new byte[len];
				padDriver.encryptPadData(14, 0, null, i, null, 0, buf, Integer.valueOf(buf.length));
				this.cachedKeyBlocks[i] = new AesBioData(buf, keyData);
			}
		}

		// -- use and delete
		AesBioData result = this.cachedKeyBlocks[block];
		this.cachedKeyBlocks[block] = null;
		boolean clear = true;
		for (AesBioData kb : this.cachedKeyBlocks) {
			if (kb != null) {
				// -- Keep the cache while blocks remain
				clear = false;
				break;
			}
		}
		if (clear) {
			this.cachedKeyBlocks = null;
		}

		return result;
	}

	/**
	 * Does nothing when the page is already shown or the API is closed.
	 */
	private void switchPage(final int pageId) throws SigPadApiException {
		if (pageId == padDriver.getActiveDisplayId() || closed) {
			return;
		}
		padDriver.swapPadDisplays(pageId, getActiveMemory());
	}

	/**
	 * src and dst index displayBuffers. Nothing is sent when both pages already hold equal
	 * content. Afterwards dst records a copy of src, so later comparisons see them as equal.
	 */
	private void transitionPage(final int src, final int dst) throws SigPadApiException {
		ImageStructCollection srcBuffer = displayBuffers[src];
		ImageStructCollection dstBuffer = displayBuffers[dst];

		if (srcBuffer.equals(dstBuffer)) {
			return;
		}

		// -- Legacy devices redraw the page content, other devices copy the display
		if (device.isLegacyOmega()) {
			switchPage(dst);
			// -- Check whether the source page covers the whole buffer
			Rectangle rect = new Rectangle(device.getBufferWidth(), device.getBufferHeight());
			boolean clear = true;
			for (ImageStruct is : srcBuffer.getStructs()) {
				if (is.getRect().contains(rect)) {
					clear = false;
					break;
				}
			}

			// -- only clear if needed
			if (clear) {
				// Older firmware lacks eraseDisplay. Each dst image area is overdrawn with white
				// instead, reusing the stored bitmap where one exists.
				if (device.isMinVersion(1, 1)) {
					// -- Erase the display with a white background
					padDriver.eraseDisplay(Color.WHITE);
				} else {
					for (ImageStruct struct : dstBuffer.getStructs()) {
						BufferedImage image = struct.getImage();
						if (image == null) {
							image = SigPadUtils.getImage(struct.getWidth(), struct.getHeight(), Color.WHITE);
						} else {
							Graphics2D g = image.createGraphics();
							g.setBackground(Color.WHITE);
							g.clearRect(0, 0, image.getWidth(), image.getHeight());
							g.dispose();
						}
						padDriver.drawPadImage(struct.getX(), struct.getY(), image);
					}
				}
			}

			// A stored image id of 0 or more takes precedence over the bitmap. Structs with
			// neither are skipped.
			for (ImageStruct struct : srcBuffer.getStructs()) {
				if (struct.getStoreId() >= 0) {
					padDriver.drawPadStoredImage(struct.getStoreId(), 0, struct.getX(), struct.getY(), struct.getRect());
				} else if (struct.getImage() != null) {
					padDriver.drawPadImage(struct.getX(), struct.getY(), struct.getImage());
				}
			}
		} else {
			padDriver.copyPadDisplay(dst, src, 0, 0, null);
		}
		displayBuffers[dst] = srcBuffer.copy();
	}

	/**
	 * Removes image protection from all buffers and moves each protected slot state to its
	 * unprotected counterpart.
	 */
	private void refreshPadStates() throws SigPadApiException {
		if (device.isOmegaAtLeast(1, 4)
				|| (device.isModelGamma() || device.isModelDelta() || device.isModelAlpha())) {
			// Newer models clear all slots in one call with -1. activeBuffer starts at -1, so the
			// first call always sends it, and later calls skip it while it stays 0.
			if (this.activeBuffer != 0) {
				padDriver.setPadImageProtect(-1, 0);
				this.activeBuffer = 0;
			}

			int[] indexes = device.getIndexArray();
			for (int i : indexes) {
				if (this.bufferStates[i] == SlotState.USED_PROTECTED) {
					this.bufferStates[i] = SlotState.USED;
				} else if (this.bufferStates[i] == SlotState.FREE_PROTECTED) {
					this.bufferStates[i] = SlotState.FREE;
				}
			}
		} else {
			int[] indexes = device.getIndexArray();
			for (int i : indexes) {
				// Older devices are unprotected slot by slot. FREE slots are skipped because they
				// hold nothing to unprotect.
				if (this.bufferStates[i] == SlotState.FREE) {
					continue;
				}
				padDriver.setPadImageProtect(i, 0);

				if (this.bufferStates[i] == SlotState.USED_PROTECTED) {
					this.bufferStates[i] = SlotState.USED;
				} else if (this.bufferStates[i] == SlotState.FREE_PROTECTED) {
					this.bufferStates[i] = SlotState.FREE;
				}
			}
		}
	}

	private boolean hasSignatureGraphics() {
		// True only when a listener exists and it supplies a graphics object.
		return signatureListener != null && (signatureListener.getSignatureGraphics() != null);
	}

	private void cancelPendingTask() {
		if (this.eventHandler != null) {
			// The reference is dropped after cancelling, so later checks see no pending task.
			this.eventHandler.cancel();
			this.eventHandler = null;
		}
	}

	/**
	 * Resolves the memory to a display page index, unlike getPageForMemoryId, which uses the raw
	 * id into bufferStores.
	 */
	private ImageStructCollection getPageForMemory(final ImageMemory memory) {
		int index = resolveMemoryId(memory);
		return displayBuffers[index];
	}

	private ImageStructCollection getPageForMemoryId(final ImageMemory memory) {
		return bufferStores[memory.getId()];
	}

	public void setNFCMode(final NFCMode mode) throws SigPadApiException {
		if (!isNativeDriver()) {
			throw new SigPadApiException(Error.NOTSUPPORTED, "This function is supported when using SigPadFacade only!"); //$NON-NLS-1$
		}
		padDriver.setNfcMode(mode);
	}

	public NFCMode getNFCMode() throws SigPadApiException {
		if (!isNativeDriver()) {
			throw new SigPadApiException(Error.NOTSUPPORTED, "This function is supported when using SigPadFacade only!"); //$NON-NLS-1$
		}
		return padDriver.getNfcMode();
	}

	public void setBacklightMode(final BacklightMode mode) throws SigPadApiException {
		padDriver.setBacklightMode(mode);
	}

	public void startService(final SigPadService service) throws SigPadApiException {
		// Only the service menu is checked against device support; other services go straight to
		// the driver.
		if (SigPadService.SERVICE_MENU.equals(service) && !device.isServiceMenuSupported()) {
			throw new SigPadApiException(Error.NOTSUPPORTED, "this feature is not supported by the device and/or the driver"); //$NON-NLS-1$
		}

		// The active memory page is shown before the service starts.
		switchPage(getActiveMemory());
		padDriver.setPadService(service);
	}
}
