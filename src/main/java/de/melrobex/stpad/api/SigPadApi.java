package de.melrobex.STPad.api;

import de.melrobex.STPad.AbstractSigPadDevice;
import de.melrobex.STPad.ButtonEvent;
import de.melrobex.STPad.DriverListener;
import de.melrobex.STPad.PadManager;
import de.melrobex.STPad.STPadDriver;
import de.melrobex.STPad.CapturePoint;
import de.melrobex.STPad.api.events.DisconnectListener;
import de.melrobex.STPad.api.events.HotspotListener;
import de.melrobex.STPad.api.events.SignatureListener;
import de.melrobex.STPad.api.events.SignatureWindowListener;
import de.melrobex.STPad.api.events.TimerListener;
import de.melrobex.STPad.api.exceptions.Error;
import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.driver.DriverType;
import de.melrobex.STPad.driver.Native.STPadNativeDriver;
import de.melrobex.STPad.driver.PadDisplay;
import de.melrobex.STPad.driver.SigData;
import de.melrobex.STPad.enums.SampleRate;
import de.melrobex.STPad.enums.ScrollDirection;
import de.melrobex.STPad.enums.SigPadLed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import de.melrobex.STPad.enums.ImageType;
import de.melrobex.STPad.enums.SignatureAlign;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import javax.imageio.ImageIO;
import org.apache.commons.codec.binary.Base64;
import com.sun.jna.ptr.IntByReference;
import de.melrobex.STPad.enums.SigPadAlign;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.font.TextAttribute;
import java.text.AttributedString;
import java.util.Locale;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import de.melrobex.STPad.enums.SlideShowStartMode;
import java.io.InputStream;
import de.melrobex.STPad.enums.HashType;
import de.melrobex.STPad.enums.RSAScheme;
import java.io.FileInputStream;
import java.security.Key;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Enumeration;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;
import de.melrobex.STPad.api.util.KeyLoader;
import java.io.ByteArrayInputStream;
import java.security.interfaces.RSAPublicKey;
import java.util.Objects;
import java.util.zip.InflaterInputStream;
import de.melrobex.STPad.PssVerifier;
import de.melrobex.STPad.RsaPkcs1Encoder;
import de.melrobex.STPad.SignatureVerifier;
import de.melrobex.STPad.api.events.SigPadListener;
import de.melrobex.STPad.driver.PadDataEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Security;
import java.util.Collections;
import java.util.HashSet;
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
import de.melrobex.STPad.api.exceptions.RsaStoreException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPrivateCrtKey;
import de.melrobex.STPad.enums.BacklightMode;
import de.melrobex.STPad.enums.NFCMode;
import de.melrobex.STPad.enums.SigPadService;
import java.io.UnsupportedEncodingException;

/**
 * Adds pad connection, display memory, overlay, hotspot, sign rect and timer handling on top of
 * SignDataConverter. Most setters skip the driver call while the offline mode is set but still
 * update local state and mirror listeners.
 */
public class SigPadApi extends SignDataConverter {

	/**
	 * Handles events reported by the device.
	 */
	final class PadEventHandler implements DriverListener {

		private SigPadApi owner;

		private PadEventHandler() {
			owner = SigPadApi.this;
		}

		@Override
		public final void onClose() {
			owner.fireSignatureEvents();
		}

		@Override
		public final void onCapture(final CapturePoint event) {
			Point scrollPosition = owner.getScrollPosition();
			// Only a real position change is forwarded. Listeners receive the new position before
			// the old one.
			if (event.x != scrollPosition.x || event.y != scrollPosition.y) {
				owner.getConnection().setBufferPosition(event.x, event.y);
				owner.eventDispatcher.fireScrollPositionChanged(event.x, event.y, scrollPosition.x,
						scrollPosition.y);
			}
		}

