package de.melrobex.STPad.api;

import de.melrobex.STPad.AbstractSigPadDevice;
import de.melrobex.STPad.ButtonEvent;
import de.melrobex.STPad.PadEventListener;
import de.melrobex.STPad.PadManager;
import de.melrobex.STPad.STPadDriver;
import de.melrobex.STPad.ScrollEvent;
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

/**
 * Adds pad connection, display memory, overlay, hotspot, sign rect and timer handling on top of
 * SignDataConverter. Most setters skip the driver call while the closed flag is set but still
 * update local state and mirror listeners.
 */
public class SigPadApi extends SignDataConverter {

    /**
     * Forwards pad driver callbacks to the enclosing SigPadApi. A new handler is created on each
     * open, in openPad.
     */
    final class PadEventHandler implements PadEventListener {

        private SigPadApi owner;

        private PadEventHandler() {
            this.owner = SigPadApi.this;
        }

        @Override
        public final void onReset() {
            this.owner.handlePadReset();
        }

        @Override
        public final void onButton(ButtonEvent buttonEvent) {
            // Button ids with no registered hotspot are ignored. A SigPadApiException from hotspot
            // processing is caught here, so it never reaches the driver's callback.
            try {
                Hotspot hotspot;
                if ((hotspot = owner.eventMapper.getHotspot(buttonEvent.id)) != null) {
                    this.owner.processHotspot(hotspot, buttonEvent.status);
                }
            } catch (SigPadApiException ex) {
                // errors while processing a button event are not propagated
                new StringBuilder("error processing event ").append(buttonEvent);
            }
        }

        @Override
        public final void onCapture(ScrollEvent scrollEvent) {
            Point scrollPosition = this.owner.getScrollPosition();

            // Only a real change of position is passed on. The listener gets the new x/y followed
            // by the previous x/y.
            if (scrollEvent.x != scrollPosition.x || scrollEvent.y != scrollPosition.y) {
                this.owner.getConnection().updateScrollPosition(scrollEvent.x, scrollEvent.y);
                this.owner.mirrorDisplay.fireScrollPositionChanged(scrollEvent.x, scrollEvent.y, scrollPosition.x, scrollPosition.y);
            }
        }

        @Override
        public final void onClose() {
            this.owner.handlePadClosed();
        }

    }

    private Timer timer2;
    private boolean dirty = false;
    private long lastTimestamp = 0L;
    private long timerIdleMillis = 0L;
    private long lastEventTime = 0L;
    private static String cachedKeyStoreType;
    private final PadController padDriver;
    @Deprecated
    private final PadDisplay driver;
    private boolean closing2 = false;
    private final AbstractSigPadDevice device;
    private List<SigData>[] signatureData = null;
    private int[] bufferIds = null;
    private boolean autoRefresh = true;
    private int state = ConnectionState.STATE_REGISTERED_LISTENERS;
    private boolean mirrorEnabled = true;
    private boolean displayReady = true;
    private boolean closed = false;
    private boolean initialized = false;
    private Font font = null;
    private Color foreground = null;
    private boolean busy = false;
    private HotspotListener hotspotListener = null;
    private DisconnectListener disconnectListener = null;
    private SignatureListener signatureListener = null;
    private List<SignatureWindowListener> signatureWindowListeners = null;
    private TimerListener timerListener = null;
    private final EventDispatcher mirrorDisplay;
    private int cachedBlockSize = 0;
    private X509Certificate certificate = null;
    private int cachedKeySize = 0;
    private String cachedKeyAlias = null;
    private byte[] cachedCertBytes = null;
    private int hashAlgorithm = 0;
    private AesBioData[] cachedKeyBlocks = null;
    private SigPadApiException lastError = null;
    private boolean closing = false;
    private HotspotRegistry eventMapper;
    private int activeBuffer = -1;
    private int activeCount;
    private ScrollAnimationTask eventHandler = null;
    private Timer timer = null;
    private CoordinateMapper displayInfo = null;
    private int activeIndex = -1;
    private Rectangle[] dirtyRegions = null;
    private int activeSignRect = -1;
    private Rectangle bounds = null;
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
        int paddedWidth = this.device.getPaddedWidth();
        this.eventMapper = new HotspotRegistry(this.padDriver);

