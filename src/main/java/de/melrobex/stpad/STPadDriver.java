/*
 * Implements PadDisplay for a pen-on-screen pad by listening to jpen events on an AWT component
 * instead of talking to hardware. openPad registers a PadSession per PadInfo and attaches button
 * listeners, setSignatureWindow and setButton shape the areas, and startRead attaches
 * PenSampleListeners that feed a SampleCollector thread whose output getSignatureData drains.
 * stopRead and closePad undo these steps. startRead needs an open pad and a signature window, and
 * most methods give an error code or exception for an unregistered pad. Many display and image
 * methods only return 0.
 */
package de.melrobex.STPad;

import de.melrobex.STPad.api.SigPadUtils;
import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.driver.Constants;
import de.melrobex.STPad.driver.PadDisplay;
import de.melrobex.STPad.driver.PadInfo;
import de.melrobex.STPad.driver.SigData;
import de.melrobex.STPad.enums.BacklightMode;
import de.melrobex.STPad.enums.NFCMode;
import de.melrobex.STPad.enums.SigPadService;
import de.melrobex.STPad.enums.SlideShowStartMode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import jpen.PKind;
import jpen.Pen;
import jpen.owner.multiAwt.AwtPenToolkit;

/**
 * Pad display driver that captures signatures from a pen device attached to an AWT component.
 */
public final class STPadDriver implements PadDisplay {
    
    /**
     * Modulus for the key arithmetic in isReady and scrambleKey; each table pair is combined as n1
     * * CHARACTER_RANGE + n2.
     */
    private static final int CHARACTER_RANGE = 60466176;
    
    // encoded license key, two entries per character; placeholder values
    private static final int[] checkTable = new int[64];
    
    /**
     * A PadInfo counts as registered only while it has an entry here. openPad adds the entry
     * and closePad removes it.
     */
    private final Map<PadInfo, PadSession> sessions;
    private String licenseKey = null;
    
    public STPadDriver() {
        super();
        this.sessions = new HashMap<>();
    }
    
    /**
     * Builds a PadSettings describing a 1280 x 800 pen display. The two flags decide which pen
     * kinds openPad and startRead attach listeners for. Returning the subclass matters because
     * openPad casts whatever PadInfo it receives to PadSettings.
     */
    public static PadInfo createPadInfo(boolean hasMouse, boolean hasStylus) {
        PadSettings info = new PadSettings();
        info.setDeviceId(0);
        info.setModelNumber(Constants.SIGPAD_MODELTYPE_PEN_DISPLAY);
        info.setPhysicalWidth(216960);
        info.setPhysicalHeight(135600);
        info.setColorDepth(16);
        info.setDisplayMemoryCount(2);
        info.setBufferStoreCount(0);
        info.setPermanentStoreCount(0);
        info.setAreaWidth(43598);
        info.setAreaHeight(27398);
        // The 1024 pressure levels are the pressure scale in PenSampleListener: full pressure
        // gives 0 and no pressure gives 1024.
        int pressureLevels = 1024;
        info.setPressureLevels(pressureLevels);
        info.setRefreshRate(pressureLevels);
        info.setLedMask(0);
        // The sensor display origin is subtracted as x and y offsets in PenSampleListener, so
        // zero means no shift.
        info.setSensorDisplayX(0);
        info.setSensorDisplayY(0);
        info.setComNumber(Constants.SIGPAD_API_COMNUMPENDISPLAY);
        info.setFirmwareString("");
        info.setSerialNumber(0L);
        info.setViewWidth(1280);
        info.setViewHeight(800);
        // The sensor display size copies the view size 1280 x 800. PenSampleListener divides by
        // it when scaling, e.g. x 640 gives 640 * 43598 / 1280 = 21799.
        info.setScreenWidth(info.getViewWidth());
        info.setScreenHeight(info.getViewHeight());
        info.setSensorDisplayWidth(info.getViewWidth());
        info.setSensorDisplayHeight(info.getViewHeight());
        info.setCursorEnabled(hasMouse);
        info.setStylusEnabled(hasStylus);
        return info;
    }
    