		@Override
		public final void onButton(final ButtonEvent event) {
			try {
				// Button ids without a mapped hotspot are ignored.
				Hotspot hotspot = owner.hotspotRegistry.getHotspot(event.id);
				if (hotspot != null) {
					owner.applyHotspotStatus(hotspot, event.status);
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

    private Timer timeoutTimer;
    private boolean penDataReceived = false;
    private long lastTimestamp = 0L;
    private long timerIdleMillis = 0L;
    private long lastEventTime = 0L;
    private static String cachedKeyStoreType;
    private final PadController padDriver;
    @Deprecated
    private final PadDisplay driver;
    private boolean omegaBuffering = false;
    private final AbstractSigPadDevice device;
    private List<SigData>[] signatureData = null;
    private int[] timeOffsets = null;
    private boolean autoRefresh = true;
    private int state = ConnectionState.STATE_REGISTERED_LISTENERS;
    private boolean mirrorControlDisplay = true;
    private boolean mirrorHotSpots = true;
    private boolean offlineMode = false;
    private boolean opened = false;
    private Font font = null;
    private Color foreground = null;
    private boolean textUnderline = false;
    private HotspotListener hotspotListener = null;
    private DisconnectListener disconnectListener = null;
    private SignatureListener signatureListener = null;
    private List<SignatureWindowListener> signatureWindowListeners = null;
    private TimerListener timerListener = null;
    private final EventDispatcher eventDispatcher;
    private int cachedBlockSize = 0;
    private X509Certificate certificate = null;
    private int cachedKeySize = 0;
	private String cachedCertId = null;
    private byte[] cachedCustomData = null;
    private int hashAlgorithm = 0;
    private AesBioData[] cachedKeyBlocks = null;
    private SigPadApiException lastError = null;
    private boolean signingHash = false;
    private HotspotRegistry hotspotRegistry;
    private int storeProtectMask = -1;
    private int scrollSpeed;
    private ScrollAnimationTask scrollTask = null;
    private Timer scrollTimer = null;
    private CoordinateMapper coordinateMapper = null;
    private int cachedSampleRate = -1;
    private Rectangle[] signRects = null;
    private int activeSignRect = -1;
    private Rectangle scrollArea = null;
    private final ImageStructCollection[] bufferStores;
    private final int[] bufferStates;
    private final ImageStructCollection[] displayBuffers;
    private final byte[][] bufferHashes;
    private ExecutorService executor = null;
    private Color backgroundColor = null;

    /**
     * The constructor copies this value into the driver label, so it affects only instances
     * created after the call.
     */
    public static final void setSerialKey(String str) {
        cachedKeyStoreType = str;
    }

    public SigPadApi(SigPadDevice device) {
        this.device = (AbstractSigPadDevice) device;
        DriverType driverType = this.device.getTransport();
        // The transport decides which PadDisplay backs this instance. An unknown transport fails
        // here, before any buffers are allocated.
        switch (driverType) {
            case STPAD_NATIVE:
                this.driver = STPadNativeDriver.getInstance();
                break;
            case STPAD_JAVA:
                this.driver = PadManager.getInstance();
                break;
            case PEN_DISPLAY:
                this.driver = new STPadDriver();
                break;
            default:
                throw new IllegalArgumentException("unknown pad driver type: " + driverType);
        }
        this.driver.setLabel(cachedKeyStoreType);
        this.padDriver = new PadController(this.device, this.driver);

        int indexCount = this.device.getIndexCount();
        int displayMemoryCount = this.device.getDisplayMemoryCount();
        this.hotspotRegistry = new HotspotRegistry(this.padDriver);

        this.bufferStates = new int[indexCount];
        this.bufferStores = new ImageStructCollection[indexCount];
        this.bufferHashes = new byte[indexCount][];
        // displayBuffers is sized by the display memory count, while the other per-slot arrays are
        // sized by the index count.
        this.displayBuffers = new ImageStructCollection[displayMemoryCount];

        this.eventDispatcher = new EventDispatcher(this, this.device.hasExtendedPressure());
        // This default font is replaced in openPad by a size that depends on the model.
        this.font = new Font("Arial", Font.PLAIN, 20);
        this.foreground = Color.BLACK;
        this.textUnderline = false;
        this.scrollSpeed = 100;
        this.backgroundColor = Color.WHITE;
    }

    private int getActiveMemory() {
        // Once closed and with no open driver, this answers 0 without asking the driver.
        // getBackgroundMemory answers 1 in the same case.
        return this.offlineMode && !this.padDriver.isOpen() ? 0 : this.padDriver.getSelectedDisplayId();
    }

    private int getBackgroundMemory() {
        return this.offlineMode && !this.padDriver.isOpen() ? 1 : this.padDriver.getInactiveFlag();
    }

    private boolean isNativeDriver() {
        return this.device.getTransport().equals(DriverType.STPAD_NATIVE);
    }

    final PadController getConnection() {
        return this.padDriver;
    }

    final int getSlotState(int slot) {
        return this.bufferStates[slot];
    }

    final void setSlotState(int slot, int state) {
        this.bufferStates[slot] = state;
    }

    final int getStoreProtectMask() {
        return this.storeProtectMask;
    }

    final void setStoreProtectMask(int storeProtectMask) {
        this.storeProtectMask = storeProtectMask;
    }

    final boolean isOpen() {
        return this.opened;
    }

    private Rectangle offsetByScroll(Rectangle rectangle) {
        Point point;
        int n = rectangle.x + (point = this.padDriver.getDisplayPosition(this.getActiveMemory())).x;
        int n2 = rectangle.y + point.y;
        return new Rectangle(n, n2, rectangle.width, rectangle.height);
    }

    private int resolveMemoryId(ImageMemory imageMemory) {
        // An id of -1 stands for whichever memory is currently foreground or background, and is
        // resolved on every call.
        return imageMemory.getId() == -1 ? (imageMemory.isForegroundBuffer() ? this.getActiveMemory() : this.getBackgroundMemory()) : imageMemory.getId();
    }

    public Color getBackgroundColor() {
        return this.backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        if (backgroundColor == null) {
            throw new IllegalArgumentException("backgroundColor must not be null");
        }
        this.backgroundColor = backgroundColor;
    }

    /**
     * @deprecated
     */
    @Deprecated
    public synchronized void openDevice(DisconnectListener disconnectListener, SignatureListener signatureListener) throws SigPadApiException {
        this.openDevice(disconnectListener, signatureListener, true);
    }

    /**
     * @deprecated
     */
    @Deprecated
    public synchronized void openDevice(DisconnectListener disconnectListener, SignatureListener signatureListener, boolean loadAndActivate) throws SigPadApiException {
        if (this.device.isModelPenDisplay()) {
            throw new SigPadApiException(Error.NOTSUPPORTED, "This function is not supported when using PenDisplayFacade!");
        }
        this.disconnectListener = disconnectListener;
        this.signatureListener = signatureListener;
        // All shown callers pass false, so openPad always opens the driver and never takes the
        // already-initialized check.
        this.openPad(false, loadAndActivate, null);
    }

    public synchronized void openDevice(DisconnectListener disconnectListener) throws SigPadApiException {
        this.openDevice(disconnectListener, true);
    }

    public synchronized void openDevice(DisconnectListener disconnectListener, boolean loadAndActivate) throws SigPadApiException {
        if (this.device.isModelPenDisplay()) {
            throw new SigPadApiException(Error.NOTSUPPORTED, "This function is not supported when using PenDisplayFacade!");
        }
        this.disconnectListener = disconnectListener;
        this.openPad(false, loadAndActivate, null);
    }

    /**
     * This overload is the only one that accepts a pen display. The listener overloads reject pen
     * displays.
     */
    public synchronized void openDevice(Component parentComponent) throws SigPadApiException {
        if (!this.device.isModelPenDisplay()) {
            throw new SigPadApiException(Error.NOTSUPPORTED, "This function is only supported when using PenDisplayFacade!");
        }
        this.disconnectListener = null;
        this.openPad(false, false, parentComponent);
    }

    private void openPad(boolean controlState, boolean loadAndActivate, Component parentComponent) throws SigPadApiException {
        // When controlState is true the driver is not reopened, and a second call while
        // initialized fails with -6.
        if (controlState) {
            if (this.opened) {
                throw new SigPadApiException(-6, null);
            }
        } else {
            this.padDriver.openPad(parentComponent, new PadEventHandler());
            if (this.padDriver.isBufferedDisplay()) {
                // A buffered display is reset right after opening, before any buffer state is
                // rebuilt.
                this.padDriver.setPenScrollPhaseOut(15);
            }
        }
        this.opened = true;
        this.state = ConnectionState.STATE_REGISTERED_LISTENERS;
        this.cachedKeyBlocks = null;

        this.coordinateMapper = new CoordinateMapper(0, this.device.getDriver().getAreaWidth(), this.device.getDriver().getAreaHeight(), this.device.getDisplayWidth(), this.device.getDisplayHeight(), this.device.getSensorDisplayWidth(), this.device.getSensorDisplayHeight(), this.device.getSensorDisplayX(), this.device.getSensorDisplayY(), this.device.getHorizontalOffset(),
                this.device.getDeviceCapacity(), this.device.getPressureLevels());
        int occupied;
        // Slots below the occupied count are reserved and the rest are marked free. For example, a
        // buffer store count of 2 with an index count of 5 gives OCCUPIED, OCCUPIED, FREE, FREE, FREE.
        // On the Alpha model every slot is free.
        occupied = (this.device.isModelAlpha() ? 0 : this.device.getBufferStoreCount());

        for (int slot = 0; slot < this.device.getIndexCount(); ++slot) {
            if (slot < occupied) {
                this.bufferStates[slot] = SlotState.OCCUPIED_BUFFER;
                continue;
            }
            this.bufferStates[slot] = SlotState.FREE_SLOT;
        }
        this.storeProtectMask = -1;
        int imageType = this.device.getMonoImageType();

        for (int i = 0; i < this.bufferStores.length; ++i) {
            this.bufferStores[i] = new ImageStructCollection(imageType);
        }

        for (int i = 0; i < this.bufferHashes.length; ++i) {
            this.bufferHashes[i] = null;
        }

        for (int i = 0; i < this.displayBuffers.length; ++i) {
            this.displayBuffers[i] = new ImageStructCollection(imageType);
        }

        // The font is 20 on Sigma and 40 on all other models.
        this.font = new Font("Arial", Font.PLAIN, this.device.isModelSigma() ? 20 : 40);
        if (!this.offlineMode) {
            this.resetDisplay(loadAndActivate, true, true);
        }
        // Setting cachedSampleRate to -1 forces getSampleRate to ask the device again instead of
        // returning a stale cached rate.
        this.cachedSampleRate = -1;
        if (!controlState) {
            this.getSampleRate();
        }
        this.cachedBlockSize = 0;
        this.certificate = null;
        this.cachedKeySize = 0;
        this.cachedCertId = null;
        // Cached key and certificate data, and the background color, never survive a reopen.
        this.backgroundColor = Color.WHITE;
    }

    public synchronized void closeDevice() throws SigPadApiException {
        if (!this.opened) {
            return;
        }
        int result;
        // Pending work is stopped before the pad is torn down, so no task runs against a closing
        // connection. Each cleanup step below ignores its own failure so the later steps still
        // run.
        this.cancelPendingTask();
        if (this.executor != null) {
            this.executor.shutdownNow();
            this.executor = null;
        }
        try {
            this.cancelSignature();
        } catch (SigPadApiException sigPadApiException) {}
        if (this.getActiveMemory() != 0) {
            try {
                this.resetDisplay(false, true, false);
            } catch (SigPadApiException sigPadApiException) {}
        }
        try {
            this.padDriver.resetPadDisplay(0, 0, 0, 0, null);
        } catch (SigPadApiException sigPadApiException) {
        }
        this.coordinateMapper = null;
        this.cachedSampleRate = -1;
        try {
            this.setLED(SigPadLed.LED_YELLOW);
        } catch (SigPadApiException sigPadApiException) {
        }
        if (this.offlineMode) {
            result = 0;
        } else {
            result = this.driver.closePad(this.device.getDriver());
        }
        // Status 0 and -5 both clear the local buffers and caches. Any nonzero status, -5
        // included, is still thrown, and in that case the listeners, the hotspot registry and
        // closePad are left as they were. Any other status also leaves opened set.
        if (result == 0 || result == -5) {
            this.opened = false;
            this.cachedKeyBlocks = null;
            this.coordinateMapper = null;
            this.storeProtectMask = -1;
            Arrays.fill(this.bufferHashes, null);

            for (ImageStructCollection displayBuffer : this.displayBuffers) {
                displayBuffer.clearAll();
            }

            for (ImageStructCollection bufferStore : this.bufferStores) {
                bufferStore.clearAll();
            }

            this.cachedSampleRate = -1;
            this.certificate = null;
            this.cachedCertId = null;
        }
        if (result != 0) {
            throw new SigPadApiException(result, "closePad");
        }
        this.eventDispatcher.clear();
        // The hotspot registry is replaced rather than cleared, so the next open starts with no
        // hotspots. The new registry inherits the suspended state from the offline mode.
        this.hotspotRegistry = new HotspotRegistry(this.padDriver);
        this.hotspotRegistry.setSuspended(this.offlineMode);
        this.padDriver.closePad();
    }

    public Point getScrollPosition() {
        return this.padDriver.getDisplayPosition(this.getActiveMemory());
    }

    public Point getScrollPosition(ImageMemory imageMemory) {
        int n = this.resolveMemoryId(imageMemory);
        return this.padDriver.getDisplayPosition(n);
    }

    public void setScrollPosition(int x, int y) throws SigPadApiException {
        this.setDisplayPosition(x, y, this.getActiveMemory());
    }

    public void setScrollPosition(int x, int y, ImageMemory imageMemory) throws SigPadApiException {
        this.setDisplayPosition(x, y, this.resolveMemoryId(imageMemory));
    }

    /**
     * @deprecated
     */
    @Deprecated
    public void setScrollPosition(Point point) throws SigPadApiException {
        this.setDisplayPosition(point.x, point.y, this.getActiveMemory());
    }

    /**
     * Coordinates are clamped to 0..max scroll. For example, with a max X of 300, x = -5 becomes 0
     * and x = 450 becomes 300. Nothing happens if the clamped position equals the current one.
     */
    private void setDisplayPosition(int x, int y, int memory) throws SigPadApiException {
        Point point = this.padDriver.getDisplayPosition(memory);

        x = Math.max(0, x);
        int clampedX = Math.min(x, this.device.getDriver().getHorizontalOverflow());

        y = Math.max(0, y);
        int clampedY = Math.min(y, this.device.getDriver().getVerticalOverflow());

        if (clampedX != point.getX() || clampedY != point.getY()) {
            if (!this.offlineMode) {
                this.padDriver.setDisplayPosition(clampedX, clampedY, memory);
            }
            // Listeners are told about the change even when the driver call was skipped. This only
            // happens when the memory being changed is the one on screen.
            if (memory == this.getActiveMemory()) {
                this.eventDispatcher.fireScrollPositionChanged(clampedX, clampedY, point.x, point.y);
            }
        }
    }

    public void setScrollArea(Rectangle rectangle) throws SigPadApiException {
        if (!this.device.getDriver().fitsWithin(rectangle)) {
            throw new SigPadApiException(-3, "setScrollArea");
        }
        if (this.padDriver.isBufferedDisplay()) {
            this.padDriver.setPenScrollArea(rectangle);
        }
        this.scrollArea = rectangle;
    }

    public Rectangle getScrollArea() {
        if (this.scrollArea == null) {
            return this.device.getDriver().getViewBounds();
        }
        // A copy is returned, so callers cannot change the stored area.
        return new Rectangle(this.scrollArea);
    }

    public int getScrollSpeed() {
        return this.scrollSpeed;
    }

    public void setScrollSpeed(int speed) {
        // The speed is clamped to 1..1000. For example, 0 becomes 1 and 5000 becomes 1000.
        this.scrollSpeed = Math.min(Math.max(1, speed), 1000);
    }

    public void setPenScrollEnabled(boolean controlState) throws SigPadApiException {
        if (!this.padDriver.isBufferedDisplay()) {
            throw new SigPadApiException(Error.NOTSUPPORTED, "this feature is not supported by the device and/or the driver");
        }
        // Pen scrolling needs a scroll area, so the driver default is applied first if none was
        // set.
        if (controlState && this.scrollArea == null) {
            this.setScrollArea(this.device.getDriver().getViewBounds());
        }
        this.padDriver.setPenScrollEnabled(controlState);
    }

    public boolean isPenScrollEnabled() throws SigPadApiException {
        return this.padDriver.isPenScrollEnabled();
    }

    /**
     * @deprecated
     */
    @Deprecated
    public SigPadRectangle getOverlayRect() {
        Rectangle rectangle = this.getOverlayArea();
        return new SigPadRectangle(rectangle.x, rectangle.y, rectangle.width, rectangle.height, this);
    }

    /**
     * @deprecated
     */
    @Deprecated
    public synchronized void setOverlayRect(SigPadRectangle sigPadRectangle) throws SigPadApiException {
        int n = this.getActiveMemory();
        this.applyOverlay(sigPadRectangle == null ? null : sigPadRectangle.toRectangle(), n);
    }

    public synchronized Rectangle getOverlayArea() {
        return this.padDriver.getDisplayRegion(this.getActiveMemory());
    }

    public synchronized Rectangle getOverlayArea(ImageMemory imageMemory) {
        return this.padDriver.getDisplayRegion(this.resolveMemoryId(imageMemory));
    }

    public synchronized void setOverlayArea(Rectangle rectangle) throws SigPadApiException {
        this.applyOverlay(rectangle, this.getActiveMemory());
    }

    public void setOverlayArea(Rectangle rectangle, ImageMemory imageMemory) throws SigPadApiException {
        this.applyOverlay(rectangle, this.resolveMemoryId(imageMemory));
    }

    /**
     * A null area, or one that clips to empty, removes the overlay. An area equal to the current
     * one does nothing.
     */
    private void applyOverlay(Rectangle rectangle, int memory) throws SigPadApiException {
        Rectangle rectangle2 = null;
        if (rectangle != null) {
            rectangle2 = this.device.clampToDisplay(rectangle);
        }
        if (rectangle2 != null && !rectangle2.isEmpty()) {
            Hotspot hotspot;
            if (rectangle2.equals(this.padDriver.getDisplayRegion(memory))) {
                return;
            }
            Iterator<Hotspot> iterator = this.hotspotRegistry.getHotspots().iterator();
            Rectangle hotspotRectangle;
            while (iterator.hasNext()) {
                hotspotRectangle = (hotspot = iterator.next()).getBounds();
                // Only active tracking hotspots must lie fully inside the new area. The check ends
                // in an exception before the driver or listeners are changed.
                if (!hotspot.isActive() || !hotspot.isTracking() || !SigPadApi.isOutsideArea(hotspotRectangle, rectangle2)) {
                    continue;
                }
                String message = "hotspot at " + hotspotRectangle + " not complete inside new overlay area " + rectangle2;
                throw new SigPadApiException(Error.HOTSPOT, message);
            }
            if (!this.offlineMode) {
                this.padDriver.setDisplayRegion(rectangle2, memory);
            }
            if (this.isMirrorControlDisplay() && memory == this.getActiveMemory()) {
                this.eventDispatcher.fireOverlayAreaChanged(rectangle2);
            }
        } else {
            this.clearOverlay(memory);
        }
    }

    /**
     * Does nothing when the memory has no overlay. For the memory on screen, tracking hotspots
     * first receive status 4 before the overlay is removed.
     */
    private void clearOverlay(int memory) throws SigPadApiException {
        if (this.padDriver.getDisplayRegion(memory) != null) {
            if (memory == this.getActiveMemory()) {
                Iterator<Hotspot> iterator = this.hotspotRegistry.getEnabledTrackingHotspots().iterator();
                while (iterator.hasNext()) {
                    this.applyHotspotStatus(iterator.next(), 4);
                }
            }
            if (!this.offlineMode) {
                this.padDriver.setDisplayRegion(null, memory);
            }
            if (this.isMirrorControlDisplay() && memory == this.getActiveMemory()) {
                this.eventDispatcher.fireOverlayAreaChanged((Rectangle) null);
            }
        }
    }

    private void updateLed(SigPadLed sigPadLed) throws SigPadApiException {
        if (this.autoRefresh) {
            this.setLED(sigPadLed);
        }
    }

    public synchronized void setLED(SigPadLed sigPadLed) throws SigPadApiException {
        if (!this.offlineMode) {
            this.padDriver.setPadLed(sigPadLed);
        }
    }

    public synchronized int getSampleRate() throws SigPadApiException {
        if (this.cachedSampleRate == -1) {
            this.cachedSampleRate = this.padDriver.setSampleRate(-1);
        }
        return this.cachedSampleRate;
    }

    public synchronized void setSampleRate(SampleRate sampleRate) throws SigPadApiException {
        int n = sampleRate.getSampleRate();
        if (this.cachedSampleRate != n) {
            // The driver returns the rate it actually applied. On a mismatch that applied rate
            // stays cached even though the call throws.
            this.cachedSampleRate = this.padDriver.setSampleRate(n);
            if (this.cachedSampleRate != n) {
                throw new SigPadApiException(Error.INVALIDPAR, "This sample rate is not supported by the connected device");
            }
        }
    }

    public synchronized void setSignaturePenWidth(int penWidth) throws SigPadApiException {
        this.setSignaturePenWidth(penWidth, Color.BLUE);
    }

    public synchronized void setSignaturePenWidth(int penWidth, Color color) throws SigPadApiException {
        this.padDriver.setSignatureDrawMode(penWidth, color);
    }

    public synchronized void setSignRect(SigPadRectangle sigPadRectangle) throws SigPadApiException {
        this.setSignRects(new SigPadRectangle[]{sigPadRectangle});
    }

    public synchronized void setSignRects(SigPadRectangle[] sigPadRectanglearray) throws SigPadApiException {
        int n;
        // At most 10 rects are allowed, and more than one requires device support. An empty array
        // is accepted and leaves empty arrays behind.
        if ((n = sigPadRectanglearray.length) > 10 || n > 1 && !(this.device.getDriver().getSlotsPerModel() > 1)) {
            throw new SigPadApiException(-3, null);
        }
        this.signRects = new Rectangle[n];
        this.signatureData = new List[n];

        this.timeOffsets = new int[n];
        // The array index is the rect id passed to the driver. Each rect starts with an empty
        // sample list.
        for (int i = 0; i < n; ++i) {
            Rectangle rectangle = sigPadRectanglearray[i].toRectangle();
            if (!this.offlineMode) {
                this.padDriver.setPadSignatureWindow(rectangle, i);
            }
            this.signRects[i] = rectangle;
            this.signatureData[i] = new ArrayList<SigData>(0);
        }
    }

    public synchronized void clearSignRect() throws SigPadApiException {
        // When closed, the rects are kept locally and no removal is fired.
        if (this.offlineMode || this.signRects == null) {
            return;
        }
        for (int i = 0; i < this.signRects.length; ++i) {
            if (this.signRects[i] == null) {
                continue;
            }
            this.padDriver.setPadSignatureWindow(null, i);
            this.signRects[i] = null;
        }
        this.signRects = null;
        if (this.hasSignatureGraphics()) {
            this.signatureListener.getSignatureGraphics().resetSignData();
            this.signatureListener.repaint();
        }
        this.eventDispatcher.fireSignDataRemoved(-1);
    }

    /**
     * A null outer area means there is no overlay to respect, so nothing counts as outside.
     */
    private static boolean isOutsideArea(Rectangle innerArea, Rectangle outerArea) {
        if (outerArea != null && !outerArea.contains(innerArea)) {
            return true;
        }
        return false;
    }

    public synchronized int addHotSpot(SigPadRectangle sigPadRectangle) throws SigPadApiException {
        String message;
        Hotspot hotspot;
        Rectangle rectangle = sigPadRectangle.toRectangle();
        // When an overlay exists, the hotspot must lie fully inside it.
        Rectangle rectangle2 = this.getOverlayArea();
        if (SigPadApi.isOutsideArea(rectangle, rectangle2)) {
            message = "unable to add hotspot " + rectangle + "; not complete inside overlay area " + rectangle2;
            throw new SigPadApiException(Error.HOTSPOT, message);
        }
        hotspot = this.hotspotRegistry.addHotspot(rectangle);
        // Mirror listeners get a white placeholder image at the hotspot position. This only
        // happens when hotspots are not mirrored separately and something is listening.
        if (!this.offlineMode && this.isMirrorControlDisplay() && !this.isMirrorHotSpots() && (this.eventDispatcher.hasListeners() || this.hasSignatureGraphics())) {
            this.mirrorHotSpot(rectangle, rectangle2 != null);
        }
        return hotspot.getId();
    }

    public synchronized int addScrollingHotSpot(Rectangle rectangle) throws SigPadApiException {
        Hotspot hotspot;
        hotspot = this.hotspotRegistry.addUntrackedHotspot(rectangle);
        if (!this.offlineMode && this.isMirrorControlDisplay() && !this.isMirrorHotSpots() && (this.eventDispatcher.hasListeners() || this.hasSignatureGraphics())) {
            this.mirrorHotSpot(rectangle, false);
        }
        return hotspot.getId();
    }

    public synchronized int addScrollHotSpot(SigPadRectangle sigPadRectangle, ScrollDirection scrollDirection) throws SigPadApiException {
        String message;
        Hotspot hotspot;
        Rectangle rectangle = sigPadRectangle.toRectangle();
        Rectangle rectangle2;
        // Unlike plain hotspots, a scroll hotspot requires an overlay area.
        if ((rectangle2 = this.getOverlayArea()) == null) {
            throw new SigPadApiException(Error.HOTSPOT, "unable to add scroll hotspot; overlay area not specified");
        }
        if (SigPadApi.isOutsideArea(rectangle, rectangle2)) {
            message = "unable to add scroll hotspot; not complete inside overlay area " + rectangle2;
            throw new SigPadApiException(Error.HOTSPOT, message);
        }
        hotspot = this.hotspotRegistry.addScrollHotspot(rectangle, scrollDirection);
        if (!this.offlineMode && this.isMirrorControlDisplay() && !this.isMirrorHotSpots() && (this.eventDispatcher.hasListeners() || this.hasSignatureGraphics())) {
            this.mirrorHotSpot(rectangle, true);
        }
        return hotspot.getId();
    }

    private void mirrorHotSpot(Rectangle rectangle, boolean isOverlay) {
        BufferedImage image = SigPadUtils.getImage(rectangle.width, rectangle.height, Color.WHITE);
        if (this.hasSignatureGraphics()) {
            this.signatureListener.getSignatureGraphics().setImage(rectangle.x, rectangle.y, image);
            this.signatureListener.repaint();
        }
        PositionedImage positionedImage = new PositionedImage(rectangle.x, rectangle.y, image);
        this.eventDispatcher.fireImageAdded(positionedImage, isOverlay);
    }

    public synchronized void clearHotSpots() throws SigPadApiException {
        // The enabled list is taken before clearing so each removed hotspot can still be sent
        // status 4.
        List<Hotspot> list = this.hotspotRegistry.getEnabledHotspots();
        this.hotspotRegistry.clearHotspots();
        Iterator<Hotspot> iterator = list.iterator();
        while (iterator.hasNext()) {
            this.applyHotspotStatus(iterator.next(), 4);
        }
    }

    public synchronized void startTimer(final long idleMillis, final long eventMillis) throws SigPadApiException {
        if (this.offlineMode) {
            return;
        }
        if (this.timerListener == null) {
            throw new SigPadApiException(Error.SYSTEM, "SetTimerEventHandler must be called first!");
        }
        // At least one interval must be positive. The previous timer is cancelled before its
        // replacement is scheduled, so only one polling thread remains.
        if (idleMillis > 0L || eventMillis > 0L) {
            this.penDataReceived = false;
            this.lastTimestamp = System.currentTimeMillis();
            this.timerIdleMillis = idleMillis;
            this.lastEventTime = eventMillis;
            this.stopTimer();
            this.timeoutTimer = new Timer();
            // Polls every 100 ms, starting after 100 ms. Before pen data arrives (penDataReceived
            // false) the deadline is idleMillis. After that it is eventMillis, and a non-positive
            // eventMillis stops the timer. A non-positive deadline never fires.
            this.timeoutTimer.schedule(new TimerTask() {

                @Override
                public final void run() {
                    long l = idleMillis;
                    if (SigPadApi.this.penDataReceived && (l = eventMillis) <= 0L) {
                        SigPadApi.this.stopTimer();
                    }
                    if (SigPadApi.this.timerListener != null && l > 0L && System.currentTimeMillis() > SigPadApi.this.lastTimestamp + l) {
                        SigPadApi.this.stopTimer();
                        if (SigPadApi.this.penDataReceived) {
                            int n = 1;
                            if (SigPadApi.this.getDeviceHandle().hasExtendedPressure()) {
                                try {
                                    // With extended pressure the sample count is scaled by
                                    // rate/125. For example, 500 Hz gives a factor of 4, so 30
                                    // samples are reported as 120. If the rate query fails, the
                                    // factor stays 1.
                                    n = SigPadApi.this.getSampleRate() / 125;
                                } catch (SigPadApiException sigPadApiException) {}
                            }
                            // Without an active sign rect the reported count is 0.
                            int n2 = SigPadApi.this.activeSignRect >= 0 ? SigPadApi.this.signatureData[SigPadApi.this.activeSignRect].size() * n : 0;
                            SigPadApi.this.timerListener.timeout(n2, SigPadApi.this.activeSignRect);
                        } else {
                            SigPadApi.this.timerListener.timeout(0, SigPadApi.this.activeSignRect);
                        }
                    }
                }
            }, 100L, 100L);
        } else {
            throw new SigPadApiException(Error.INVALIDPAR, "At least one parameter must be > 0");
        }
    }

    public synchronized void stopTimer() {
        // The reference is kept after cancel. Cancelling an already cancelled Timer has no effect.
        if (this.timeoutTimer != null) {
            this.timeoutTimer.cancel();
        }
    }

    static {
        // Runs once when the class loads, before any instance exists.
        SigPadUtils.enableUnlimitedCryptoPolicy();
    }

    public synchronized void startSignature() throws SigPadApiException {
    	this.startSignature(null, null);
    }

    public synchronized void startSignature(String hashAlgorithm) throws SigPadApiException {
    	this.startSignature(null, hashAlgorithm);
    }

    public synchronized void startSignature(byte[] customData, String hashAlgorithm) throws SigPadApiException {
    	int hashAlgorithmId;
    	
    	// Calling this again while capturing is a no-op, so a second call never wipes points that
    	// are already captured.
    	if (offlineMode || state == ConnectionState.CAPTURING) {
    		return;
    	}
    	
    	// Fails with -15 before any state or display change when no signature rectangles exist.
    	if (signRects == null) {
    		throw new SigPadApiException(-15, "startSignature");
    	}
    	clearSignatureData();
    	
    	// Only the first signature rectangle is copied here. retrySignature and clearSignature
    	// copy the same region with the memory arguments swapped.
    	if (device.isOmegaAtLeast(2, 0) || device.isModelGamma() || device.isModelDelta()) {
    		Rectangle rectangle = signRects[0];
    		Rectangle srcRect = offsetByScroll(rectangle);
    		padDriver.copyPadDisplay(3, this.getActiveMemory(), rectangle.x, rectangle.y, srcRect);
    	} else if (device.isModelSigma() || omegaBuffering) {
    		this.transitionPage(this.getActiveMemory(), getBackgroundMemory());
    	} else if (device.isModelAlpha()) {
    		this.transitionPage(this.getActiveMemory(), 3);
    	}
    	// The cached values are cleared before the hash name is parsed. An invalid name then
    	// throws with no stale values from an earlier session and with state unchanged.
    	cachedCustomData = null;
    	this.hashAlgorithm = 0;
    	switchPage(this.getActiveMemory());
    	// The match ignores case and accepts only SHA-1 (id 1) and SHA-256 (id 2). A null name
    	// gives id 0. The parameter shadows the field, so the field is written through this.
    	if (hashAlgorithm != null) {
    		if (hashAlgorithm.equalsIgnoreCase("SHA-1")) {
    			hashAlgorithmId = 1;
    		}
    		else if (hashAlgorithm.equalsIgnoreCase("SHA-256")) {
    			hashAlgorithmId = 2;
    		}
    		else {
    			throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR,
    					"hashAlgorithm contains an invalid value.");
    		}
    	}
    	else {
    		hashAlgorithmId = 0;
    	}
    	// The reversed bytes are cached so that retrySignature can write exactly the same data and
    	// hash id again.
    	byte[] reversedCustomData = SigPadUtils.reverseArray(customData);
    	padDriver.startPadRead(reversedCustomData, hashAlgorithmId, 0, false);
    	cachedCustomData = reversedCustomData;
    	this.hashAlgorithm = hashAlgorithmId;
    	// CAPTURING is set only after startPadRead returned, so a failed start leaves the previous
    	// state.
    	state = ConnectionState.CAPTURING;
    	activeSignRect = -1;
    	lastError = null;
    	cachedKeyBlocks = null;
    	if (hasSignatureGraphics() == true) {
    		signatureListener.getSignatureGraphics().resetSignData();
    		signatureListener.repaint();
    	}
    	this.eventDispatcher.fireSignDataRemoved(-1);
    	updateLed(SigPadLed.LED_GREEN);
    	return;
    }

    public synchronized int confirmSignature() throws SigPadApiException {
        return confirmSignature(true);
    }

    public synchronized int confirmSignature(boolean clear) throws SigPadApiException {
        int[] samples = confirmSignatures(clear);
        if (samples != null) {
        	if (activeSignRect >= 0) {
        		// Returns the count for the active rectangle only. It is 0 when none is active or
        		// when the API is closed.
        		return samples[activeSignRect];
        	}
        	return 0;
        }
        return 0;
    }

    public synchronized int[] confirmSignatures() throws SigPadApiException {
        return confirmSignatures(true);
    }

    public synchronized int[] confirmSignatures(boolean clear) throws SigPadApiException {
    	int[] data;
    	int index1, index2, error, code;
    	
    	// When closed, the display is reset and null is returned without checking the session
    	// state.
    	if (offlineMode) {
    		this.resetDisplay(false, false, false);
    		return null;
    	}
    	// Any state other than NONE or CAPTURING skips the pad and only recounts the stored
    	// points.
    	if (state == ConnectionState.NONE) {
    		throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.NOSESSIONSTARTED, null);
    	}
    	if (state == ConnectionState.CAPTURING) {
    		if (device.getTransport() == DriverType.STPAD_NATIVE || device.getTransport() == DriverType.PEN_DISPLAY) {
    			fireSignatureEvents();
    		}
    		error = driver.stopRead(device.getDriver());
    		// Any error other than 0 or -32 throws before the timer stops and before the state
    		// changes. An error of -32 is kept in lastError and the confirm goes on.
    		if (error != 0 && error != -32) {
    			throw new SigPadApiException(error, "stopPadRead");
    		}
    		this.stopTimer();
    		if (error == -32) {
    			lastError = new SigPadApiException(error, "stopPadRead");
    		}
    		updateLed(SigPadLed.LED_YELLOW);
    		if (clear) {
    			this.resetDisplay(false, false, false);
    		} else if (!device.hasMultiLevelDisplay()) {
    			index1 = getBackgroundMemory();
    			ImageStructCollection store;
    			// On a single-level display the background memory is redrawn. Its list is replaced
    			// by one entry with store id -1, which the restore loops in retrySignature and
    			// clearSignature skip.
    			if (!(store = displayBuffers[index1]).isBlank()) {
    				this.switchPage(index1);
    				this.initBackground();
    				Rectangle bg_rect = device.getDriver().getViewRectangle();
    				ImageStruct struct = new ImageStruct(bg_rect, -1, null);
    				store.clearAll();
    				store.addStruct(struct);
    			}
    		}
    	}
    	data = new int[signatureData.length];
    	if (device.hasExtendedPressure()) {
    		// Each stored point counts for getSampleRate() / 125 samples. A rate of 500 gives 4
    		// and 250 gives 2. Integer division makes any rate below 125 count as 0.
    		index2 = this.getSampleRate() / 125;
    	} else {
    		index2 = 1;
    	}
    	code = 0;
    	while (code < data.length) {
    		if (signatureData[code] == null) {
    			data[code] = 0;
    		} else {
    			data[code] = signatureData[code].size() * index2;
    		}
    		++code;
    	}
    	// Set even when nothing was capturing, so a repeated confirm just recounts.
    	state = ConnectionState.CONFIRMED;
    	return data;
    }

    public synchronized void retrySignature() throws SigPadApiException {
    	int error;
    	String trace;
    	SigPadRectangle signBounds;
    	PositionedImage posImage;
    	Rectangle imageBounds;
    	
    	// Only valid during capture, otherwise it fails with -17. With no active rectangle or no
    	// points it returns quietly and keeps capturing.
    	if (state != ConnectionState.CAPTURING) {
    		throw new SigPadApiException(-17, null);
    	}
    	if (activeSignRect < 0) {
    		return;
    	}
    	if (signatureData == null) {
    		return;
    	}
    	if (signatureData[activeSignRect] == null || signatureData[activeSignRect].size() == 0) {
    		return;
    	}
    	if (device.isModelAlpha()) {
    		trace = "restartPadSignatureWindow";
    		error = driver.restartSignatureWindow(device.getDriver(), activeSignRect);
    	} else {
    		trace = "stopPadRead";
    		error = driver.stopRead(device.getDriver());
    	}
    	if (error != 0 && error != -32) {
    		throw new SigPadApiException(error, trace);
    	}
    	// RESTARTING is set before the display work, so clearSignature ignores calls made
    	// meanwhile.
    	state = ConnectionState.RESTARTING;
    	this.stopTimer();
    	updateLed(SigPadLed.LED_YELLOW);
    	if (device.isModelSigma()) {
    		padDriver.copyPadDisplay(getActiveMemory(), getBackgroundMemory(), 0, 0, null);
    	} else if (device.isOmegaAtLeast(2, 0) || device.isModelGamma() || device.isModelDelta()) {
    		Rectangle rectangle = signRects[activeSignRect];
    		Rectangle srcRect = offsetByScroll(rectangle);
    		padDriver.copyPadDisplay(getActiveMemory(), 3, srcRect.x, srcRect.y, rectangle);
    	} else if (device.isModelAlpha()) {
    		Rectangle rectangle = signRects[activeSignRect];
    		driver.copyDisplay(device.getDriver(), getActiveMemory(), 3,
					rectangle.x, rectangle.y, rectangle);
    	} else if (device.isLegacyOmega()) {
    		if (this.omegaBuffering == false) {
    			this.transitionPage(getActiveMemory(), getBackgroundMemory());
    		}
    		this.padDriver.swapPadDisplays(getActiveMemory(), getBackgroundMemory());
    	
    		signBounds = null;
    		if (displayBuffers[this.padDriver.getActiveDisplayId()].isStored()) {
    			signBounds = this.getSignatureBounds(0);
    			// The bounds grow by 2 pixels on each side. For example (10,20,100,50) becomes
    			// (8,18,104,54), which covers the stroke edges.
    			signBounds.set(signBounds.getLeft() - 2, signBounds.getTop() - 2,
    					signBounds.getWidth() + 4, signBounds.getHeight() + 4);
    			for (ImageStruct srcStruct : displayBuffers[this.padDriver.getActiveDisplayId()].getStructs()) {
    				// A negative store id means the entry has no stored region on the pad to
    				// restore.
    				if (srcStruct.getStoreId() < 0) {
    					continue;
    				}
    				imageBounds = new Rectangle(signBounds.getLeft(), signBounds.getTop(), signBounds.getWidth(),
    						signBounds.getHeight());
    				if ((imageBounds = imageBounds.intersection(srcStruct.getRect())).isEmpty()) {
    					continue;
    				}
    				driver.drawStoredImage(this.device.getDriver(), srcStruct.getStoreId(),
    						0, imageBounds.x, imageBounds.y, imageBounds);
    			}
    		} else {
    			if (this.signRects[0].contains(this.device.getDriver().getScreenRectangle())) {
    				driver.eraseSignatureWindow(this.device.getDriver(), Color.WHITE);
    			} else {
    				driver.eraseDisplay(this.device.getDriver(), Color.WHITE, this.signRects[0]);
    			}
    		}
    		if (signBounds == null) {
    			imageBounds = this.signRects[0];
    		} else {
    			imageBounds = new Rectangle(signBounds.getLeft(), signBounds.getTop(),
    					signBounds.getWidth(), signBounds.getHeight());
    		}
    		posImage = displayBuffers[this.padDriver.getActiveDisplayId()].renderRegion(imageBounds);
    		this.padDriver.drawPadImage(posImage.getLeft(), posImage.getTop(), posImage.getImage());
    	}
    	// Only the active rectangle's points are dropped. Points in the other rectangles are kept.
    	signatureData[activeSignRect].clear();
    	timeOffsets[activeSignRect] = 0;
    	if (hasSignatureGraphics()) {
    		this.signatureListener.getSignatureGraphics().resetSignData(activeSignRect);
    		this.signatureListener.repaint();
    	}
    	this.eventDispatcher.fireSignDataRemoved(activeSignRect);
    	penDataReceived = false;
    	lastTimestamp = System.currentTimeMillis();
    	try {
    		if (device.isModelAlpha() == false) {
    			// The Alpha model skips this. Other models write the bytes and hash id cached by
    			// startSignature again.
    			padDriver.startPadRead(cachedCustomData, this.hashAlgorithm, 0, false);
    		}
    		state = ConnectionState.CAPTURING;
    		// The timer restarts only if a timeout or event time was set before.
    		if (timerIdleMillis > 0 || lastEventTime > 0) {
    			this.startTimer(timerIdleMillis, lastEventTime);
    		}
    		updateLed(SigPadLed.LED_GREEN);
    	} catch (SigPadApiException apiException) {
    		// A failed restart ends the session, so a later confirm throws NOSESSIONSTARTED.
    		state = ConnectionState.NONE;
    		throw new SigPadApiException(apiException);
    	}
    	return;
    }

    public synchronized void cancelSignature() throws SigPadApiException {
        cancelSignature(true);
    }

    public synchronized void cancelSignature(boolean clear) throws SigPadApiException {
    	// Cancelling twice, or with no session, does nothing.
    	if (state == ConnectionState.NONE || state == ConnectionState.CANCELLED) {
    		return;
    	}
    	// The confirm runs first to stop capture and restore the display according to clear. The
    	// points it counted are then discarded.
    	confirmSignature(clear);
    	clearSignatureData();
    	if (hasSignatureGraphics() == true) {
    		signatureListener.getSignatureGraphics().resetSignData();
    		signatureListener.repaint();
    	}
    	this.eventDispatcher.fireSignDataRemoved(-1);
    	state = ConnectionState.CANCELLED;
    	return;
    }

    public synchronized void clearSignature() throws SigPadApiException {
    	int index;
    	Rectangle rectangle, srcRect;
    	SigPadRectangle cropRect;
    	Rectangle bounds, structRect, dstRect;
    	BufferedImage image;
    	Graphics2D graphics;
    	
    	// Ignored while capturing or restarting. Use retrySignature for those states.
    	if (state == ConnectionState.CAPTURING || state == ConnectionState.RESTARTING) {
    		return;
    	}
    	clearSignatureData();
    	// The pad display is restored only if a rectangle was active. The stored points and
    	// listener views are always cleared.
    	if (activeSignRect != -1) {
    		if (device.isModelSigma()) {
    			padDriver.copyPadDisplay(getActiveMemory(), getBackgroundMemory(), 0, 0, null);
    		} else if (device.isOmegaAtLeast(2, 0) || device.isModelGamma() || device.isModelDelta()) {
    			rectangle = signRects[activeSignRect];
    			srcRect = offsetByScroll(rectangle);
    			padDriver.copyPadDisplay(getActiveMemory(), 3, srcRect.x, srcRect.y, rectangle);
    		} else if (device.isModelAlpha()) {
    			rectangle = signRects[activeSignRect];
    			padDriver.copyPadDisplay(getActiveMemory(), 3, rectangle.x, rectangle.y, rectangle);
    		} else if (device.isLegacyOmega()) {
    			if (omegaBuffering == false) {
    				int memory = getActiveMemory();
    				index = getBackgroundMemory();
    				transitionPage(memory, index);
    			}
    			padDriver.swapPadDisplays(getActiveMemory(), getBackgroundMemory());
    			
    			cropRect = null;
    			if (displayBuffers[padDriver.getActiveDisplayId()].isStored() == true) {
    				cropRect = getSignatureBounds(0);
    				cropRect.set(cropRect.getLeft() - 2, //
    						cropRect.getTop() - 2, //
    						cropRect.getWidth() + 4, //
    						cropRect.getHeight() + 4);
    				for (ImageStruct s : displayBuffers[padDriver.getActiveDisplayId()].getStructs()) {
    					if (s.getStoreId() < 0) {
    						continue;
    					}
    					bounds = new Rectangle(cropRect.getLeft(), //
    							cropRect.getTop(), //
    							cropRect.getWidth(), //
    							cropRect.getHeight());
    					if ((bounds = bounds.intersection(s.getRect())).isEmpty()) {
    						continue;
    					}
    					driver.drawStoredImage(device.getDriver(), //
    							s.getStoreId(), 0, bounds.x, bounds.y, bounds);
    				}
    			} else {
    				if (signRects[0].contains(device.getDriver().getScreenRectangle()) == true) {
    					driver.eraseSignatureWindow(device.getDriver(), Color.WHITE);
    				} else {
    					driver.eraseDisplay(device.getDriver(), Color.WHITE, signRects[0]);
    				}
    			}
    			if (cropRect == null) {
    				bounds = signRects[0];
    			} else {
    				bounds = cropRect.toRectangle();
    			}
    			// redraw the stored images that overlap the cleared area
    			for (ImageStruct s : displayBuffers[padDriver.getActiveDisplayId()].getStructs()) {
    				if (s.getImage() == null) {
    					continue;
    				}
    				structRect = s.getRect();
    				dstRect = structRect.intersection(bounds);
    				if (dstRect.isEmpty()) {
    					continue;
    				}
    				int width = dstRect.width;
    				int height = dstRect.height;
    				// The offsets are zero or negative. A struct at (100,50) with dstRect at
    				// (120,60) gives (-20,-10), which shifts the image so that its overlapping
    				// part lands at the patch origin.
    				int offsetX = structRect.x - dstRect.x;
    				int offsetY = structRect.y - dstRect.y;
    				
    				// The patch is opaque, so it overwrites the cleared area fully.
    				image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
    				graphics = image.createGraphics();
    				graphics.drawImage(s.getImage(), offsetX, offsetY, null);
    				graphics.dispose();
    				padDriver.drawPadImage(dstRect.x, dstRect.y, image);
    			}
    		}
    	}
    	if (hasSignatureGraphics() == true) {
    		signatureListener.getSignatureGraphics().resetSignData();
    		signatureListener.repaint();
    	}
		eventDispatcher.fireSignDataRemoved(-1);
    	return;
    }

    /**
     * The lists and ids are emptied in place, and array lengths stay unchanged. Null arrays are
     * allowed.
     */
    private void clearSignatureData() {
    	if (this.signatureData != null) {
    		for (List data : this.signatureData) {
    			if (data != null) {
    				data.clear();
    			}
    		}
    	}
    	if (this.timeOffsets != null) {
    		int i;
    		for (i = 0; i < this.timeOffsets.length; ++i) {
    			this.timeOffsets[i] = 0;
    		}
    	}
    	return;
    }

    public void saveSignatureAsFile(int width, int height, boolean includeDate, ImageType imageType, String filePath)
            throws SigPadApiException {

        this.saveSignatureAsFile(width, height, includeDate, imageType, filePath, Color.BLACK);
    }

    public void saveSignatureAsFile(int width, int height, boolean includeDate, ImageType imageType, String filePath,
            Color color) throws SigPadApiException {

        this.saveSignatureAsFile(width, height, includeDate, imageType, filePath, color, 0);
    }
    
    public void saveSignatureAsFile(int width, int height, boolean includeDate, ImageType imageType, String filePath,
            Color color, int scrollOffset) throws SigPadApiException {
    	String fileName;
        // The image is always rendered in gray. imageType only selects the ImageIO writer and the
        // file extension.
        BufferedImage image = this.saveSignatureAsStream(width, height, includeDate, BufferedImage.TYPE_BYTE_GRAY, color, scrollOffset);
        fileName = filePath;
        // A matching extension is stripped so it is not doubled. For PNG, "sig.png" stays
        // "sig.png", but "sig.jpg" becomes "sig.jpg.png".
        if (filePath.toLowerCase().endsWith("." + imageType.name().toLowerCase(Constants.DEFAULT_LOCALE))) {
            fileName = filePath.substring(0, filePath.length() - imageType.name().length() - 1);
        }
        File file = new File(fileName + "." + imageType.name().toLowerCase(Constants.DEFAULT_LOCALE));
        try {
            // ImageIO.write returns false when no writer is registered for the format name. That
            // is reported as IMAGEWRITER rather than as an I/O error.
            if (!ImageIO.write(image, imageType.name(), file)) {
                throw new SigPadApiException(
                        de.melrobex.STPad.api.exceptions.Error.IMAGEWRITER,
                        "Unable to create the ImageWriter for image type " + imageType + ". If necessary, install " +
                		"the 'Java Advanced Imaging I/O Tools' library (https://jai-imageio.dev.java.net)");
            }
        } catch (IOException e) {
            // The IOException is kept as the cause.
            throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.SAVE, //
            		"IOException during saveSignatureAsFile: " + e.getMessage(), e);
        }
    }

    public BufferedImage saveSignatureAsStream(int width, int height, boolean includeDate, int imageType)
            throws SigPadApiException {

        return this.saveSignatureAsStream(width, height, includeDate, imageType, Color.BLACK);
    }

    public BufferedImage saveSignatureAsStream(int width, int height, boolean includeDate, int imageType, Color color)
            throws SigPadApiException {

        return this.saveSignatureAsStream(width, height, includeDate, imageType, color, 0);
    }
    
    public BufferedImage saveSignatureAsStream(int width, int height, boolean includeDate, int imageType, Color color, int scrollOffset)
            throws SigPadApiException {
    	SigData[] signature = getSignatures(scrollOffset);
    	SignDataEncoder encoder = new SignDataEncoder(this);
    	BiometricData contents = encoder.buildSignData(signature);
        return renderSignatureImage(contents, width, height, includeDate, imageType, color, font);
    }

