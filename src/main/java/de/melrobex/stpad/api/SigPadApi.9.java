package de.melrobex.STPad.api;

import de.melrobex.STPad.AbstractSigPadDevice;
import de.melrobex.STPad.ButtonEvent;
import de.melrobex.STPad.PadEventListener;
import de.melrobex.STPad.PssVerifier;
import de.melrobex.STPad.RsaPkcs1Encoder;
import de.melrobex.STPad.RsaSignatureEngine;
import de.melrobex.STPad.ScrollEvent;
import de.melrobex.STPad.api.events.DisconnectListener;
import de.melrobex.STPad.api.events.HotspotListener;
import de.melrobex.STPad.api.events.SigPadListener;
import de.melrobex.STPad.api.events.SignatureListener;
import de.melrobex.STPad.api.events.SignatureWindowListener;
import de.melrobex.STPad.api.events.TimerListener;
import de.melrobex.STPad.api.exceptions.Error;
import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.driver.PadDataEncoder;
import de.melrobex.STPad.driver.PadDisplay;
import de.melrobex.STPad.driver.SigData;
import de.melrobex.STPad.enums.RSAScheme;
import de.melrobex.STPad.enums.SlideShowStartMode;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SigPadApi extends SignDataConverter
{
	/**
	 * the pad driver - does not change during lifetime
	 */
	@Deprecated
	private final PadDisplay driver;

	/**
	 * the connected pad - does not change during lifetime
	 */
	private final AbstractSigPadDevice device;

	/**
	 * the driver abstraction
	 */
	private final PadController padDriver;

	/**
	 * the signature data for each signature window
	 */
	private List<SigData>[] signatureData = null;

	/**
	 * timestamp offset for each signature window
	 */
	private int[] bufferIds = null;

	/**
	 * the pad image stores
	 */
	private final ImageStructCollection[] bufferStores;
	/**
	 * collection of pad buffer states
	 */
	private final int[] bufferStates;

	/**
	 * bits of currently active Buffers
	 */
	private int activeBuffer = -1;

	private java.awt.Rectangle bounds = null;

	private ScrollAnimationTask eventHandler = null;

	/**
	 * signature point mapping
	 */
	private CoordinateMapper displayInfo = null;

	private int activeIndex = -1;

	/**
	 * signature windows and currently active signature window
	 */
	private java.awt.Rectangle dirtyRegions[] = null;
	private int activeSignRect = -1;

	/**
	 * state variables
	 */
	private boolean dirty = false;
	private long lastTimestamp = 0;
	private int state = ConnectionState.INITIAL;

	private HotspotListener hotspotListener = null;
	private DisconnectListener disconnectListener = null;
	private SignatureListener signatureListener = null;
	private java.util.List<SignatureWindowListener> signatureWindowListeners = null;
	private TimerListener timerListener = null;
	private final EventDispatcher mirrorDisplay;

	/**
	 * cached block size
	 */
	private int cachedBlockSize = 0;

	/**
	 * used signing certificate
	 */
	private java.security.cert.X509Certificate certificate = null;

	private static String cachedKeyStoreType;

	/**
	 * object to handle low level events of the pad driver
	 */
	final class PadEventHandler implements PadEventListener
	{
		private SigPadApi owner;

		private PadEventHandler()
		{
			owner = SigPadApi.this;
		}

		@Override
		public final void onReset()
		{
			handleReset(owner);
		}

		@Override
		public final void onButtonEvent(ButtonEvent event)
		{
			try {
				Hotspot hotspot;
				if ((hotspot = getHotspotRegistry(owner).getHotspot(event.id)) != null) {
					owner.setHotspotActive(hotspot,
						   event.status);
				}
			} catch (SigPadApiException ex) {
				// the event is dropped
			}
		}

		@Override
		public final void onScrollEvent(ScrollEvent scroll)
		{
			Point scrollPosition = owner.getScrollPosition();
			if (scroll.x != scrollPosition.x || scroll.y != scrollPosition.y) {
				owner.getConnection().updateScrollPosition(scroll.x,
					scroll.y);
				getEventDispatcher(owner).
					fireScrollPositionChanged(scroll.x, scroll.y,
						scrollPosition.x, scrollPosition.y);
			}
		}

		@Override
		public final void onSignData()
		{
			owner.fireSignatureEvents();
		}
	}

	private static boolean verifySignature(byte[] signature,
		RSAPublicKey publicKey,
		byte[] message,
		String hashAlgorithm,
		RSAScheme scheme) throws SigPadApiException
	{
		Digest digest = null;
		Digest mgfDigest = null;
		RsaSignatureEngine engine = null;

		if (scheme == RSAScheme.PSS) {
			if (hashAlgorithm.equalsIgnoreCase("SHA-1")) {
				digest = new SHA1Digest();
				mgfDigest = new SHA1Digest();
			} else if (hashAlgorithm.equalsIgnoreCase("SHA-256")) {
				digest = new SHA256Digest();
				mgfDigest = new SHA256Digest();
			} else if (hashAlgorithm.equalsIgnoreCase("SHA-512")) {
				digest = new SHA512Digest();
				mgfDigest = new SHA512Digest();
			} else {
				throw new SigPadApiException(Error.INVALIDPAR,
					"hashAlgorithm is invalid");
			}
		}

		switch (scheme) {
			case NoOID:
				engine = new RsaPkcs1Encoder(message, null);
				break;

			case PKCS1:
				engine = new RsaPkcs1Encoder(message, hashAlgorithm);
				break;

			case PSS:
				engine = new PssVerifier(new RSABlindedEngine(), digest, mgfDigest,
					digest.getDigestSize(), (byte) 0xBC, message);
				break;

			default:
				break;
		}

		engine.init(new RSAKeyParameters(false, publicKey.getModulus(),
			publicKey.getPublicExponent()));
		return engine.verify(signature);
	}

	private static byte[] encrypt(byte[] data, Key key) throws NoSuchAlgorithmException,
		NoSuchPaddingException,
		IOException,
		IllegalBlockSizeException,
		BadPaddingException,
		ShortBufferException,
		InvalidAlgorithmParameterException,
		SigPadApiException
	{
		try {
			Security.addProvider(new BouncyCastleProvider());
		} catch (SecurityException ex) {
			// ignore
		}

		Cipher cipher = Cipher.getInstance(key.getAlgorithm());

		if (key.getAlgorithm().equals("RSA")) {
			try {
				cipher.init(Cipher.DECRYPT_MODE, key);
			} catch (InvalidKeyException ex) {
				throw new SigPadApiException(Error.INTERNAL, "Please install policies " +
					"that allow unlimited key length decryption!", ex);
			}

			int outputSize = cipher.getOutputSize(0);
			ByteArrayOutputStream output = new ByteArrayOutputStream();

			for (int blockIndex = 0; blockIndex * outputSize < data.length; blockIndex++) {
				ByteArrayInputStream blockStream =
					new ByteArrayInputStream(data, blockIndex * outputSize, outputSize);

				CipherInputStream cipherStream = new CipherInputStream(blockStream, cipher);

				byte[] block = new byte[outputSize];
				int read;

				while ((read = cipherStream.read(block)) > 0) {
					output.write(block, 0, read);
				}

				blockStream.close();
			}

			output.close();
			return output.toByteArray();
		} else if (key.getAlgorithm().equals("AES/CBC/NoPadding")) {
			byte[] IVPARA = new byte[16];
			IvParameterSpec IVSPEC = new IvParameterSpec(IVPARA);

			try {
				cipher.init(Cipher.DECRYPT_MODE, key, IVSPEC);
			} catch (InvalidKeyException ex) {
				throw new SigPadApiException(Error.INTERNAL, "Please install policies " +
					"that allow unlimited key length decryption!", ex);
			}

			byte[] result = new byte[data.length];
			cipher.doFinal(result, cipher.update(data, 0, data.length, result, 0));
			return result;
		} else {
			throw new SigPadApiException(Error.INVALIDPAR,
				"This key algorithm is not supported!");
		}
	}

	/**
	 * gets the signature count of the first sign rect
	 *
	 * @return number of received signature points for the first sign rect
	 */
	public synchronized int getSignatureCount()
	{
		return this.getSignatureCount(0);
	}

	/**
	 * gets the signature count for a specific sign rect
	 *
	 * @param signatureRectId index of the sign rect
	 * @return number of received signature points for the sign rect
	 */
	public synchronized int getSignatureCount(int signatureRectId)
	{
		if (this.signatureData[signatureRectId] == null) {
			return 0;
		}

		if (this.device.hasExtendedPressure()) {
			try {
				return this.signatureData[signatureRectId].size() * (this.getSampleRate() / 125);
			} catch (SigPadApiException ex) {
				// do nothing
			}
		}

		return this.signatureData[signatureRectId].size();
	}

	private SigData[] getSignatures(int signatureRectId)
	{
		if (this.signatureData == null || this.signatureData.length <= signatureRectId
			|| this.signatureData[signatureRectId] == null) {
			return new SigData[0];
		} else {
			return this.signatureData[signatureRectId].toArray(new SigData[this.signatureData[signatureRectId].size()]);
		}
	}

	/**
	 * sets the hotspot event handler
	 *
	 * @param handler instance of the interface that handles button events
	 */
	public void setHotSpotEventHandler(HotspotListener handler)
	{
		this.hotspotListener = handler;
	}

	@Deprecated
	public void setSignatureEventHandler(SignatureListener signatureListener)
	{
		this.signatureListener = signatureListener;
	}

	/**
	 * Adds a signature window listener.
	 */
	public synchronized void addSignatureWindowEventHandler(SignatureWindowListener signatureListener)
	{
		if (signatureListener != null) {
			if (this.signatureWindowListeners == null) {
				this.signatureWindowListeners = new ArrayList<>();
			}

			this.signatureWindowListeners.add(signatureListener);
		}
	}

	/**
	 * Removes signature window listener.
	 */
	public synchronized void removeSignatureWindowEventHandler(SignatureWindowListener signatureListener)
	{
		if (this.signatureWindowListeners != null) {
			this.signatureWindowListeners.remove(signatureListener);
		}
	}

	public void setTimerEventHandler(TimerListener timerListener)
	{
		this.timerListener = timerListener;
	}

	public synchronized void addSigPadListener(SigPadListener listener)
	{
		this.mirrorDisplay.addListener(listener);
	}

	public synchronized void removeSigPadListener(SigPadListener listener)
	{
		this.mirrorDisplay.removeListener(listener);
	}

	public List<SigPadListener> getSigPadListeners()
	{
		return Collections.unmodifiableList(this.mirrorDisplay.getListeners());
	}

	final void addSignDataHandler(SignDataHandler handler)
	{
		this.mirrorDisplay.addHandler(handler);
		handler.onImagesRemoved(this.driver.isReady());
	}

	final void removeSignDataHandler(SignDataHandler handler)
	{
		this.mirrorDisplay.removeHandler(handler);
	}

	/**
	 * Reads new sign data from the pad, maps and stores it and dispatches it to the listeners.
	 */
	private void fireSignatureEvents()
	{
		try {
			final int sampleFactor;
			if (device.hasExtendedPressure()) {
				sampleFactor = getSampleRate() / 125;
			} else {
				sampleFactor = 1;
			}

			int windowIndex = activeSignRect == -1 ? 0 : activeSignRect;
			SigData[] signData;
			boolean first = true;
			while (true) {
				SigData[] rawData = padDriver.readSignatureData(windowIndex);
				if (rawData == null) {
					if (first) {
						first = false;
						windowIndex = 0;
					} else {
						windowIndex++;
					}

					if (windowIndex == activeSignRect) {
						windowIndex++;
					}

					if (windowIndex == dirtyRegions.length) {
						signData = null;
						break;
					}
					continue;
				}

				if (!first || activeSignRect == -1) {
					int oldSignRect = activeSignRect;
					activeSignRect = windowIndex;

					// notify about the changed signature window
					if (signatureWindowListeners != null) {
						int currentSignatureCount = (oldSignRect >= 0 && signatureData[oldSignRect] != null)
							? signatureData[oldSignRect].size() * sampleFactor : 0;
						for (SignatureWindowListener signatureWindowListener : signatureWindowListeners) {
							signatureWindowListener.windowChanged(windowIndex, currentSignatureCount);
						}
					}
				}

				if (activeSignRect < 0) {
					signData = null;
				} else {
					final List<SigData> correctedData = new ArrayList<>(rawData.length);
					for (SigData data : rawData) {
						int sampleRate = this.device.hasExtendedPressure() ? 125 : this.getSampleRate();
						Rectangle currentWindow = dirtyRegions[activeSignRect];

						boolean strokeValid = this.displayInfo.mapPoint(data, sampleRate, currentWindow);
						if (strokeValid) {
							final List<SigData> sigRect = this.signatureData[activeSignRect];
							// ensure that timestamp is corrected if no full signature span
							// was received
							if (this.bufferIds[activeSignRect] == 0 && !sigRect.isEmpty()) {
								SigData lastData = sigRect.get(sigRect.size() - 1);
								if (lastData.timestamp > data.timestamp) {
									this.bufferIds[activeSignRect] = lastData.timestamp;
								}
							}

							// correct the timestamp for the current stroke
							data.timestamp += this.bufferIds[activeSignRect];
							sigRect.add(data);
						}

						if (strokeValid) {
							correctedData.add(data);
						}
					}

					signData = correctedData.isEmpty() ? null : correctedData.toArray(new SigData[correctedData.size()]);
				}
				break;
			}

			this.dirty = true;
			this.lastTimestamp = System.currentTimeMillis();

			if (signData != null) {
				if (this.signatureListener != null) {
					if (this.signatureListener.getSignatureGraphics() != null) {
						this.signatureListener.getSignatureGraphics().onSignData(signData, this.activeSignRect);
						this.signatureListener.repaint();
					}
					this.signatureListener.sign(signData.length);
				}
				this.mirrorDisplay.dispatchSignData(this.activeSignRect, signData);
			}
		} catch (SigPadApiException ex) {
			if (this.signatureListener != null) {
				this.signatureListener.handleError(ex);
			}
			this.mirrorDisplay.fireErrorOccurred(ex);
		}
	}

	public SigPadDevice getPad()
	{
		return this.device;
	}

	final AbstractSigPadDevice getDeviceHandle()
	{
		return this.device;
	}

	public SigPadRectangle getSignatureBounds(int boundType)
	{
		return this.getSignatureBounds(boundType, 0);
	}

	/**
	 * gets the bounds of selected sign rect
	 *
	 * @param boundType 0 for display coordinates, otherwise relative to the sign rect
	 * @param signatureRectId is the index of the sign rect
	 * @return the bounding rectangle
	 */
	public SigPadRectangle getSignatureBounds(int boundType, int signatureRectId)
	{
		SigData[] sigs;
		sigs = this.getSignatures(signatureRectId);
		int minX = this.device.getDisplayWidth();
		int maxX = 0;
		int minY = this.device.getDisplayHeight();
		int maxY = 0;
		for (int i = 0; i < sigs.length; i++) {
			int x = this.displayInfo.toDisplayX(sigs[i].positionX);
			int y = this.displayInfo.toDisplayY(sigs[i].positionY);

			if (x > maxX) {
				maxX = x;
			}
			if (x < minX) {
				minX = x;
			}
			if (y > maxY) {
				maxY = y;
			}
			if (y < minY) {
				minY = y;
			}
		}

		if (boundType == 0) {
			return new SigPadRectangle(minX, minY, maxX - minX, maxY - minY, this);
		} else {
			return new SigPadRectangle(minX - this.dirtyRegions[signatureRectId].x,
				minY - this.dirtyRegions[signatureRectId].y,
				maxX - this.dirtyRegions[signatureRectId].x,
				maxY - this.dirtyRegions[signatureRectId].y,
				this);
		}
	}

	/**
	 * Configures slide show.
	 */
	@Deprecated
	public synchronized void configSlideShow(SlideShowStartMode startMode,
		int slideTime,
		String slideStoreList)
		throws SigPadApiException
	{
		if (this.device.isModelSigma()) {
			throw new SigPadApiException(Error.NOTSUPPORTED,
				"This function is not supported by the connected device!");
		}

		if (!this.isNativeDriver()) {
			throw new SigPadApiException(Error.NOTSUPPORTED,
				"This function is supported when using SigPadFacade only!");
		}

		List<PermanentStore> indicesList = new ArrayList<>();

		if (slideStoreList != null && !slideStoreList.isEmpty()) {
			String[] storeNumbers = slideStoreList.split(";");

			if (storeNumbers.length > 0) {
				for (int i = 0; i < storeNumbers.length && indicesList.size() < 32; i++) {
					int storeId = Integer.parseInt(storeNumbers[i]) - this.device.getPaddedWidth();
					if (storeId >= 0 && storeId < this.bufferStates.length &&
						(this.bufferStates[storeId] == SlotState.STORED ||
						this.bufferStates[storeId] == SlotState.PROTECTED)) {
						indicesList.add((PermanentStore) ImageMemory.requestById(this, storeId + this.device.getPaddedWidth(), false));
					}
				}
			}
		}

		this.configSlideShow(startMode, slideTime, indicesList.toArray(new PermanentStore[indicesList.size()]));
	}

	public void configSlideShow(SlideShowStartMode startMode,
		int slideTime,
		PermanentStore[] slideStoreList) throws SigPadApiException
	{
		if (this.device.isModelSigma()) {
			throw new SigPadApiException(Error.NOTSUPPORTED,
				"This function is not supported by the connected device!");
		}

		if (!this.isNativeDriver()) {
			throw new SigPadApiException(Error.NOTSUPPORTED,
				"This function is supported when using SigPadFacade only!");
		}

		if (startMode == null) {
			throw new SigPadApiException(Error.PARNULL, "startMode must not be null!");
		}

		if (!SigPadUtils.isArrayEmpty(slideStoreList) &&
			startMode != SlideShowStartMode.SIGPAD_SLIDE_NONE) {
			byte[] indices = new byte[32];

			// collect the indices; the set holds each store only once
			Set<Byte> set = new HashSet<>();
			int count = 0;

			for (PermanentStore store : slideStoreList) {
				int index = store.getId();

				if (this.bufferStates[index] == SlotState.STORED ||
					this.bufferStates[index] == SlotState.PROTECTED) {
					indices[count] = (byte) index;
					count++;
					set.add((byte) index);
				}
			}

			if (count > 1 && (slideTime < 100 || slideTime > 300000)) {
				throw new SigPadApiException(Error.INVALIDPAR, "Parameter slideTime is invalid.");
			}

			// protect the slide store buffers
			for (Byte storeIndex : set) {
				byte index = storeIndex;
				this.prepareMemory(index, null);
				this.prepareMemory(index, null);
				this.padDriver.setPadImageProtect(index, 1);
				this.bufferStates[index] = SlotState.PROTECTED;

				if (this.activeBuffer != -1) {
					this.activeBuffer |= (1 << index);
				}
			}

			this.padDriver.setPadSlideShow(startMode, slideTime, count, indices);
			return;
		}

		this.resetSlideShow();
	}

	public synchronized void configSlideShow(SlideShow slideShow) throws SigPadApiException
	{
		// an empty slide show resets the pad slide show
		if (slideShow.isEmpty()) {
			this.resetSlideShow();
			return;
		}

		if (this.device.getMaxKeyLength() != 0) {
			if (!this.isNativeDriver()) {
				throw new SigPadApiException(Error.NOTSUPPORTED,
					"This function is supported when using SigPadFacade only!");
			}

			if (slideShow.getSlides().size() > this.device.getMaxKeyLength()) {
				String msg = String.format("The device supports maximal %d slide " +
					"show instructions.", this.device.getMaxKeyLength());

				throw new SigPadApiException(Error.NOTSUPPORTED, msg);
			}

			for (PermanentStore store : slideShow.getPermanentStoreSet()) {
				int index = store.getId();

				this.prepareMemory(index, null);
				this.padDriver.setPadImageProtect(index, 1);
				this.bufferStates[index] = SlotState.PROTECTED;

				if (this.activeBuffer != -1) {
					this.activeBuffer |= (1 << index);
				}
			}

			int slides = slideShow.getSlides().size();
			SlideShowStartMode startMode = slideShow.getStartMode();
			byte[] configurations = slideShow.toBytes();
			this.padDriver.setPadSlideShow(startMode, -1, slides, configurations);
			return;
		}

		List<PermanentStore> disps = slideShow.getPermanentStores();

		PermanentStore[] disps2 = disps.toArray(new PermanentStore[disps.size()]);

		SlideShowStartMode startMode = SlideShowStartMode.SIGPAD_SLIDE_NONE;

		int displayTime = 0;
		if (disps2.length > 0) {
			startMode = slideShow.getStartMode();
			displayTime = ((SlideInstruction) slideShow.getSlides().get(0)).getDisplayTime();
		}

		this.configSlideShow(startMode, displayTime, disps2);
	}

	private void resetSlideShow() throws SigPadApiException
	{
		this.refreshPadStates();
		byte[] slideStoreList = new byte[32];
		this.padDriver.setPadSlideShow(SlideShowStartMode.SIGPAD_SLIDE_POWERUP_CLOSE,
			0, 0, slideStoreList);
	}

	@Deprecated
	public synchronized void generateSigningCert(int keyLen) throws SigPadApiException
	{
		this.generateSigningCert(keyLen, null);
	}

	@Deprecated
	public synchronized void generateSigningCert(int keyLen, Date date) throws SigPadApiException
	{
		this.generateSigningCert(keyLen, date, (char[]) null);
	}

	@Deprecated
	public synchronized void generateSigningCert(int keyLen, Date date, String password) throws SigPadApiException
	{
		final char[] chars = SigPadUtils.getStringChars(password);

		try {
			this.generateSigningCert(keyLen, date, chars);
		} finally {
			SigPadUtils.clearArray(chars);
		}
	}

	/**
	 * generates an internal signing key
	 */
	public synchronized void generateSigningCert(int keyLen, Date date, char[] password) throws SigPadApiException
	{
		if (SigPadUtils.isOSLinux()) {
			throw new SigPadApiException(Error.NOTSUPPORTED,
				"This function is not supported in Linux!");
		}

		if (!this.isNativeDriver()) {
			throw new SigPadApiException(Error.NOTSUPPORTED,
				"This function is supported when using SigPadFacade only!");
		}

		if (!this.device.isRSAEnabled()) {
			throw new SigPadApiException(Error.NOTSUPPORTED,
				"This function is not supported by the connected device!");
		}

		if (!this.device.isValidBufferSize(keyLen)) {
			throw new SigPadApiException(Error.INVALIDPAR, "keyLen is invalid!");
		}

		if (keyLen != 0 && !this.device.isSigningKeyGeneratorEnabled()) {
			throw new SigPadApiException(Error.NOTSUPPORTED,
				"This function is not supported by the connected device!");
		}


		byte[] securityParams = PadDataEncoder.encodePassword(password);

		try {
			byte[] validityRange = PadDataEncoder.encodeValidityRange(date);

			int code = this.padDriver.encryptPadData(1,
				keyLen,
				null,
				0,
				securityParams,
				0,
				validityRange,
				null);

			if (code != 0) {
				throw new SigPadApiException(code, "padEncrypt");
			}

			if (keyLen != 0) {
				// block size in bytes of the generated key
				this.cachedBlockSize = keyLen / 8;
			}
			this.certificate = null;
		} finally {
			SigPadUtils.clearArray(securityParams);
		}
	}

	@Deprecated
	public synchronized void setSigningCert(String alias,
		String fileName,
		String password,
		String certImgNum) throws SigPadApiException
	{
		this.setSigningCert(alias, null, fileName, password, certImgNum, null);
	}

	@Deprecated
	public synchronized void setSigningCert(String alias,
		String fileName,
		String password,
		String certImgNum,
		String keyPassword) throws SigPadApiException
	{
		this.setSigningCert(alias, null, fileName, password, certImgNum, keyPassword);
	}

	@Deprecated
	public synchronized void setSigningCert(String alias,
		String fileName,
		String password,
		String certImgNum,
		String keyPassword,
		String singingCertKeyStoreProvider) throws SigPadApiException
	{
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(alias);

			this.setSigningCert(fis, fileName, password, certImgNum, keyPassword, singingCertKeyStoreProvider);
		} catch (IOException ex) {
			throw new SigPadApiException(Error.FILE, ex.getMessage(), ex);
		} finally {
			SigPadUtils.close(fis);
		}
	}

	@Deprecated
	public synchronized void setSigningCert(InputStream strmAlias, String password, String certImgNum, String keyPassword)
		throws SigPadApiException
	{
		this.setSigningCert(strmAlias, null, password, certImgNum, keyPassword, null);
	}
}