        this.bufferStates = new int[indexCount];
        this.bufferStores = new ImageStructCollection[indexCount];
        this.bufferHashes = new byte[indexCount][];
        // displayBuffers is sized by the padded width, while the other per-slot arrays are sized
        // by the index count.
        this.displayBuffers = new ImageStructCollection[paddedWidth];

        this.mirrorDisplay = new EventDispatcher(this, this.device.hasExtendedPressure());
        // This default font is replaced in openPad by a size that depends on the model.
        this.font = new Font("Arial", 0, 20);
        this.foreground = Color.BLACK;
        this.busy = false;
        this.activeCount = 100;
        this.backgroundColor = Color.WHITE;
    }

    private int getActiveMemory() {
        // Once closed and with no open driver, this answers 0 without asking the driver.
        // getBackgroundMemory answers 1 in the same case.
        return this.closed && !this.padDriver.isOpen() ? 0 : this.padDriver.getDisplayState();
    }

    private int getBackgroundMemory() {
        return this.closed && !this.padDriver.isOpen() ? 1 : this.padDriver.getInactiveFlag();
    }

    private boolean isNativeDriver() {
        return this.device.getTransport().equals(DriverType.STPAD_NATIVE);
    }

    final PadController getConnection() {
        return this.padDriver;
    }

    final int getMemoryFlag(int n) {
        return this.bufferStates[n];
    }

    final void setMemoryFlag(int n, int n2) {
        this.bufferStates[n] = n2;
    }

    final int getSelectedMemory() {
        return this.activeBuffer;
    }

    final void setSelectedMemory(int activeBuffer) {
        this.activeBuffer = activeBuffer;
    }

    final boolean isOpen() {
        return this.initialized;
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
    public synchronized void openDevice(DisconnectListener disconnectListener, SignatureListener signatureListener, boolean bl) throws SigPadApiException {
        if (this.device.isModelPenDisplay()) {
            throw new SigPadApiException(Error.NOTSUPPORTED, "This function is not supported when using PenDisplayFacade!");
        }
        this.disconnectListener = disconnectListener;
        this.signatureListener = signatureListener;
        // All shown callers pass false, so openPad always opens the driver and never takes the
        // already-initialized check.
        this.openPad(false, bl, null);
    }

    public synchronized void openDevice(DisconnectListener disconnectListener) throws SigPadApiException {
        this.openDevice(disconnectListener, true);
    }

    public synchronized void openDevice(DisconnectListener disconnectListener, boolean bl) throws SigPadApiException {
        if (this.device.isModelPenDisplay()) {
            throw new SigPadApiException(Error.NOTSUPPORTED, "This function is not supported when using PenDisplayFacade!");
        }
        this.disconnectListener = disconnectListener;
        this.openPad(false, bl, null);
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
            if (this.initialized) {
                throw new SigPadApiException(-6, null);
            }
        } else {
            this.padDriver.openPad(parentComponent, new PadEventHandler());
            if (this.padDriver.isBufferedDisplay()) {
                // A buffered display is reset right after opening, before any buffer state is
                // rebuilt.
                this.padDriver.resetPad(15);
            }
        }
        this.initialized = true;
        this.state = ConnectionState.STATE_REGISTERED_LISTENERS;
        this.cachedKeyBlocks = null;

        int mirrorMonitor = 0;
        int n = this.device.getDriver().x();
        this.displayInfo = new CoordinateMapper(mirrorMonitor, n, this.device.getDriver().y(), this.device.getDisplayWidth(), this.device.getDisplayHeight(), this.device.getActiveWidth(), this.device.getActiveHeight(), this.device.getActiveLeft(), this.device.getActiveTop(), this.device.getHorizontalOffset(),
                this.device.getDeviceCapacity(), this.device.getPressureLevels());
        int occupied;
        // Slots below the occupied count are reserved and the rest are marked free. For example, a
        // padded height of 2 with an index count of 5 gives OCCUPIED, OCCUPIED, FREE, FREE, FREE.
        // On the Alpha model every slot is free.
        occupied = (this.device.isModelAlpha() ? 0 : this.device.getPaddedHeight());

        for (mirrorMonitor = 0; mirrorMonitor < this.device.getIndexCount(); ++mirrorMonitor) {
            if (mirrorMonitor < occupied) {
                this.bufferStates[mirrorMonitor] = SlotState.OCCUPIED_BUFFER;
                continue;
            }
            this.bufferStates[mirrorMonitor] = SlotState.FREE_SLOT;
        }
        this.activeBuffer = -1;
        int imageType = this.device.getMonoImageType();

        for (n = 0; n < this.bufferStores.length; ++n) {
            this.bufferStores[n] = new ImageStructCollection(imageType);
        }

        for (n = 0; n < this.bufferHashes.length; ++n) {
            this.bufferHashes[n] = null;
        }

        for (n = 0; n < this.displayBuffers.length; ++n) {
            this.displayBuffers[n] = new ImageStructCollection(imageType);
        }

        // The font is 20 on Sigma and 40 on all other models.
        n = (this.device.isModelSigma() ? 20 : 40);
        this.font = new Font("Arial", 0, n);
        if (!this.closed) {
            this.resetDisplay(loadAndActivate, true, true);
        }
        // Setting activeIndex to -1 forces getSampleRate to ask the device again instead of
        // returning a stale cached rate.
        this.activeIndex = -1;
        if (!controlState) {
            this.getSampleRate();
        }
        this.cachedBlockSize = 0;
        this.certificate = null;
        this.cachedKeySize = 0;
        this.cachedKeyAlias = null;
        // Cached key and certificate data, and the background color, never survive a reopen.
        this.backgroundColor = Color.WHITE;
    }

    public synchronized void closeDevice() throws SigPadApiException {
        SigPadApi sigPadApi;
        if (!this.initialized) {
            return;
        }
        int n;
        // Pending work is stopped before the pad is torn down, so no task runs against a closing
        // connection. Each cleanup step below ignores its own failure so the later steps still
        // run.
        this.cancelPendingTask();
        if (this.executor != null) {
            sigPadApi = this;
            sigPadApi.executor.shutdownNow();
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
        this.displayInfo = null;
        this.activeIndex = -1;
        try {
            this.setLED(SigPadLed.LED_YELLOW);
        } catch (SigPadApiException sigPadApiException) {
        }
        sigPadApi = this;
        if (this.closed) {
            n = 0;
        } else {
            n = sigPadApi.driver.getStatus(sigPadApi.device.getDriver());
        }
        // Status 0 and -5 both clear the local buffers and caches. Any nonzero status, -5
        // included, is still thrown, and in that case the listeners, the hotspot registry and
        // closePad are left as they were. Any other status also leaves initialized set.
        if (n == 0 || n == -5) {
            ImageStructCollection[] imageStructCollectionArray;
            this.initialized = false;
            this.cachedKeyBlocks = null;
            this.displayInfo = null;
            this.activeBuffer = -1;
            Arrays.fill(this.bufferHashes, null);

            int n2 = (imageStructCollectionArray = this.displayBuffers).length;
            for (int i = 0; i < n2; ++i) {
                imageStructCollectionArray[i].clearAll();
            }

            n2 = (imageStructCollectionArray = this.bufferStores).length;
            for (int i = 0; i < n2; ++i) {
                imageStructCollectionArray[i].clearAll();
            }

            this.activeIndex = -1;
            this.certificate = null;
            this.cachedKeyAlias = null;
        }
        if (n != 0) {
            throw new SigPadApiException(n, "closePad");
        }
        this.mirrorDisplay.clear();
        // The hotspot registry is replaced rather than cleared, so the next open starts with no
        // hotspots. The new registry inherits the suspended state from the closed flag.
        this.eventMapper = new HotspotRegistry(this.padDriver);
        this.eventMapper.setSuspended(this.closed);
        this.padDriver.closePad();
    }

    public Point getScrollPosition() {
        return this.padDriver.getDisplayPosition(this.getActiveMemory());
    }

    public Point getScrollPosition(ImageMemory imageMemory) {
        int n = this.resolveMemoryId(imageMemory);
        return this.padDriver.getDisplayPosition(n);
    }

    public void setScrollPosition(int n, int n2) throws SigPadApiException {
        this.randomChunkSize(n, n2, this.getActiveMemory());
    }

    public void setScrollPosition(int n, int n2, ImageMemory imageMemory) throws SigPadApiException {
        this.randomChunkSize(n, n2, this.resolveMemoryId(imageMemory));
    }

    /**
     * @deprecated
     */
    @Deprecated
    public void setScrollPosition(Point point) throws SigPadApiException {
        this.randomChunkSize(point.x, point.y, this.getActiveMemory());
    }

    /**
     * Coordinates are clamped to 0..max scroll. For example, with a max X of 300, x = -5 becomes 0
     * and x = 450 becomes 300. Nothing happens if the clamped position equals the current one.
     */
    private void randomChunkSize(int x, int y, int spn) throws SigPadApiException {
        SigPadApi sigPadApi;
        Point point = this.padDriver.getDisplayPosition(spn);

        x = Math.max(0, x);
        sigPadApi = this;
        int n3 = Math.min(x, sigPadApi.device.getDriver().getMaxScrollX());

        y = Math.max(0, y);
        sigPadApi = this;
        int n4 = Math.min(y, sigPadApi.device.getDriver().getMaxScrollY());

        if (n3 != point.getX() || n4 != point.getY()) {
            if (!this.closed) {
                this.padDriver.setDisplayPosition(n3, n4, spn);
            }
            // Listeners are told about the change even when the driver call was skipped. This only
            // happens when the memory being changed is the one on screen.
            if (spn == this.getActiveMemory()) {
                this.mirrorDisplay.fireScrollPositionChanged(n3, n4, point.x, point.y);
            }
        }
    }

    public void setScrollArea(Rectangle rectangle) throws SigPadApiException {
        SigPadApi sigPadApi = this;
        if (!sigPadApi.device.getDriver().isValidScrollArea(rectangle)) {
            throw new SigPadApiException(-3, "setScrollArea");
        }
        if (this.padDriver.isBufferedDisplay()) {
            this.padDriver.updateDisplayRegion(rectangle);
        }
        this.bounds = rectangle;
    }

    public Rectangle getScrollArea() {
        if (this.bounds == null) {
            SigPadApi sigPadApi = this;
            return sigPadApi.device.getDriver().getDefaultScrollArea();
        }
        // A copy is returned, so callers cannot change the stored area.
        return new Rectangle(this.bounds);
    }

    public int getScrollSpeed() {
        return this.activeCount;
    }

    public void setScrollSpeed(int n) {
        // The speed is clamped to 1..1000. For example, 0 becomes 1 and 5000 becomes 1000.
        this.activeCount = Math.min(Math.max(1, n), 1000);
    }

    public void setPenScrollEnabled(boolean controlState) throws SigPadApiException {
        if (!this.padDriver.isBufferedDisplay()) {
            throw new SigPadApiException(Error.NOTSUPPORTED, "this feature is not supported by the device and/or the driver");
        }
        // Pen scrolling needs a scroll area, so the driver default is applied first if none was
        // set.
        if (controlState && this.bounds == null) {
            SigPadApi sigPadApi = this;
            this.setScrollArea(sigPadApi.device.getDriver().getDefaultScrollArea());
        }
        this.padDriver.setPenEnabled(controlState);
    }

    public boolean isPenScrollEnabled() throws SigPadApiException {
        return this.padDriver.isPadReady();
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
            rectangle2 = this.device.clipToDisplay(rectangle);
        }
        if (rectangle2 != null && !rectangle2.isEmpty()) {
            SigPadApi sigPadApi;
            Hotspot hotspot;
            if (rectangle2.equals(this.padDriver.getDisplayRegion(memory))) {
                return;
            }
            sigPadApi = this;
            Iterator<Hotspot> iterator = sigPadApi.eventMapper.getHotspots().iterator();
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
            if (!this.closed) {
                this.padDriver.setPadDisplayRegion(rectangle2, memory);
            }
            if (this.isMirrorControlDisplay() && memory == this.getActiveMemory()) {
                this.mirrorDisplay.fireOverlayAreaChanged(rectangle2);
            }
        } else {
            this.clearOverlay2(memory);
        }
    }

    /**
     * Does nothing when the memory has no overlay. For the memory on screen, tracking hotspots
     * first receive status 4 before the overlay is removed.
     */
    private void clearOverlay2(int memory) throws SigPadApiException {
        if (this.padDriver.getDisplayRegion(memory) != null) {
            SigPadApi sigPadApi;
            if (memory == this.getActiveMemory()) {
                sigPadApi = this;
                Iterator<Hotspot> iterator = sigPadApi.eventMapper.getEnabledTrackingHotspots().iterator();
                while (iterator.hasNext()) {
                    sigPadApi = this;
                    sigPadApi.processHotspot(iterator.next(), 4);
                }
            }
            if (!this.closed) {
                this.padDriver.setPadDisplayRegion(null, memory);
            }
            if (this.isMirrorControlDisplay() && memory == this.getActiveMemory()) {
                this.mirrorDisplay.fireOverlayAreaChanged((Rectangle) null);
            }
        }
    }

    private void updateLed(SigPadLed sigPadLed) throws SigPadApiException {
        if (this.autoRefresh) {
            this.setLED(sigPadLed);
        }
    }

    public synchronized void setLED(SigPadLed sigPadLed) throws SigPadApiException {
        if (!this.closed) {
            this.padDriver.setPadLed(sigPadLed);
        }
    }

    public synchronized int getSampleRate() throws SigPadApiException {
        if (this.activeIndex == -1) {
            this.activeIndex = this.padDriver.setSampleRate(-1);
        }
        return this.activeIndex;
    }

    public synchronized void setSampleRate(SampleRate sampleRate) throws SigPadApiException {
        int n = sampleRate.getSampleRate();
        SigPadApi sigPadApi = this;
        if (this.activeIndex != n) {
            // The driver returns the rate it actually applied. On a mismatch that applied rate
            // stays cached even though the call throws.
            sigPadApi.activeIndex = sigPadApi.padDriver.setSampleRate(n);
            if (this.activeIndex != n) {
                throw new SigPadApiException(Error.INVALIDPAR, "This sample rate is not supported by the connected device");
            }
        }
    }

    public synchronized void setSignaturePenWidth(int n) throws SigPadApiException {
        this.setSignaturePenWidth(n, Color.BLUE);
    }

    public synchronized void setSignaturePenWidth(int n, Color color) throws SigPadApiException {
        this.padDriver.setSignatureDrawMode(n, color);
    }

    public synchronized void setSignRect(SigPadRectangle sigPadRectangle) throws SigPadApiException {
        this.setSignRects(new SigPadRectangle[]{sigPadRectangle});
    }

    public synchronized void setSignRects(SigPadRectangle[] sigPadRectanglearray) throws SigPadApiException {
        int n;
        // At most 10 rects are allowed, and more than one requires device support. An empty array
        // is accepted and leaves empty arrays behind.
        if ((n = sigPadRectanglearray.length) > 10 || n > 1 && !this.device.supportsMultipleSignRects()) {
            throw new SigPadApiException(-3, null);
        }
        this.dirtyRegions = new Rectangle[n];
        this.signatureData = new List[n];

        this.bufferIds = new int[n];
        // The array index is the rect id passed to the driver. Each rect starts with an empty
        // sample list.
        for (int i = 0; i < n; ++i) {
            Rectangle rectangle = sigPadRectanglearray[i].toRectangle();
            if (!this.closed) {
                this.padDriver.updatePadRegion(rectangle, i);
            }
            this.dirtyRegions[i] = rectangle;
            this.signatureData[i] = new ArrayList<SigData>(0);
        }
    }

    public synchronized void clearSignRect() throws SigPadApiException {
        // When closed, the rects are kept locally and no removal is fired.
        if (this.closed || this.dirtyRegions == null) {
            return;
        }
        for (int i = 0; i < this.dirtyRegions.length; ++i) {
            if (this.dirtyRegions[i] == null) {
                continue;
            }
            this.padDriver.updatePadRegion(null, i);
            this.dirtyRegions[i] = null;
        }
        this.dirtyRegions = null;
        if (this.hasSignatureGraphics()) {
            this.signatureListener.getSignatureGraphics().resetSignData();
            this.signatureListener.repaint();
        }
        this.mirrorDisplay.fireSignDataRemoved(-1);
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
        hotspot = this.eventMapper.addHotspot(rectangle);
        // Mirror listeners get a white placeholder image at the hotspot position. This only
        // happens when hotspots are not mirrored separately and something is listening.
        if (!this.closed && this.isMirrorControlDisplay() && !this.isMirrorHotSpots() && (this.mirrorDisplay.hasListeners() || this.hasSignatureGraphics())) {
            this.mirrorHotSpot(rectangle, rectangle2 != null);
        }
        return hotspot.getId();
    }

    public synchronized int addScrollingHotSpot(Rectangle rectangle) throws SigPadApiException {
        SigPadApi sigPadApi;
        Hotspot hotspot;
        sigPadApi = this;
        hotspot = sigPadApi.eventMapper.addUntrackedHotspot(rectangle);
        if (!this.closed && this.isMirrorControlDisplay() && !this.isMirrorHotSpots() && (this.mirrorDisplay.hasListeners() || this.hasSignatureGraphics())) {
            this.mirrorHotSpot(rectangle, false);
        }
        return hotspot.getId();
    }

    public synchronized int addScrollHotSpot(SigPadRectangle sigPadRectangle, ScrollDirection scrollDirection) throws SigPadApiException {
        String message;
        SigPadApi sigPadApi;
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
        sigPadApi = this;
        hotspot = sigPadApi.eventMapper.addScrollHotspot(rectangle, scrollDirection);
        if (!this.closed && this.isMirrorControlDisplay() && !this.isMirrorHotSpots() && (this.mirrorDisplay.hasListeners() || this.hasSignatureGraphics())) {
            this.mirrorHotSpot(rectangle, true);
        }
        return hotspot.getId();
    }

    private void mirrorHotSpot(Rectangle rectangle, boolean bl) {
        BufferedImage image = SigPadUtils.getImage(rectangle.width, rectangle.height, Color.WHITE);
        if (this.hasSignatureGraphics()) {
            this.signatureListener.getSignatureGraphics().setImage(rectangle.x, rectangle.y, image);
            this.signatureListener.repaint();
        }
        PositionedImage positionedImage = new PositionedImage(rectangle.x, rectangle.y, image);
        this.mirrorDisplay.fireImageAdded(positionedImage, bl);
    }

    public synchronized void clearHotSpots() throws SigPadApiException {
        SigPadApi sigPadApi;
        // The enabled list is taken before clearing so each removed hotspot can still be sent
        // status 4.
        List<Hotspot> list = this.eventMapper.getEnabledHotspots();
        this.eventMapper.clearHotspots();
        Iterator<Hotspot> iterator = list.iterator();
        while (iterator.hasNext()) {
            sigPadApi = this;
            sigPadApi.processHotspot(iterator.next(), 4);
        }
    }

    public synchronized void startTimer(final long idleMillis, final long eventMillis) throws SigPadApiException {
        if (this.closed) {
            return;
        }
        if (this.timerListener == null) {
            throw new SigPadApiException(Error.SYSTEM, "SetTimerEventHandler must be called first!");
        }
        // At least one interval must be positive. The previous timer is cancelled before its
        // replacement is scheduled, so only one polling thread remains.
        if (idleMillis > 0L || eventMillis > 0L) {
            this.dirty = false;
            this.lastTimestamp = System.currentTimeMillis();
            this.timerIdleMillis = idleMillis;
            this.lastEventTime = eventMillis;
            this.stopTimer();
            this.timer2 = new Timer();
            // Polls every 100 ms, starting after 100 ms. Before pen data arrives (dirty false) the
            // deadline is idleMillis. After that it is eventMillis, and a non-positive eventMillis
            // stops the timer. A non-positive deadline never fires.
            this.timer2.schedule(new TimerTask() {

                @Override
                public final void run() {
                    long l = idleMillis;
                    if (SigPadApi.this.dirty && (l = eventMillis) <= 0L) {
                        SigPadApi.this.stopTimer();
                    }
                    if (SigPadApi.this.timerListener != null && l > 0L && System.currentTimeMillis() > SigPadApi.this.lastTimestamp + l) {
                        SigPadApi.this.stopTimer();
                        if (SigPadApi.this.dirty) {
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
        if (this.timer2 != null) {
            this.timer2.cancel();
        }
    }

    static {
        // Runs once when the class loads, before any instance exists.
        SigPadUtils.enableUnlimitedCryptoPolicy();
    }

}