    /**
     * Converts the in-memory representation of a STP signature to a BufferedImage.
     * 
     * @param signatureData
     *            the in-memory representation in the STP format.
     * @param size
     *            size of the image, as a percentage of the signature pad resolution.
     * @param penWidth
     *            pen width (in pixel); values &le; 0 enable 'dynamic' pen width.
     * @param includeDate
     *            true to include a date-time stamp in the image.
     * @param imageType
     *            image type for rendering (see {@link BufferedImage}, constant TYPE_*).
     *            
     * @return the signature as an image
     */
    public static BufferedImage saveSignatureAsStream(byte[] signatureData, int size, int penWidth,
            boolean includeDate, int imageType) throws SigPadApiException {
    	// This default font is used only for the date stamp. The static overloads never use the
    	// instance font.
    	Font font = new Font("Arial", Font.PLAIN, 40);

        return saveSignatureAsStream(signatureData, size, penWidth, includeDate, imageType, Color.BLACK, font);
    }

    /**
     * Converts the in-memory representation of a STP signature to a BufferedImage.
     * 
     * @param signatureData
     *            the in-memory representation in the STP format.
     * @param size
     *            size of the image, as a percentage of the signature pad resolution.
     * @param penWidth
     *            pen width (in pixel); values &le; 0 enable 'dynamic' pen width.
     * @param includeDate
     *            true to include a date-time stamp in the image.
     * @param imageType
     *            image type for rendering (see {@link BufferedImage}, constant TYPE_*).
     *            
     * @return the signature as an image
     */
    public static BufferedImage saveSignatureAsStream(byte[] signatureData, float size,
                int penWidth, boolean includeDate, int imageType, Color color, Font font) throws SigPadApiException {
    	BiometricDecoder reader = new BiometricDecoder();
    	BiometricData data = reader.decode(signatureData);
        return renderSignatureImage(data, size, penWidth, includeDate, imageType, color, font);
    }

    /**
     * Converts the in-memory representation of a STP signature to a BufferedImage.
     * 
     * @param signatureData
     *            the in-memory representation in the STP format, BASE64-encoded.
     * @param size
     *            size of the image, as a percentage of the signature pad resolution.
     * @param penWidth
     *            pen width (in pixel); values &le; 0 enable 'dynamic' pen width.
     * @param includeSigningDate
     *            true to include a date-time stamp in the image.
     * @param imageType
     *            image type for rendering (see {@link BufferedImage}, constant TYPE_*).
     * @return the signature as an image
     */
    public static BufferedImage saveSignatureAsStream(String signatureData, float size, int penWidth,
            boolean includeSigningDate, int imageType) throws SigPadApiException {
    	Font font = new Font("Arial", Font.PLAIN, 40);

        return saveSignatureAsStream(signatureData, size, penWidth, includeSigningDate, imageType, Color.BLACK, font);
    }

    /**
     * Converts the in-memory representation of a STP signature to a BufferedImage.
     * 
     * @param signatureData
     *            the in-memory representation in the STP format, BASE64-encoded.
     * @param size
     *            size of the image, as a percentage of the signature pad resolution.
     * @param penWidth
     *            pen width (in pixel); values &le; 0 enable 'dynamic' pen width.
     * @param includeSigningDate
     *            true to include a date-time stamp in the image.
     * @param imageType
     *            image type for rendering (see {@link BufferedImage}, constant TYPE_*).
     * @return the signature as an image
     */
    public static BufferedImage saveSignatureAsStream(String signatureData, float size, int penWidth,
                    boolean includeSigningDate, int imageType, Color color, Font font) throws SigPadApiException {

    	BiometricDecoder reader = new BiometricDecoder();
        // Decoded with commons-codec before parsing the signature format.
        byte[] sigBytes = Base64.decodeBase64(signatureData);
        BiometricData data = reader.decode(sigBytes);
        return renderSignatureImage(data, size, penWidth, includeSigningDate, imageType, color, font);
    }

    /**
     * Draws parsed signature data fitted into an image of the given size.
     * 
     * @param contents
     *            the parsed signature data to draw.
     * @param width
     *            width of the image in pixels.
     * @param height
     *            height of the image in pixels.
     * @param includeDate
     *            true to include a date-time stamp in the image.
     * @param imageType
     *            image type for rendering (see {@link BufferedImage}, constant TYPE_*).
     * @return the signature as an image
     */
    private static BufferedImage renderSignatureImage(BiometricData contents, int width, int height,
    					boolean includeDate, int imageType, Color color, Font font) {
    	SignatureGraphics graphic = new SignatureGraphics();
    	graphic.setTransparent(true);
    	graphic.setPenColor(color);
    	BufferedImage image = new BufferedImage(width, height, imageType);
    	Graphics2D out = image.createGraphics();
    	out.setBackground(graphic.getBackgroundColor());
    	out.clearRect(0, 0, width, height);
    	graphic.applySignatureData(contents);
    	graphic.drawSignature(out, width, height);
    	if (includeDate) {
    		out.setFont(font);
    		out.setColor(color);
    		out.drawString(new SimpleDateFormat("HH:mm:ss - dd.MM.yyyy").format(new Date()), 1, font.getSize());
    	}
    	out.dispose();
    	return ColorKeyFilter.makeTransparent(image, graphic.getBackgroundColor());
    }

    /**
     * Static method to draw a BufferedImage from parsed signature data.
     * 
     * @param contents
     *            the parsed signature data to draw.
     * @param scalePct
     *            size of the image, as a percentage of the signature pad resolution.
     * @param penWidth
     *            pen width (in pixel); values &le; 0 enable 'dynamic' pen width.
     * @param includeDate
     *            true to include a date-time stamp in the image.
     * @param imageType
     *            image type for rendering (see {@link BufferedImage}, constant TYPE_*).
     * @return the signature as an image
     */
    private static BufferedImage renderSignatureImage(BiometricData contents, float scalePct, int penWidth,
    					boolean includeDate, int imageType, Color color, Font font) {
    	Rectangle2D.Float bounds = contents.getScaledBounds(scalePct);
    	// With penWidth 0 and scalePct 100, the width ranges from 0.1 to 3.0 and shrinkWidth is 3,
    	// so the buffer is the signature plus 6 in each dimension. At scalePct 200 the maximum is
    	// 6.0 and the margin is 12.
    	float minWidth = penWidth > 0 ? penWidth : 0.1f * scalePct / 100;
    	float maxWidth = penWidth > 0 ? penWidth : 3.0f * scalePct / 100;
    	int shrinkWidth = Math.max(3, (int) Math.ceil(maxWidth));
    	int signatureWidth = (int) Math.ceil(bounds.width);
    	int signatureHeight = (int) Math.ceil(bounds.height);
    	// At least 1 pixel, so an empty signature still yields a valid image.
    	int bufferWidth = Math.max(1, signatureWidth + 2 * shrinkWidth);
    	int bufferHeight = Math.max(1, signatureHeight + 2 * shrinkWidth);
    	SignatureGraphics graphic = new SignatureGraphics();
    	graphic.setTransparent(true);
    	graphic.setMinPenWidth(minWidth);
    	graphic.setMaxPenWidth(maxWidth);
    	graphic.setPenColor(color);
    	
    	BufferedImage image = new BufferedImage(bufferWidth, bufferHeight, imageType);
    	Graphics2D out = image.createGraphics();
    	// The background is later keyed to transparent with this same color. A pen color equal to
    	// it would vanish too.
    	out.setBackground(graphic.getBackgroundColor());
    	out.clearRect(0, 0, bufferWidth, bufferHeight);
    	// The offset places the strokes inside the margin, so wide strokes are not clipped before
    	// shrinking.
    	graphic.setOffsetX(shrinkWidth);
    	graphic.setOffsetY(shrinkWidth);
    	graphic.applySignatureData(contents);
    	graphic.drawSignature(out, signatureWidth, signatureHeight);

    	if (includeDate) {
    		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss - dd.MM.yyyy");
    		String dateStr = formatter.format(new Date());
    		int dateWidth = out.getFontMetrics(font).stringWidth(dateStr);
    		int dateHeight = font.getSize() + 5;
    		// shrink returns a new image, so the old Graphics2D is disposed and a new one is made
    		// for it. The date size passed here is the string width and the font size plus 5.
    		image = SigPadUtils.shrink(image, graphic.getBackgroundColor(), dateWidth, dateHeight);
    		out.dispose();
    		out = image.createGraphics();
    		out.setFont(font);
    		out.setColor(color);
    		// The baseline sits one font size down, so the text starts near the top-left edge.
    		out.drawString(dateStr, 1, out.getFont().getSize());
    	} else {
    		image = SigPadUtils.shrink(image, graphic.getBackgroundColor(), 0, 0);
    	}
    	out.dispose();
    	image = ColorKeyFilter.makeTransparent(image, graphic.getBackgroundColor());
    	return image;
    }
    
    /**
     * Saves the signature as PDF content stream fitted into the given box, aligned to the bottom left,
     * with a margin of 10 and the color blue.
     *
     * @param box
     * 	the PDF signature box.
     * @return
     *  the PDF content stream.
     * @throws SigPadApiException
     *  in case of errors.
     */
    public String saveSignatureAsPdfContentStream(Rectangle2D.Float box) throws SigPadApiException {
    	// The defaults are bottom-left alignment, a margin of 10 and blue.
    	return this.saveSignatureAsPdfContentStream(box, SignatureAlign.BOTTOMLEFT, 10, Color.BLUE);
    }

    /**
     * Saves the signature as PDF content stream fitted into the given box.
     *
     * @param box
     * 	the PDF signature box.
     * @param align
     * 	specifies how the signature is aligned in the PDF signature box.
     * @param margin
     * 	the margin inside the box.
     * @param border
     *  the color to use.
     * @return
     *  the PDF content stream.
     * @throws SigPadApiException
     *  in case of errors.
     */
    public String saveSignatureAsPdfContentStream(Rectangle2D.Float box, SignatureAlign align, int margin, Color border)
    																	throws SigPadApiException {
    	// The signature is fitted into the box less the margin on each side and moved in by the
    	// margin; it is drawn with the middle pen width (10) from the first signature rectangle.
    	Rectangle2D.Float inner = new Rectangle2D.Float(0, 0, box.width - 2 * margin, box.height - 2 * margin);
    	String stream = this.saveSignatureAsPdfContentStream(inner, align, 10, border, 0);
    	return stream.replaceFirst("q\n", "q\n1 0 0 1 " + margin + " " + margin + " cm\n");
    }

	/**
	* Saves the signature as pdf content stream.
	*
	* @param bounds
	*            Defines the size of the image which will contain the signature.
	* @param alignment
	*            Defines the alignment of the signature inside the image.
	* @param penWidth
	*            Must be an integer in the range from 1 to 20.
	* @param penColor
	*            Defines the pen color for the signature line. The
	*            parametrized color will be converted to RGB.
	* @param bufferId
	*            Defines the buffer, the signature was retrieved from.
	* @return String with pdf stream syntax.
	* @throws SigPadApiException
	*             if the parameters or the signature data are invalid
	*/
	public String saveSignatureAsPdfContentStream(Rectangle2D.Float bounds, SignatureAlign alignment, int penWidth, Color penColor, int bufferId) throws SigPadApiException {
		if ((penWidth <= 0) || (penWidth > 20)) {
			throw new SigPadApiException(Error.INVALIDPAR, "width must be in the range from 1 - 20!");
		}

		// line width in pdf units
		float lineWidth = (penWidth + 5) / 10f;

		StringBuilder output = new StringBuilder(1000);
		output.append("% melrobex SignoPadApi\n");
		// Saves the graphics state so the width, colour and join settings below do not leak into
		// the surrounding content; the matching Q closes the stream.
		output.append("q\n");
		// penWidth 1 gives a line width of 0.6 and penWidth 20 gives 2.5; the appended "0" turns
		// these into "0.60 w" and "2.50 w".
		output.append(lineWidth).append("0 w\n");
		// Each RGB component is scaled to 0..1 as the RG operator expects, e.g. 255 becomes 1.0. A
		// null penColor throws a NullPointerException here.
		output.append(penColor.getRed() / 255d).append(' ').append(penColor.getGreen() / 255d).append(' ').append(penColor.getBlue() / 255d).append(" RG\n");
		// Draw round pen strokes
		output.append("1 j\n");
		output.append("1 J\n");
		
		SigData[] signatures = getSignatures(bufferId);

		float xFactor = 1;
		float yFactor = 1;
		float sigPadWidth = device.getDriver().getAreaWidth();
		float sigPadHeight = device.getDriver().getAreaHeight();
		// Scales by the sensor aspect ratio; a 400 x 300 sensor gives xFactor 1.333 and yFactor 1.
		if (sigPadWidth > sigPadHeight) {
			xFactor = sigPadWidth / sigPadHeight;
		}
		else if (sigPadHeight > sigPadWidth) {
			yFactor = sigPadHeight / sigPadWidth;
		}
		int absMaxX = 0, absMinX;
		int absMaxY = 0, absMinY;
		// The minimums start at the scaled maximum coordinates and the maximums at 0, so each is
		// replaced by the first point beyond it. With no points, sigWidth ends up negative and the
		// check below throws.
		absMinX = Math.round(device.getDriver().getAreaWidth() * xFactor);
		absMinY = Math.round(device.getDriver().getAreaHeight() * yFactor);
		for (int i=0;i < signatures.length;i++) {
			if (signatures[i].positionX > absMaxX) {
				absMaxX = signatures[i].positionX;
			}
			if (signatures[i].positionX < absMinX) {
				absMinX = signatures[i].positionX;
			}
			if (signatures[i].positionY > absMaxY) {
				absMaxY = signatures[i].positionY;
			}
			if (signatures[i].positionY < absMinY) {
				absMinY = signatures[i].positionY;
			}
		}
		float sigWidth = absMaxX - absMinX;
		float sigHeight = absMaxY - absMinY;

		// catch invalid signature data
		if ((sigWidth <= 0) || (sigHeight <= 0)) {
			throw new SigPadApiException(Error.INTERNAL, "Invalid signature data detected!");
		}

		float ratio = sigWidth / sigHeight;
		// decrement given size so that signature lines have enough space to draw
		float targetWidth = 0, targetHeight = 0;
		// Leaves one line width of space on each side only when the bounds are wider than two line
		// widths; a width of 100 with lineWidth 0.6 gives 98.8.
		if (bounds.width > lineWidth * 2) {
			targetWidth = bounds.width - lineWidth * 2;
		} else {
			targetWidth = bounds.width;
		}
		if (bounds.height > lineWidth * 2) {
			targetHeight = bounds.height - lineWidth * 2;
		} else {
			targetHeight = bounds.height;
		}

		// ensure that no target size is negative or zero
		if ((targetWidth <= 0) || (targetHeight <= 0)) {
			throw new SigPadApiException(Error.INVALIDPAR, "bounds are invalid!");
		}

		float multiplication = 0;
		// The tighter dimension sets the scale and the aspect ratio is kept. Example: a 200 x 100
		// signature in a 100 x 100 target has ratio 2, which is not below 1, so multiplication is
		// 0.5 and the drawn height is 50.
		if (ratio < (targetWidth / targetHeight)) {
			// height of image defines size of signature
			multiplication = targetHeight / sigHeight;
		} else {
			// width of image defines size of signature
			multiplication = targetWidth / sigWidth;
		}
		float xOffset = 0, yOffset = 0;

		if ((alignment == SignatureAlign.TOPCENTER) || (alignment == SignatureAlign.CENTER) || (alignment == SignatureAlign.BOTTOMCENTER)) {
			if (sigWidth * multiplication < targetWidth) {
				// signature is narrower than the target, so center it
				xOffset = (targetWidth - sigWidth * multiplication) * 0.5f;
			}
		} else if ((alignment == SignatureAlign.TOPRIGHT) || (alignment == SignatureAlign.CENTERRIGHT) || (alignment == SignatureAlign.BOTTOMRIGHT)) {
			if (sigWidth * multiplication < targetWidth) {
				// signature is narrower than the target, so arrange it to the right
				xOffset = (targetWidth - sigWidth * multiplication);
			}
		}

		if ((alignment == SignatureAlign.CENTERLEFT) || (alignment == SignatureAlign.CENTER) || (alignment == SignatureAlign.CENTERRIGHT)) {
			if (sigHeight * multiplication < targetHeight) {
				// signature is lower than the target, so center it
				yOffset = (targetHeight - sigHeight * multiplication) * 0.5f;
			}
		} else if ((alignment == SignatureAlign.TOPLEFT) || (alignment == SignatureAlign.TOPCENTER) || (alignment == SignatureAlign.TOPRIGHT)) {
			// PDF y grows upward, so adding all free space moves the signature to the top; bottom
			// alignments keep yOffset at 0, just as left alignments keep xOffset at 0.
			if (sigHeight * multiplication < targetHeight) {
				yOffset = (targetHeight - sigHeight * multiplication);
			}
		}

		int lastEventDoc = 0;

		// calculate the maximum time between a move- and a draw- event in milliseconds
		int maxTimeGap = Math.round(1000f / getSampleRate());

		// compose string to draw
		for (int i=0;i < signatures.length;i++) {

			String actionString = "l\n";
			// start a new path (moveto) at the first point and after a time gap
			if ((i == 0) || (signatures[i].timestamp - lastEventDoc > maxTimeGap)) {
				actionString = "m\n";
			}
			lastEventDoc = signatures[i].timestamp;

			// the pdf origin is in the bottom-left corner, so the y axis is flipped
			float xVal = (signatures[i].positionX - absMinX) * multiplication + 1.5f + xOffset;
			// Flips the y axis: the smallest pad y maps to sigHeight and the largest to 0, before
			// scaling. For y equal to absMinY, yVal becomes sigHeight * multiplication + 1.5 +
			// yOffset.
			float yVal = -(signatures[i].positionY - absMinY) + sigHeight;
			yVal = yVal * multiplication + 1.5f + yOffset;

			// Locale.US forces a '.' decimal separator, which the PDF number syntax needs; other
			// locales could write a ',' and break the stream.
			output.append(String.format(Locale.US, "%.2f %.2f ", xVal, yVal)).append(actionString);
		}

		// stroke the image
		output.append("S\n");
		// restore current graphics context (main context)
		output.append("Q\n");

		return output.toString();
	}

	/**
	 * Returns the current display content as an image, including all buffer layers.
	 *
	 * @return BufferedImage the display as image
	 * @exception SigPadApiException if a problem has been encountered
	 */
	public BufferedImage saveDisplayImageAsStream() throws SigPadApiException {
		return saveDisplayImageAsStream(true);
	}


	/**
	 * Returns the current display content as an image.
	 *
	 * @param allBufferLayers if false, the hotspot areas are cleared with the background color
	 * @return BufferedImage the display as image
	 * @exception SigPadApiException when display is not loaded
	 */
	public BufferedImage saveDisplayImageAsStream(boolean allBufferLayers) throws SigPadApiException {
		if (!opened) {
			throw new SigPadApiException(-5, null);
		}

		int width = device.getDisplayWidth();
		int height = device.getDisplayHeight();

		Rectangle displaySize = new Rectangle(width, height);
		int displayId = getActiveMemory();
		
		ImageStructCollection recordedImage = displayBuffers[displayId];
		PositionedImage currentDisplayImage = recordedImage.renderRegion(displaySize);

		// Hotspot areas are cleared only when the active memory holds content and the caller asked
		// to leave out those layers.
		if (!recordedImage.isBlank() && !allBufferLayers) {
			Graphics2D imageGraphics = currentDisplayImage.getImage().createGraphics();
			
			// clearRect fills with the graphics' background colour, not its paint colour, so this
			// must be set before the loop.
			imageGraphics.setBackground(backgroundColor);
	
			// iterate through all events and clear their rectangles
			
			for (Hotspot currentEvent : hotspotRegistry.getHotspots()) {
				Rectangle eventRect = currentEvent.getBounds();
				imageGraphics.clearRect(eventRect.x, eventRect.y, eventRect.width, eventRect.height);
			}
	
			imageGraphics.dispose();
		}
		return currentDisplayImage.getImage();
	}

	/**
	* Saves the display content as image file, including all buffer layers.
	*
	* @param type the target image type.
	* @param imageName the target file name.
	* @exception SigPadApiException if a problem has been encountered
	*/
	public void saveDisplayImageAsFile(ImageType type, String imageName) throws SigPadApiException {
		saveDisplayImageAsFile(type, imageName, true);
	}

	/**
	* Saves the display content as image file.
	*
	* @param type the target image type.
	* @param imageName the target file name.
	* @param allBufferLayers if false, the hotspot areas are cleared with the background color
	* @exception SigPadApiException if a problem has been encountered
	*/
	public void saveDisplayImageAsFile(ImageType type, String imageName, boolean allBufferLayers) throws SigPadApiException {
		BufferedImage image = saveDisplayImageAsStream(allBufferLayers);

		String fileName = imageName;

		// A trailing extension that matches the type is removed case-insensitively and the
		// lower-case one is appended, so "sig.PNG" and "sig" both become "sig.png".
		if (fileName.toLowerCase().endsWith("." + type.name().toLowerCase(Constants.DEFAULT_LOCALE))) {
			fileName = fileName.substring(0, fileName.length() - type.name().length() - 1);
		}

		File destFile = new File(fileName + "." + type.name().toLowerCase(Constants.DEFAULT_LOCALE));

		try {
			// ImageIO.write returns false when no writer exists for the format name; that case and
			// an IOException are reported as different errors.
			boolean writerFound = ImageIO.write(image, type.name(), destFile);
			if (writerFound == false) {
				throw new SigPadApiException(Error.IMAGEWRITER, "Unable to create the ImageWriter for image type " + type + ". If necessary, install the 'Java Advanced Imaging I/O Tools' library (https://jai-imageio.dev.java.net)");
			}
		}
		catch (IOException e) {
			throw new SigPadApiException(Error.SAVE, e.getMessage(), e);
		}
	}


	/**
	* Converts the given length into a number of pixels on the horizontal axis of the pad.
	*
	* @param size the length to convert
	* @return the number of pixels on the horizontal axis
	*/
	public int getImageWidth(float size) {
		// A size of 12700 gives a factor of about 0.5, so the result is half the physical width,
		// rounded to the nearest pixel.
		float factor = size / 2.54f / 10000.0f;
		return Math.round(factor * device.getDisplayXPpi());
	}

	/**
	* Converts the given length into a number of pixels on the vertical axis of the pad.
	*
	* @param size the length to convert
	* @return the number of pixels on the vertical axis
	*/
	public int getImageHeight(float size) {
		float factor = size / 2.54f / 10000.0f;
		return Math.round(factor * device.getDisplayYPpi());
	}

	private boolean isStoreEmpty(ImageMemory buffer) {
		int bufferId = resolveMemoryId(buffer);
		return displayBuffers[bufferId].isBlank();
	}

	private void resetBuffer(ImageMemory buffer) throws SigPadApiException {
		int memoryId = resolveMemoryId(buffer);
		
		// The page is switched first so the erase in initBackground hits the memory being reset.
		switchPage(memoryId);
		initBackground();

		ImageStructCollection bufferStore = getPageForMemory(buffer);
		bufferStore.clearAll();
		// After clearing, the store holds exactly one full-size struct with id -1 and no image.
		ImageStruct backgroundStruct = new ImageStruct(new Rectangle(buffer.getWidth(), buffer.getHeight()), -1, null);
		bufferStore.addStruct(backgroundStruct);
		
		// Only foreground and overlay changes are mirrored; the listener event fires even when no
		// signature graphics exist.
		if (isMirrorControlDisplay() && (buffer.isForegroundBuffer() || buffer.isOverlayBuffer())) {
			boolean isOverlay = buffer.isOverlayBuffer();
			if (hasSignatureGraphics()) {
				if (isOverlay) {
					signatureListener.getSignatureGraphics().clearOverlay();
				} 
				else {
					signatureListener.getSignatureGraphics().clearBackground();
				}
				signatureListener.repaint();
			}

			eventDispatcher.fireImagesRemoved(isOverlay);
		}
	}
	
	public synchronized void clearImage(ImageMemory buffer, Rectangle clearRect) throws SigPadApiException {
		
		// Permanent stores only record the mask: nothing is erased on the pad and no mirror events
		// fire. A blank page gets no mask.
		if (buffer.isPermanentStore()) {
			int memoryId = buffer.getId();
			// The slot must already be marked permanent, otherwise the target is rejected.
			if (bufferStates[memoryId] != SlotState.PERMANENT) {
				throw new SigPadApiException(Error.INVALIDPAR, "target is invalid!");
			}
					
			ImageStructCollection bufferPage = getPageForMemoryId(buffer);
			if (!bufferPage.isBlank()) {
				BufferedImage imageMask = SigPadUtils.getImage(clearRect.width, clearRect.height, backgroundColor);
				ImageStruct maskStruct = new ImageStruct(clearRect.x, clearRect.y, imageMask);
				bufferPage.addStruct(maskStruct);
			}
			return;
		}		
		
		int memoryId = resolveMemoryId(buffer);
		ImageStructCollection bufferStore = getPageForMemory(buffer);
		
		switchPage(memoryId);
		
		// The pad region is erased and the same rectangle is recorded as a background-coloured
		// mask, so the stored image matches the display.
		padDriver.eraseDisplayRegion(backgroundColor, clearRect);
		BufferedImage imageMask = SigPadUtils.getImage(clearRect.width, clearRect.height, backgroundColor);
		ImageStruct maskStruct = new ImageStruct(clearRect.x, clearRect.y, imageMask);
		bufferStore.addStruct(maskStruct);
		
		if (isMirrorControlDisplay() && (buffer.isForegroundBuffer() || buffer.isOverlayBuffer())) {
			boolean isOverlay = buffer.isOverlayBuffer();
			if (hasSignatureGraphics()) {
				signatureListener.getSignatureGraphics().setImage(clearRect.x, clearRect.y, imageMask);
				signatureListener.repaint();
			}
			PositionedImage imageMaskLayer = new PositionedImage(clearRect.x, clearRect.y, imageMask);
			eventDispatcher.fireImageAdded(imageMaskLayer, isOverlay);
		}
	}	

	public synchronized void eraseDisplay() throws SigPadApiException {
		resetDisplay(false, false, true);
	}

	private void resetDisplay(boolean foreground, boolean background, boolean resetSignature) throws SigPadApiException {

		ImageMemory bufferForeground = ImageMemory.requestForegroundBuffer(this);
		ImageMemory bufferBackground = ImageMemory.requestBackgroundBuffer(this);

		// a buffer is reset when forced or when it is not empty
		boolean resetForeground = foreground || !isStoreEmpty(bufferForeground);
		boolean resetBackground = background || !isStoreEmpty(bufferBackground);

		// Both memory ids are read before any reset, because resetBuffer switches pages; the later
		// calls use these saved ids.
		int prevActiveBuffer = getActiveMemory();
		int prevBackgroundBuffer = getBackgroundMemory();

		if (resetBackground) {
			resetBuffer(bufferBackground);
		}
		setDisplayPosition(0, 0, prevBackgroundBuffer);
		clearOverlay(prevBackgroundBuffer);

		if (resetForeground) {
			setImageFromStore(bufferBackground, bufferForeground);
			resetBuffer(bufferBackground);
		}
		setDisplayPosition(0, 0, prevActiveBuffer);
		clearOverlay(prevActiveBuffer);

		if (resetSignature) {
			if (isMirrorControlDisplay()) {
				if (hasSignatureGraphics()) {
					signatureListener.getSignatureGraphics().resetSignData();
					signatureListener.repaint();
				}
				eventDispatcher.fireSignDataRemoved(-1);
			}
		}
	}
	