    @Override
    public final boolean isConnected() {
        return false;
    }
    
    @Override
    public final void setLabel(String key) {
        // Only stored here; isReady compares it character by character against the table.
        this.licenseKey = key;
    }
    
    // true unless the license key matches the encoded table
    @Override
    public final boolean isReady() {
        // Walks the table two entries at a time, one pair per key character, so 64 entries check
        // the first 32 characters of the key.
        try {
            int i = 0;
            do {
                int n1 = checkTable[i++];
                int n2 = checkTable[i++];
                int n = 7;
                // Seven rounds, each reducing one half by scrambleKey of the other half, modulo
                // CHARACTER_RANGE.
                while (n-- != 0) {
                    n2 = (n2 - scrambleKey(n1)) % CHARACTER_RANGE;
                    n1 = (n1 - scrambleKey(n2)) % CHARACTER_RANGE;
                }
                // Java's % keeps the sign of the dividend, so adding the range and taking % again
                // maps a negative remainder into 0 to CHARACTER_RANGE - 1.
                n1 = (n1 + CHARACTER_RANGE) % CHARACTER_RANGE;
                n2 = (n2 + CHARACTER_RANGE) % CHARACTER_RANGE;
                // After the two increments i is even, so b is the pair's position: entries 0 and 1
                // leave i = 2, which gives b = 0.
                int b = i / 2 - 1;
                if ((licenseKey == null) || ((n1 * CHARACTER_RANGE + n2) != licenseKey.charAt(b))) {
                    return true;
                }
            } while (i < 64);
            return false;
        } catch (Exception ex) {
            return true;
        }
    }
    
    @Override
    public final int openPad(PadInfo info, Component c, final DriverListener l) {
        if ((info == null) || (c == null)) {
            return Constants.SIGPAD_APIERROR_PARNULL;
        }
        // The same PadInfo cannot be opened again until closePad removes its entry.
        if (sessions.containsKey(info)) {
            return Constants.SIGPAD_APIERROR_ALREADYOPEN;
        }
        // One slot per getImageSlotCount(). storeImage and getImageHash accept only indexes inside
        // this array.
        final DataHolder[] points = new DataHolder[info.getImageSlotCount()];
        final int max = points.length;
        for (int i = 0; (i < max); i++) {
            points[i] = new DataHolder(i);
        }
        SerialEventSource consumer;
        // One consumer per session: the button listeners receive it below, and the collector
        // receives it in startRead.
        consumer = new SerialEventSource();
        consumer.addListener(l);
        PadSession session = new PadSession(c);
        // The cast throws ClassCastException for any PadInfo that is not a PadSettings, such as
        // one not built by createPadInfo.
        session.setPadInfo((PadSettings) info);
        session.setPointSlots(points);
        session.setConsumer(consumer);
        // Listeners start with the current, still empty button set. setButton pushes later
        // areas to them.
        if (session.getPadInfo().isCursorEnabled()) {
            attachButtonListener(session, PKind.Type.CURSOR);
        }
        if (session.getPadInfo().isStylusEnabled()) {
            attachButtonListener(session, PKind.Type.STYLUS);
        }
        // The session is registered last, so an exception above leaves no entry and the pad counts
        // as not open.
        sessions.put(info, session);
        return 0;
    }
    
    /**
     * Ends the session. It stops sampling through stopRead first, then detaches the button
     * listeners and forgets the pad. An unknown pad gives -5.
     */
    @Override
    public final int closePad(PadInfo info) {
        if (isUnregistered(info)) {
            return Constants.SIGPAD_APIERROR_NOTOPEN;
        }
        // stopRead must run while the pad is still in sessions, because it returns early for an
        // unregistered pad.
        stopRead(info);
        PadSession session = sessions.get(info);
        for (PenTouchTracker listener : session.getButtonListeners()) {
            AwtPenToolkit.removePenListener(session.getComponent(), listener);
        }
        sessions.remove(info);
        return 0;
    }
    
