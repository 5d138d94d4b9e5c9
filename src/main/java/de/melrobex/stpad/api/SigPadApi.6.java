package de.melrobex.STPad.api;

import de.melrobex.STPad.AbstractSigPadDevice;
import de.melrobex.STPad.ButtonEvent;
import de.melrobex.STPad.PadEventListener;
import de.melrobex.STPad.ScrollEvent;
import de.melrobex.STPad.api.events.HotspotListener;
import de.melrobex.STPad.api.events.SignatureListener;
import de.melrobex.STPad.api.exceptions.Error;
import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.driver.SigData;
import de.melrobex.STPad.enums.HashType;
import de.melrobex.STPad.enums.RSAScheme;
import de.melrobex.STPad.enums.ScrollDirection;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Timer;

import org.apache.commons.codec.binary.Base64;

public class SigPadApi extends SignDataConverter

{

	private static String cachedKeyStoreType;

	/**
	 * This routes pad events (reset, button, scroll capture, close) into the matching SigPadApi
	 * state changes.
	 */
	final class PadEventHandler implements PadEventListener {

        private PadEventHandler() {
        }

        @Override
        public final void onReset() {
            resetSlideShow();
        }

        @Override
        public final void onButton(ButtonEvent event) {
            try {
                Hotspot spot;

                // Button ids without a registered hotspot are ignored.
                if ((spot = eventMapper.getHotspot(event.id)) != null) {
                    applyHotspotStatus(spot, event.status);
                }
            }
            catch (SigPadApiException e) {
                new StringBuilder("error processing event ").append(event);
            }
        }

        @Override
        public final void onCapture(ScrollEvent event) {
            Point offset = getScrollPosition();

            // The buffer position is moved and mirrors are notified only when the reported offset
            // differs from the current one. The event carries the new position first and the old
            // one second.
            if ((event.x != offset.x) || (event.y != offset.y)) {
                getConnection().setBufferPosition(event.x, event.y);

                mirrorDisplay.fireScrollPositionChanged(event.x, event.y, offset.x, offset.y);
            }
        }

        @Override
        public final void onClose() {
            fireSignatureEvents();
        }

    }

	private final AbstractSigPadDevice device;
	private final PadController padDriver;

	private List<SigData>[] signatureData = null;
	private int[] bufferIds = null;
	private final ImageStructCollection[] bufferStores;
	private int activeBuffer = -1;
	private final ImageStructCollection[] displayBuffers;
	private int activeCount;
	private Rectangle bounds = null;
	private ScrollAnimationTask eventHandler = null;
	private Timer timer = null;
	private Rectangle[] dirtyRegions = null;
	private long lastEventTime = 0L;
	private boolean closing2 = false;
	private boolean autoRefresh = true;

	/**
	 * The state starts at NONE, which createSignatureData rejects until a session changes it.
	 */
	private int state = ConnectionState.NONE;
	private boolean mirrorEnabled = true;
	private boolean displayReady = true;

	private Font font = null;
	private Color foreground = null;
	private boolean busy = false;

	private HotspotListener hotspotListener = null;
	private SignatureListener signatureListener = null;
	final private EventDispatcher mirrorDisplay;
	private int hashAlgorithm = 0;
	private HotspotRegistry eventMapper;

    /**
     * An id that is not registered is rejected with INVALIDPAR before any state changes.
     */
    public void setHotSpotActiveMode(boolean status, int hotSpotID) throws SigPadApiException {
        Hotspot hotspot;

        if ((hotspot = eventMapper.getHotspot(hotSpotID)) == null) {
            throw new SigPadApiException(Error.INVALIDPAR, String.format("unknown hotspot identifier: %d.", hotSpotID));
        }

        eventMapper.setHotspotActive(hotspot, status);

        /* if the hotspot is physically active cancel a still pending
         * scroll operation as it would never be stopped, otherwise.
         */
        if (hotspot.isActionable() && !status) {
            // Status 4 takes the release path in applyHotspotStatus, which un-inverts the hotspot
            // and reaches cancelPendingTask if it has a scroll direction.
            applyHotspotStatus(hotspot, 4);
        }
    }