	private void initBackground() throws SigPadApiException {
		// While offline, the pad itself is left untouched, but the scroll position is still reset
		// when the active display is the active memory.
		if (!offlineMode) {
			if (device.isModelOmega() && !device.isMinVersion(1, 1)) { 
				// older Omega firmware: overwrite the display with a white image
				BufferedImage image = SigPadUtils.getImage(device.getDisplayWidth(), device.getDisplayHeight(), Color.WHITE);
				padDriver.drawPadImage(0, 0, image);
			}
			else {
				padDriver.eraseDisplay(Color.WHITE);
			}
		}
		if (padDriver.getActiveDisplayId() == getActiveMemory()) {
			setScrollPosition(0, 0);
		}
	}

	@Deprecated
	public synchronized void reservePermanentTargets(IntByReference[] targets) throws SigPadApiException {

		for (int i = 0; i < targets.length; i++) {

			ImageMemory buffer = ImageMemory.requestPermanentStore(this);

			// The background buffer is reported as 1 and other stores as their id plus the display
			// memory count, the same numbering the deprecated setText overloads write back.
			if (buffer.isBackgroundBuffer()) {
				targets[i] = new IntByReference(1);
			} 
			else {
				targets[i] = new IntByReference(buffer.getId() + device.getDisplayMemoryCount());
			}
		}
	}

	/**
	 * Enables or disables the offline mode.
	 * <p>
	 * Use {@link SigPadApi#getOfflineMode()} to query the mode
	 *
	 * @param offline true to enable the offline mode
	 * @exception SigPadApiException if a problem has been encountered
	 */
	public void setOfflineMode(boolean offline) throws SigPadApiException {
		// The flag and hotspot suspension are set before openPad runs; the pad is opened only when
		// entering offline mode before initialization.
		this.offlineMode = offline;
		this.hotspotRegistry.setSuspended(offline);
		if (offline && !opened) {
			openPad(true, true, null);
		}
	}

	public boolean getOfflineMode() {
		return offlineMode;
	}
	/**
	 * Writes a text to the display of the pad. When the string contains linefeed
	 * characters, the string will be aligned to the particular line.
	 *
	 * @param xOffset of the text to write
	 * @param yOffset of the text to write
	 * @param align the text will be aligned output
	 * @param str the text to write
	 * @return actual length of text
	 * @exception SigPadApiException if text cannot be written
	 */
	public synchronized  int setText(int xOffset, int yOffset, SigPadAlign align, String str) throws SigPadApiException {
		ImageMemory buffer = ImageMemory.requestForegroundBuffer(this);
		return renderText(xOffset, yOffset, device.getDisplayWidth(), align, str, false, buffer);
	}

	/**
	 * Writes a text to the display of the pad. When the string contains linefeed
	 * characters, the string will be aligned to the particular line.
	 *
	 * @param xOffset of the text to write
	 * @param yOffset of the text to write
	 * @param width of the text to write
	 * @param align the text will be aligned output
	 * @param str the text to write
	 * @return actual length of text
	 * @exception SigPadApiException
	 */
	public synchronized  int setText(int xOffset, int yOffset, int width, SigPadAlign align, String str) throws SigPadApiException {
		ImageMemory buffer = ImageMemory.requestForegroundBuffer(this);
		return renderText(xOffset, yOffset, width, align, str, false, buffer);
	}

	/**
	 * Writes a text to the display of the pad. When the string contains linefeed
	 * characters, the string will be aligned to the particular line.
	 *
	 * @param xOffset of the text to write
	 * @param yOffset of the text to write
	 * @param align the text will be aligned output
	 * @param str the text to write
	 * @param simulate true if text should not be written to pad
	 * @return actual length of text
	 * @exception SigPadApiException
	 */
	public synchronized  int setText(int xOffset, int yOffset, SigPadAlign align, String str, boolean simulate) throws SigPadApiException {
		ImageMemory buffer = ImageMemory.requestForegroundBuffer(this);
		return renderText(xOffset, yOffset, device.getDisplayWidth(), align, str, simulate, buffer);
	}

	/**
	 * Writes a text to the display of the pad. When the string contains linefeed
	 * characters, the string will be aligned to the particular line.
	 *
	 * @param xOffset of the text to write
	 * @param yOffset of the text to write
	 * @param width of the text to write
	 * @param align the text will be aligned output
	 * @param str the text to write
	 * @param simulate true if text should not be written to pad
	 * @return actual length of text
	 * @exception SigPadApiException
	 */
	public synchronized  int setText(int xOffset, int yOffset, int width, SigPadAlign align, String str, boolean simulate) throws SigPadApiException {
		ImageMemory buffer  = ImageMemory.requestForegroundBuffer(this);
		return renderText(xOffset, yOffset, width, align, str, simulate, buffer);
	}

	/**
	 * This method prints an text on the signature pad with the given parameters.
	 *
	 * @param xOffset
	 *            of the text to write
	 * @param yOffset
	 *            of the text to write
	 * @param align
	 *            the text will be aligned output
	 * @param str
	 *            the text to write
	 * @param target
	 *            IntReference of target.<br>
	 *            if 0 main buffer will be used<br>
	 *            if 1 background buffer will be used<br>
	 *            if &gt;1 target used for permanent store<br>
	 *            note to use 0 if you want to modify the main buffer
	 * @return actual length of text
	 * @exception SigPadApiException
	 * @deprecated use {@link #setText(int, int, SigPadAlign, String, ImageMemory)} instead of it
	 */
	@Deprecated
	public synchronized int setText(int xOffset, int yOffset, SigPadAlign align, String str, IntByReference target) throws SigPadApiException {
		return setText(xOffset, yOffset, device.getDisplayWidth(), align, str, target);
	}

	/**
	 * This method prints an text on the signature pad with the given parameters.
	 *
	 * @param xOffset of the text to write
	 * @param yOffset of the text to write
	 * @param width of the text to write
	 * @param align the text will be aligned output
	 * @param str the text to write
	 * @param target buffer of target
	 * @return actual length of text
	 * @exception SigPadApiException
	 * @deprecated use {@link #setText(int, int, int, SigPadAlign, String, ImageMemory)} instead of it
	 */
	@Deprecated
	public synchronized  int setText(int xOffset, int yOffset, int width, SigPadAlign align, String str, IntByReference target) throws SigPadApiException {
		// The value written back to target can differ from the one passed in: 0 for foreground, 1
		// for background, 2 for overlay, otherwise id plus padded width.
		ImageMemory buffer = ImageMemory.requestById(this, target.getValue(), true);
		int length = renderText(xOffset, yOffset, width, align, str, false, buffer);
		if (buffer.isForegroundBuffer()) {
			target.setValue(0);
		}
		else if (buffer.isBackgroundBuffer()) {
			target.setValue(1);
		}
		else if (buffer.isOverlayBuffer()) {
			target.setValue(2);
		}
		else {
			target.setValue(buffer.getId() + device.getDisplayMemoryCount());
		}
		return length;
	}
	
	public synchronized int setText(int xOffset, int yOffset, SigPadAlign align, String str, ImageMemory buffer) throws SigPadApiException {
		return renderText(xOffset, yOffset, device.getDisplayWidth(), align, str, false, buffer);
	}
	
	public synchronized  int setText(int xOffset, int yOffset, int width, SigPadAlign align, String str, ImageMemory buffer) throws SigPadApiException {
		return renderText(xOffset, yOffset, width, align, str, false, buffer);
	}	


	private int renderText(int xOffset, int yOffset, int width, SigPadAlign align, String str, boolean simulate, ImageMemory buffer) throws SigPadApiException {
		if (buffer == null) {
			throw new SigPadApiException(Error.PARNULL, "destination must not be null");
		}
		
		int transactionWidth = width;
		int heightBuffer = device.getBufferHeight();
		// String.split drops trailing empty strings, so "a\n\n" yields one line, while an empty
		// string still yields one empty line.
		String[] STRtemp = str.split("\n");
		int type = device.getColorImageType(new Color[]{foreground, backgroundColor});
		
		// fill buffer with the background color
		BufferedImage bufferImage = new BufferedImage(transactionWidth, heightBuffer, type);
		Graphics2D bufferGraphics = bufferImage.createGraphics();
		bufferGraphics.setBackground(backgroundColor);
		bufferGraphics.setColor(foreground);
		bufferGraphics.setFont(font);
		bufferGraphics.clearRect(0, 0, transactionWidth, heightBuffer);
		
		FontMetrics metrics = bufferGraphics.getFontMetrics(); // get metrics from the graphics		
		
		// fill buffer with text
		int originOffset = 0;
		int minAlign = transactionWidth;
		int maxExtent = 0;
		for (String temp : STRtemp) {			
			int textExtent = metrics.stringWidth(temp);
			// The baseline advances by the font size per line; the first line's baseline is at one
			// font size from the top.
			originOffset += font.getSize();
			int xUpperLeft;
			switch (align) {
				case RIGHT:
					// With width 200, xOffset 10 and a 50-pixel line, RIGHT gives x = 139 and
					// CENTER gives x = 70.
					xUpperLeft = transactionWidth - xOffset - textExtent - 1;
					break;
				case CENTER:
					xUpperLeft = (transactionWidth - xOffset - textExtent) / 2;
					break;
				default:
					xUpperLeft = 0;
					break;
			}
			
			AttributedString attributativeString = new AttributedString(temp);
			// AttributedString rejects attributes on empty text with an IllegalArgumentException,
			// so the font and the underline are added only to lines that have characters.
			if (!temp.isEmpty()) {
				attributativeString.addAttribute(TextAttribute.FONT, font);
				if (textUnderline) {
					attributativeString.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
				}
			}
			bufferGraphics.drawString(attributativeString.getIterator(), xUpperLeft, originOffset);
			minAlign = Math.min(minAlign, xUpperLeft);
			maxExtent = Math.max(maxExtent, textExtent);
		}
		
		bufferGraphics.dispose();
		int maxOffset = originOffset;

		// A text without characters draws nothing.
		if (!simulate && maxExtent > 0) {			
			// Cropping happens only when the text height plus a quarter of the font size fits
			// below yOffset. With font size 16 and two lines this is 32 + 4 = 36. Otherwise the
			// full-width, full-height image is used.
			if ((maxOffset += font.getSize() / 4) < (heightBuffer - yOffset)) {
				BufferedImage chunkBufferImage = new BufferedImage(maxExtent, maxOffset, type);
				Graphics chunkBufferGraphics = chunkBufferImage.createGraphics();
				// Copies the maxExtent-wide strip starting at minAlign, the leftmost line start,
				// so the chunk is placed at xOffset + minAlign.
				chunkBufferGraphics.drawImage(bufferImage, 0, 0, maxExtent, maxOffset, minAlign, 0, minAlign + maxExtent, maxOffset, null);
				chunkBufferGraphics.dispose();
				bufferImage = chunkBufferImage;
			}
			setImage(xOffset + minAlign, yOffset, bufferImage, buffer);
		}		
		// The widest line's width is returned even when simulate skips drawing.
		return maxExtent;
	}

	/**
	 * writes text inside a defined rectangle on pad.
	 * The font is fitted to the size of the rectangle.
	 *
	 * @param xOffset X-Offset of text
	 * @param yOffset Y-Offset of text
	 * @param width width of rectangle where text will be fit to be drawn
	 * @param height height of rectangle where text will be fit to be drawn
	 * @param align alignment of the text.
	 * @param str text to draw
	 */
	public synchronized  void setTextInRect(int xOffset, int yOffset, int width, int height, SigPadAlign align, String str) throws SigPadApiException {
		ImageMemory buffer = ImageMemory.requestForegroundBuffer(this);
		setTextInRect(xOffset, yOffset, width, height, align, str, buffer);
	}

	/**
	 * This method prints an text on the signature pad with the given parameters.
	 *
	 * @param xOffset
	 *            of the text to write
	 * @param yOffset
	 *            of the text to write
	 * @param align
	 *            the text will be aligned output
	 * @param str
	 *            the text to write
	 * @param target
	 *            IntReference of target.<br>
	 *            if 0 main buffer will be used<br>
	 *            if 1 background buffer will be used<br>
	 *            if &gt;1 target used for permanent store<br>
	 *            note to use 0 if you want to modify the main buffer
	 * @exception SigPadApiException
	 */
	@Deprecated
	public synchronized void setTextInRect(int xOffset, int yOffset, int width, int height, SigPadAlign align, String str, IntByReference target) throws SigPadApiException {
		ImageMemory buffer  = ImageMemory.requestById(this, target.getValue(), true);
		setTextInRect(xOffset, yOffset, width, height, align, str, buffer);
		if (buffer.isForegroundBuffer()) {
			target.setValue(0);
		}
		else if (buffer.isBackgroundBuffer()) {
			target.setValue(1);
		}
		else if (buffer.isOverlayBuffer()) {
			target.setValue(2);
		}
		else {
			target.setValue(buffer.getId() + device.getDisplayMemoryCount());
		}
	}
	
	public synchronized void setTextInRect(int xOffset, int yOffset, int width, int height, SigPadAlign align, String str, ImageMemory buffer) throws SigPadApiException {
		if (buffer == null) {
			throw new SigPadApiException(Error.PARNULL, "destination must not be null");
		}
		
		int type = device.getColorImageType(new Color[]{foreground, backgroundColor});
		BufferedImage bufferImage = new BufferedImage(width, height, type);
		Graphics2D bufferGraphics = bufferImage.createGraphics();
		bufferGraphics.setBackground(backgroundColor);
		bufferGraphics.setColor(foreground);
		bufferGraphics.setFont(font);
		bufferGraphics.clearRect(0, 0, width, height);

		String[] tempLines = str.split("\n");
		int XAlign = 0;

		// Height is shared equally among the lines; a height of 60 with three lines lets each line
		// be at most 20 high.
		int maxHeight = height / tempLines.length;
		Font displayFont = SigPadUtils.getFitFont(str, bufferGraphics, 12, width, maxHeight);

		bufferGraphics.setFont(displayFont);

		int yPos = 0; // start at the top
		for (String tempLine : tempLines) {
			// take into consideration the height of the current font
			yPos += displayFont.getSize();

			// draw a line only if the string isn't empty
			if (!tempLine.isEmpty()) {

				switch (align) { // the origin is in the upper left corner: 0,0
				case RIGHT:
					// shift the string to the left so that it is in line with the edge
					XAlign = width - xOffset - bufferGraphics.getFontMetrics().stringWidth(tempLine) - 1;
					break;
				case CENTER:
					// center the string within the rectangle
					XAlign = (width - xOffset - bufferGraphics.getFontMetrics().stringWidth(tempLine)) / 2;
					break;
				default:
					XAlign = 0;
					break;
				}
				
				AttributedString attributativeString = new AttributedString(tempLine);
				attributativeString.addAttribute(TextAttribute.FONT, bufferGraphics.getFont());
				if (textUnderline) {
					attributativeString.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
				}			
				bufferGraphics.drawString(attributativeString.getIterator(), XAlign, yPos);
			}
		}

		bufferGraphics.dispose();

		// The whole width x height image is placed unchanged; unlike renderText, it is not
		// cropped.
		setImage(xOffset, yOffset, bufferImage, buffer);
	}


	/**
	 * Writes a text to the display. If a line exceeds the maximum width, it will
	 * be automatically wrapped to more than one line.
	 *
	 * @param xOffset of the text to write
	 * @param yOffset of the text to write
	 * @param maxWidth width at which line will be wrapped
	 * @param strAlign the text will be aligned output
	 * @param text the text to write
	 * @return actual length of text
	 * @exception SigPadApiException
	 */
	public synchronized int setTextWrapped(int xOffset, int yOffset, int maxWidth, SigPadAlign strAlign, String text) throws SigPadApiException {
		// Draws to the foreground buffer and never simulates.
		return drawTextWrapped(xOffset, yOffset, maxWidth, strAlign, text, false, ImageMemory.requestForegroundBuffer(this));
	}

    public synchronized int setTextWrapped(int x, int y, int width, SigPadAlign align, String text,
                                           boolean preCalculate) throws SigPadApiException {
        // Draws into the foreground buffer; with preCalculate set, only the height is computed.
        return drawTextWrapped(x, y, width, align, text, preCalculate, ImageMemory.requestForegroundBuffer(this));
    }

    @Deprecated
    public synchronized int setTextWrapped(int x, int y, int width, SigPadAlign align, String text,
                                           IntByReference targetBuffer) throws SigPadApiException {
        // Legacy int targets are mapped back after drawing: 0 foreground, 1 background, 2 overlay,
        // and any other memory id plus getDisplayMemoryCount.
        ImageMemory mem = ImageMemory.requestById(this, targetBuffer.getValue(), true);
        int yResult = drawTextWrapped(x, y, width, align, text, false, mem);
        if (mem.isForegroundBuffer())
            targetBuffer.setValue(0);
        else if (mem.isBackgroundBuffer())
            targetBuffer.setValue(1);
        else if (mem.isOverlayBuffer())
            targetBuffer.setValue(2);
        else
            targetBuffer.setValue((mem.getId() + device.getDisplayMemoryCount()));
        return yResult;
    }

    public synchronized int setTextWrapped(int x, int y, int width, SigPadAlign align, String text,
                                           ImageMemory targetBuffer) throws SigPadApiException {
        return drawTextWrapped(x, y, width, align, text, false, targetBuffer);
    }

    private int drawTextWrapped(int x, int y, int width, SigPadAlign align, String text, boolean preCalculate,
                                ImageMemory target) throws SigPadApiException {
        if (target == null)
            throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.PARNULL, "destination must not be null");
        // An origin outside the target draws nothing and reports height 0. width must be positive,
        // because BufferedImage rejects a zero or negative size.
        if ((y >= target.getHeight()) || (x > target.getWidth()))
            return 0;
        int height = target.getHeight() - y;

        int colorImageType = device.getColorImageType(new Color[]{foreground, backgroundColor});
        BufferedImage resultImage = new BufferedImage(width, height, colorImageType);
        Graphics2D graphics = resultImage.createGraphics();

        graphics.setBackground(backgroundColor);
        graphics.setColor(foreground);
        graphics.setFont(font);
        graphics.clearRect(0, 0, width, height);

        // leftmost drawn x position and widest line, used to crop the result
        int largestWinx = width, maxLineWidth = 0;
        float drawPosX = 0.0f;
        float drawPosY = 0.0f;
        float wcSize = 0.0f;
        float offset = 0.0f;
        float newWidth;

        // Every line is widened by a fifth of the font size, so glyph overhang is not cut off by
        // the crop below; a 20 pt font adds 4 px to each line width.
        offset = font.getSize2D();
        offset *= 0.2f;

        for (String s : text.split("\n")) {
            boolean nw = false;
            // String.split drops trailing empty strings, so trailing newlines add no lines. Inner
            // empty lines become a blank so they still take one line height.
            if (s == null || s.isEmpty())
                s = " ";
            // getBounds covers only inked pixels, so a leading blank would add no width and shift
            // aligned lines. The measured copy swaps it for a visible digit, and that width is
            // used for the first wrapped part of the line only.
            if (s.startsWith(" ")) {
                char[] chArr = s.toCharArray();
                chArr[0] = 0x31; // measure a leading blank as "1", so its width is not lost
                String measured = String.valueOf(chArr);
                // Set attributes for string
                AttributedString attrString = new AttributedString(measured);
                attrString.addAttribute(TextAttribute.FONT, font);
                AttributedCharacterIterator ci = attrString.getIterator();
                FontRenderContext fc = graphics.getFontRenderContext();
                LineBreakMeasurer lineBreakMeasurer = new LineBreakMeasurer(ci, fc);

                TextLayout layout = lineBreakMeasurer.nextLayout(width); // take all of the available width
                Rectangle2D bounds = layout.getBounds();
                wcSize = (float) bounds.getWidth();
                nw = true;
            }

            AttributedString attrString = new AttributedString(s);
            // The underline is set only while textUnderline is set, and not when the whole text is
            // empty.
            if (textUnderline && text.length() > 0)
                attrString.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
            attrString.addAttribute(TextAttribute.FONT, font);

            AttributedCharacterIterator ci = attrString.getIterator();
            FontRenderContext fc = graphics.getFontRenderContext();
            LineBreakMeasurer lineBreakMeasurer = new LineBreakMeasurer(ci, fc);

            // Each nextLayout call returns one wrapped line no wider than width. The loop ends
            // when the measurer has consumed every character of s.
            while (lineBreakMeasurer.getPosition() < ci.getEndIndex()) {
                TextLayout layout = lineBreakMeasurer.nextLayout(width); // take all of the available width
                // drawPosY is moved down by the ascent before drawing, so it holds the baseline.
                // Descent and leading are added afterwards to reach the top of the next line.
                drawPosY += layout.getAscent();
                if (nw) {
                    newWidth = wcSize + offset;
                    nw = false;
                } else {
                    Rectangle2D bounds = layout.getBounds();
                    newWidth = (float) bounds.getWidth() + offset;
                }

                // Only CENTER and RIGHT move drawPosX; any other alignment leaves it at 0. With
                // width 200 and a 80 px line, CENTER draws at 60 and RIGHT at 120.
                if (align == SigPadAlign.CENTER)
                    drawPosX = (width - newWidth) / 2f;
                else if (align == SigPadAlign.RIGHT)
                    drawPosX = width - newWidth;

                layout.draw(graphics, drawPosX, drawPosY);

                drawPosY += layout.getDescent() + layout.getLeading();

                if (largestWinx > (int) drawPosX)
                    largestWinx = (int) drawPosX;
                if (maxLineWidth < Math.round(newWidth))
                    maxLineWidth = Math.round(newWidth);
            }
        }
        graphics.dispose();

        // The height is returned even when preCalculate is set, so callers can measure wrapped
        // text and lay it out without drawing it.
        int newHeight = (int) drawPosY + 1;
        if (!preCalculate) {
            // draw new image, cropped to the drawn text
            BufferedImage croppedImage = new BufferedImage(maxLineWidth, newHeight, colorImageType);
            Graphics2D croppedGraphics = croppedImage.createGraphics();
            croppedGraphics.setBackground(backgroundColor);
            croppedGraphics.clearRect(0, 0, maxLineWidth, newHeight);
            // The picture is shifted left by the leftmost drawn x, so the crop starts at the first
            // inked column. setImage adds largestWinx back to x, so the text keeps its place on
            // the target.
            croppedGraphics.drawImage(resultImage, -largestWinx, 0, null);
            croppedGraphics.dispose();
            setImage(largestWinx + x, y + 0, croppedImage, target);
        }
        return newHeight;
    }

    public synchronized void setImage(int x, int y, BufferedImage image) throws SigPadApiException {
        setImage(x, y, image, ImageMemory.requestForegroundBuffer(this));
    }

    @Deprecated
    public synchronized void setImage(int x, int y, BufferedImage image, boolean groundBuffer)
            throws SigPadApiException {
        setImage(x, y, image, new IntByReference(groundBuffer ? 1 : 0));
    }

    @Deprecated
    public synchronized void setImage(int x, int y, BufferedImage image, IntByReference targetBuffer)
            throws SigPadApiException {
        // Same int mapping as in setTextWrapped: the caller's reference is overwritten with the
        // code of the memory actually used.
        ImageMemory mem = ImageMemory.requestById(this, targetBuffer.getValue(), true);
        setImage(x, y, image, mem);
        if (mem.isForegroundBuffer())
            targetBuffer.setValue(0);
        else if (mem.isBackgroundBuffer())
            targetBuffer.setValue(1);
        else if (mem.isOverlayBuffer())
            targetBuffer.setValue(2);
        else
            targetBuffer.setValue((mem.getId() + device.getDisplayMemoryCount()));
    }

    public synchronized void setImage(int x, int y, BufferedImage image, ImageMemory bufferType)
            throws SigPadApiException {

        if (bufferType == null)
            throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.PARNULL, "destination must not be null");

        // the image is clipped to the buffer outline
        int bufferWidth_root = bufferType.getWidth();
        int bufferHeight_root = bufferType.getHeight();

        BufferedImage diffImage = image;
        Rectangle outline = new Rectangle(x, y, image.getWidth(), image.getHeight());
        Rectangle intersect = new Rectangle();
        Rectangle bufferOutline = new Rectangle(0, 0, bufferWidth_root, bufferHeight_root);

        // Clipping example: x = -10, image width 50, buffer width 100 gives intersect width 40.
        // The subimage starts at column 10 of the image and is placed at x = 0.
        Rectangle.intersect(outline, bufferOutline, intersect);

        // just get immediately if intersect results in nothing
        if (intersect.isEmpty()) return;

        // if the image lies partly outside the buffer, only the visible part is used
        if (!intersect.equals(outline)) {

            if (x < 0){
                intersect.x = -x;
                x = 0;
            } else
                intersect.x = 0;

            if (y < 0){
                intersect.y = -y;
                y = 0;
            } else
                intersect.y = 0;

            diffImage = diffImage.getSubimage(intersect.x, intersect.y, intersect.width, intersect.height);

        }


        // After close, nothing is sent to the pad. The image is only recorded in the active
        // display buffer, whatever the requested target.
        if (offlineMode) {
            displayBuffers[getActiveMemory()].addStruct(new ImageStruct(x, y, diffImage));
            return;
        }

        BufferedImage image2 = diffImage;
        Rectangle rect;