    @Override
    public final int setLed(PadInfo info, int i) {
        // Only checks registration; no LED state is kept.
        if (isUnregistered(info)) {
            return Constants.SIGPAD_APIERROR_INVALIDDEVICEID;
        }
        return 0;
    }
    
    @Override
    public final int getDisplay(PadInfo info, int[] i) {
        // Always reports 0 in both entries, so i must hold at least two elements.
        i[0] = 0;
        i[1] = 0;
        return 0;
    }
    
    @Override
    public final int setDisplay(PadInfo info, int activeMemory, int selectedMemory, int x, int y, Rectangle overlay) {
        return 0;
    }
    
    @Override
    public final int eraseDisplay(PadInfo info, Color c, Rectangle area) {
        return 0;
    }
    
    @Override
    public final int drawImage(PadInfo info, int xOffset, int yOffset, BufferedImage bitmap) {
        return 0;
    }
    
    @Override
    public final void invertImage(PadInfo info, Rectangle windowArea) {
    }
    
    @Override
    public final int copyDisplay(PadInfo info, int destination, int source, int x, int y, Rectangle area) {
        return 0;
    }
    
    /**
     * Keeps pixelData in the slot for getImageHash to read back. The bitmap, position and flag
     * are not used.
     */
    @Override
    public final int storeImage(PadInfo info, int slot, int x, int y, int flag, BufferedImage bitmap, byte[] pixelData) {
        if (isUnregistered(info)) {
            return Constants.SIGPAD_APIERROR_INVALIDDEVICEID;
        }
        // isIndexOutOfRange looks up the session, so the registration check has to come first.
        if (isIndexOutOfRange(info, slot)) {
            return Constants.SIGPAD_APIERROR_INVALIDPAR;
        }
        PadSession session = sessions.get(info);
        DataHolder point = session.getPointSlot(slot);
        point.setData(pixelData);
        return 0;
    }
    
    @Override
    public final int getImageHash(PadInfo info, int i, byte[] data) {
        if (isUnregistered(info)) {
            return Constants.SIGPAD_APIERROR_INVALIDDEVICEID;
        }
        if (isIndexOutOfRange(info, i)) {
            return Constants.SIGPAD_APIERROR_INVALIDPAR;
        }
        PadSession session = sessions.get(info);
        DataHolder point = session.getPointSlot(i);
        byte[] result = point.getData();
        if (result != null) {
            // Copies at most data.length bytes, and a shorter stored array leaves the rest of data
            // untouched. An empty slot leaves data unchanged and still returns 0.
            System.arraycopy(result, 0, data, 0, Math.min(result.length, data.length));
        }
        return 0;
    }
    
    @Override
    public final int drawStoredImage(PadInfo info, int store, int option, int x, int y, Rectangle area) {
        return 0;
    }
    
    @Override
    public final int setSlideShow(PadInfo info, SlideShowStartMode mode, int param, int numberOfPages, byte[] data) {
        return 0;
    }
    
    @Override
    public final int setImageProtect(PadInfo info, int store, int protect) {
        return 0;
    }
    
    @Override
    public final int getImageProtect(PadInfo info, int i) {
        return 0;
    }
    