    /**
     * This applies a device button status to a hotspot. It handles inversion on the pad and its
     * mirrors, listener notification, and starting or stopping scroll animation. Status 0 and a
     * repeat of the current status are ignored.
     */
    private void applyHotspotStatus(Hotspot hotspot, int status) throws SigPadApiException {
        boolean activate;

        // don't change the status of inactive hot spots
        if (hotspot.isActive() && status != 0 && hotspot.getStatus() != status) {
            // Only statuses 1 and 3 count as a press; every other nonzero status, including the 4
            // passed from setHotSpotActiveMode, is treated as a release.
            switch (status) {
            case 1:
            case 3:
                activate = true;
                break;
            default:
                activate = false;
                break;
            }

            // indicates wheather the hot spot is pressed or released
            boolean action = activate;

            // indicates wheather the hot spot could be used before the status change
            boolean enabled = hotspot.isActionable();
            hotspot.setStatus(status);

            // The display is touched only when the inversion state disagrees with the new action,
            // so a second press on an already inverted hotspot draws nothing.
            if (hotspot.isEnabled() && hotspot.isInverted() != action) {
                Rectangle bound, area, refresh;
                bound = hotspot.getBounds();

                // Legacy Omega devices skip the pad refresh, but the inverted flag, mirroring and
                // listener calls below still run for them.
                if (!device.isLegacyOmega()) {
                    if (hotspot.isTracking()) {
                        // A tracking hotspot that lies wholly inside the overlay area is redrawn
                        // on page 2 at its own coordinates. Otherwise it lives in the scrolled
                        // buffer, so its rectangle is shifted by the scroll offset before the
                        // refresh.
                        if ((area = getOverlayArea()) != null && area.contains(bound)) {
                            switchPage(2);
                            refresh = bound;
                        }
                        else {
                            switchPage(getActiveMemory());
                            refresh = offsetByScroll(bound);
                        }
                    }
                    else {
                        switchPage(getActiveMemory());
                        refresh = bound;
                    }

                    padDriver.refreshPadDisplay(refresh);

                    // The overlay branch above can leave page 2 selected, so during capture on
                    // overlay devices the active memory page is selected again after the refresh.
                    if (isCaptureInProgress() && device.hasSignatureOverlay()) {
                        switchPage(getActiveMemory());
                    }
                }
                hotspot.setInverted(action);

                if (isMirrorControlDisplay() && isMirrorHotSpots()) {
                    if (hasSignatureGraphics()) {
                        signatureListener.getSignatureGraphics().invertImage(bound.x, bound.y, bound.width, bound.height);
                        signatureListener.repaint();
                    }
                    mirrorDisplay.fireHotSpotTriggered(hotspot);
                }

                // enabled was read before setStatus, so this XOR is true only when the status
                // change flipped isActionable; the listener then hears about real transitions, not
                // every repeated press or release.
                if (hotspotListener != null && enabled ^ hotspot.isActionable()) {
                    hotspotListener.pressHotSpot(hotspot.getId(), hotspot.isActionable());
                }
            }

            if (hotspot.hasScrollDirection()) {
                if (action) {
                    ScrollDirection scroll = hotspot.getScrollDirection();

                    // Only one scroll task runs at a time; a press while eventHandler is set
                    // starts nothing new.
                    if (eventHandler == null) {
                        Rectangle region = getScrollArea();

                        // only scroll if there is anything worth scrolling...
                        if (region.height > device.getDisplayHeight()) {
                            // The Timer is created lazily on the first scroll and reused for later
                            // scroll tasks.
                            if (timer == null) {
                                timer = new Timer();
                            }
                            int speed, min, max, position;
                            speed = scroll.getScrollSpeed(activeCount);
                            min = region.y;
                            // max is the last offset that still fills the screen. With region.y =
                            // 0, region height 1000 and display height 480, min = 0 and max = 520.
                            max = (int)region.getMaxY() - device.getDisplayHeight();
                            position = padDriver.getDisplayOffset(getActiveMemory());

                            // fall back to the top of the scroll area if the offset is out of range
                            if (position < min || position > max) {
                                position = region.y;
                            }

                            ScrollAnimationTask task = new ScrollAnimationTask(this, speed);
                            task.setStartPosition(position);
                            task.setMinPosition(min);
                            task.setMaxPosition(max);
                            eventHandler = task;

                            // The task first runs after 10 ms and then every 10 ms on the shared
                            // Timer thread, until cancelPendingTask stops it.
                            timer.schedule(eventHandler, 10L, 10L);
                        }
                    }
                }
                else {
                    // Releasing a scroll hotspot stops the animation, so scrolling lasts only
                    // while the hotspot is held.
                    cancelPendingTask();
                }
            }
        }
    }