        // Non-permanent memories are drawn on the pad at once. Permanent stores only collect the
        // image, in the else branch below.
        if (!bufferType.isPermanentStore()) {
            int tBuffer = resolveMemoryId(bufferType);
            switchPage(tBuffer);
            // Before the first partial image on a blank display, the background is initialised and
            // a full-buffer entry is recorded ahead of the partial image.
            if (displayBuffers[padDriver.getActiveDisplayId()].isBlank() &&
                    (x != 0 || y != 0 ||
                            image2.getWidth() < bufferWidth_root ||
                            image2.getHeight() < bufferHeight_root)) {
                rect = new Rectangle(0, 0, bufferWidth_root, bufferHeight_root);
                ImageStruct struct = new ImageStruct(rect, -1, null);
                initBackground();
                displayBuffers[padDriver.getActiveDisplayId()].addStruct(struct);
            }

            padDriver.drawPadImage(x, y, image2);
            displayBuffers[padDriver.getActiveDisplayId()].addStruct(new ImageStruct(x, y, image2));
            if (bufferType.isForegroundBuffer()) {
                // While a capture runs or images are pending, foreground content is also put into
                // the default buffer: written, copied or recorded, depending on the device.
                if (isCaptureInProgress() || isSlideShow()) {
                    int defaultBuffer = defaultBufferIndex();
                    if (device.isLegacyOmega()) {
                        // In omegaBuffering mode a legacy device gets the image through the background
                        // buffer instead of the display.
                        if (omegaBuffering)
                            // im omegaBuffering modus nicht ins display schreiben
                            setImage(x, y, image2, ImageMemory.requestBackgroundBuffer(this));
                        else
                            // sonst als image unterlegen
                            displayBuffers[defaultBuffer].addStruct(
                                    new ImageStruct(x, y, image2));
                    } else if (isCaptureInProgress()) {
                        switchPage(defaultBuffer);
                        padDriver.drawPadImage(x, y, image2);
                    } else {
                        // copy the rect to the default buffer
                        Rectangle r = new Rectangle(x, y, image2.getWidth(), image2.getHeight());
                        // The region already drawn in the active memory is copied on the pad
                        // instead of being sent a second time.
                        padDriver.copyPadDisplay(defaultBuffer, getActiveMemory(), x, y, r);
                    }
                }
                // With a signature overlay, the page is switched back to the active memory after
                // drawing into the default buffer.
                if (isCaptureInProgress() && device.hasSignatureOverlay())
                    switchPage(getActiveMemory());
            }
            // Only foreground and overlay content is passed to the mirror display and the
            // signature graphics.
            if (isMirrorControlDisplay() && (bufferType.isForegroundBuffer() || bufferType.isOverlayBuffer())) {
                BufferedImage imageToBeDrawn = image2;
                // Unless hotspots are mirrored, hotspot areas are masked before the image reaches
                // listeners or the signature graphics.
                if (!isMirrorHotSpots() && (eventDispatcher.hasListeners() || hasSignatureGraphics()))
                    imageToBeDrawn = applyMirrorMask(x, y, imageToBeDrawn);
                if (hasSignatureGraphics()) {
                    signatureListener.getSignatureGraphics().setImage(x, y, imageToBeDrawn);
                    signatureListener.repaint();
                }
                PositionedImage positionedImage = new PositionedImage(x, y, imageToBeDrawn);
                eventDispatcher.fireImageAdded(positionedImage, bufferType.isOverlayBuffer());
            }

        } else {
            // A permanent store accepts images only while its state is EMPTY. Otherwise INVALIDPAR
            // is thrown and the store is left unchanged.
            if (bufferStates[bufferType.getId()] != SlotState.EMPTY)
                throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "target is invalid!");
            bufferStores[bufferType.getId()].addStruct(new ImageStruct(x, y, image2));
        }

    }

    /**
     * On multi-level displays the overlay memory, index 3, is the default buffer; otherwise the
     * background memory is used.
     */
    private int defaultBufferIndex() {
        if (device.hasMultiLevelDisplay()) {
            // overlay display
            return 3;
        } else {
            return getBackgroundMemory();
        }
    }

    /**
     * Same clipping as setImage, but to the device buffer size. bufferType is a memory index, and
     * 2 marks the overlay.
     */
    final synchronized void drawImageToBuffer(int bufferType, BufferedImage image, int x, int y)
            throws SigPadApiException {

        int bufferWidth_root;
        int bufferHeight_root;

        // the image is clipped to the buffer outline
        bufferWidth_root = device.getBufferWidth();
        bufferHeight_root = device.getBufferHeight();
        Point refPoint = new Point(x, y);
        Rectangle self = new Rectangle(bufferWidth_root, bufferHeight_root);
        Rectangle outline = new Rectangle(x, y, image.getWidth(), image.getHeight());
        Rectangle intersect = new Rectangle();
        BufferedImage diffImage = image;
        Rectangle.intersect(outline, self, intersect);


        // just get immediately if intersect results in nothing
        if (intersect.isEmpty()) return;

        // if the image lies partly outside the buffer, only the visible part is used
        if (!intersect.equals(outline)) {

            if (refPoint.x < 0){
                intersect.x = -refPoint.x;
                refPoint.x = 0;
            } else
                intersect.x = 0;

            if (refPoint.y < 0){
                intersect.y = -refPoint.y;
                refPoint.y = 0;
            } else
                intersect.y = 0;

            diffImage = diffImage.getSubimage(intersect.x, intersect.y, intersect.width, intersect.height);

        }


        if (offlineMode) {
            ImageStruct struct = new ImageStruct(refPoint.x, refPoint.y, diffImage);
            displayBuffers[getActiveMemory()].addStruct(struct);
            return;
        }

        BufferedImage image2 = diffImage;

        // Paint at runtime screen
        boolean isOverlay = bufferType == 2;
        ImageStructCollection displayBuffers = this.displayBuffers[bufferType];
        switchPage(bufferType);
        padDriver.drawPadImage(refPoint.x, refPoint.y, image2);

        displayBuffers.addStruct(new ImageStruct(refPoint.x, refPoint.y, image2));

        // Mirroring happens only for the active memory or the overlay.
        if (isMirrorControlDisplay() && (bufferType == getActiveMemory() || isOverlay)) {
            BufferedImage imageToBeDrawn = image2;
            if (!isMirrorHotSpots() && (eventDispatcher.hasListeners() || hasSignatureGraphics()))
                imageToBeDrawn = applyMirrorMask(refPoint.x, refPoint.y, imageToBeDrawn);
            if (hasSignatureGraphics()) {
                signatureListener.getSignatureGraphics().setImage(refPoint.x, refPoint.y, imageToBeDrawn);
                signatureListener.repaint();
            }
            PositionedImage positionedImage = new PositionedImage(refPoint.x, refPoint.y, imageToBeDrawn);
            eventDispatcher.fireImageAdded(positionedImage, isOverlay);

        }
    }

    /**
     * The image is clipped to the display size and only stored in bufferStores[bufferId]; nothing
     * is drawn on the pad here.
     */
    final synchronized void drawImageToDisplay(int bufferId, BufferedImage image, int x, int y)
            throws SigPadApiException {

        int bufferWidth_root;
        int bufferHeight_root;

        // the image is clipped to the display outline
        bufferWidth_root = device.getDisplayWidth();
        bufferHeight_root = device.getDisplayHeight();
        Point refPoint = new Point(x, y);
        Rectangle self = new Rectangle(bufferWidth_root, bufferHeight_root);
        Rectangle outline = new Rectangle(x, y, image.getWidth(), image.getHeight());
        Rectangle intersect = new Rectangle();
        BufferedImage diffImage = image;
        Rectangle.intersect(outline, self, intersect);


        // just get immediately if intersect results in nothing
        if (intersect.isEmpty()) return;

        // if the image lies partly outside the display, only the visible part is used
        if (!intersect.equals(outline)) {

            if (refPoint.x < 0){
                intersect.x = -refPoint.x;
                refPoint.x = 0;
            } else
                intersect.x = 0;

            if (refPoint.y < 0){
                intersect.y = -refPoint.y;
                refPoint.y = 0;
            } else
                intersect.y = 0;

            diffImage = diffImage.getSubimage(intersect.x, intersect.y, intersect.width, intersect.height);

        }


        if (offlineMode) {
            ImageStruct struct = new ImageStruct(refPoint.x, refPoint.y, diffImage);
            displayBuffers[getActiveMemory()].addStruct(struct);
            return;
        }


        BufferedImage image2 = diffImage;

        // As in setImage, a store must be EMPTY to accept the image.
        if (bufferStates[bufferId] != SlotState.EMPTY)
            throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "target is invalid!");
        bufferStores[bufferId].addStruct(new ImageStruct(refPoint.x, refPoint.y, image2));
    }

    /**
     * Rendering runs asynchronously. The single-thread executor is created on first use, so queued
     * sequences run one after another in submit order and never overlap.
     */
    public synchronized LoadImageFuture setImage(int i, int j, Iterator<BufferedImage> iterator, ImageMemory memory) {
        int memoryId = resolveMemoryId(memory);
        ImageSequenceRenderer lil = new ImageSequenceRenderer(this, memoryId, iterator);
        lil.setRunning(!memory.isPermanentStore());
        lil.setCurrentTile(i);
        lil.setTargetTile(j);

        if (executor == null)
            executor = Executors.newSingleThreadExecutor();

        Future<?> future = executor.submit(lil);
        return lil.createFuture(future);
    }

    public synchronized LoadImageFuture setImage(int i, int j, ImageProvider provider, ImageMemory memory) {
        int memoryId = resolveMemoryId(memory);
        LineImageRenderer lil = new LineImageRenderer(this, memoryId, provider);
        lil.setRunning(!memory.isPermanentStore());
        lil.setCurrentTile(i);
        lil.setTargetTile(j);
        if (executor == null)
            executor = Executors.newSingleThreadExecutor();

        Future<?> future = executor.submit(lil);
        return lil.createFuture(future);
    }

    /**
     * Only hotspots whose top-left corner lies inside the image, edges included, are masked. If
     * none match, the input image is returned as it is.
     */
    private BufferedImage applyMirrorMask(int x, int y, BufferedImage image) {
        BufferedImage result = null;
        Graphics2D graphics2d = null;
        for (Hotspot hs : hotspotRegistry.getHotspots()) {
            Rectangle hotSpotRectangle = hs.getBounds();
            if (hotSpotRectangle.x >= x && hotSpotRectangle.x <= x + image.getWidth() &&
                    hotSpotRectangle.y >= y && hotSpotRectangle.y <= y + image.getHeight()) {
                if (result == null) {
                    result = SigPadUtils.cloneImage(image);
                    graphics2d = result.createGraphics();
                    graphics2d.setBackground(backgroundColor);
                }

                // Hotspot bounds are in pad coordinates and are moved into image coordinates by
                // subtracting the image origin.
                graphics2d.clearRect(hotSpotRectangle.x - x, hotSpotRectangle.y - y, hotSpotRectangle.width, hotSpotRectangle.height);
            }
        }
        if (graphics2d != null)
            graphics2d.dispose();
        if (result != null) {
            return result;
        }
        return image;
    }

    @Deprecated
    public synchronized void setImage(int x, int y, BufferedImage image, IntByReference targetBuffer,
                                      boolean removeLastImage) throws SigPadApiException {
        setImage(x, y, image, targetBuffer);
        // Stores report values of at least getDisplayMemoryCount, so only the three display buffers
        // have their last recorded image removed.
        if (removeLastImage && targetBuffer.getValue() < device.getDisplayMemoryCount()) {
            ImageStructCollection storeProtectMask = displayBuffers[getActiveMemory()];
            storeProtectMask.removeStruct(storeProtectMask.getStructs().size() - 1);
        }
    }

    public synchronized void setImageFromFile(int x, int y, String path) throws SigPadApiException {
        setImage(x, y, readImage(path));
    }

    @Deprecated
    public synchronized void setImageFromFile(int x, int y, String path, boolean groundBuffer)
            throws SigPadApiException {
        setImage(x, y, readImage(path), groundBuffer);
    }


    @Deprecated
    public synchronized void setImageFromFile(int x, int y, String path, IntByReference targetBuffer)
            throws SigPadApiException {
        setImage(x, y, readImage(path), targetBuffer);
    }

    public synchronized void setImageFromFile(int x, int y, String path, ImageMemory targetBuffer)
            throws SigPadApiException {
        setImage(x, y, readImage(path), targetBuffer);
    }

    @Deprecated
    public synchronized void setImageFromFile(int x, int y, String path, IntByReference targetBuffer,
                                              boolean removeLastImage) throws SigPadApiException {
        setImage(x, y, readImage(path), targetBuffer, removeLastImage);
    }

    @Deprecated
    public synchronized void setImageFromStore(int storeBank) throws SigPadApiException {
        // The int overloads default the target to 0, the foreground buffer.
        setImageFromStore(storeBank, new IntByReference(0), null);
    }

    public synchronized void setImageFromStore(ImageMemory storeBank) throws SigPadApiException {
        setImageFromStore(storeBank, ImageMemory.requestForegroundBuffer(this), null);
    }

    @Deprecated
    public synchronized void setImageFromStore(int storeBank, SigPadRectangle subImage) throws SigPadApiException {
        setImageFromStore(storeBank, new IntByReference(0), subImage);
    }

    public synchronized void setImageFromStore(ImageMemory storeBank, SigPadRectangle subImage) throws SigPadApiException {
        setImageFromStore(storeBank, ImageMemory.requestForegroundBuffer(this), subImage);
    }

    @Deprecated
    public synchronized void setImageFromStore(int storeBank, IntByReference targetBank) throws SigPadApiException {
        setImageFromStore(storeBank, targetBank, null);
    }

    public synchronized void setImageFromStore(ImageMemory storedImage, ImageMemory targetBank) throws SigPadApiException {
        setImageFromStore(storedImage, targetBank, null);
    }

    @Deprecated
    public synchronized void setImageFromStore(int storeBank, IntByReference targetIdentifier, SigPadRectangle subImage) throws SigPadApiException {
        // The target reference is updated with the same int code after the copy.
        ImageMemory memory = ImageMemory.requestById(this, targetIdentifier.getValue(), true);
        setImageFromStore(ImageMemory.requestById(this, storeBank, false), memory, subImage);
        if (memory.isForegroundBuffer())
            targetIdentifier.setValue(0);
        else if (memory.isBackgroundBuffer())
            targetIdentifier.setValue(1);
        else if (memory.isOverlayBuffer())
            targetIdentifier.setValue(2);
        else
            targetIdentifier.setValue((memory.getId() + device.getDisplayMemoryCount()));

    }

  /**
   * Copies content between image memories: display page to display page, display page to permanent
   * store, store to display page, or store to store. Null arguments throw even when closed.
   * Copying a memory onto itself does nothing.
   */
  public synchronized void setImageFromStore(ImageMemory source, ImageMemory destination, SigPadRectangle rectangle)
    throws SigPadApiException
  {
    if (source == null)
      throw new SigPadApiException(Error.PARNULL, "source must not be null");
    if (destination == null)
      throw new SigPadApiException(Error.PARNULL, "destination must not be null");
    if ((this.offlineMode) || (source.equals(destination)))
      return;
    int sourceId = resolveMemoryId(source);
    int destinationId = resolveMemoryId(destination);
    if (!source.isPermanentStore())
    {
      if (!destination.isPermanentStore())
      {
        // A partial copy needs a rectangle and a device of Omega 2.0 or later, Gamma, Delta or
        // Alpha. In every other case the whole page is handled below.
        if ((rectangle != null) && ((this.device.isOmegaAtLeast(2, 0)) || (this.device.isModelGamma())
          || (this.device.isModelDelta()) || (this.device.isModelAlpha())))
        {
          Rectangle region = rectangle.toRectangle();
          this.padDriver.copyPadDisplay(destinationId, sourceId, region.x, region.y, region);
          BufferedImage image = this.displayBuffers[sourceId].renderRegion(region).getImage();
          this.displayBuffers[destinationId].addStruct(new ImageStruct(region, sourceId, image));
          // The loop stops one short of the end, so the struct just added is not dropped by its
          // own region. Stepping the index back after a removal keeps the following entry from
          // being skipped.
          for (int index = 0; index < this.displayBuffers[destinationId].getStructs().size() - 1; index++) {
            if (region.contains(this.displayBuffers[destinationId].getStructs().get(index).getRect()))
            {
              this.displayBuffers[destinationId].removeStruct(index);
              index--;
            }
          }
          if ((isSignatureActive()) && (destination.isForegroundBuffer()))
          {
            int backupId = defaultBufferIndex();
            this.padDriver.copyPadDisplay(backupId, sourceId, region.x, region.y, region);
          }
          if ((isMirrorControlDisplay()) && (image != null)
            && ((destination.isForegroundBuffer()) || (destination.isOverlayBuffer())))
          {
            if ((!isMirrorHotSpots()) && ((hasSignatureGraphics()) || (this.eventDispatcher.hasListeners())))
              image = applyMirrorMask(region.x, region.y, image);
            if (hasSignatureGraphics())
            {
              this.signatureListener.getSignatureGraphics().setImage(region.x, region.y, image);
              this.signatureListener.repaint();
            }
            PositionedImage positionedImage = new PositionedImage(region.x, region.y, image);
            boolean overlay = destination.isOverlayBuffer();
            this.eventDispatcher.fireImageAdded(positionedImage, overlay);
          }
          return;
        }
        if (destination.isForegroundBuffer())
        {
          int backgroundMemory = getBackgroundMemory();
          // When the background memory is already the active one, there is nothing to swap.
          if (backgroundMemory != getActiveMemory())
          {
            if ((isSignatureActive()) && (this.device.hasMultiLevelDisplay()))
            {
              transitionPage(backgroundMemory, defaultBufferIndex());
            }
            this.padDriver.swapPadDisplays(this.padDriver.getActiveDisplayId(), backgroundMemory);
            if (isMirrorControlDisplay()) {
              // After the swap, the former background is the active memory, so both ids are read
              // again.
              int newBackground = getBackgroundMemory();
              int newActive = getActiveMemory();
              if (hasSignatureGraphics())
              {
                this.signatureListener.getSignatureGraphics().clearBackground();
                this.signatureListener.repaint();
              }
              this.eventDispatcher.fireImagesRemoved(false);
              Rectangle oldRect = this.padDriver.getDisplayRegion(newBackground);
              Rectangle newRect = this.padDriver.getDisplayRegion(newActive);
              // Listeners are told about a display rect or scroll position only when it differs
              // between the two pages.
              if (!SigPadUtils.isEqual(oldRect, newRect))
                this.eventDispatcher.fireOverlayAreaChanged(newRect);
              Point oldPosition = this.padDriver.getDisplayPosition(newBackground);
              Point newPosition = this.padDriver.getDisplayPosition(newActive);
              if (!oldPosition.equals(newPosition))
                this.eventDispatcher.fireScrollPositionChanged(newPosition.x, newPosition.y, oldPosition.x, oldPosition.y);
              ImageStructCollection activeStructs = this.displayBuffers[newActive];
              if (!activeStructs.isBlank())
              {
                PositionedImage positionedImage = activeStructs.renderImage();
                if (hasSignatureGraphics())
                {
                  SignatureGraphics signatureGraphics = this.signatureListener.getSignatureGraphics();
                  signatureGraphics.setImage(positionedImage.getLeft(), positionedImage.getTop(), positionedImage.getImage());
                  this.signatureListener.repaint();
                }
                this.eventDispatcher.fireImageAdded(positionedImage, false);
              }
            }
            // On a single-level display, the new background page is rebuilt with what is now
            // shown. The next swap then starts from the same content.
            if ((isSignatureActive()) && (!this.device.hasMultiLevelDisplay())) {
              if (!this.device.isLegacyOmega()) {
                transitionPage(backgroundMemory, getBackgroundMemory());
                return;
              }
              int newBackground = getBackgroundMemory();
              ImageStructCollection sourceStructs = this.displayBuffers[backgroundMemory];
              ImageStructCollection targetStructs = this.displayBuffers[newBackground];
              switchPage(newBackground);
              Rectangle eraseRect = this.device.getDriver().getViewRectangle();
              // no erase is needed when one stored part already covers the whole area
              if (!sourceStructs.isBlank()) {
                for (ImageStruct struct : sourceStructs.getStructs()) {
                  if (struct.getRect().contains(eraseRect)) {
                    eraseRect = null;
                    break;
                  }
                }
              }

              if (eraseRect != null) {
                // Omega versions below 1.1 do not erase the whole display. Instead, each region
                // tracked for the target page is painted white.
                if ((this.device.isLegacyOmega()) && (!this.device.isMinVersion(1, 1)))
                {
                  if (!targetStructs.isBlank()) {
                    for (ImageStruct struct : targetStructs.getStructs())
                    {
                      BufferedImage image;
                      if ((image = struct.getImage()) == null)
                      {
                        image = SigPadUtils.getImage(struct.getWidth(), struct.getHeight(), Color.WHITE);
                      }
                      else
                      {
                        Graphics2D graphics = image.createGraphics();
                        graphics.setBackground(Color.WHITE);
                        graphics.clearRect(0, 0, image.getWidth(), image.getHeight());
                        graphics.dispose();
                      }
                      this.padDriver.drawPadImage(struct.getX(), struct.getY(), image);
                    }
                  }
                }
                else {
                  this.padDriver.eraseDisplay(Color.WHITE);
                }
              }

              if (!sourceStructs.isBlank()) {
                for (ImageStruct struct : sourceStructs.getStructs()) {
                  // Parts with a store id are redrawn from pad memory; the others are redrawn from
                  // their kept image.
                  if (struct.getStoreId() >= 0) {
                    this.padDriver.drawPadStoredImage(struct.getStoreId(), 0, struct.getX(), struct.getY(), struct.getRect());
                    continue;
                  }
                  if (struct.getImage() != null)
                    this.padDriver.drawPadImage(struct.getX(), struct.getY(), struct.getImage());
                }
              }
              this.displayBuffers[newBackground] = sourceStructs.copy();
            }
          }
          return;
        }
        transitionPage(getActiveMemory(), getBackgroundMemory());
        return;
      }
      // Display content can only be copied into a store reserved beforehand. Clearing the hash
      // makes the next renderBuffer fetch the pad's hash again before comparing.
      if (this.bufferStates[destinationId] != SlotState.RESERVED) {
        throw new SigPadApiException(Error.INVALIDPAR, "target has not been reserved!");
      }
      this.bufferStores[destinationId] = this.displayBuffers[sourceId].copy();
      this.bufferHashes[destinationId] = null;
      return;
    }
    if ((this.bufferStates[source.getId()] != SlotState.RESERVED) && (this.bufferStates[source.getId()] != SlotState.RESERVED_STANDBY)) {
      throw new SigPadApiException(Error.INVALIDPAR, "target has not been reserved!");
    }

    // renderBuffer fills this with the top-left corner of the rendered part.
    int[] position = new int[2];
    // This uploads the store to the pad first, if its content changed.
    BufferedImage image = renderBuffer(source.getId(), position);
    if (!destination.isPermanentStore())
    {
      switchPage(destinationId);
      Rectangle sourceRect = new Rectangle(source.getWidth(), source.getHeight());
      // The drawn area is clipped to both memories and to the optional rectangle.
      Rectangle area = sourceRect.intersection(new Rectangle(destination.getWidth(), destination.getHeight()));
      if (rectangle != null)
        area = area.intersection(rectangle.toRectangle());
      this.padDriver.drawPadStoredImage(source.getId(), 0, area.x, area.y, area);
      BufferedImage renderedImage = getPageForMemoryId(source).renderAndAddTo(getPageForMemory(destination), area);
      for (int index = 0; index < this.displayBuffers[this.padDriver.getActiveDisplayId()].getStructs().size() - 1; index++) {
        if (area.contains(this.displayBuffers[this.padDriver.getActiveDisplayId()].getStructs().get(index).getRect()))
        {
          this.displayBuffers[this.padDriver.getActiveDisplayId()].removeStruct(index);
          index--;
        }
      }
      if ((isSignatureActive()) && (destination.isForegroundBuffer()))
      {
        int backgroundMemory = getBackgroundMemory();
        int backupId = defaultBufferIndex();
        int activeDisplayId = this.padDriver.getActiveDisplayId();

        // The backup page is drawn as well. The finally block restores the previously active page
        // even if drawing fails.
        switchPage(backupId);
        try {
          this.padDriver.drawPadStoredImage(source.getId(), 0, area.x, area.y, area);

          if (backupId == backgroundMemory) {
            this.displayBuffers[backupId].addStruct(new ImageStruct(area, source.getId(), renderedImage));
          }
        }
        finally
        {
          switchPage(activeDisplayId);
        }
      }
      if ((isMirrorControlDisplay()) && ((destination.isForegroundBuffer()) || (destination.isOverlayBuffer())))
      {
        if ((!isMirrorHotSpots()) && ((hasSignatureGraphics()) || (this.eventDispatcher.hasListeners())))
          image = applyMirrorMask(position[0], position[1], image);
        if (hasSignatureGraphics())
        {
          this.signatureListener.getSignatureGraphics().setImage(position[0], position[1], image);
          this.signatureListener.repaint();
        }
        PositionedImage positionedImage = new PositionedImage(position[0], position[1], image);
        this.eventDispatcher.fireImageAdded(positionedImage, destination.isOverlayBuffer());
      }
      return;
    }
    if (this.bufferStates[destination.getId()] != SlotState.RESERVED) {
      throw new SigPadApiException(Error.INVALIDPAR, "target has not been reserved!");
    }
    this.bufferStores[destination.getId()] = this.bufferStores[source.getId()].copy();
  }

  /**
   * Renders a store's parts into one image spanning their bounding box. For example, parts at
   * (10,20)-(110,70) and (50,0)-(200,40) give a 190x70 image placed at (10,0), and (10,0) is
   * written to position if given. A store with no parts is blank and renders as a white image of
   * the display size. Type 5 is BufferedImage.TYPE_3BYTE_BGR.
   */
  private BufferedImage renderBuffer(int storeId, int[] position)
    throws SigPadApiException
  {
    BufferedImage image;
    Graphics2D graphics;
    int minX = this.device.getDisplayWidth();
    int minY = this.device.getDisplayHeight();
    int maxX = 0;
    int maxY = 0;
    for (ImageStruct struct : this.bufferStores[storeId].getStructs())
    {
      if (minX > struct.getX()) {
        minX = struct.getX();
      }
      if (minY > struct.getY()) {
        minY = struct.getY();
      }
      if (maxX < struct.getMaxX()) {
        maxX = struct.getMaxX();
      }
      if (maxY < struct.getMaxY()) {
        maxY = struct.getMaxY();
      }
    }
    if (this.bufferStores[storeId].getStructs().isEmpty()) {
      minX = 0;
      minY = 0;
      maxX = this.device.getDisplayWidth();
      maxY = this.device.getDisplayHeight();
    }
    image = new BufferedImage(maxX - minX, maxY - minY, 5);

    graphics = image.createGraphics();
    graphics.setBackground(Color.WHITE);
    graphics.clearRect(0, 0, image.getWidth(), image.getHeight());

    for (ImageStruct struct : this.bufferStores[storeId].getStructs()) {
      int x = struct.getX() - minX;
      int y = struct.getY() - minY;
      graphics.drawImage(struct.getImage(), x, y, null);
    }
    graphics.dispose();

    // A null hash means the pad's current hash is unknown. It is read once and then cached.
    if (this.bufferHashes[storeId] == null)
    {
      this.bufferHashes[storeId] = new byte[16];
      this.padDriver.getPadImageHash(storeId, this.bufferHashes[storeId]);
    }

    byte[] hash;

    // the hash always covers a full display sized image
    if ((image.getWidth() == this.device.getDisplayWidth()) && (image.getHeight() == this.device.getDisplayHeight()))
    {
      hash = SigPadUtils.toHash(image);
    }
    else {
      BufferedImage fullImage = new BufferedImage(this.device.getDisplayWidth(), this.device.getDisplayHeight(), 5);

      graphics = fullImage.createGraphics();
      graphics.setBackground(Color.WHITE);
      graphics.clearRect(0, 0, fullImage.getWidth(), fullImage.getHeight());
      graphics.drawImage(image, minX, minY, null);
      graphics.dispose();
      hash = SigPadUtils.toHash(fullImage);
    }
    int changed = 0;
    for (int index = 0; index < hash.length; index++) {
      if (this.bufferHashes[storeId][index] != hash[index])
      {
        changed = 1;
        break;
      }
    }
    // The pad is written only when the 16-byte hash differs from the cached one.
    if (changed != 0)
    {
      this.padDriver.storePadImage(storeId, minX, minY, 1, image, hash);
      this.bufferHashes[storeId] = hash;
    }
    if (position != null) {
      position[0] = minX;
      position[1] = minY;
    }
    return image;
  }

  /**
   * Only the native driver supports this. The image is padded to display size on white at (0,0)
   * for hashing. Sigma always uses store 0; other models reuse a free or standby store that
   * already has the same hash, or else take a new store.
   */
  public synchronized void setStandbyImage(BufferedImage image)
    throws SigPadApiException
  {
    if (!isNativeDriver()) {
      throw new SigPadApiException(Error.NOTSUPPORTED, "This function is supported when using SigPadFacade only!");
    }

    if (hasSignatureGraphics()) {
      this.signatureListener.getSignatureGraphics().setStandbyImage(image);
      this.signatureListener.repaint();
    }
    this.eventDispatcher.fireStandbyImageChanged(image);
    BufferedImage displayImage = image;
    byte[] hash;
    if ((image.getWidth() == this.device.getDisplayWidth()) && (image.getHeight() == this.device.getDisplayHeight()))
    {
      hash = SigPadUtils.toHash(image);
    }
    else {
      displayImage = new BufferedImage(this.device.getDisplayWidth(), this.device.getDisplayHeight(), 5);

      Graphics2D graphics = displayImage.createGraphics();
      graphics.setBackground(Color.WHITE);
      graphics.clearRect(0, 0, displayImage.getWidth(), displayImage.getHeight());
      graphics.drawImage(image, 0, 0, null);
      graphics.dispose();
      hash = SigPadUtils.toHash(displayImage);
    }
    // A storeId of 0 here also means no reusable store was found. For that reason, the free-store
    // search starts at index 1.
    int storeId = 0;
    int changed = 0;

    if (this.device.isModelSigma())
    {
      if (this.bufferHashes[0] == null) {
        this.bufferHashes[0] = new byte[16];
        this.padDriver.getPadImageHash(0, this.bufferHashes[0]);
      }

      for (int index = 0; index < hash.length; index++) {
        if (this.bufferHashes[0][index] != hash[index])
        {
          changed = 1;
          break;
        }
      }

      if (changed != 0)
      {
        this.padDriver.storePadImage(0, 0, 0, 1, displayImage, hash);
        this.bufferHashes[0] = hash;
      }
      return;
    }
    if ((!this.device.isModelOmega()) && (!this.device.isModelGamma()) && (!this.device.isModelDelta()) && (!this.device.isModelAlpha()))
      throw new SigPadApiException(Error.NOTSUPPORTED, "This function is not supported by the connected device!");

    int[] storeIds = this.device.getIndexArray();
    for (int index = 0; index < storeIds.length; index++) {
      int candidate = storeIds[index];
      if (this.bufferHashes[candidate] == null) {
        this.bufferHashes[candidate] = new byte[16];
        this.padDriver.getPadImageHash(candidate, this.bufferHashes[candidate]);
      }
      changed = 0;
      for (int offset = 0; offset < hash.length; offset++) {
        if (this.bufferHashes[candidate][offset] != hash[offset])
        {
          changed = 1;
          break;
        }
      }
      // reuse a free or standby store that already holds this image
      if ((changed == 0) && ((this.bufferStates[candidate] == SlotState.FREE) || ((changed == 0) && (this.bufferStates[candidate] == SlotState.STANDBY))))
      {
        storeId = candidate;
        break;
      }
    }
    // Store states are refreshed before a free store is searched for.
    refreshPadStates();

    if ((changed != 0) && (storeId == 0)) {
      for (int index = 1; index < this.bufferStates.length; index++) {
        if (this.bufferStates[index] == SlotState.FREE)
        {
          storeId = index;

          // The store is marked reserved at once, so it is not handed out again before the upload.
          this.bufferStates[index] = SlotState.RESERVED;
          break;
        }
      }
      if (storeId == 0) {
        throw new SigPadApiException(Error.IMAGEMEMORY, "There is no free memory to store a standby image.");
      }

      this.padDriver.storePadImage(storeId, 0, 0, 1, image, hash);
      this.bufferHashes[storeId] = hash;
    }

    // The chosen store is protected and becomes the only standby store. Its mask has one bit set,
    // e.g. store 3 gives 8.
    this.padDriver.setPadImageProtect(storeId, 1);
    this.bufferStates[storeId] = SlotState.STANDBY;
    this.storeProtectMask = (1 << storeId);

    // A 32-byte slide show list whose first entry is the chosen store, with a count of 1, started
    // at power-up or close.
    byte[] slideShow = new byte[32];
    slideShow[0] = ((byte)storeId);
    this.padDriver.setPadSlideShow(SlideShowStartMode.SIGPAD_SLIDE_POWERUP_CLOSE, 0, 1, slideShow);
  }

  public synchronized void setStandbyImageFromFile(String fileName) throws SigPadApiException {
    setStandbyImage(readImage(fileName));
  }

  /**
   * Alpha starts the search at store 0 and other models at their first store index; Sigma always
   * uses 0. The search stops at the first store already marked standby.
   */
  public synchronized void showStandbyImage() throws SigPadApiException {
    int storeId = this.device.isModelAlpha() ? 0 : this.device.getBufferStoreCount();
    if (this.offlineMode) return;
    if (!this.device.isModelSigma()) {
      if ((this.device.isOmegaAtLeast(1, 4)) || (this.device.isModelGamma()) || (this.device.isModelDelta()) || (this.device.isModelAlpha()))
      {
        // -1 means the standby mask is not known yet. It is read from the pad once.
        if (this.storeProtectMask == -1) {
          this.storeProtectMask = this.padDriver.getPadImageProtect(-1);
        }
        while ((storeId < this.device.getIndexCount()) && (
          (this.bufferStates[storeId] != SlotState.STANDBY) && (this.bufferStates[storeId] != SlotState.RESERVED_STANDBY))) {
          // Each set bit marks a standby store, e.g. mask 4 selects store 2.
          if ((this.storeProtectMask & 1 << storeId) != 0)
          {
            this.bufferStates[storeId] = SlotState.STANDBY;
            break;
          }
          storeId++;
        }
      }
      else
      {
        while ((storeId < this.device.getIndexCount()) && (
          (this.bufferStates[storeId] != SlotState.STANDBY) && (this.bufferStates[storeId] != SlotState.RESERVED_STANDBY))) {
          // Older devices are asked store by store; a status of 0 or less means no standby image.
          if (this.padDriver.getPadImageProtect(storeId) <= 0) {
            storeId++; continue;
          }
          this.bufferStates[storeId] = SlotState.STANDBY;
          break;
        }
      }
    }
    else storeId = 0;
    if (storeId < this.device.getIndexCount()) {
      int activeMemory = getActiveMemory();
      switchPage(activeMemory);
      this.padDriver.drawPadStoredImage(storeId, 0, 0, 0, null);
      setDisplayPosition(0, 0, activeMemory);
      // The display now shows a pad-stored image, so the tracked parts of that page are cleared.
      this.displayBuffers[this.padDriver.getActiveDisplayId()].clearAll();
      if (hasSignatureGraphics())
        this.signatureListener.getSignatureGraphics().showStandbyImage();
      this.eventDispatcher.fireStandbyImageDisplayed();
    }
    else {
      // If no store holds a standby image, the display is reset.
      resetDisplay(true, false, true);
    }
  }

  /**
   * Checks run in order: empty name, existence, not a folder, readable. Each failure has its own
   * error code.
   */
  public static BufferedImage readImage(String fileName) throws SigPadApiException
  {
    if ((fileName == null) || (fileName.length() <= 0)) {
      throw new SigPadApiException(Error.FILENULL, "Der Dateiname darf nicht 'null' oder leer sein!");
    }
    File file;
    if (!(file = new File(fileName)).exists()) {
      throw new SigPadApiException(Error.FILE, new StringBuilder().append("Die Datei ").append(fileName).append(" konnte nicht gefunden werden!").toString());
    }
    if (!file.isFile()) {
      throw new SigPadApiException(Error.NOFILE, fileName + " ist keine Datei sondern ein Ordner!");
    }
    if (!file.canRead()) {
      throw new SigPadApiException(Error.NORIGHTS, new StringBuilder().append("Die Datei ").append(fileName).append(" konnte nicht gelesen werden, da die notwendigen Zugriffsrechte fehlen!").toString());
    }

    return readImageFile(file);
  }

  private static BufferedImage readImageFile(File file) throws SigPadApiException
  {
    try {
      // ImageIO.read returns null when no registered reader handles the format.
      BufferedImage image = ImageIO.read(file);
      if (image == null) {
        throw new SigPadApiException(Error.IMAGEIO, new StringBuilder().append("Das Format der Datei ").append(file.getPath()).append(" wird nicht unterstützt!").toString());
      }
      return image;
    }
    catch (IOException exception) {
      throw new SigPadApiException(Error.IMAGEIO, new StringBuilder().append("Es ist ein Fehler beim Einlesen des Bildes aufgetreten: ").append(exception.getMessage()).toString(), exception);
    }
  }

  public static BufferedImage readImage(InputStream stream)
    throws SigPadApiException
  {
    try
    {
      // ImageIO.read does not close the stream, so the caller keeps ownership of it. A null stream
      // makes ImageIO throw IllegalArgumentException.
      return ImageIO.read(stream);
    }
    catch (IOException exception) {
      throw new SigPadApiException(Error.IMAGEIO, new StringBuilder().append("Es ist ein Fehler beim Einlesen des Bildes aufgetreten: ").append(exception.getMessage()).toString(), exception);
    }
  }

  public boolean isOmegaBuffering()
  {
    return this.omegaBuffering;
  }

  public void setOmegaBuffering(boolean omegaBuffering)
  {
    this.omegaBuffering = omegaBuffering;
  }

  public boolean isLedDefaultMode()
  {
    return this.autoRefresh;
  }

  public void setLedDefaultMode(boolean ledDefaultMode)
  {
    this.autoRefresh = ledDefaultMode;
  }

  public boolean getHotSpotInvertMode(int hotSpotId)
    throws SigPadApiException
  {
    Hotspot hotspot;
    // An id unknown to the hotspot mapper is rejected with INVALIDPAR.
    if ((hotspot = this.hotspotRegistry.getHotspot(hotSpotId)) == null) {
      String message = String.format("unknown hotspot identifier: %d.", new Object[] { Integer.valueOf(hotSpotId) });

      throw new SigPadApiException(Error.INVALIDPAR, message);
    }
    return hotspot.isInverted();
  }

  public void setHotSpotInvertMode(boolean invert, int hotSpotId)
    throws SigPadApiException
  {
    Hotspot hotspot;
    if ((hotspot = this.hotspotRegistry.getHotspot(hotSpotId)) == null) {
      String message = String.format("unknown hotspot identifier: %d.", new Object[] { Integer.valueOf(hotSpotId) });

      throw new SigPadApiException(Error.INVALIDPAR, message);
    }
    hotspot.setInverted(invert);
  }

  public boolean getHotSpotActiveMode(int hotSpotId)
    throws SigPadApiException
  {
    Hotspot hotspot;
    if ((hotspot = this.hotspotRegistry.getHotspot(hotSpotId)) == null) {
      String message = String.format("unknown hotspot identifier: %d.", new Object[] { Integer.valueOf(hotSpotId) });

      throw new SigPadApiException(Error.INVALIDPAR, message);
    }
    return hotspot.isActive();
  }

    /**
     * An id that is not registered is rejected with INVALIDPAR before any state changes.
     */
    public void setHotSpotActiveMode(boolean status, int hotSpotID) throws SigPadApiException {
        Hotspot hotspot;

        if ((hotspot = hotspotRegistry.getHotspot(hotSpotID)) == null) {
            throw new SigPadApiException(Error.INVALIDPAR, String.format("unknown hotspot identifier: %d.", hotSpotID));
        }

        /* if the hotspot is physically active cancel a still pending
         * scroll operation as it would never be stopped, otherwise.
         */
        if (hotspot.isActionable() && !status) {
            // Status 4 takes the release path in applyHotspotStatus, which un-inverts the hotspot
            // and reaches cancelPendingTask if it has a scroll direction. It runs before the
            // hotspot is made inactive, because inactive hotspots ignore status changes.
            applyHotspotStatus(hotspot, 4);
        }

        hotspotRegistry.setHotspotActive(hotspot, status);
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

                    padDriver.invertPadImage(refresh);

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
                    eventDispatcher.fireHotSpotTriggered(hotspot);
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

                    // Only one scroll task runs at a time; a press while scrollTask is set
                    // starts nothing new.
                    if (scrollTask == null) {
                        Rectangle region = getScrollArea();

                        // only scroll if there is anything worth scrolling...
                        if (region.height > device.getDisplayHeight()) {
                            // The Timer is created lazily on the first scroll and reused for later
                            // scroll tasks.
                            if (scrollTimer == null) {
                                scrollTimer = new Timer();
                            }
                            int speed, min, max, position;
                            speed = scroll.getScrollSpeed(scrollSpeed);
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
                            scrollTask = task;

                            // The task first runs after 10 ms and then every 10 ms on the shared
                            // Timer thread, until cancelPendingTask stops it.
                            scrollTimer.schedule(scrollTask, 10L, 10L);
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
		return this.mirrorControlDisplay;
	}

	public void setMirrorControlDisplay(boolean mirror) {
		this.mirrorControlDisplay = mirror;
	}

	public boolean isMirrorHotSpots() {
		return this.mirrorHotSpots;
	}

	public void setMirrorHotSpots(boolean mirror) {
		this.mirrorHotSpots = mirror;

		// Mirroring of hotspots is being switched off. Each hotspot is redrawn on the mirror, but
		// only while the control display is mirrored and something listens. Tracking hotspots
		// count as active when they scroll or when an overlay area exists.
		if (isMirrorControlDisplay() && !this.mirrorHotSpots && (eventDispatcher.hasListeners() || hasSignatureGraphics())) {
			Rectangle area = getOverlayArea();

			for (Hotspot spot: hotspotRegistry.getHotspots()) {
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
		// On legacy Omega devices a capture or slide show counts as active only once omegaBuffering is
		// set.
		return (isCaptureInProgress() || isSlideShow()) && (!device.isLegacyOmega() || this.omegaBuffering);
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
		this.textUnderline = underline;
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
		// bufferIndex must be a valid index into both signatureData and timeOffsets.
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
		timeOffsets[bufferIndex] = 0;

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

	/**
	 * Parses embedded biometric data, decrypting it with a private key from the given key store.
	 * @param data Binary biometric data
	 * @param keyStoreInputStream Stream of the key store, closed after the key store was read
	 * @param keyStoreType Type of the key store; if null, JKS is used when an alias is given, else PKCS12
	 * @param keyStorePassword Password for the key store
	 * @param privateKeyPassword Password for the private key; if null, the key store password is used
	 * @param privateKeyAlias Alias of the private key; if null, the first key that can be read is used
	 * @return Converted biometric data
	 * @throws SigPadApiException Decoding failed or data corrupt
	 */
	@Deprecated
	private static XmlBiometricData parseEmbeddedBiometric(byte[] data, InputStream keyStoreInputStream, String keyStoreType, char[] keyStorePassword, char[] privateKeyPassword, String privateKeyAlias) throws SigPadApiException {
		// header
		LittleEndianReader leReader = parseHeader(data);
		// The header fields are read in a fixed order, so every read moves the position for the
		// ones after it.
		short resolution = leReader.readShort();
		short readcode = leReader.readShort();
		short sampleInterval = leReader.readShort();
		short scaleFactor = leReader.readShort();
		int height = leReader.readShortAsInt();
		int width = leReader.readShortAsInt();
		short aktiveZone = leReader.readShort();
		leReader.setPosition(leReader.getPosition() + 4); // skip 4 bytes
		short pressureLevel = leReader.readShort();

		// get biometric data
		byte[] enc_data = decodePayload(data, leReader, readcode);

		int version, datalen, alignment, bioDataLen;
		byte[] key, aes_key, biodata;
              
		// encrypted data header
		leReader = new LittleEndianReader(enc_data);
		version = leReader.readShort();
		int key_len;
		if(version == 2)
		{
			key_len = leReader.readShort();
			datalen = (int)leReader.readIntAsLong();
			
			// The stored length must equal what is left after the header and key. For example, 500
			// bytes in total, position 8 and key length 256 give 236.
			int calclen = enc_data.length - leReader.getPosition() - key_len;
			if(datalen != calclen)
				throw new SigPadApiException(Error.INVALIDPAR, "The biometric data is corrupt");
		}
		else if(version == 0 || version >= 0x80)
		{
			// In this layout the first short is itself the key length, and 0 means no key follows.
			// The data length is only 16 bits.
			key_len = version;
			datalen = leReader.readShortAsInt();
			int calclen = enc_data.length - leReader.getPosition() - key_len;
			// A remainder over 65535 cannot fit the 16-bit length field, so the computed size is
			// used instead of the stored one.
			if(calclen > 65535)
			{
				datalen = calclen;
			}
			else if(datalen != calclen)
				throw new SigPadApiException(Error.INVALIDPAR, "The biometric data is corrupt");
		}
		else
		{
			throw new SigPadApiException(Error.INVALIDPAR, "The version of the embedded biometric data is not supported");
		}
		// Needs at least the 4-byte version and the 128-byte parameter block.
		if(key_len < 0 || datalen < 4 + 128)
			throw new SigPadApiException(Error.INVALIDPAR, "The biometric data is corrupt");

		aes_key = null;
		if(key_len > 0)
		{
			// private key
			PrivateKey privateKey = null;
			KeyStore keystore;
			try
			{
				String storeType = keyStoreType;
				if(keyStoreType == null)
					storeType = privateKeyAlias != null ? "JKS" : "PKCS12";
				keystore = KeyStore.getInstance(storeType);
				keystore.load(keyStoreInputStream, keyStorePassword);
				if(privateKeyAlias == null)
				{
					Enumeration<String> aliases = keystore.aliases();
					while(aliases.hasMoreElements())
					{
						String keyAlias = aliases.nextElement();
						try
						{
							if(privateKeyPassword == null)
								privateKey = (PrivateKey)keystore.getKey(keyAlias, keyStorePassword);
							else
								privateKey = (PrivateKey)keystore.getKey(keyAlias, privateKeyPassword);
							if(privateKey != null) break;
						}
						catch(Exception e)
						{
							if(aliases.hasMoreElements() == false)
								throw e;
						}
					}
				}
				else
				{
					if(privateKeyPassword == null)
						privateKey = (PrivateKey)keystore.getKey(privateKeyAlias, keyStorePassword);
					else
						privateKey = (PrivateKey)keystore.getKey(privateKeyAlias, privateKeyPassword);
				}
			}
			catch(Exception ex)
			{
				throw new SigPadApiException(Error.INVALIDPAR, "Error while reading keystore: " + ex.getMessage(), ex);
			}
			finally
			{
				// The stream is closed whether or not reading succeeded.
				SigPadUtils.close(keyStoreInputStream);
			}
			if(privateKey == null)
			{
				throw new SigPadApiException(Error.INVALIDPAR, "Could not find private key with given alias");
			}

			
			
			key = new byte[key_len];
			// The key is stored in reverse byte order. Filling from the last index restores it, so
			// stored bytes A B C become C B A.
			for(int i = key_len - 1; i >= 0; i--) {
				key[i] = leReader.readByte();
			}
			// decrypt AES key
			try
			{
				aes_key = encrypt(key, privateKey);
			}
			catch(Exception ex)
			{
				throw new SigPadApiException(Error.INTERNAL, "Error while decrypting biometric data: " + ex.getMessage(), ex);
			}
			if(aes_key.length != 256/8) throw new SigPadApiException(Error.INTERNAL, "Error while decrypting biometric data.");
			// Reverses the 32-byte result in place, the same byte-order reversal as for the key
			// above.
			for(int i = 0; i < aes_key.length / 2; i++){
				byte tmp = aes_key[i];
				aes_key[i] = aes_key[aes_key.length - i - 1];
				aes_key[aes_key.length - i - 1] = tmp;
			}
		}

		// biometric data header
		biodata = Arrays.copyOfRange(enc_data, leReader.getPosition(), leReader.getPosition() + datalen);
		
		leReader = new LittleEndianReader(biodata);
		// The biometric section must start with a 4-byte version of 132.
		version = (int)leReader.readIntAsLong();
		if(version != 132)
			throw new SigPadApiException(Error.INVALIDPAR, "The version of the embedded biometric data is not supported");
		
		bioDataLen = datalen - 4;
		key = Arrays.copyOfRange(biodata, leReader.getPosition(), leReader.getPosition() + 128);
		// For example, datalen 400 gives bioDataLen 396 and alignment 268: the bytes after the
		// version and the parameter block.
		alignment = bioDataLen - key.length;

		
		// decrypt the 128 byte parameter block
		SecretKeySpec k = null;
		// With no encrypted key (key_len 0), the parameter block is read without decryption.
		if(aes_key != null)
		{
			try
			{
				k = new SecretKeySpec(aes_key, "AES/CBC/NoPadding");
				key = encrypt(key, k);
			}
			catch(Exception ex)
			{
				throw new SigPadApiException(Error.INTERNAL, "Error while decrypting biometric data: " + ex.getMessage(), ex);
			}
		}

		leReader = new LittleEndianReader(key);
		// The decrypted block must carry version 2 and a count of 1.
		version = leReader.readShortAsInt();
		if(version != 2)
			throw new SigPadApiException(Error.INVALIDPAR, "The version of the embedded biometric data is not supported");
		long t = leReader.readLong();
		int ct = leReader.readShortAsInt();
		if(ct != 1)
			throw new SigPadApiException(Error.INVALIDPAR, "The version of the embedded biometric data is not supported");
		int captureWidth = leReader.readShortAsInt();
		int captureHeight = leReader.readShortAsInt();
		int calibrateWidth = leReader.readShortAsInt();
		int calibrateHeight = leReader.readShortAsInt();
		short gainX = leReader.readShort();
		short gainY = leReader.readShort();
		int displayWidth = leReader.readShortAsInt();
		int displayHeight = leReader.readShortAsInt();
		int orientation = leReader.readShortAsInt();
		long aspectRatio = leReader.readIntAsLong();
		int threshold = leReader.readShortAsInt();
		int pressureRange = leReader.readShortAsInt();
		int pressureLevels = leReader.readShortAsInt();
		int baseX = leReader.readShortAsInt();
		int baseY = leReader.readShortAsInt();
		int exMoveX = leReader.readShortAsInt();
		int exMoveY = leReader.readShortAsInt();
		int repositionType = leReader.readShortAsInt();
		int bioHashAlgorithm = leReader.readShortAsInt();
		int docHashAlgorithm = leReader.readShortAsInt();
		int docHashLength = leReader.readShortAsInt();
		// The hash must fit in what remains of the 128-byte block.
		if(docHashLength > key.length - leReader.getPosition())
			throw new SigPadApiException(Error.INVALIDPAR, "The biometric data is corrupt");
		byte[] docHash = new byte[docHashLength];
		// The document hash is stored reversed, like the key.
		for (int i = docHashLength - 1; i >= 0; i--) {
			docHash[i] = leReader.readByte();
		}
		
		
		// crypted data
		biodata = Arrays.copyOfRange(biodata, biodata.length - alignment, biodata.length);
		leReader = new LittleEndianReader(biodata);
		long signkeyid = leReader.readIntAsLong();
		long keygeneratortype = leReader.readIntAsLong();
		long capabilities = leReader.readIntAsLong();
		long firmwaremajor = leReader.readIntAsLong();
		long firmwareminor = leReader.readIntAsLong();
		
		int padType = BiometricData.mapResolution(resolution);
		// Delta models always use compressed event data. Gamma models use it only while bit 0x800
		// of capabilities is clear.
		boolean eventDataCompression = AbstractSigPadDevice.isDeltaModel(padType) || (AbstractSigPadDevice.isGammaModel(padType) && ((capabilities & 0x0000000000000800L) == 0));
		
		ArrayList<Integer> dataHeaders = new ArrayList<Integer>();
		int headdata;
		byte[] chaff =  null;
		ByteArrayOutputStream cryptedSignatureData = new ByteArrayOutputStream();
		
        // Reads 4-byte chunk headers until fewer than 4 bytes remain. Headers 1 to 4 are followed
        // by 16, 32, 48 or 48 bytes, which are collected for decryption. Any other header carries
        // no bytes but is still recorded.
        while(leReader.getPosition() < alignment - 4) {
        	headdata = leReader.readInt();
        	dataHeaders.add(headdata);
            switch(headdata) {
            case 1:
            	chaff = new byte[16];
                break;
            case 2:
            	chaff = new byte[32];
            	break;
            case 3:
            case 4:
            	chaff = new byte[48];
            	break;
            default:
            	chaff = null;
            	break;
            }
            if(chaff != null) {
            	if(chaff.length > 0) {
                    // Stops reading when the chunk would run past the end of the data.
                    if (leReader.getPosition() > alignment - chaff.length) break;
                    leReader.readBytes(chaff, 0, chaff.length);

            		cryptedSignatureData.write(chaff, 0, chaff.length);
            	}
        	}
        }
        
        XmlBiometricData xmlResponse = new XmlBiometricData();
        
		byte[] signData;
        // With no collected chunks, no biometric is set, but the remaining fields are still
        // filled.
        if(cryptedSignatureData.size() > 0) {
	        byte[] cryptedSignData = cryptedSignatureData.toByteArray();
	
	        try
			{
			  cryptedSignData = encrypt(cryptedSignData, k);
			}
			catch(Exception ex)
			{
				throw new SigPadApiException(Error.INTERNAL, "Error while decrypting biometric data: " + ex.getMessage(), ex);
			}
	
	    	if(cryptedSignData == null || (cryptedSignData.length <= 0))
	    		throw new SigPadApiException(Error.INTERNAL, "Could not decrypt the data!");
	    		
	        
	        try {
	        	CoordinateMapper mapper = new CoordinateMapper(orientation,
						captureWidth, captureHeight,
						calibrateWidth, calibrateHeight,
						displayWidth, displayHeight,
						gainX, gainY,
						aspectRatio,
						threshold,
						pressureRange,
						pressureLevels);
	             
	        	ByteBuffer buffer = ByteBuffer.wrap(cryptedSignData);
	        	byte[] pointBytes = new byte[12];
		        ArrayList<SigData> plainSignatureData = new ArrayList<SigData>();
		        
		        int lastTimeStamp = 0;

		        // Width and height are the distances from the base point to the exMove point.
		        Rectangle rect = new Rectangle(baseX, baseY, exMoveX - baseX, exMoveY - baseY);
		        SigData d = null;
		        for(Integer type : dataHeaders) {
		        	for (int i = 0; i < type; i++) {
			        	buffer.get(pointBytes);
			        	d = new SigData(); 
			        	// A rejected point has still used its 12 bytes, so the buffer stays
			        	// aligned.
			        	if(!mapper.decodePoint(pointBytes, d, repositionType, rect, eventDataCompression)) continue;
		        		// While no offset has been set, a point whose timestamp is below the
		        		// previous point's makes that previous timestamp the offset for it and all
		        		// later points. For example, previous 900 and new 15 gives 915. Only the
		        		// first such drop is handled, because the offset is then non-zero.
		        		if(lastTimeStamp == 0) {
				        	if(plainSignatureData.size() > 0) {
				        		if(plainSignatureData.get(plainSignatureData.size() - 1).timestamp > d.timestamp) {
				        			lastTimeStamp = plainSignatureData.get(plainSignatureData.size() - 1).timestamp;
					        	} 
				        	}
				        }
		        		d.timestamp += lastTimeStamp;
			        	plainSignatureData.add(d);
		        	}
		        	
		            switch(type) {
		            case 0:
		            	break;
		            case 1:
		            	buffer.position(buffer.position() + 4);
		                break;
		            case 2:
		            	buffer.position(buffer.position() + 8);
		            	break;
		            case 3:
		            	buffer.position(buffer.position() + 12);
		            	break;
		            }
		        }
		        // At least one point must survive decoding.
		        if(plainSignatureData.size() == 0) throw new SigPadApiException(Error.INVALIDPAR, "This data doesn't include any signature data!");
	
	        	SigData[] signatureData = new SigData[plainSignatureData.size()];
	        	plainSignatureData.toArray(signatureData);
	        	
		    	// Integer division. An active zone of 0 throws ArithmeticException, which is
		    	// wrapped below.
		    	SignDataEncoder encoder = new SignDataEncoder(resolution, sampleInterval, scaleFactor, height, width, 1000 / aktiveZone, pressureLevel);
	    		signData = encoder.encodeEncrypted(signatureData, 0, 1, null);
				xmlResponse.setBiometric(Base64.encodeBase64String(signData));
			} catch (Exception e)
			{
				throw new SigPadApiException(Error.INTERNAL, "Could not convert biometric data: " + e.getMessage(), e);
			}
        }

        if(docHash.length > 0) xmlResponse.setDocHash(DatatypeConverter.printHexBinary(docHash));
        switch(docHashAlgorithm) {
        case 1:
        	xmlResponse.setDocAlgorithm("SHA-1");
        	break;
        case 2:
        	xmlResponse.setDocAlgorithm("SHA-256");
        	break;
        case 3:
        	xmlResponse.setDocAlgorithm("SHA-512");
        	break;
        }
        switch(bioHashAlgorithm) {
        case 1:
        	xmlResponse.setBioAlgorithm("SHA-1");
        	break;
        case 2:
        	xmlResponse.setBioAlgorithm("SHA-256");
        	break;
        case 3:
        	xmlResponse.setBioAlgorithm("SHA-512");
        	break;
        }
        // t counts seconds, and Date expects milliseconds.
        xmlResponse.setTimestamp(new Date(t * 1000));
        xmlResponse.setPadid(String.valueOf(signkeyid));
        switch((int)keygeneratortype) {
        case 0:
        	xmlResponse.setKeyGen("Internal");
        	break;
        case 1:
        	xmlResponse.setKeyGen("External");
        	break;
        case 2:
        	xmlResponse.setKeyGen("Factory");
        	break;
        }
        xmlResponse.setPadVersion(String.valueOf(firmwaremajor) + "." + String.valueOf(firmwareminor));
        if(xmlResponse.getBioAlgorithm() != null) {
        	try {
        		MessageDigest md = MessageDigest.getInstance(xmlResponse.getBioAlgorithm());
        		md.update(biodata);
          		xmlResponse.setBioHash(DatatypeConverter.printHexBinary(md.digest()));
			} catch (NoSuchAlgorithmException e) {
				throw new SigPadApiException(Error.INTERNAL, "Error while calculating biometric hash: " + e.getMessage(), e);
			}
        }
        
		return xmlResponse;
	}
	

    /**
	 * Decrypts signature data using the specified key.
	 * 
	 * @param encXmlResponse encrypted signature data
	 * @param key key for decryption
	 * @return unencrypted signature data
	 * @throws SigPadApiException Decrypting failed
	 */
	public static XmlBiometricData decryptSignatureData(XmlBiometricData encXmlResponse, Key key) throws SigPadApiException {
		// The fields below are copied from the encrypted response onto the decrypted result.
		XmlBiometricData xmlResponse = decryptSignatureData(encXmlResponse.getBiometric(), key);
		
		xmlResponse.setContentLength(encXmlResponse.getContentLength());	
		xmlResponse.setPadmodel(encXmlResponse.getPadmodel());
		xmlResponse.setMacaddress(encXmlResponse.getMacaddress());
		xmlResponse.setMachine(encXmlResponse.getMachine());
		xmlResponse.setHashType(encXmlResponse.getHashType());
		xmlResponse.setRSAScheme(encXmlResponse.getRSAScheme());
		xmlResponse.setRSASignature(encXmlResponse.getRSASignature());
		xmlResponse.setPadSigningCert(encXmlResponse.getPadSigningCert());
		
		return xmlResponse;
	}
	
	/**
	 * Decrypts base64 encoded signature data using the specified key.
	 * 
	 * @param encSigData encrypted signature data in base64
	 * @param key key for decryption
	 * @return unencrypted signature data
	 * @throws SigPadApiException Decrypting failed
	 */
	public static XmlBiometricData decryptSignatureData(String encSigData, Key key) throws SigPadApiException {
		return decryptSignatureData(Base64.decodeBase64(encSigData), key);
	}

    private static byte[] decodePayload(byte[] content, LittleEndianReader reader, short flags)
            throws SigPadApiException {
        if ((flags & 16) == 0) {
            throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "The version of the biometric data is not supported");
        }

        if ((flags & 512) == 0) {
            return Arrays.copyOfRange(content, reader.getPosition(), content.length);
        }
        ByteArrayInputStream inputstream = new ByteArrayInputStream(content, reader.getPosition(), content.length - reader.getPosition());
        InflaterInputStream inflaterInputStream = new InflaterInputStream(inputstream);
        ByteArrayOutputStream outstr = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inflaterInputStream.read(buffer)) > 0) {
                outstr.write(buffer, 0, len);
            }
            return outstr.toByteArray();
        }
        catch (IOException e) {
            throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INTERNAL, new StringBuilder("Error while decompressing: ").append(e.getMessage()).toString(), e);
        }
        finally {
            SigPadUtils.close(outstr, inflaterInputStream);
        }
    }

    private static LittleEndianReader parseHeader(byte[] content) throws SigPadApiException {
        if (content.length < 28) {
            throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "The biometric data is invalid or corrupted!");
        }
        LittleEndianReader reader = new LittleEndianReader(content);
        int magic = reader.readInt();
        reader.readInt();
        if (magic != 11) {
            throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "The version of the biometric data is not supported");
        }
        return reader;
    }

    public static boolean verifySignatureData(XmlBiometricData biometricData, byte[] documentHash)
            throws SigPadApiException {
        try {
            byte[] p12Data = Base64.decodeBase64(biometricData.getPadSigningCert());
            X509Certificate cert = KeyLoader.getX509Certificate(p12Data);
            return verifySignatureData(biometricData, (RSAPublicKey)cert.getPublicKey(), documentHash);
        }
        catch (Exception e) {
            throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "Invalid certificate in XML", e);
        }
    }

    public static boolean verifySignatureData(XmlBiometricData biometricData, RSAPublicKey key, byte[] documentHash)
            throws SigPadApiException {
        HashType hashType = HashType.valueOf(biometricData.getHashType().toUpperCase());
        String hashAlgorithm = null;
        switch (hashType) {
        case HASH1:
            hashAlgorithm = biometricData.getDocAlgorithm();
            break;
        case HASH2:
            hashAlgorithm = biometricData.getBioAlgorithm();
            break;
        case COMBINATION:
            if ((biometricData.getDocAlgorithm() != null) && (biometricData.getBioAlgorithm() != null) &&
                    (!biometricData.getDocAlgorithm().equals(biometricData.getBioAlgorithm())))
                throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "Invalid hash algorithms in XML");
            hashAlgorithm = biometricData.getDocAlgorithm();
        }
        if (hashAlgorithm == null) {
            if (documentHash == null)
                throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "Missing hash algorithms in XML");
            switch (documentHash.length)
            {
            case 20:
                hashAlgorithm = "SHA-1";
                break;
            case 32:
                hashAlgorithm = "SHA-256";
                break;
            case 64:
                hashAlgorithm = "SHA-512";
                break;
            default:
                throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "Missing hash algorithms in XML");
            }

        }

        byte[] signature = Base64.decodeBase64(biometricData.getRSASignature());
        byte[] biometric = Base64.decodeBase64(biometricData.getBiometric());
        RSAScheme scheme = RSAScheme.valueOf(biometricData.getRSAScheme());
        return verifySignatureData(biometric, signature, key, documentHash, hashAlgorithm, hashType, scheme);
    }

    public static boolean verifySignatureData(String biometricBase64, byte[] rsaSignature, RSAPublicKey key, byte[] docHash, String biometricAlgorithm, HashType hashType, RSAScheme scheme)
            throws SigPadApiException {
        return verifySignatureData(Base64.decodeBase64(biometricBase64), rsaSignature, key, docHash, biometricAlgorithm, hashType, scheme);
    }

	public static boolean verifySignatureData(byte[] biometric, byte[] rsaSignature, RSAPublicKey key, byte[] documentHash, String biometricAlgorithm, HashType hashType, RSAScheme scheme)
            throws SigPadApiException {
        LittleEndianReader reader = parseHeader(biometric);

        reader.readShort();
        short flags = reader.readShort();

        reader.setPosition(reader.getPosition() + 16);

        byte[] content = decodePayload(biometric, reader, flags);
        reader = new LittleEndianReader(content);
        int encryptedKeyLength;
        int biometricLength;
        short magic = reader.readShort();
        if (magic == 2) {
            encryptedKeyLength = reader.readShort();
            biometricLength = (int)reader.readIntAsLong();
            int tmpSize = content.length - reader.getPosition() - encryptedKeyLength;
            if (biometricLength != tmpSize)
                throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "The biometric data is corrupt");
        }
        else
        {
            if ((magic != 0) && (magic < 128))
            {
                throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "The version of the embedded biometric data is not supported");
            }
            encryptedKeyLength = magic;
            biometricLength = reader.readShortAsInt();
            int tmpSize = content.length - reader.getPosition() - encryptedKeyLength;
            if (tmpSize <= 65535) {
                if (biometricLength != tmpSize)
                    throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "The biometric data is corrupt");
            }
            else
                biometricLength = tmpSize;
        }
        if (encryptedKeyLength > 0) {
            reader.setPosition(reader.getPosition() + encryptedKeyLength);
        }

        byte[] enveloped = Arrays.copyOfRange(content, reader.getPosition(), biometricLength + reader.getPosition());
        reader = new LittleEndianReader(enveloped);
        long magic2 = reader.readIntAsLong();
        if (magic2 != 132L)
        {
            throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "The version of the embedded biometric data is not supported");
        }

        byte[] biometricData = Arrays.copyOfRange(enveloped, 132, enveloped.length);
        byte[] biometricHash = null;
        if (hashType != HashType.HASH1)
            try {
                MessageDigest digest = MessageDigest.getInstance(biometricAlgorithm);
                digest.update(biometricData);
                biometricHash = digest.digest();
            }
            catch (NoSuchAlgorithmException e) {
                throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INTERNAL, new StringBuilder("Error while calculating biometric hash: ").append(e.getMessage()).toString(), e);
            }
        byte[] hashValue = null;
        switch (hashType) {
        case HASH1:
            hashValue = documentHash;
            break;
        case HASH2:
            hashValue = biometricHash;
            break;
        case COMBINATION:
            hashValue = new byte[documentHash.length + biometricHash.length];
            System.arraycopy(biometricHash, 0, hashValue, 0, biometricHash.length);
            System.arraycopy(documentHash, 0, hashValue, biometricHash.length, documentHash.length);
        }

        return verifySignature(rsaSignature, key, hashValue, biometricAlgorithm, scheme);
    }

    public static boolean verifySignatureData(XmlBiometricData biometricData, RSAPublicKey key)
            throws SigPadApiException {
        String biometricAlgorithm = null;
        byte[] hashValue = null;
        
        switch (HashType.valueOf(biometricData.getHashType().toUpperCase()))
        {
        case HASH1:
            hashValue = DatatypeConverter.parseHexBinary(biometricData.getDocHash());
            biometricAlgorithm = biometricData.getDocAlgorithm();
            break;
        case HASH2:
            hashValue = DatatypeConverter.parseHexBinary(biometricData.getBioHash());
            biometricAlgorithm = biometricData.getBioAlgorithm();
            break;
        case COMBINATION:
        {
            byte[] docHash = DatatypeConverter.parseHexBinary(biometricData.getDocHash());
            byte[] bioHash = DatatypeConverter.parseHexBinary(biometricData.getBioHash());

            hashValue = new byte[docHash.length + bioHash.length];
            System.arraycopy(bioHash, 0, hashValue, 0, bioHash.length);
            System.arraycopy(docHash, 0, hashValue, bioHash.length, docHash.length);
            biometricAlgorithm = biometricData.getDocAlgorithm();

            if (!Objects.equals(biometricData.getDocAlgorithm(), biometricData.getBioAlgorithm()))
            {
                throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "invalid hash algorithm entry in XML");
            }

            break;
        }
        }

        RSAScheme scheme = RSAScheme.valueOf(biometricData.getRSAScheme());

        byte[] signature = Base64.decodeBase64(biometricData.getRSASignature());
        return verifySignature(signature, key, hashValue, biometricAlgorithm, scheme);
    }

    public static XmlBiometricData decryptSignatureData(byte[] content, Key key)
            throws SigPadApiException
    {
        LittleEndianReader reader = parseHeader(content);
        short model = reader.readShort();
        short flags = reader.readShort();
        short resX = reader.readShort();
        short resY = reader.readShort();
        int width = reader.readShortAsInt();
        int height = reader.readShortAsInt();
        short frequency = reader.readShort();

        reader.setPosition(reader.getPosition() + 4);
        short levels = reader.readShort();

        byte[] contentBuffer = decodePayload(content, reader, flags);
        reader = new LittleEndianReader(contentBuffer);

        short magic = reader.readShort();
        int encryptedKeyLength;
        int biometricLength;
        if (magic == 2) {
            encryptedKeyLength = reader.readShort();
            biometricLength = (int)reader.readIntAsLong();
            int tmpSize = contentBuffer.length - reader.getPosition() - encryptedKeyLength;
            if (biometricLength != tmpSize)
                throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "The biometric data is corrupt");
        }
        else
        {
            if ((magic != 0) && (magic < 128))
            {
                throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "The version of the embedded biometric data is not supported");
            }
            encryptedKeyLength = magic;
            biometricLength = reader.readShortAsInt();
            int tmpSize = contentBuffer.length - reader.getPosition() - encryptedKeyLength;
            if (tmpSize <= 65535) {
                if (biometricLength != tmpSize)
                    throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "The biometric data is corrupt");
            }
            else
                biometricLength = tmpSize;
        }
        byte[] key2 = null;
        if (encryptedKeyLength > 0) {
            if (key == null) {
                throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "Key must not be null");
            }
            byte[] encryptedKey = new byte[encryptedKeyLength];
            for (int i = encryptedKeyLength - 1; i >= 0; i--)
                encryptedKey[i] = reader.readByte();
            try
            {
                key2 = encrypt(encryptedKey, key);
            }
            catch (Exception e) {
                throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INTERNAL, new StringBuilder("Error while decrypting biometric data: ").append(e.getMessage()).toString(), e);
            }

            if (key2.length != 32) {
                throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INTERNAL, "Error while decrypting biometric data.");
            }

            // the decrypted key is stored in reverse byte order
            for (int i = 0; i < key2.length / 2; i++) {
                byte tmp = key2[i];
                int j = key2.length - i - 1;
                key2[i] = key2[j];
                key2[j] = tmp;
            }
        }

        byte[] enveloped = Arrays.copyOfRange(contentBuffer, reader.getPosition(), biometricLength + reader.getPosition());
        reader = new LittleEndianReader(enveloped);
        long magic2 = reader.readIntAsLong();
        if (magic2 != 132L)
        {
            throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "The version of the embedded biometric data is not supported");
        }
        byte[] key1 = Arrays.copyOfRange(enveloped, reader.getPosition(), 128 + reader.getPosition());

        int geStart = biometricLength - 4 - key1.length;

        SecretKeySpec keySpec = null;
        if (key2 != null) {
            try {
                keySpec = new SecretKeySpec(key2, "AES/CBC/NoPadding");
                key1 = encrypt(key1, keySpec);
            }
            catch (Exception e) {
                throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INTERNAL, new StringBuilder("Error while decrypting biometric data: ").append(e.getMessage()).toString(), e);
            }
        }
        reader = new LittleEndianReader(key1);
        int tmp2 = reader.readShortAsInt();
        if (tmp2 != 2) {
            throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "The version of the embedded biometric data is not supported");
        }
        long totalTimeFromStart = reader.readLong();
        tmp2 = reader.readShortAsInt();
        if (tmp2 != 1) {
            throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "The version of the embedded biometric data is not supported");
        }

        int vpixels = reader.readShortAsInt();
        int hpixels = reader.readShortAsInt();
        int d_y = reader.readShortAsInt();
        int d_x = reader.readShortAsInt();
        short touchThreshold = reader.readShort();
        short pressureRange = reader.readShort();
        int rawWidth = reader.readShortAsInt();
        int rawHeight = reader.readShortAsInt();
        int rotation = reader.readShortAsInt();
        long matrixAspectRatio = reader.readIntAsLong();
        int v_x = reader.readShortAsInt();
        int v_y = reader.readShortAsInt();
        int pressureLevels = reader.readShortAsInt();

        int crop_left = reader.readShortAsInt();
        int crop_top = reader.readShortAsInt();
        int crop_right = reader.readShortAsInt();
        int crop_bottom = reader.readShortAsInt();

        int radialMode = reader.readShortAsInt();
        int bioAlgId = reader.readShortAsInt();
        int docAlgId = reader.readShortAsInt();

        int docHashLength = reader.readShortAsInt();
        byte[] docHash = new byte[docHashLength];
        for (int i = docHashLength - 1; i >= 0; i--) {
            docHash[i] = reader.readByte();
        }
        byte[] biometricTail = Arrays.copyOfRange(enveloped, enveloped.length - geStart, enveloped.length);

        reader = new LittleEndianReader(biometricTail);
        long devId = reader.readIntAsLong();
        long keyGeneration = reader.readIntAsLong();
        long flags2 = reader.readIntAsLong();
        long firmwareVersionMajor = reader.readIntAsLong();

        long firmwareVersionMinor = reader.readIntAsLong();

        int modelType = BiometricData.mapResolution(model);
        boolean deltaCoding = AbstractSigPadDevice.isDeltaModel(modelType) || AbstractSigPadDevice.isGammaModel(modelType) && ((flags2 & 2048L) == 0L);

        ArrayList<Integer> points = new ArrayList<>();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        while (reader.getPosition() < geStart - 4) {
            int type = reader.readInt();
            points.add(Integer.valueOf(type));
            byte[] ge;
            switch (type) {
            case 1:
                ge = new byte[16];
                break;
            case 2:
                ge = new byte[32];
                break;
            case 3:
            case 4:
                ge = new byte[48];
                break;
            default:
                ge = null;
            }

            if ((ge != null) && (ge.length > 0)) {
                if (reader.getPosition() > geStart - ge.length) break;
                reader.readBytes(ge, 0, ge.length);
                stream.write(ge, 0, ge.length);
            }

        }

        XmlBiometricData result = new XmlBiometricData();
        if (stream.size() > 0) {
            byte[] decrypted;
            try {
                decrypted = encrypt(stream.toByteArray(), keySpec);
            }
            catch (Exception e)
            {
                throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INTERNAL, new StringBuilder("Error while decrypting biometric data: ").append(e.getMessage()).toString(), e);
            }
            if ((decrypted == null) || (decrypted.length <= 0)) {
                throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INTERNAL, "Could not decrypt the data!");
            }
            try
            {
                CoordinateMapper coordMapper = new CoordinateMapper(rotation, vpixels, hpixels, d_y, d_x, rawWidth, rawHeight, touchThreshold, pressureRange, matrixAspectRatio, v_x, v_y, pressureLevels);

                ByteBuffer buffer = ByteBuffer.wrap(decrypted);
                byte[] gaEntryBytes = new byte[12];

                ArrayList data = new ArrayList();

                int lastPointModulo = 0;
                Rectangle rect = new Rectangle(crop_left, crop_top, crop_right - crop_left, crop_bottom - crop_top);

                for (Integer tmp3 : points) {
                    int type = tmp3.intValue();
                    for (int i = 0; i < type; i++) {
                        buffer.get(gaEntryBytes);

                        SigData entry = new SigData();
                        if (coordMapper.decodePoint(gaEntryBytes, entry, radialMode, rect, deltaCoding))
                        {
                            // the time stamp wrapped around: continue from the last time seen
                            if ((lastPointModulo == 0) && (data.size() > 0) && (((SigData)data.get(data.size() - 1)).timestamp > entry.timestamp)) {
                                lastPointModulo = ((SigData)data.get(data.size() - 1)).timestamp;
                            }
                            entry.timestamp += lastPointModulo;
                            data.add(entry);
                        }

                    }

                    switch (type) {
                    case 1:
                        buffer.position(buffer.position() + 4);
                        break;
                    case 2:
                        buffer.position(buffer.position() + 8);
                        break;
                    case 3:
                        buffer.position(buffer.position() + 12);
                    }

                }

                if (data.size() == 0) {
                    throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "This data doesn't include any signature data!");
                }

                SigData[] dataArray = new SigData[data.size()];
                data.toArray(dataArray);

                SignDataEncoder converter = new SignDataEncoder(model, resX, resY, width, height, 1000 / frequency, levels);

                result.setBiometric(Base64.encodeBase64String(converter.encodeEncrypted(dataArray, 0, 1, null)));
            }
            catch (Exception e) {
                throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INTERNAL, new StringBuilder("Could not convert biometric data: ").append(e.getMessage()).toString(), e);
            }
        }

        if (docHash.length > 0) {
            result.setDocHash(DatatypeConverter.printHexBinary(docHash));
        }

        switch (docAlgId)
        {
        case 1:
            result.setDocAlgorithm("SHA-1");
            break;
        case 2:
            result.setDocAlgorithm("SHA-256");
            break;
        case 3:
            result.setDocAlgorithm("SHA-512");
        }

        switch (bioAlgId)
        {
        case 1:
            result.setBioAlgorithm("SHA-1");
            break;
        case 2:
            result.setBioAlgorithm("SHA-256");
            break;
        case 3:
            result.setBioAlgorithm("SHA-512");
        }

        result.setTimestamp(new Date(1000L * totalTimeFromStart));

        result.setPadid(String.valueOf(devId));

        switch ((int)keyGeneration) {
        case 0:
            result.setKeyGen("Internal");
            break;
        case 1:
            result.setKeyGen("External");
            break;
        case 2:
            result.setKeyGen("Factory");
        }

        result.setPadVersion(String.valueOf(firmwareVersionMajor) + "." + String.valueOf(firmwareVersionMinor));

        if (result.getBioAlgorithm() != null) {
            try {
                MessageDigest digest = MessageDigest.getInstance(result.getBioAlgorithm());
                digest.update(biometricTail);
                byte[] bioHash = digest.digest();
                result.setBioHash(DatatypeConverter.printHexBinary(bioHash));
            }
            catch (NoSuchAlgorithmException e) {
                throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INTERNAL, new StringBuilder("Error while calculating biometric hash: ").append(e.getMessage()).toString(), e);
            }
        }

        return result;
    }

	private static boolean verifySignature(byte[] signature,
		RSAPublicKey publicKey,
		byte[] message,
		String hashAlgorithm,
		RSAScheme scheme) throws SigPadApiException
	{
		Digest digest = null;
		Digest mgfDigest = null;
		SignatureVerifier engine = null;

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
		this.eventDispatcher.addListener(listener);
	}

	public synchronized void removeSigPadListener(SigPadListener listener)
	{
		this.eventDispatcher.removeListener(listener);
	}

	public List<SigPadListener> getSigPadListeners()
	{
		return Collections.unmodifiableList(this.eventDispatcher.getListeners());
	}

	final void addSignDataHandler(SignDataHandler handler)
	{
		this.eventDispatcher.addHandler(handler);
		handler.onImagesRemoved(this.driver.isReady());
	}

	final void removeSignDataHandler(SignDataHandler handler)
	{
		this.eventDispatcher.removeHandler(handler);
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

					if (windowIndex == signRects.length) {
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
						Rectangle currentWindow = signRects[activeSignRect];

						boolean strokeValid = this.coordinateMapper.mapPoint(data, sampleRate, currentWindow);
						if (strokeValid) {
							final List<SigData> sigRect = this.signatureData[activeSignRect];
							// ensure that timestamp is corrected if no full signature span
							// was received
							if (this.timeOffsets[activeSignRect] == 0 && !sigRect.isEmpty()) {
								SigData lastData = sigRect.get(sigRect.size() - 1);
								if (lastData.timestamp > data.timestamp) {
									this.timeOffsets[activeSignRect] = lastData.timestamp;
								}
							}

							// correct the timestamp for the current stroke
							data.timestamp += this.timeOffsets[activeSignRect];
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

			this.penDataReceived = true;
			this.lastTimestamp = System.currentTimeMillis();

			if (signData != null) {
				if (this.signatureListener != null) {
					if (this.signatureListener.getSignatureGraphics() != null) {
						this.signatureListener.getSignatureGraphics().onSignData(signData, this.activeSignRect);
						this.signatureListener.repaint();
					}
					this.signatureListener.sign(signData.length);
				}
				this.eventDispatcher.dispatchSignData(this.activeSignRect, signData);
			}
		} catch (SigPadApiException ex) {
			if (this.signatureListener != null) {
				this.signatureListener.handleError(ex);
			}
			this.eventDispatcher.fireErrorOccurred(ex);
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
			int x = this.coordinateMapper.toDisplayX(sigs[i].positionX);
			int y = this.coordinateMapper.toDisplayY(sigs[i].positionY);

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
			return new SigPadRectangle(minX - this.signRects[signatureRectId].x,
				minY - this.signRects[signatureRectId].y,
				maxX - minX,
				maxY - minY,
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
					int storeId = Integer.parseInt(storeNumbers[i]) - this.device.getDisplayMemoryCount();
					if (storeId >= 0 && storeId < this.bufferStates.length &&
						(this.bufferStates[storeId] == SlotState.STORED ||
						this.bufferStates[storeId] == SlotState.PROTECTED)) {
						indicesList.add((PermanentStore) ImageMemory.requestById(this, storeId + this.device.getDisplayMemoryCount(), false));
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
				this.renderBuffer(index, null);
				this.renderBuffer(index, null);
				this.padDriver.setPadImageProtect(index, 1);
				this.bufferStates[index] = SlotState.PROTECTED;

				if (this.storeProtectMask != -1) {
					this.storeProtectMask |= (1 << index);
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

				this.renderBuffer(index, null);
				this.padDriver.setPadImageProtect(index, 1);
				this.bufferStates[index] = SlotState.PROTECTED;

				if (this.storeProtectMask != -1) {
					this.storeProtectMask |= (1 << index);
				}
			}

			int slides = slideShow.getSlides().size();
			SlideShowStartMode startMode = slideShow.getStartMode();
			byte[] configurations = slideShow.toBytes();
			this.padDriver.setPadSlideShow(startMode, -1, slides, configurations);
			return;
		}

		List<PermanentStore> stores = slideShow.getPermanentStores();

		PermanentStore[] storeArray = stores.toArray(new PermanentStore[stores.size()]);

		SlideShowStartMode startMode = SlideShowStartMode.SIGPAD_SLIDE_NONE;

		int displayTime = 0;
		if (storeArray.length > 0) {
			startMode = slideShow.getStartMode();
			displayTime = ((DisplayTimeSetting) slideShow.getSlides().get(0)).getDisplayTime();
		}

		this.configSlideShow(startMode, displayTime, storeArray);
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

    /**
     * Cancels an interruptible signing operation that is in progress.
     */
    public synchronized void cancelSigning() throws SigPadApiException {
        // Only takes effect while signWithPad runs an interruptible signing; otherwise this call
        // is a no-op.
        if (signingHash) {
            int padEncryptRc = padDriver.encryptPadData(25, 0, null, 0, null, 0, null, null);
            if (padEncryptRc != 0) {
                throw new SigPadApiException(padEncryptRc, "padEncrypt");
            }
        }
    }

    /**
     * Calls {@linkplain #setSigningCert(InputStream, String keyStoreType, String, String, String, String)}
     * with a keyStoreType of null, so "PKCS12" or "JKS" is used depending on the presence of the certAlias variable.
     *
     * @param inStream      input stream providing the keystore
     * @param storePassw    password of the keystore
     * @param entryPassw    password of the certificate to load.
     * @param certAlias     name of the certificate to load. If no alias is passed, the first
     *                      entry holding a private key and a certificate will be loaded.
     * @param padPassw      password to be set for the signing certificate and private key inside
     *                      the pad.
     */
    @Deprecated
    public synchronized void setSigningCert(InputStream inStream, String storePassw, String entryPassw, String certAlias,  String padPassw) throws SigPadApiException {
        // A null keystore type selects PKCS12 or JKS depending on whether an alias is given.
        setSigningCert(inStream, null, storePassw, entryPassw, certAlias, padPassw);
    }

    /**
     * Get the signing csr from STPad for certificate request
     *
     * @return certification request as byte[]
     */
    public synchronized byte[] getSigningCsr() throws SigPadApiException {
        return readPadData(true);
    }

    /**
     * Reads the signing certificate or the certificate signing request from the pad.
     *
     * @param csr true to read the certificate signing request, false to read the certificate
     * @return the data read from the pad
     */
    private byte[] readPadData(boolean csr) throws SigPadApiException {
        if (SigPadUtils.isOSLinux()) {
            throw new SigPadApiException(Error.NOTSUPPORTED, "This function is not supported in Linux!");
        }

        if (!isNativeDriver()) {
            throw new SigPadApiException(Error.NOTSUPPORTED, "This function is supported when using SigPadFacade only!");
        }

        if (!device.isRSAEnabled()) {
            throw new SigPadApiException(Error.NOTSUPPORTED, "This function is not supported by the connected device!");
        }

        // Function 18 returns the certificate signing request, 5 the certificate.
        int function = csr ? 18 : 5;
        // Two-call read: a size of 0 asks only for the length, then a buffer of that length is
        // filled. A length of 0 means the pad has nothing to return and is reported as error -28.
        int length = padDriver.encryptPadData(function, 0, null, 0, null, 0, null, Integer.valueOf(0));
        if (length == 0) {
            throw new SigPadApiException(-28, null);
        }
        byte[] data = new byte[length];
        padDriver.encryptPadData(function, 0, null, 0, null, 0, data, Integer.valueOf(data.length));
        return data;
    }

    /**
     * Get the signing certificate that is currently uploaded into the STPad
     *
     * @return certificate
     */
    public synchronized X509Certificate getSigningCert() throws SigPadApiException {
        byte[] data = null;
        try {
            // The certificate is read from the pad once and cached; uploads through setSigningCert
            // overwrite this cache.
            if (certificate == null) {
                data = readPadData(false);
                certificate = KeyLoader.getX509Certificate(data);
            }
        } catch (CertificateException e) {
            try {
                byte[] uncompressed = SigPadUtils.uncompress(data);
                // The compressed copy is cleared before being replaced; the uncompressed one is
                // cleared in finally.
                SigPadUtils.clearArray(data);
                data = uncompressed;
                certificate = KeyLoader.getX509Certificate(data);
            } catch (IOException e2) {
                throw new SigPadApiException(Error.CERTIFICATE, "Could not read certificate: " + e.getMessage(), e);
            } catch (CertificateException e2) {
                throw new SigPadApiException(Error.CERTIFICATE, "Could not read certificate: " + e.getMessage(), e);
            }
        } finally {
            SigPadUtils.clearArray(data);
        }
        return certificate;
    }


    /**
     * Encrypt the certificate and private key data for signing and upload to the pad.
     *
     * @param privateKey  private key (CRT format)
     * @param certificate certificate data in binary form
     * @param padPassw    password for the private key to be uploaded
     * @throws SigPadApiException
     */
    public synchronized void setSigningCert(RSAPrivateCrtKey privateKey, X509Certificate certificate, char[] padPassw) throws SigPadApiException {
        if (SigPadUtils.isOSLinux()) {
            throw new SigPadApiException(Error.NOTSUPPORTED, "This function is not supported in Linux!");
        }

        if (!isNativeDriver()) {
            throw new SigPadApiException(Error.NOTSUPPORTED, "This function is supported when using SigPadFacade only!");
        }

        if (!device.isRSAEnabled()) {
            throw new SigPadApiException(Error.NOTSUPPORTED, "This function is not supported by the connected device!");
        }

        if (privateKey == null || certificate == null) {
            throw new SigPadApiException(Error.CERTIFICATE, "privateKey and " + "certificate must not be null");
        }

        byte[] intermediate = null;
        try {
            // Rejects a certificate that does not hold the public key of the key being uploaded,
            // before anything is sent to the pad.
            if (!certificate.getPublicKey().equals(SecurityUtil.getPublicRSAKey(privateKey))) {
                throw new CertificateException("The certificate does not belong to the private key.");
            }
            intermediate = certificate.getEncoded();
            //encrypt and upload
            this.cachedBlockSize = uploadSigningKey(privateKey, intermediate, padPassw);
            this.certificate = certificate;
        } catch (GeneralSecurityException e) {
            throw new SigPadApiException(Error.CERTIFICATE, e.getMessage(), e);
        } finally {
            SigPadUtils.clearArray(intermediate);
        }
    }

    /**
     * Loads private key and certificate from the given {@link KeyStore} and uploads them
     * to the pad.
     * <p>
     * If the keystoreType is null, "PKCS12" will be used if no alias is passed, else "JKS".
     *
     * @param inStream      input stream providing the keystore
     * @param keystoreType  type of the keystore
     * @param storePassw    password of the keystore
     * @param entryPassw    password of the certificate to load.
     * @param certAlias     name of the certificate to load. If no alias is passed, the first
     *                      entry holding a private key and a certificate will be loaded.
     * @param padPassw      password to be set for the signing certificate and private key inside
     *                      the pad.
     */
    @Deprecated
    public synchronized void setSigningCert(InputStream inStream, String keystoreType, String storePassw, String entryPassw, String certAlias,  String padPassw) throws SigPadApiException {
        if (SigPadUtils.isOSLinux()) {
            throw new SigPadApiException(Error.NOTSUPPORTED, "This function is not supported in Linux!");
        }

        if (!isNativeDriver()) {
            throw new SigPadApiException(Error.NOTSUPPORTED, "This function is supported when using SigPadFacade only!");
        }

        if (!device.isRSAEnabled()) {
            throw new SigPadApiException(Error.NOTSUPPORTED, "This function is not supported by the connected device!");
        }

        char[] storePs = SigPadUtils.getStringChars(storePassw);
        char[] entryPs = SigPadUtils.getStringChars(entryPassw);
        X509Certificate cert = null;
        RSAPrivateCrtKey privateKey = null;
        byte[] certChain = null;

        try {
            //convert values
            if (keystoreType == null) {
                // With no explicit type, PKCS12 is assumed when no alias is given, otherwise JKS.
                keystoreType = (certAlias == null) ? "PKCS12" : "JKS";
            }

            KeyStore ks = KeyStore.getInstance(keystoreType);
            ks.load(inStream, storePs);
            inStream.close();

            if (certAlias == null) {
                Enumeration aliases = ks.aliases();
                String currentAlias;
                while (aliases.hasMoreElements()) {
                    currentAlias = (String) aliases.nextElement();
                    try {
                        // Without an entry password the keystore password is used for the key
                        // entry too.
                        if (entryPs == null) {
                            // A non-RSA key fails this cast; the exception is handled like any
                            // other per-alias error.
                            privateKey = (RSAPrivateCrtKey) ks.getKey(currentAlias, storePs);
                        } else {
                            privateKey = (RSAPrivateCrtKey) ks.getKey(currentAlias, entryPs);
                        }
                        cert = (X509Certificate) ks.getCertificate(currentAlias);
                        // The first alias that has both an RSA private key and a certificate wins.
                        if (privateKey != null && cert != null) {
                            break;
                        }
                    } catch (Exception e) {
                        if (!aliases.hasMoreElements()) {
                            throw e;
                        }
                    }
                }
            } else {
                if (entryPs == null) {
                    privateKey = (RSAPrivateCrtKey) ks.getKey(certAlias, storePs);
                } else {
                    privateKey = (RSAPrivateCrtKey) ks.getKey(certAlias, entryPs);
                }
                cert = (X509Certificate) ks.getCertificate(certAlias);
            }

            if (cert != null) {
                certChain = cert.getEncoded();
            }
        } catch (Exception e) {
            throw new SigPadApiException(Error.CERTIFICATE, e.getMessage(), e);
        } finally {
            // Passwords are cleared whether loading succeeded or not.
            SigPadUtils.clearArray(storePs);
            SigPadUtils.clearArray(entryPs);
        }

        // Also reached when the keystore is empty or no alias had both parts.
        if (privateKey == null || cert == null) {
            throw new SigPadApiException(Error.CERTIFICATE, "Could not find certificate with given alias");
        }

        char[] padPw = SigPadUtils.getStringChars(padPassw);
        try {
            //upload
            this.cachedBlockSize = uploadSigningKey(privateKey, certChain, padPw);
            this.certificate = cert;
        } finally {
            SigPadUtils.clearArray(padPw);
            SigPadUtils.clearArray(certChain);
        }
    }

    /**
     * Set the signing certificate that is used by the pad to sign the signature hash.
     * The certificate is read from the given file.
     *
     * @param cert  path of the certificate file to store in the pad
     * @param padPw password to set in the STPad for the signing key.
     *              Needed again to use the key for signing.
     */
    @Deprecated
    public synchronized void setSigningCert(String cert, String padPw) throws SigPadApiException {
        // The password copy is cleared on every exit, including read errors.
        char[] padPwChars = SigPadUtils.getStringChars(padPw);

        try {
            X509Certificate x509Cert = KeyLoader.getX509Certificate(new File(cert));
            setSigningCert(x509Cert, padPwChars);
        } catch (IOException e) {
            throw new SigPadApiException(Error.FILE, e.getMessage(), e);
        } catch (CertificateException e) {
            throw new SigPadApiException(Error.CERTIFICATE, "Could not read certificate: " + e.getMessage(), e);
        } finally {
            SigPadUtils.clearArray(padPwChars);
        }
    }

    /**
     * Calls {@linkplain #setSigningCert(String, String)} with a password of null.
     * This may only be used if no password has to be set for the signing key.
     *
     * @param cert
     * @throws SigPadApiException
     */
    @Deprecated
    public synchronized void setSigningCert(String cert) throws SigPadApiException {
        setSigningCert(cert, null);
    }

    /**
     * Set the signing certificate that is used by the pad to sign the signature hash.
     *
     * @param cert
     * @param padPassw
     * @throws SigPadApiException
     */
    @Deprecated
    public synchronized void setSigningCert(X509Certificate cert, String padPassw) throws SigPadApiException {
        char[] padPw = SigPadUtils.getStringChars(padPassw);

        try {
            setSigningCert(cert, padPw);
        } finally {
            SigPadUtils.clearArray(padPw);
        }
    }

    /**
     * Calls {@linkplain #setSigningCert(X509Certificate, char[])} with a password of null.
     *
     * @param cert
     * @throws SigPadApiException
     */
    @Deprecated
    public synchronized void setSigningCert(X509Certificate cert) throws SigPadApiException {
        // Cast selects the char[] overload; a null pad password is encoded and sent as is.
        setSigningCert(cert, (char[]) null);
    }

    /**
     * Set the signing certificate that is used by the pad to sign the signature hashes.
     * The public key of the certificate has to match the key that is stored in the pad.<br>
     * <br>
     * The passed password is set to encrypt the signing key in the pad. You can use the same
     * password to accomplish hash signatures.
     *
     * @param cert     certificate to store in the pad
     * @param padPassw password to set in the STPad for the signing key.
     *                 Needed again to use the key for signing.
     */
    public void setSigningCert(X509Certificate cert, char[] padPassw) throws SigPadApiException {
        if (SigPadUtils.isOSLinux()) {
            throw new SigPadApiException(Error.NOTSUPPORTED, "This function is not supported in Linux!");
        }

        if (!isNativeDriver()) {
            throw new SigPadApiException(Error.NOTSUPPORTED, "This function is supported when using SigPadFacade only!");
        }

        if (!device.isRSAEnabled()) {
            throw new SigPadApiException(Error.NOTSUPPORTED, "This function is not supported by the connected device!");
        }

        // The certificate must belong to the key already in the pad; only the certificate is
        // uploaded here, no private key.
        if (!matchesPadKey((RSAPublicKey) cert.getPublicKey())) {
            throw new SigPadApiException(Error.PUBLICKEY, "The public key of the certificate that was passed " +
                    "doesn't match the key that is stored in the pad.");
        }

        byte[] encodedCert = null;

        try {
            encodedCert = cert.getEncoded();
            byte[] encodedPw = null;
            byte[] certData = null;
            try {
                encodedPw = PadDataEncoder.encodePassword(padPassw);
                certData = encodedCert.clone();
                // The certificate is sent uncompressed first. On RsaStoreException it is sent once
                // more, compressed, with a freshly encoded password.
                padDriver.encryptPadData(21, 0, null, 0, encodedPw, 0, certData, Integer.valueOf(certData.length));
            } catch (RsaStoreException e) {
                // retry with the certificate compressed
                try {
                    SigPadUtils.clearArray(certData);
                    // Compressed from the untouched encoded form, because certData was cleared
                    // just before.
                    certData = SigPadUtils.compress(encodedCert);
                    encodedPw = PadDataEncoder.encodePassword(padPassw);
                    padDriver.encryptPadData(21, 0, null, 0, encodedPw, 0, certData, Integer.valueOf(certData.length));
                } catch (IOException e2) {
                    throw new SigPadApiException(Error.INTERNAL, "error compressing the certificate", e2);
                }
            } finally {
                SigPadUtils.clearArray(encodedPw);
                SigPadUtils.clearArray(certData);
            }
            this.certificate = cert;
        } catch (CertificateEncodingException e) {
            throw new SigPadApiException(Error.CERTIFICATE, e.getMessage(), e);
        } finally {
            SigPadUtils.clearArray(encodedCert);
        }
    }

    /**
     * check if the key in the pad matches the key in key
     */
    private boolean matchesPadKey(RSAPublicKey key) throws SigPadApiException {
        byte[] modulus = null;
        byte[] reversedModulus = null;
        byte[] encryptedModulus = null;
        byte[] exponent = null;
        byte[] reversedExponent = null;
        byte[] sampleData = null;
        try {
            BigInteger bigModulus = key.getModulus();
            // Key length in bytes from the modulus bit length, e.g. a 2048-bit modulus gives 256;
            // any other length than the pad's encryption block size counts as no match, before the
            // pad is queried.
            int modulusLength = bigModulus.bitLength() / 8;
            if (modulusLength != getEncryptionBlockSize()) {
                return false;
            }

            modulus = bigModulus.toByteArray();
            reversedModulus = new byte[modulusLength];
            // toByteArray is big-endian and may carry a leading sign byte (a 2048-bit modulus with
            // its top bit set yields 257 bytes); copying from the end takes only the low
            // modulusLength bytes and reverses them, so index 0 holds the least significant byte.
            for (int i = 0; i < modulusLength; i++) {
                reversedModulus[i] = modulus[modulus.length - 1 - i];
            }

            BigInteger bigExponent = key.getPublicExponent();
            exponent = bigExponent.toByteArray();
            // Exponent is reversed the same way, e.g. 65537 gives {0x01, 0x00, 0x01} either way
            // round.
            reversedExponent = SigPadUtils.reverseArray(exponent);

            sampleData = new byte[4];
            encryptedModulus = new byte[modulusLength];

            int padEncryptRc = padDriver.encryptPadData(4, 0,
                    sampleData, sampleData.length,
                    encryptedModulus, encryptedModulus.length, null, null);
            if (padEncryptRc != 0) {
                throw new SigPadApiException(padEncryptRc, "padEncrypt");
            }

            // Only min(exponent length, 4) bytes are compared, so extra bytes the pad writes to
            // sampleData are not checked.
            for (int i = 0; i < reversedExponent.length && i < sampleData.length; i++) {
                if (reversedExponent[i] != sampleData[i]) {
                    return false;
                }
            }

            // The pad returns its modulus in the same reversed byte order, so a plain array
            // comparison suffices.
            return Arrays.equals(encryptedModulus, reversedModulus);
        } finally {
            SigPadUtils.clearArray(modulus);
            SigPadUtils.clearArray(reversedModulus);
            SigPadUtils.clearArray(encryptedModulus);
            SigPadUtils.clearArray(exponent);
            SigPadUtils.clearArray(reversedExponent);
            SigPadUtils.clearArray(sampleData);
        }
    }

    /**
     * Encrypt the certificate and private key data for signing and upload to the pad.
     *
     * @param privateKey  private key (CRT format)
     * @param certificate certificate data in binary form
     * @param padPassw    password for the private key to be uploaded
     * @return the value returned when writing the private key
     * @throws SigPadApiException
     */
    private int uploadSigningKey(RSAPrivateCrtKey privateKey, byte[] certificate, char[] padPassw) throws SigPadApiException {
        ByteArrayOutputStream bais = null;
        byte[] privateKeyData = null;
        byte[] encryptedPw = null;
        byte[] encryptedCert = null;
        try {
            //encrypt and upload
            bais = new ByteArrayOutputStream();
            // Encodes the private key into the stream and returns the pad block size, which the
            // caller caches.
            int blockSize = PadDataEncoder.writeRsaKey(privateKey, bais);
            privateKeyData = bais.toByteArray();
            encryptedPw = PadDataEncoder.encodePassword(padPassw);
            encryptedCert = certificate.clone();

            padDriver.encryptPadData(15, 0, privateKeyData, 0, encryptedPw, 0,
                    encryptedCert, Integer.valueOf(encryptedCert.length));

            return blockSize;
        } catch (RsaStoreException e) {
            // retry with the certificate compressed
            try {
                SigPadUtils.clearArray(encryptedCert);
                encryptedCert = SigPadUtils.compress(certificate);
                bais = new ByteArrayOutputStream();
                int blockSize = PadDataEncoder.writeRsaKey(privateKey, bais);
                privateKeyData = bais.toByteArray();
                encryptedPw = PadDataEncoder.encodePassword(padPassw);

                padDriver.encryptPadData(15, 0, privateKeyData, 0, encryptedPw, 0,
                        encryptedCert, Integer.valueOf(encryptedCert.length));

                return blockSize;
            } catch (IOException e2) {
                throw new SigPadApiException(Error.INTERNAL, "error compressing the certificate", e2);
            }
        } finally {
            SigPadUtils.clearArray(encryptedPw);
            SigPadUtils.clearArray(privateKeyData);
            SigPadUtils.clearArray(encryptedCert);
        }
    }

    /**
     * Create signature hash for document referenced by hash with the signing certificate
     * stored in the STPad (see setSigningCert) and scheme.
     *
     * @param type  Type of the hash
     * @param scheme Pad RSA Signature Scheme
     * @return The created signature hash
     */
    public synchronized byte[] signHash(HashType type, RSAScheme scheme) throws SigPadApiException {
        return signWithPad(null, type, scheme, 0, false, false);
    }

    /**
     * Create signature hash for document referenced by hash with the signing certificate
     * stored in the STPad (see setSigningCert) and scheme and Calendar Seconds Offset
     *
     * @param type  Type of the hash
     * @param scheme Pad RSA Signature Scheme
     * @param calenderSeconds  Calendar Seconds Offset
     * @return The created signature hash
     */
    public synchronized byte[] signHash(HashType type, RSAScheme scheme, int calenderSeconds) throws SigPadApiException {
        return signWithPad(null, type, scheme, calenderSeconds, false, false);
    }

    /**
     * Create signature hash for document referenced by hash with the signing certificate
     * stored in the STPad (see setSigningCert) and scheme
     *
     * @param type  Type of the hash
     * @param scheme Pad RSA Signature Scheme
     * @param interruptRegField if true the signing may be cancelled with cancelSigning,
     *                          if the connected device supports it
     * @return The created signature hash
     */
    public synchronized byte[] signHash(HashType type, RSAScheme scheme, boolean interruptRegField) throws SigPadApiException {
        return signWithPad(null, type, scheme, 0, interruptRegField, false);
    }

    public synchronized byte[] signHash(HashType type, RSAScheme scheme, int calenderSeconds, boolean interruptRegField) throws SigPadApiException {
        return signWithPad(null, type, scheme, calenderSeconds, interruptRegField, false);
    }

    /**
     * Create signature hash for document referenced by hash with the signing certificate
     * stored in the STPad (see setSigningCert) and scheme
     *
     * @param hash Hash to be signed
     * @param scheme Pad RSA Signature Scheme
     * @return The created signature hash
     */
    public synchronized byte[] signHash(byte[] hash, RSAScheme scheme) throws SigPadApiException {
        // No type is needed because the hash itself is signed.
        return signWithPad(hash, null, scheme, 0, false, false);
    }

    public synchronized byte[] signHash(byte[] hash, RSAScheme scheme, boolean interruptRegField) throws SigPadApiException {
        return signWithPad(hash, HashType.HASH1, scheme, 0, interruptRegField, false);
    }

    /**
     * Create signature hash for document referenced by hash with the signing certificate
     * stored in the STPad (see setSigningCert) and the PKCS1 scheme
     *
     * @param hash Hash to be signed
     * @return CMS signature of the signed hash
     */
    public byte[] signHash(byte[] hash) throws SigPadApiException {
        return signHash(hash, false);
    }

    public byte[] signHash(byte[] hash, boolean interruptRegField) throws SigPadApiException {
        // Always PKCS1 and always wrapped as CMS using the certificate stored in the pad.
        return signWithPad(hash, null, RSAScheme.PKCS1, 0, interruptRegField, true);
    }

    /**
     * Create a signature hash (or signature over the passed hash with the given schema)
     * for the passed type
     */
    private byte[] signWithPad(byte[] hash, HashType type, RSAScheme scheme, int calenderSeconds, boolean interruptRegField, boolean createCMS) throws SigPadApiException {
        if (SigPadUtils.isOSLinux()) {
            throw new SigPadApiException(Error.NOTSUPPORTED, "This function is not supported in Linux!");
        }

        if (!isNativeDriver()) {
            throw new SigPadApiException(Error.NOTSUPPORTED, "This function is supported when using SigPadFacade only!");
        }

        if (!device.isHashSigningAvailable()) {
            throw new SigPadApiException(Error.NOTSUPPORTED, "This function is not supported by the connected device!");
        }

        // Hash signing is refused while a session is started or active.
        if (state == ConnectionState.SESSION_STARTED || state == ConnectionState.SESSION_ACTIVE) {
            // not possible while a session is active
            throw new SigPadApiException(Error.SESSIONSTARTED, null);
        }

        int sub;
        // A null scheme throws NullPointerException from the switch rather than INVALIDPAR.
        switch (scheme) {
            case PKCS1:
                sub = 2;
                break;
            case PSS:
                sub = 1;
                break;
            case NoOID:
                sub = 3;
                break;
            default:
                throw new SigPadApiException(Error.INVALIDPAR, "scheme is invalid!");
        }

        int mainFunction;
        byte[] hashBuffer = null;

        if (hash != null) {
            mainFunction = 11;
            // The pad takes the hash in reversed byte order; the result is reversed back for
            // non-CMS output.
            hashBuffer = SigPadUtils.reverseArray(hash);
        } else {
            // Type is only read when no hash is passed, so signHash(byte[], RSAScheme, boolean)
            // passing HASH1 has the same effect as null. A null type here throws
            // NullPointerException from the switch.
            switch (type) {
                case COMBINATION:
                    // A stored error from earlier processing is rethrown for COMBINATION and
                    // HASH2, but not for HASH1.
                    if (lastError != null) {
                        throw lastError;
                    }
                    mainFunction = 8;
                    break;
                case HASH2:
                    if (lastError != null) {
                        throw lastError;
                    }
                    mainFunction = 9;
                    break;
                case HASH1:
                    mainFunction = 10;
                    break;
                default:
                    throw new SigPadApiException(Error.INVALIDPAR, "type is invalid!");
            }
        }

        byte[] signedHash = null;
        byte[] certChain = null;

        try {
            // Output buffer is one encryption block, e.g. 256 bytes for a 2048-bit key.
            byte[] hashData = new byte[getEncryptionBlockSize()];

            if (interruptRegField && device.isSignInterruptible()) {
                // Adds 0xFF00 to the scheme code, e.g. PKCS1 2 becomes 65282; applied only when
                // the caller asks for it and the device reports interruptible signing.
                sub += 65280;
                // While this is true, cancelSigning forwards a cancel to the pad; otherwise it
                // does nothing. The finally block always resets it.
                signingHash = true;
            }

            if (hashBuffer == null) {
                padDriver.encryptPadData(mainFunction, sub, null, calenderSeconds, hashData, hashData.length, null, null);
            } else {
                padDriver.encryptPadData(mainFunction, sub, hashBuffer, hashBuffer.length, hashData, hashData.length, null, null);
            }

            if (createCMS) {
                // Only reached via signHash(byte[], boolean), so hash is non-null here and the
                // algorithm is derived from it.
                int hashAlgorithm = SecurityUtil.getHashAlgorithm(hash);
                certChain = getSigningCert().getEncoded();
                // First call with a size of 0 returns the needed length; the second call fills a
                // buffer of exactly that size.
                int bufferLength = padDriver.encryptPadData(24, hashAlgorithm,
                        certChain, certChain.length, hashData, hashData.length, null, Integer.valueOf(0));
                byte[] useBuffer = new byte[bufferLength];
                padDriver.encryptPadData(24, hashAlgorithm,
                        certChain, certChain.length, hashData, hashData.length, useBuffer, Integer.valueOf(useBuffer.length));

                signedHash = useBuffer;
            } else {
                signedHash = SigPadUtils.reverseArray(hashData);
            }
        } catch (CertificateEncodingException e) {
            throw new SigPadApiException(Error.CERTIFICATE, "Signing certificate could not be encoded.", e);
        } finally {
            signingHash = false;

            SigPadUtils.clearArray(certChain);
        }

        return signedHash;
    }

    /**
     * Set the encryption key that the pad will use to encrypt
     * each button state message and each signed document.
     *
     * @param enc       encryption certificate to store in the pad.
     * @param certAlias Alias name of the encryption certificate
     * @param padPassw  password to set in the STPad for the new encryption
     *                  key. Needed again to en/decrypt data with the key.
     */
    @Deprecated
    public synchronized void setEncryptionCert(String enc, String certAlias, String padPassw) throws SigPadApiException {
        setEncryptionCert(enc, null, certAlias, padPassw, null);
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
			int result = driver.rsaEncrypt(device.getDriver(), 22, 0, data, 0, password, 0, idData, idLen);
			if (result == -20) {
				// -- Retry to store the key after an erase
				try {
					eraseEncryptionCert((char[]) null);
					password = PadDataEncoder.encodePassword(certificatePassword);
					result = driver.rsaEncrypt(device.getDriver(), 22, 0, data, 0, password, 0, idData, idLen);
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
		if (pageId == padDriver.getActiveDisplayId() || offlineMode) {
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
			// Newer models clear all slots in one call with -1. storeProtectMask starts at -1, so the
			// first call always sends it, and later calls skip it while it stays 0.
			if (this.storeProtectMask != 0) {
				padDriver.setPadImageProtect(-1, 0);
				this.storeProtectMask = 0;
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
		if (this.scrollTask != null) {
			// The reference is dropped after cancelling, so later checks see no pending task.
			this.scrollTask.cancel();
			this.scrollTask = null;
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