    @Override
    public final void setButton(PadInfo info, int buttonId, Rectangle area, boolean enabled) throws SigPadApiException {
        if (isUnregistered(info)) {
            throw new SigPadApiException(Constants.SIGPAD_APIERROR_INVALIDDEVICEID, "setPadButton");
        }
        // Disabling a button is not supported: false is rejected rather than treated as removal.
        if (!enabled) {
            throw new SigPadApiException(Constants.SIGPAD_APIERROR_INVALIDPAR, "setPadButton");
        }
        PadSession session = sessions.get(info);
        PadButtonSet buttons = session.getButtons();
        Rectangle window = session.getSignatureWindow();
        // A button may not overlap the signature window; while no window is set, any area is
        // accepted.
        if ((window != null) && window.intersects(area)) {
            throw new SigPadApiException(Constants.SIGPAD_APIERROR_BUTTONOVERLAP, "setPadButton");
        }
        
        PadButton btn = new PadButton(buttonId, area, true);
        // Removing first lets an existing id be replaced without add throwing. The replaced button
        // moves to the end of the iteration order.
        buttons.removeById(buttonId);
        buttons.add(btn);
        // Every listener gets a fresh array of all buttons, so its areas match the set after each
        // change.
        PadButton[] all = buttons.values().toArray(new PadButton[buttons.count()]);
        for (PenTouchTracker listener : session.getButtonListeners()) {
            listener.setAreas(all);
        }
    }
    
    @Override
    public final void removeButton(PadInfo info, int buttonId) throws SigPadApiException {
        if (isUnregistered(info)) {
            throw new SigPadApiException(Constants.SIGPAD_APIERROR_INVALIDDEVICEID, "removePadButton");
        }
        PadSession session = sessions.get(info);
        PadButtonSet buttons = session.getButtons();
        // An unknown id raises INVALIDPAR and leaves the set unchanged.
        PadButton btn = buttons.removeById(buttonId);
        if (btn == null) {
            throw new SigPadApiException(Constants.SIGPAD_APIERROR_INVALIDPAR, "removePadButton");
        }
        
        PadButton[] all = buttons.values().toArray(new PadButton[buttons.count()]);
        for (PenTouchTracker listener : session.getButtonListeners()) {
            listener.setAreas(all);
        }
    }
    
    @Override
    public final void clearButtons(PadInfo info) throws SigPadApiException {
        if (isUnregistered(info)) {
            throw new SigPadApiException(Constants.SIGPAD_APIERROR_INVALIDDEVICEID, "clearPadButtons");
        }
        PadSession session = sessions.get(info);
        for (PenTouchTracker listener : session.getButtonListeners()) {
            // Listeners get null here, whereas openPad passes an empty array when there are no
            // buttons.
            listener.setAreas(null);
        }
        session.getButtons().clearAll();
    }
    
    /**
     * A null writingArea clears the window, after which startRead fails with -15. Otherwise the
     * area is clipped to the screen, and no overlap gives -21.
     */
    @Override
    public final void setSignatureWindow(PadInfo info, Rectangle writingArea, int index) throws SigPadApiException {
        // Check session
        if (isUnregistered(info)) {
            throw new SigPadApiException(Constants.SIGPAD_APIERROR_INVALIDDEVICEID, "setPadSignatureWindow");
        }
        
        // check and reduce area
        Rectangle window = null;
        if (writingArea != null) {
            // Clipped to the screen: if the screen rectangle is (0, 0, 1280, 800), a writing area
            // (1200, 700, 200, 200) becomes (1200, 700, 80, 100).
            Rectangle screen = info.getScreenRectangle();
            window = screen.intersection(writingArea);
            if (window.isEmpty()) {
                throw new SigPadApiException(Constants.SIGPAD_APIERROR_TOOSMALL, "setPadSignatureWindow");
            }
        }
        
        PadSession session = sessions.get(info);
        // Applies to samplers created by the next startRead. Samplers already attached keep the
        // area they were given in attachSampler.
        session.setSignatureWindow(window);
    }
    
    @Override
    public final int restartSignatureWindow(PadInfo info, int i) {
        return 0;
    }
    
    @Override
    public final int eraseSignatureWindow(PadInfo info, Color c) {
        return 0;
    }
    
    @Override
    public final int setSignatureDrawMode(PadInfo info, int i, Color c) {
        return 0;
    }
    
    @Override
    public final int setSampleRate(PadInfo info, int freq) {
        // The frequency belongs to jpen's shared pen manager, not to one pad, and info is not
        // consulted.
        Pen pen = AwtPenToolkit.getPenManager().pen;
        // -1 only queries the frequency. Any other value goes to setFrequencyLater, and the method
        // then returns whatever getFrequency reports.
        if (freq != -1) {
            pen.setFrequencyLater(freq);
        }
        return pen.getFrequency();
    }
    