	public boolean isMirrorControlDisplay() {
		return this.mirrorEnabled;
	}

	public void setMirrorControlDisplay(boolean mirror) {
		this.mirrorEnabled = mirror;
	}

	public boolean isMirrorHotSpots() {
		return this.displayReady;
	}

	public void setMirrorHotSpots(boolean mirror) {
		this.displayReady = mirror;

		// Mirroring of hotspots is being switched off. Each hotspot is redrawn on the mirror, but
		// only while the control display is mirrored and something listens. Tracking hotspots
		// count as active when they scroll or when an overlay area exists.
		if (isMirrorControlDisplay() && !this.displayReady && (mirrorDisplay.hasListeners() || hasSignatureGraphics())) {
			Rectangle area = getOverlayArea();

			for (Hotspot spot: eventMapper.getHotspots()) {
				boolean active = false;

				if (spot.isTracking()) {
					active = spot.hasScrollDirection() || area != null;
				}
				mirrorHotSpot(spot.getBounds(), active);
			}
		}
	}

	public boolean isCaptureInProgress() {
		return (state == ConnectionState.CAPTURE);
	}

	private boolean isSlideShow() {
		return (state == ConnectionState.SLIDESHOW);
	}

	private boolean isSignatureActive() {
		// On legacy Omega devices a capture or slide show counts as active only once closing2 is
		// set.
		return (isCaptureInProgress() || isSlideShow()) && (!device.isLegacyOmega() || this.closing2);
	}

	public void setFont(Font font) {
		// A null font is rejected with NullPointerException rather than SigPadApiException.
		if (font == null) {
			throw new NullPointerException("font should not be null!");
		}
		this.font = font;
	}

	public Font getFont() {
		return this.font;
	}

	public void setTextColor(Color foreground) {
		// A null color is rejected with NullPointerException, the same as setFont.
		if (foreground == null) {
			throw new NullPointerException("color must not be null!");
		}
		this.foreground = foreground;
	}

	public void setTextUnderline(boolean underline) {
		this.busy = underline;
	}

	public synchronized String getSignatureData() throws SigPadApiException {
		return getSignatureData(false, 0);
	}

	public synchronized String getSignatureData(boolean plain) throws SigPadApiException {
		return getSignatureData(plain, 0);
	}

	public synchronized String getSignatureData(boolean plain, int bufferIndex) throws SigPadApiException {
		// The bytes from getSignatureData_Byte are returned as one Base64 string.
		return Base64.encodeBase64String(getSignatureData_Byte(plain, bufferIndex));
	}

	public synchronized byte[] getSignatureData_Byte() throws SigPadApiException {
		return getSignatureData_Byte(false, 0);
	}

	public synchronized byte[] getSignatureData_Byte(boolean plain) throws SigPadApiException {
		return getSignatureData_Byte(plain, 0);
	}

	public synchronized byte[] getSignatureData_Byte(int bufferIndex) throws SigPadApiException {
		return getSignatureData_Byte(false, bufferIndex);
	}

	public synchronized byte[] getSignatureData_Byte(boolean plain, int bufferIndex) throws SigPadApiException {
		// The non-plain encoding is refused on devices with extended pressure. This check sits
		// outside the try, so it keeps its NOTSUPPORTED code.
		if (!plain && device.hasExtendedPressure()) {
			throw new SigPadApiException(Error.NOTSUPPORTED, "The function could not be executed because the secure sign mode is active.");
		}
		try {
			// Mode 16 selects the plain encoding and 1 the default one.
			int mode = plain ? 16 : 1;
			return new SignDataEncoder(this).encodeEncrypted(getSignatures(bufferIndex), bufferIndex, mode, "Signature-Secret");
		}
		catch (Exception e) {
			throw new SigPadApiException(Error.INTERNAL, "Internal encryption error (" + e.getMessage() +")", e);
		}
	}