    @Override
    public final void startRead(PadInfo info, byte[] customData, int hashAlgorithm, int option, boolean flag) throws SigPadApiException {
        if (isUnregistered(info)) {
            throw new SigPadApiException(Constants.SIGPAD_APIERROR_INVALIDDEVICEID, "startPadRead");
        }
        
        PadSession session = sessions.get(info);
        // A non-null collector means a read is in progress, and stopRead must clear it before
        // another startRead.
        if (session.getCollector() != null) {
            throw new SigPadApiException(Constants.SIGPAD_APIERROR_SESSIONSTARTED, "startPadRead");
        }
        if (session.getSignatureWindow() == null) {
            throw new SigPadApiException(Constants.SIGPAD_APIERROR_NOSIGNATUREWINDOW, "startPadRead");
        }
        
        // Milliseconds between samples at the pen frequency, e.g. 200 Hz gives 1000 / 200 = 5.
        // SampleCollector uses it to fill time gaps. A frequency of 0 throws ArithmeticException
        // here.
        int pauseMs = 1000 / AwtPenToolkit.getPenManager().pen.getFrequency();
        SampleCollector collector = new SampleCollector(pauseMs);
        collector.setConsumer(session.getConsumer());
        // Stored before the samplers are attached, because attachSampler reads the sink from the
        // session.
        session.setCollector(collector);
        
        if (session.getPadInfo().isCursorEnabled()) {
            attachSampler(session, PKind.Type.CURSOR);
        }
        if (session.getPadInfo().isStylusEnabled()) {
            attachSampler(session, PKind.Type.STYLUS);
        }
        
        // Started after the samplers are attached; samples offered before then wait in the
        // collector's queue.
        collector.start();
    }
    
    private static void attachSampler(PadSession session, PKind.Type type) {
        PenSampleListener sampler = new PenSampleListener();
        sampler.setPad(session.getPadInfo());
        sampler.setArea(session.getSignatureWindow());
        sampler.setPenType(type);
        sampler.setSink(session.getCollector());
        // Kept in the session list so stopRead can remove exactly these listeners.
        session.getSamplers().add(sampler);
        AwtPenToolkit.addPenListener(session.getComponent(), sampler);
    }
    
    private static void attachButtonListener(PadSession session, PKind.Type type) {
        PadButtonSet buttons = session.getButtons();
        // Snapshot of the buttons at attach time; later changes reach the listener only through
        // setAreas.
        PadButton[] all = buttons.values().toArray(new PadButton[buttons.count()]);
        PenTouchTracker listener = new PenTouchTracker();
        listener.setSource(session.getConsumer());
        listener.setPenType(type);
        listener.setAreas(all);
        session.getButtonListeners().add(listener);
        AwtPenToolkit.addPenListener(session.getComponent(), listener);
    }
    
    /**
     * Stops sampling by detaching the samplers, then interrupting and joining the collector. The
     * finally block clears the collector even if the join is interrupted, so startRead can start
     * again. Without a collector it only clears the sampler list.
     */
    @Override
    public final int stopRead(PadInfo info) {
        if (isUnregistered(info)) {
            return Constants.SIGPAD_APIERROR_INVALIDDEVICEID;
        }
        PadSession session = sessions.get(info);
        for (PenSampleListener listener : session.getSamplers()) {
            AwtPenToolkit.removePenListener(session.getComponent(), listener);
        }
        session.getSamplers().clear();
        if (session.getCollector() != null) {
            try {
                session.getCollector().interrupt();
                session.getCollector().join();
            } catch (InterruptedException ex) {
                // Restores the interrupt flag for the caller, and the finally block still clears
                // the collector.
                Thread.currentThread().interrupt();
                return 0;
            } finally {
                session.setCollector(null);
            }
        }
        return 0;
    }
    