	public synchronized String getSignatureData(Key secretKey, String provider, String algorithm, int blockCount) throws SigPadApiException {
		return createSignatureData(secretKey, provider, algorithm, blockCount, null, null, false, 0);
	}

	public synchronized String getSignatureData(Key secretKey, String provider, String algorithm, int blockCount, int bufferIndex) throws SigPadApiException {
		return createSignatureData(secretKey, provider, algorithm, blockCount, null, null, false, bufferIndex);
	}

	public synchronized String getSignatureData(int blockCount) throws SigPadApiException {
		return getSignatureData(blockCount, null, null, 0);
	}

	public synchronized String getSignatureData(int blockCount, int bufferIndex) throws SigPadApiException {
		return getSignatureData(blockCount, null, null, bufferIndex);
	}

	public synchronized String getSignatureData(int blockCount, HashType hashType, RSAScheme scheme) throws SigPadApiException {
		return getSignatureData(blockCount, hashType, scheme, 0);
	}

	public synchronized String getSignatureData(int blockCount, HashType hashType, RSAScheme scheme, boolean writeCert) throws SigPadApiException {
		return getSignatureData(blockCount, hashType, scheme, writeCert, 0);
	}

	public synchronized String getSignatureData(int blockCount, HashType hashType, RSAScheme scheme, int bufferIndex) throws SigPadApiException {
		return getSignatureData(blockCount, hashType, scheme, false, bufferIndex);
	}

	public synchronized String getSignatureData(int blockCount, HashType hashType, RSAScheme scheme, boolean writeCert, int bufferIndex) throws SigPadApiException {
		String algorithm = null;
		// Only values 1 and 2 select a digest; any other value passes a null algorithm to the
		// converter.
		switch (hashAlgorithm) {
		case 1:
			algorithm = "SHA-1";
			break;
		case 2:
			algorithm = "SHA-256";
			break;
		default:
			break;
		}
		return createSignatureData(null, null, algorithm, blockCount, hashType, scheme, writeCert, bufferIndex);
	}

	private String createSignatureData(Key secretKey, String provider, String algorithm, int blockCount, HashType hashType, RSAScheme scheme, boolean writeCert, int bufferIndex) throws SigPadApiException {
		String text = null;
		// Signature data can only be read while a session exists: the NONE and CLOSED states are
		// rejected.
		if (state == ConnectionState.NONE || state == ConnectionState.CLOSED) {
			throw new SigPadApiException(Error.NOSESSIONSTARTED, null);
		}
		// bufferIndex must be a valid index into both signatureData and bufferIds.
		if (signatureData[bufferIndex] == null || signatureData[bufferIndex].size() == 0) {
			throw new SigPadApiException(Error.NOSIGNDATA, "Signature data not available");
		}
		if (secretKey == null) {
			/* fetch the serialized signature stroke data */
			byte[] array = null;
			X509Certificate cert = null;

			text = getSignatureData(true, bufferIndex);

			// The hash is signed only when both hashType and scheme are given, and the certificate
			// is added only when the signature was made.
			if (hashType != null && scheme != null) {
				array = signHash(hashType, scheme, bufferIndex);
				if (writeCert) {
					cert = getSigningCert();
				}
			}
			text = convertSignatureData(provider, algorithm, blockCount, hashType,
					scheme, array, cert, text, device.getSerialNumber(),
					device.getModelName(), device.getVersion());
		}
		else {
			// With a key, the non-plain form is encrypted, so this path throws NOTSUPPORTED on
			// devices with extended pressure.
			text = convertSignatureData(secretKey, provider, algorithm, blockCount,
					getSignatureData(false, bufferIndex), device.getSerialNumber(),
					device.getModelName(), device.getVersion());
		}
		// Reading the data consumes it. The buffer is emptied and its id reset only after
		// conversion succeeded, so a later call for the same index throws NOSIGNDATA, while a
		// failed conversion leaves the data in place.
		signatureData[bufferIndex].clear();
		bufferIds[bufferIndex] = 0;

		return text;
	}