    @Override
    public final int rsaEncrypt(PadInfo info, int function, int parameter, byte[] data, int dataLength, byte[] secondData, int secondDataLength, byte[] result, Integer resultLength) {
        // Returned as an error code rather than thrown, unlike the other unsupported operations.
        return Constants.SIGPAD_APIERROR_UNSUPPORTED;
    }
    
    private boolean isIndexOutOfRange(PadInfo info, int i) {
        PadSession session = sessions.get(info);
        DataHolder[] points = session.getPointSlots();
        // Valid slots run from 0 to one less than the getImageSlotCount value seen by openPad.
        if ((i < 0) || (i >= SigPadUtils.getArrayLength(points))) {
            return true;
        }
        return false;
    }
    
    private boolean isUnregistered(PadInfo device) {
        if (!sessions.containsKey(device)) {
            return true;
        }
        return false;
    }
    
    /**
     * Mixing step for isReady: adds an offset, then applies three rounds of n * 13 plus a
     * constant, each reduced modulo CHARACTER_RANGE.
     */
    private static int scrambleKey(int n) {
        n = ((n + 16321) % CHARACTER_RANGE);
        int m = 3;
        while (m-- != 0) {
            n = (n * 13 + 1361423303) % CHARACTER_RANGE;
        }
        return n;
    }
    
    @Override
    public final void setPenScrollEnabled(PadInfo i, boolean b) {
    }
    
    @Override
    public final boolean isPenScrollEnabled(PadInfo i) {
        return false;
    }
    
    @Override
    public final void setPenScrollArea(PadInfo i, Rectangle r) {
    }
    
    @Override
    public final Point getPenScrollPosition(PadInfo i) throws SigPadApiException {
        // Always the origin, since pen scrolling is reported as disabled.
        return new Point(0, 0);
    }
    
    @Override
    public final void setPenScrollPosition(PadInfo i, int x, int y) throws SigPadApiException {
        // Unsupported operations that change state throw PROTOCOL, while the scroll setters and
        // getters above return quietly.
        throw new SigPadApiException(Constants.SIGPAD_APIERROR_PROTOCOL, "setPadPenScrollPosition");
    }
    
    @Override
    public final void setPenScrollPhaseOut(PadInfo i, int t) throws SigPadApiException {
        throw new SigPadApiException(Constants.SIGPAD_APIERROR_PROTOCOL, "setPadPenScrollPhaseOut");
    }
    
    @Override
    public final SigData[] getSignatureData(PadInfo device, int window) throws SigPadApiException {
        // Unlike the other methods, a null device gives PARNULL before the registration check.
        if (device == null) {
            throw new SigPadApiException(Constants.SIGPAD_APIERROR_PARNULL, "getPadSignatureData");
        }
        if (isUnregistered(device)) {
            throw new SigPadApiException(Constants.SIGPAD_APIERROR_NOTOPEN, "getPadSignatureData");
        }
        PadSession session = sessions.get(device);
        if (session.getCollector() == null) {
            // With no read in progress the result is null, the same as a running read that has
            // collected nothing new.
            return null;
        }
        SigData[] sigs = session.getCollector().drainSignatures();
        return sigs;
    }
    
    @Override
    public final NFCMode getNfcMode(PadInfo i) throws SigPadApiException {
        throw new SigPadApiException(Constants.SIGPAD_APIERROR_PROTOCOL, "getPadNFCMode");
    }
    
    @Override
    public final void setNfcMode(PadInfo i, NFCMode mode) throws SigPadApiException {
        throw new SigPadApiException(Constants.SIGPAD_APIERROR_PROTOCOL, "setPadNFCMode");
    }
    
    @Override
    public final void setBacklight(PadInfo i, BacklightMode mode) {
    }
    
    @Override
    public final void runService(PadInfo i, SigPadService service) throws SigPadApiException {
        throw new SigPadApiException(Constants.SIGPAD_APIERROR_PROTOCOL, "startService");
    }
}