	/**
	 * Decrypts the cryptographic signature data and creates a XMLBiometricData
	 * object in the case of success. The key store is read from a file.
	 *
	 * @param biometricData
	 *            - the {@code XmlBiometricData} object which should contain the
	 *            encrypted signature data in the biometricData field.
	 * @param storeUrl
	 *            - the path of the key store file
	 * @param storePass
	 *            - the password of the key store
	 * @param keyPass
	 *            - the password of the key in the key store
	 * @param alias
	 *            - the alias of the key to use
	 * @return an {@link XmlBiometricData} object in case of success
	 */
	@Deprecated
	public static XmlBiometricData decryptSignatureData(XmlBiometricData biometricData, String storeUrl, String storePass, String keyPass, String alias) throws SigPadApiException {
		return decryptSignatureData(biometricData, storeUrl, null, storePass, keyPass, alias);
	}

	/**
	 * Decrypts the cryptographic signature data and creates a XMLBiometricData
	 * object in the case of success. The key store is read from a file.
	 *
	 * @param biometricData
	 *            - the {@code XmlBiometricData} object which should contain the
	 *            encrypted signature data in the biometricData field.
	 * @param storeUrl
	 *            - the path of the key store file
	 * @param storeType
	 *            - the type of the key store
	 * @param storePass
	 *            - the password of the key store
	 * @param keyPass
	 *            - the password of the key in the key store
	 * @param alias
	 *            - the alias of the key to use
	 * @return an {@link XmlBiometricData} object in case of success
	 */
	@Deprecated
	public static XmlBiometricData decryptSignatureData(XmlBiometricData biometricData, String storeUrl, String storeType, String storePass, String keyPass, String alias) throws SigPadApiException {
		FileInputStream stream = null;
		try {
			// The stream is assigned inside the try so the finally block closes it. A missing file
			// raises FileNotFoundException, an IOException, and so surfaces as Error.FILE.
			return decryptSignatureData(biometricData, stream = new FileInputStream(storeUrl), storeType, storePass, keyPass, alias);
		}
		catch (IOException e) {
			throw new SigPadApiException(Error.FILE, e.getMessage(), e);
		}
		finally {
			SigPadUtils.close(stream);
		}
	}

	/**
	 * Decrypts the cryptographic signature data and creates a XMLBiometricData
	 * object in the case of success.
	 *
	 * @param biometricData
	 *            - the {@code XmlBiometricData} object which should contain the
	 *            encrypted signature data in the biometricData field.
	 * @param storeStream
	 *            - the keystore stream
	 * @param storePass
	 *            - the password of the key store
	 * @param keyPass
	 *            - the password of the key in the key store
	 * @param alias
	 *            - the alias of the key to use
	 * @return an {@link XmlBiometricData} object in case of success
	 */
	@Deprecated
	public static XmlBiometricData decryptSignatureData(XmlBiometricData biometricData, InputStream storeStream, String storePass, String keyPass, String alias) throws SigPadApiException {
		return decryptSignatureData(biometricData, storeStream, null, storePass, keyPass, alias);
	}

	/**
	 * Decrypts the cryptographic signature data and creates a XMLBiometricData
	 * object in the case of success.
	 *
	 * @param biometricData
	 *            - the {@code XmlBiometricData} object which should contain the
	 *            encrypted signature data in the biometricData field.
	 * @param storeStream
	 *            - the keystore stream
	 * @param storeType
	 *            - the type of the key store
	 * @param storePass
	 *            - the password of the key store
	 * @param keyPass
	 *            - the password of the key in the key store
	 * @param alias
	 *            - the alias of the key to use
	 * @return an {@link XmlBiometricData} object in case of success
	 */
	@Deprecated
	public static XmlBiometricData decryptSignatureData(XmlBiometricData biometricData, InputStream storeStream, String storeType, String storePass, String keyPass, String alias) throws SigPadApiException {
		// The decrypted object takes the wrapper's metadata. Each setter below overwrites whatever
		// the decrypted payload carried for that field.
		XmlBiometricData anotherBiometricData = decryptSignatureData(biometricData.getBiometric(), storeStream, storeType, storePass, keyPass, alias);
		// transfer data
		anotherBiometricData.setContentLength(biometricData.getContentLength());
		anotherBiometricData.setPadmodel(biometricData.getPadmodel());
		anotherBiometricData.setMacaddress(biometricData.getMacaddress());
		anotherBiometricData.setMachine(biometricData.getMachine());
		anotherBiometricData.setHashType(biometricData.getHashType());
		anotherBiometricData.setRSAScheme(biometricData.getRSAScheme());
		anotherBiometricData.setRSASignature(biometricData.getRSASignature());
		anotherBiometricData.setPadSigningCert(biometricData.getPadSigningCert());
		return anotherBiometricData;
	}

	/**
	 * Decrypts the cryptographic signature data and creates a XMLBiometricData
	 * object in the case of success.
	 *
	 * @param encodedBiometricData
	 *            - the base64 encoded biometric data
	 * @param storeUrl
	 *            - the path of the key store file
	 * @param storePass
	 *            - the password of the key store
	 * @param keyPass
	 *            - the password of the key in the key store
	 * @param alias
	 *            - the alias of the key to use
	 * @return an {@link XmlBiometricData} object in case of success
	 */
	@Deprecated
	public static XmlBiometricData decryptSignatureData(String encodedBiometricData, String storeUrl, String storePass, String keyPass, String alias) throws SigPadApiException {
		return decryptSignatureData(encodedBiometricData, storeUrl, null, storePass, keyPass, alias);
	}

	/**
	 * Decrypts the cryptographic signature data and creates a XMLBiometricData
	 * object in the case of success.
	 *
	 * @param encodedBiometricData
	 *            - the base64 encoded biometric data
	 * @param storeUrl
	 *            - the path of the key store file
	 * @param storeType
	 *            - the type of the key store
	 * @param storePass
	 *            - the password of the key store
	 * @param keyPass
	 *            - the password of the key in the key store
	 * @param alias
	 *            - the alias of the key to use
	 * @return an {@link XmlBiometricData} object in case of success
	 */
	@Deprecated
	public static XmlBiometricData decryptSignatureData(String encodedBiometricData, String storeUrl, String storeType, String storePass, String keyPass, String alias) throws SigPadApiException {
		// The Base64 text is decoded to the raw XML bytes before the byte-array overload runs.
		return decryptSignatureData(Base64.decodeBase64(encodedBiometricData), storeUrl, storeType, storePass, keyPass, alias);
	}

	/**
	 * Decrypts the cryptographic signature data and creates a XMLBiometricData
	 * object in the case of success.
	 *
	 * @param encodedBiometricData
	 *            - the base64 encoded biometric data
	 * @param storeStream
	 *            - the keystore stream
	 * @param storePass
	 *            - the password of the key store
	 * @param keyPass
	 *            - the password of the key in the key store
	 * @param alias
	 *            - the alias of the key to use
	 * @return an {@link XmlBiometricData} object in case of success
	 */
	@Deprecated
	public static XmlBiometricData decryptSignatureData(String encodedBiometricData, InputStream storeStream, String storePass, String keyPass, String alias) throws SigPadApiException {
		return decryptSignatureData(encodedBiometricData, storeStream, null, storePass, keyPass, alias);
	}

	/**
	 * Decrypts the cryptographic signature data and creates a XMLBiometricData
	 * object in the case of success.
	 *
	 * @param encodedBiometricData
	 *            - the base64 encoded biometric data
	 * @param storeStream
	 *            - the keystore stream
	 * @param storeType
	 *            - the type of the key store
	 * @param storePass
	 *            - the password of the key store
	 * @param keyPass
	 *            - the password of the key in the key store
	 * @param alias
	 *            - the alias of the key to use
	 * @return an {@link XmlBiometricData} object in case of success
	 */
	@Deprecated
	public static XmlBiometricData decryptSignatureData(String encodedBiometricData, InputStream storeStream, String storeType, String storePass, String keyPass, String alias) throws SigPadApiException {
		return decryptSignatureData(Base64.decodeBase64(encodedBiometricData), storeStream, storeType, storePass, keyPass, alias);
	}

	/**
	 * Decrypts the cryptographic signature data and creates a XMLBiometricData
	 * object in the case of success. No key alias is passed on.
	 *
	 * @param packetData
	 *            - a byte array that contains the xml encoded XmlBiometricData
	 *            (not base64)
	 * @param storeUrl
	 *            - the path of the key store file
	 * @param storeType
	 *            - the type of the key store
	 * @param storePass
	 *            - the password of the key store
	 * @param keyPass
	 *            - the password of the key in the key store
	 * @return an {@link XmlBiometricData} object in case of success
	 */
	@Deprecated
	public static XmlBiometricData decryptSignatureData(byte[] packetData, String storeUrl, String storeType, String storePass, String keyPass) throws SigPadApiException {
		// The alias is passed on as null.
		return decryptSignatureData(packetData, storeUrl, storeType, storePass, keyPass, null);
	}

	/**
	 * Decrypts the cryptographic signature data and creates a XMLBiometricData
	 * object in the case of success.
	 *
	 * @param packetData
	 *            - a byte array that contains the xml encoded XmlBiometricData
	 *            (not base64)
	 * @param storeUrl
	 *            - the path of the key store file
	 * @param storeType
	 *            - the type of the key store
	 * @param storePass
	 *            - the password of the key store
	 * @param keyPass
	 *            - the password of the key in the key store
	 * @param alias
	 *            - the alias of the key to use
	 * @return an {@link XmlBiometricData} object in case of success
	 */
	@Deprecated
	public static XmlBiometricData decryptSignatureData(byte[] packetData, String storeUrl, String storeType, String storePass, String keyPass, String alias) throws SigPadApiException {
		FileInputStream stream = null;
		try {
			// This follows the same pattern as the stream-based overload: it opens, delegates and
			// always closes, and a missing file maps to Error.FILE.
			return decryptSignatureData(packetData, stream = new FileInputStream(storeUrl), storeType, storePass, keyPass, alias);
		}
		catch (IOException e) {
			throw new SigPadApiException(Error.FILE, e.getMessage(), e);
		}
		finally {
			SigPadUtils.close(stream);
		}
	}

	/**
	 * Decrypts the cryptographic signature data and creates a XMLBiometricData
	 * object in the case of success.
	 *
	 * @param packetData
	 *            - a byte array that contains the xml encoded XmlBiometricData
	 *            (not base64)
	 * @param storeStream
	 *            - the keystore stream
	 * @param storePass
	 *            - the password of the key store
	 * @param keyPass
	 *            - the password of the key in the key store
	 * @param alias
	 *            - the alias of the key to use
	 * @return an {@link XmlBiometricData} object in case of success
	 */
	@Deprecated
	public static XmlBiometricData decryptSignatureData(byte[] packetData, InputStream storeStream, String storePass, String keyPass, String alias) throws SigPadApiException {
		return decryptSignatureData(packetData, storeStream, null, storePass, keyPass, alias);
	}

	/**
	 * Decrypts the cryptographic signature data and creates a XMLBiometricData
	 * object in the case of success.
	 *
	 * @param packetData
	 *            - a byte array that contains the xml encoded XmlBiometricData
	 *            (not base64)
	 * @param storeStream
	 *            - the keystore stream
	 * @param storeType
	 *            - the type of the key store
	 * @param storePass
	 *            - the password of the key store
	 * @param keyPass
	 *            - the password of the key in the key store
	 * @param alias
	 *            - the alias of the key to use
	 * @return an {@link XmlBiometricData} object in case of success
	 */
	@Deprecated
	public static XmlBiometricData decryptSignatureData(byte[] packetData, InputStream storeStream, String storeType, String storePass, String keyPass, String alias) throws SigPadApiException {
		// The passwords are copied to char arrays and wiped in the finally block, whether parsing
		// succeeds or throws.
		char[] charArray = SigPadUtils.getStringChars(storePass);
		char[] charArray2 = SigPadUtils.getStringChars(keyPass);
		try {
			return parseEmbeddedBiometric(packetData, storeStream, storeType, charArray, charArray2, alias);
		}
		finally {
			SigPadUtils.clearArray(charArray);
			SigPadUtils.clearArray(charArray2);
		}
	}

}
