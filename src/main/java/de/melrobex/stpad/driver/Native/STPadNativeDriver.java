/*
 * Implements the pad display interface on top of a JNA binding to the native STPadJava library,
 * loaded once behind a lazily created singleton whose calls are serialized by a synchronized
 * library proxy. Pads must first be listed with listPads, which records them in listedPads;
 * openPad accepts only those, then wires native events to a PadEventHandler. On Windows the events
 * arrive through five manual-reset event handles watched by an EventDispatcher thread, and on
 * Linux through a JNA callback that hands each event to the shared Dispatcher. handlesByPad is the
 * shared record of open pads: closePad and shutdown tear that state down, while enumerate and a
 * second open refuse while it is present. Most other methods translate AWT rectangles, colours,
 * images and enums into native arguments, then return the native status or throw
 * SigPadApiException on error.
 */
package de.melrobex.STPad.driver.Native;

import com.sun.jna.CallbackThreadInitializer;
import com.sun.jna.Native;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import de.melrobex.STPad.Dispatcher;
import de.melrobex.STPad.EventSource;
import de.melrobex.STPad.NativePadInfo;
import de.melrobex.STPad.DriverListener;
import de.melrobex.STPad.api.SigPadUtils;
import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.driver.Constants;
import de.melrobex.STPad.driver.PadDataEncoder;
import de.melrobex.STPad.driver.PadDisplay;
import de.melrobex.STPad.driver.PadInfo;
import de.melrobex.STPad.driver.SigData;
import de.melrobex.STPad.enums.BacklightMode;
import de.melrobex.STPad.enums.NFCMode;
import de.melrobex.STPad.enums.SigPadService;
import de.melrobex.STPad.enums.SlideShowStartMode;
import de.melrobex.STPad.InitInfo;
import de.melrobex.STPad.NativeImageData;
import de.melrobex.STPad.OpenPadOptions;
import de.melrobex.STPad.PadEventHandles;
import de.melrobex.STPad.DisplayBuffer;
import de.melrobex.STPad.NativeSignatureData;
import de.melrobex.STPad.PadBuffer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Pad driver that talks to the native STPad library via JNA.
 */
public final class STPadNativeDriver implements PadDisplay {

    /** singleton instance. **/
    private static STPadNativeDriver instance = null;

    /** internal reference to the native library. **/
    private final STPad library;

    /**
     * Key present means the pad counts as opened; enumerate and openPad refuse while it is
     * there. Each pad gets exactly five handles, and index 0 is the stop signal the dispatcher
     * waits on. On Linux the array stays all null.
     */
    private final Map<PadInfo, WinNT.HANDLE[]> handlesByPad = new HashMap<PadInfo, WinNT.HANDLE[]>();

    /**
     * Pads from the last listPads call that passed a non-null array. openPad rejects
     * anything else with -8. An object that is only equal to a listed pad also passes, depending
     * on PadInfo.equals.
     */
    private final Set<PadInfo> listedPads = new HashSet<PadInfo>();

    /**
     * The event dispatcher thread of each pad opened on Windows.
     */
    private final Map<PadInfo, EventDispatcher> pollThreads = new HashMap<PadInfo, EventDispatcher>();

    /**
     * The handler assigned by the latest Linux open.
     */
    PadEventHandler session = null;

    /**
     * The callback of each pad opened on Linux, bound to that pad's handler. Held here so the JNA
     * callback object stays reachable while the native side may still call it.
     */
    private final Map<PadInfo, STPad.APICallBack> callbacks = new HashMap<PadInfo, STPad.APICallBack>();

    /**
     * Creates a new {@link STPadNativeDriver}.
     */
    STPadNativeDriver() {
        // The native library is loaded here, so the first getInstance call pays for loading and
        // fails with JNA's UnsatisfiedLinkError if STPadJava cannot be found on jna.library.path.
        super();

        // set path if there is no set by the vm
        if (SigPadUtils.isStringEmpty(System.getProperty("jna.library.path"))) {
            // The path is relative, so the library is looked up in a lib directory under the
            // process working directory; a path given on the command line or set earlier is kept.
            System.setProperty("jna.library.path", "lib");
        }

        // load the native library with synchronized access
        library = (STPad) Native.synchronizedLibrary(Native.loadLibrary("STPadJava", STPad.class));
    }


    /**
     * Singleton creator for library access via JNA.
     * @return an instance of STPadNativeDriver
     */
    public static STPadNativeDriver getInstance() {
        // Creation is lazy and unlocked. The instance lives for the rest of the JVM and is never
        // reset, not even by shutdown.
        if (instance == null) {
            instance = new STPadNativeDriver();
        }
        return instance;
    }


    /** {@inheritDoc} **/
    public int init(InitInfo info) {
        // The native init fills a PadBuffer. InitInfo is then mapped over that same memory, and
        // read() copies its fields into the Java object; this happens even when ret reports an
        // error.
        PadBuffer buffer = new PadBuffer();
        int ret = library.APIInit(buffer, 1);
        info.useMemory(buffer.memory);
        info.read();

        return ret;
    }

    /** {@inheritDoc} **/
    public int shutdown() {
        // The keys are copied to an array first because closePad removes entries from
        // handlesByPad, and iterating the live key set while removing would throw
        // ConcurrentModificationException. A pad whose close fails stays in the map.
        for (PadInfo pad : handlesByPad.keySet().toArray(new PadInfo[handlesByPad.size()])) {
            closePad(pad);
        }

        // The library is exited whatever the close results were, and its status is returned.
        return library.APIExit();
    }

    /** {@inheritDoc} **/
    public int listPads(PadInfo[] pads) {
        // A null array turns this into a count-only query: size 0 and no buffers. The count is
        // returned and listedPads is left untouched.
        IntByReference bufferSize = new IntByReference(0);
        // With no buffers the capacity stays 0, so the library only reports how many pads exist.
        PadBuffer[] bufferItems = null;
        if (pads != null) {
            bufferItems = new PadBuffer[pads.length];
            bufferSize.setValue(pads.length);
        }

        // get padinfo
        int ret = library.APIGetPadList(bufferItems, bufferSize);

        // On error listedPads keeps the previous listing.
        if (ret != 0) {
            return ret;
        }

        // bufferSize goes in as the capacity and comes back as the number of pads found. Example:
        // with an array of 4 and two pads attached, count is 2, pads[0] and pads[1] are filled,
        // pads[2] and pads[3] keep their old contents, and listedPads ends up holding exactly
        // those two.
        int count = bufferSize.getValue();

        if (bufferItems != null) {
            // A pad left out of the new listing can no longer be opened. Closing it still works,
            // because closePad never consults this set.
            listedPads.clear();
            for (int i = 0; i < count; i++) {
                NativePadInfo nativePadInfo = new NativePadInfo();
                // Each buffer's memory is viewed as a NativePadInfo, and read() pulls the native
                // fields into Java before they are copied field by field into a plain PadInfo.
                nativePadInfo.useMemory(bufferItems[i].memory);
                nativePadInfo.read();
                PadInfo info = new PadInfo();
                info.setDeviceId(nativePadInfo.deviceId);
                info.setComNumber(nativePadInfo.comNumber);
                info.setModelNumber(nativePadInfo.modelNumber);
                info.setStatus(nativePadInfo.status);
                info.setMajorVersion(nativePadInfo.majorVersion);
                info.setMinorVersion(nativePadInfo.minorVersion);
                info.setCapabilities(nativePadInfo.capabilities);
                info.setSerialNumber(nativePadInfo.serialNumber);
                info.setViewWidth(nativePadInfo.viewWidth);
                info.setViewHeight(nativePadInfo.viewHeight);
                info.setScreenWidth(nativePadInfo.screenWidth);
                info.setScreenHeight(nativePadInfo.screenHeight);
                info.setPhysicalWidth(nativePadInfo.physicalWidth);
                info.setPhysicalHeight(nativePadInfo.physicalHeight);
                info.setColorDepth(nativePadInfo.colorDepth);
                info.setDisplayMemoryCount(nativePadInfo.displayMemoryCount);
                info.setBufferStoreCount(nativePadInfo.bufferStoreCount);
                info.setPermanentStoreCount(nativePadInfo.permanentStoreCount);
                info.setAreaWidth(nativePadInfo.areaWidth);
                info.setAreaHeight(nativePadInfo.areaHeight);
                info.setPressureLevels(nativePadInfo.pressureLevels);
                info.setRefreshRate(nativePadInfo.refreshRate);
                info.setFrameCount(nativePadInfo.frameCount);
                info.setLedMask(nativePadInfo.ledMask);
                info.setLineCount(nativePadInfo.lineCount);
                info.setColumnCount(nativePadInfo.columnCount);
                info.setButtonCount(nativePadInfo.buttonCount);
                info.setSensorDisplayWidth(nativePadInfo.sensorDisplayWidth);
                info.setSensorDisplayHeight(nativePadInfo.sensorDisplayHeight);
                info.setSensorDisplayX(nativePadInfo.sensorDisplayX);
                info.setSensorDisplayY(nativePadInfo.sensorDisplayY);
                // Native.toString turns the fixed-size character arrays into strings that end at
                // the first NUL.
                info.setFirmwareString(Native.toString(nativePadInfo.firmwareString));
                info.setDeviceName(Native.toString(nativePadInfo.deviceName));
                pads[i] = info;
                listedPads.add(info);
            }
        }

        // In count-only mode this is the number of pads the library reports, and no PadInfo
        // objects are created.
        return count;
    }

    /** {@inheritDoc} **/
    public int enumerate(String[] names, int options) {
        // Enumeration is refused while any pad is open on either platform, since both open paths
        // add an entry to handlesByPad.
        if (!handlesByPad.isEmpty()) {
            // some pads are opened
            return Constants.SIGPAD_APIERROR_ALREADYOPEN;
        }

        WString[] text = null;
        if (names != null) {
            // The array is one slot longer than names. That last slot, and any slot for a null
            // name, stay null in the array handed to the library; a null names array is passed
            // through as null.
            text = new WString[names.length + 1];
            for (int i = 0; i < names.length; i++) {
                if (names[i] != null) {
                    text[i] = new WString(names[i]);
                }
            }
        }

        return library.APIEnumerate(text, options);
    }

    /** {@inheritDoc} **/
    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public void setLabel(String label) {
        // nothing
    }

    @Override
    public boolean isReady() {
        return false;
    }

    /** {@inheritDoc} **/
    @Override
    public int openPad(PadInfo pad, Component component, DriverListener listener) {
        if (!listedPads.contains(pad)) {
            // keine gelistete Pad. open set eine Liste der Pads vorraus.
            return Constants.SIGPAD_APIERROR_INVALIDDEVICEID;
        }
        if (handlesByPad.containsKey(pad)) {
            // pad already opened
            return Constants.SIGPAD_APIERROR_ALREADYOPEN;
        }

        int ret;

        // The two branches differ only in how events get back to Java. On success, both register
        // the pad in handlesByPad and both build a PadEventHandler bound to this driver, the pad
        // and an EventSource wrapping the listener.
        if (SigPadUtils.isOSLinux()) {
            OpenPadOptions options = new OpenPadOptions();
            options.windowHandle = null;
            options.eventHandle = null;
            options.callbackHandle = null;
            options.userData = null;
            options.option1 = 1;
            options.option2 = 2;
            options.option3 = 3;
            options.option4 = 4;
            options.option5 = 5;
            options.option6 = 6;
            // write() copies the Java field values into the structure's native memory before the
            // structure is handed over.
            options.write();

            ret = library.APIOpenPad(pad.getDeviceId(), options);

            if (ret == 0) {
                EventSource eventSource = new EventSource();
                eventSource.addListener(listener);
                // The array is never filled on Linux. It exists so that closePad, shutdown and the
                // open checks treat both platforms alike.
                WinNT.HANDLE[] handles = new WinNT.HANDLE[5];
                handlesByPad.put(pad, handles);

                // session is overwritten by each Linux open, so with several pads it refers only
                // to the most recent one. The callback below captures its own handler in a final
                // local instead.
                session = new PadEventHandler();
                session.setController(this);
                session.setDevice(pad);
                session.setListener(eventSource);

                // Callback on Linux
                final PadEventHandler handler = session;
                STPad.APICallBack callback = new STPad.APICallBack() {
                    @Override
                    public final void callback(final int eventIdx) {
                        // Each event index is wrapped in a task and handed to Dispatcher.INSTANCE,
                        // which decides which thread runs handleEvent.
                        Dispatcher.INSTANCE.execute(new Runnable() {
                            @Override
                            public final void run() {
                                handler.handleEvent(eventIdx);
                            }
                        });
                    }
                };
                // JNA's initializer arguments make the callback thread a daemon, so it cannot keep
                // the JVM alive. They also keep it attached rather than detaching it after each
                // call, and give it a name that shows in thread dumps.
                Native.setCallbackThreadInitializer(callback,
                        new CallbackThreadInitializer(true, false, "STPL-NativeCallback"));
                callbacks.put(pad, callback);

                this.library.APISetCallback(pad.getDeviceId(), callback);
            }
        } else {

            // create events...
            // Liste der Evet HANDLEs
            WinNT.HANDLE[] handles = new WinNT.HANDLE[5];
            // create member event 0-4
            handles[0] = Kernel32.INSTANCE.CreateEvent(null, true, false, null);
            // CreateEvent is called with manual reset true and initial state false, so each event
            // starts unsignaled, stays signaled until reset, and has no name.
            handles[1] = Kernel32.INSTANCE.CreateEvent(null, true, false, null);
            handles[2] = Kernel32.INSTANCE.CreateEvent(null, true, false, null);
            handles[3] = Kernel32.INSTANCE.CreateEvent(null, true, false, null);
            handles[4] = Kernel32.INSTANCE.CreateEvent(null, true, false, null);

            // Only handles 1 to 4 go to the library. Handle 0 is never passed in, so only this
            // class sets it, which closePad does to stop the dispatcher.
            PadEventHandles eventSet = new PadEventHandles();

            eventSet.eventHandle1 = handles[1];
            eventSet.eventHandle2 = handles[2];
            eventSet.eventHandle3 = handles[3];
            eventSet.eventHandle4 = handles[4];
            eventSet.pointer = null;
            eventSet.value1 = 1;
            eventSet.value2 = 2;
            eventSet.value3 = 3;
            eventSet.value4 = 4;
            eventSet.value5 = 5;
            eventSet.value6 = 6;
            eventSet.value7 = 7;
            eventSet.value8 = 2;
            // Copies the filled-in fields into native memory before the open call reads them.
            eventSet.write();

            ret = library.APIOpenPad(pad.getDeviceId(), eventSet);

            if (ret == 0) {
                handlesByPad.put(pad, handles);
                EventSource eventSource = new EventSource();
                eventSource.addListener(listener);

                PadEventHandler handler = new PadEventHandler();
                handler.setController(this);
                handler.setDevice(pad);
                handler.setListener(eventSource);

                // The dispatcher receives all five handles, including the stop event at index 0,
                // together with the handler it drives.
                EventDispatcher pollThread = new EventDispatcher(handles, handler);
                pollThreads.put(pad, pollThread);
                // The pad is registered in handlesByPad and pollThreads before the thread starts,
                // so a closePad issued right after openPad finds it.
                pollThread.start();
            } else {
                // On failure no state map is touched and all five handles are closed, so a failed
                // open leaves nothing registered and can be retried.
                for (WinNT.HANDLE handle : handles) {
                    Kernel32.INSTANCE.CloseHandle(handle);
                }
            }

        }
        // Returns the native open status; the two early returns above use the driver's own
        // constants instead.
        return ret;
    }

    /** {@inheritDoc} **/
    @Override
    public int closePad(PadInfo pad) {
        // closing the session/pad
        int retValue = library.APIClosePad(pad.getDeviceId());

        // Cleanup runs when the native close succeeded or the library says the pad was not open,
        // so Java-side state does not outlive the native session. On any other error everything is
        // kept, and the pad still counts as open.
        if (retValue == 0 || retValue == Constants.SIGPAD_APIERROR_NOTOPEN) {
            // ended with no error or with error pad not open
            try {
                WinNT.HANDLE[] handles = handlesByPad.get(pad);
                // set event 0 to stop the event dispatcher
                if (handles != null && handles[0] != null) {
                    // Signaling handle 0 releases the dispatcher waiting on it. On Linux the array
                    // holds only nulls, so this step is skipped.
                    Kernel32.INSTANCE.SetEvent(handles[0]);
                }

                // Both maps are cleared before the join, so an interrupt during the wait still
                // leaves the pad unregistered and reopenable.
                handlesByPad.remove(pad);
                callbacks.remove(pad);
                // Only the dispatcher thread of the pad being closed is stopped.
                EventDispatcher pollThread = pollThreads.remove(pad);
                if (pollThread != null) {
                    pollThread.interrupt();
                    // join blocks until the dispatcher thread ends. closePad therefore must not
                    // run on that dispatcher thread, because a thread joining itself never
                    // returns.
                    pollThread.join();
                }
            } catch (InterruptedException e) {
            }
        }
        // The native close status is returned unchanged, including the not-open code.
        return retValue;
    }

    /** {@inheritDoc} **/
    @Override
    public int setLed(PadInfo pad, int mode) {
        return library.APISetLED(pad.getDeviceId(), mode);
    }

    /** {@inheritDoc} **/
    @Override
    public int getDisplay(PadInfo pad, int[] memories) {
        // Both values are out-parameters that the library fills.
        IntByReference selected = new IntByReference();
        IntByReference active = new IntByReference();

        int ret = library.APIGetDisplay(pad.getDeviceId(), selected, active);

        if (ret == 0) {
            // memories needs length 2 or more. It is written only on success.
            memories[0] = (selected.getValue());
            memories[1] = (active.getValue());
        }

        return ret;
    }

    /** {@inheritDoc} **/
    @Override
    public synchronized int setDisplay(PadInfo pad, int activeMemory, int selectedMemory, int x, int y, Rectangle overlay) {
        // This is the only method here synchronized on the driver; calls into the library are
        // serialized by the proxy in any case. The overlay rectangle is converted to the native
        // buffer layout first.
        DisplayBuffer displayBuffer = DisplayBuffer.fromRectangle(overlay);
        return library.APISetDisplay(pad.getDeviceId(), activeMemory, selectedMemory, x, y, displayBuffer);
    }

    /** {@inheritDoc} **/
    @Override
    public int eraseDisplay(PadInfo pad, Color color, Rectangle rect) {
        DisplayBuffer padFillBuffer = DisplayBuffer.fromRectangle(rect);
        // The AWT colour is converted to the pad's native colour value by PadEventHandler.
        int padColor = PadEventHandler.toPadColor(color);

        return library.APIEraseDisplay(pad.getDeviceId(), padColor, padFillBuffer);
    }

    /** {@inheritDoc} **/
    @Override
    public int drawImage(PadInfo pad, int x, int y, BufferedImage image) throws SigPadApiException {
        // The image is converted for the colour depth recorded in this PadInfo, which listPads
        // copied from the native pad data.
        NativeImageData nativeImage = NativeImageData.fromImage(image, pad.getColorDepth());
        return library.APIDrawImage(pad.getDeviceId(), x, y, nativeImage);
    }

    /** {@inheritDoc} **/
    @Override
    public void invertImage(PadInfo pad, Rectangle rect) throws SigPadApiException {
        DisplayBuffer buffer = DisplayBuffer.fromRectangle(rect);
        // Unlike the methods that return a status, this one throws on any non-zero status,
        // positive or negative.
        int ret = library.APIInvertImage(pad.getDeviceId(), buffer);
        // non-zero means error
        if (ret != 0) {
            throw new SigPadApiException(ret, "invertPadImage");
        }
    }

    /** {@inheritDoc} **/
    @Override
    public int copyDisplay(PadInfo pad, int destination, int source, int x, int y, Rectangle rect) {
        DisplayBuffer displayBuffer = DisplayBuffer.fromRectangle(rect);

        return library.APICopyDisplay(pad.getDeviceId(), destination, source, x, y, displayBuffer);
    }

    /** {@inheritDoc} **/
    @Override
    public int storeImage(PadInfo pad, int store, int x, int y, int flag, BufferedImage image,
        byte[] hash) throws SigPadApiException {
        // This uses the same conversion as drawImage, and hash is handed to the library together
        // with the image.
        NativeImageData nativeImage = NativeImageData.fromImage(image, pad.getColorDepth());
        return library.APIStoreImage(pad.getDeviceId(), store, x, y, flag, nativeImage, hash);
    }

    /** {@inheritDoc} **/
    @Override
    public int getImageHash(PadInfo pad, int store, byte[] hash) {
        // hash is the caller's own buffer, passed directly for the library to fill.
        return library.APIGetImageHash(pad.getDeviceId(), store, hash);
    }

    /** {@inheritDoc} **/
    @Override
    public int drawStoredImage(PadInfo pad, int store, int option, int x, int y, Rectangle rect) {
        DisplayBuffer displayBuffer = DisplayBuffer.fromRectangle(rect);

        return library.APIDrawStoredImage(pad.getDeviceId(), store, option, x, y, displayBuffer);
    }

    /** {@inheritDoc} **/
    @Override
    public int setSlideShow(PadInfo pad, SlideShowStartMode startMode, int slideTime, int slideCount, byte[] slides) {
        int nativeSlideShowStartMode;
        // A null startMode makes the switch throw NullPointerException before any native call.
        // Each constant maps to a fixed native code; for example, SIGPAD_SLIDE_POWERUP_CLOSE
        // becomes 3.
        switch (startMode) {
            case SIGPAD_SLIDE_NONE:
                nativeSlideShowStartMode = 0;
                break;
            case SIGPAD_SLIDE_POWERUP:
                nativeSlideShowStartMode = 1;
                break;
            case SIGPAD_SLIDE_CLOSE:
                nativeSlideShowStartMode = 2;
                break;
            case SIGPAD_SLIDE_POWERUP_CLOSE:
                nativeSlideShowStartMode = 3;
                break;
            default:
                // This is reached only by an enum constant that has no mapping above.
                throw new IllegalArgumentException("unknown slide show start mode: " + startMode);
        }

        return library.APISetSlideshow(pad.getDeviceId(), nativeSlideShowStartMode, slideTime, slideCount, slides);
    }

    /** {@inheritDoc} **/
    @Override
    public int setImageProtect(PadInfo pad, int store, int protect) {
        return library.APISetImageProtect(pad.getDeviceId(), store, protect);
    }

    /** {@inheritDoc} **/
    @Override
    public int getImageProtect(PadInfo pad, int store) throws SigPadApiException {
        int ret;
        IntByReference protection = new IntByReference();

        // Only negative statuses are errors here. A non-negative status is ignored, and the
        // protection value the library wrote is returned instead.
        ret = library.APIGetImageProtect(pad.getDeviceId(), store, protection);
        // negative values ← error
        if (ret < 0) {
            throw new SigPadApiException(ret, "getPadImageProtect");
        }
        return protection.getValue();
    }

    /** {@inheritDoc} **/
    @Override
    public void setButton(PadInfo pad, int id, Rectangle rect, boolean fixed) throws SigPadApiException {
        // only signature capable pads support this without fixed
        if (!fixed && !pad.isSignatureCapable()) {
            throw new SigPadApiException(Constants.SIGPAD_APIERROR_INVALIDPAR, "setPadButton");
        }

        // The value passed is 4 combined with the state, e.g. fixed true gives 4 | 1 = 5, false
        // gives 4 | 2 = 6.
        int requestState = fixed ? 1 : 2;
        // The rectangle is converted to the native buffer layout. settings goes by reference, but
        // its value is not read back afterwards.
        DisplayBuffer displayBuffer = DisplayBuffer.fromRectangle(rect);
        IntByReference settings = new IntByReference();
        settings.setValue(4 | requestState);

        int ret = library.APIAdvancedButton(pad.getDeviceId(), 2, id, displayBuffer, settings);

        // error == exception
        if (ret != 0) {
            throw new SigPadApiException(ret, "setPadButton");
        }
    }

    /** {@inheritDoc} **/
    @Override
    public void removeButton(PadInfo pad, int id) throws SigPadApiException {
        // Removing a button needs no rectangle or settings, so both are passed as null.
        int ret = library.APIAdvancedButton(pad.getDeviceId(), 6, id, null, null);
        // no error = OK
        if (ret != 0) {
            throw new SigPadApiException(ret, "removePadButton");
        }
    }

    /** {@inheritDoc} **/
    @Override
    public void clearButtons(PadInfo pad) throws SigPadApiException {
        int ret = library.APIClearAllButtons(pad.getDeviceId());
        // no error = OK
        if (ret != 0) {
            throw new SigPadApiException(ret, "clearPadButtons");
        }
    }


    /**
     * Gets the current button press state.
     * @param pad
     *            the sigpad device
     * @return the current button press state
     * @throws SigPadApiException
     *             thrown if there are native driver issues
     */
    int[] getButtonState(PadInfo pad) throws SigPadApiException {
        // This is a two-pass query. The first call, with a null array, only reports how many
        // states exist; the second fills an array of exactly that size.
        IntByReference sizeOfArray = new IntByReference();
        int ret = library.APIIsButtonPressed(pad.getDeviceId(), null, sizeOfArray);

        // non-zero means error
        if (ret != 0) {
            throw new SigPadApiException(ret, "getButtonState");
        }

        // A reported size of 0 gives an empty array, which the second call still receives.
        int[] buttonStates = new int[sizeOfArray.getValue()];

        ret = library.APIIsButtonPressed(pad.getDeviceId(), buttonStates, sizeOfArray);
        // negative values ← error
        if (ret < 0) {
            throw new SigPadApiException(ret, "getButtonState");
        }

        // Holds one entry per reported button, as written by the library.
        return buttonStates;

    }

    /** {@inheritDoc} **/
    @Override
    public void setSignatureWindow(PadInfo pad, Rectangle rect, int borderFlag) throws SigPadApiException {
        DisplayBuffer padSignatureWindow = DisplayBuffer.fromRectangle(rect);
        int ret = library.APISetSignatureWindow(pad.getDeviceId(), padSignatureWindow, borderFlag);

        // no error = OK
        if (ret != 0) {
            throw new SigPadApiException(ret, "setPadSignatureWindow");
        }
    }

    /** {@inheritDoc} **/
    @Override
    public int restartSignatureWindow(PadInfo pad, int window) {
        return library.APIRestartSignWindow(pad.getDeviceId(), window, 0);
    }

    /** {@inheritDoc} **/
    @Override
    public int eraseSignatureWindow(PadInfo pad, Color color) {
        int padColor = PadEventHandler.toPadColor(color);
        return library.APIEraseSignatureWindow(pad.getDeviceId(), padColor, 0);
    }

    /** {@inheritDoc} **/
    @Override
    public int setSignatureDrawMode(PadInfo pad, int penWidth, Color color) {
        int padColor = PadEventHandler.toPadColor(color);
        return library.APISetSignatureDrawMode(pad.getDeviceId(), 0, 0, penWidth, padColor);
    }

    /** {@inheritDoc} **/
    @Override
    public int setSampleRate(PadInfo pad, int requestedSampleRate) {
        int ret;

        // The requested rate goes in, and the rate the library settles on comes back in the same
        // reference. Example: asking for 300 returns whatever the library wrote there, while a
        // negative status is returned as it is, so callers can tell errors from rates.
        IntByReference sampleRate = new IntByReference(requestedSampleRate);
        ret = library.APISetSampleRate(pad.getDeviceId(), sampleRate);

        if (ret < 0) {
            return ret;
        }

        return sampleRate.getValue();
    }

    /** {@inheritDoc} **/
    @Override
    public void startRead(PadInfo pad, byte[] customData, int hashAlgorithm, int option, boolean flag)
        throws SigPadApiException {
        // The boolean flag is sent as 1 or 0; the custom data and hash algorithm are passed
        // through unchanged.
        int ret = library.APIStartRead(pad.getDeviceId(), customData, hashAlgorithm, option, flag ? 1 : 0);

        // no error = OK
        if (ret != 0) {
            throw new SigPadApiException(ret, "startPadRead");
        }
    }

    /** {@inheritDoc} **/
    @Override
    public int stopRead(PadInfo pad) {

        return library.APIStopRead(pad.getDeviceId());
    }

    /**
     * Gets the signature object from the signature capture process.
     *
     * @param pad
     *            the io device to own the reading process
     * @param data
     *            the signature data points
     * @param pointCount
     *            number of written points
     * @param mode
     *            the outcome mode
     * @param timeOut
     *            the time out in milliseconds
     * @return the read flag response on success
     */
    private int readSignatureData(PadInfo pad, SigData[] data, IntByReference pointCount, int mode, int timeOut) {

        // get the signature data points
        NativeSignatureData[] nSigData = new NativeSignatureData[data.length];

        // The array has one slot per requested point, and pointCount serves as its capacity.
        int ret = library.APIGetSignatureData(pad.getDeviceId(), nSigData, pointCount, 1, timeOut);
        if (ret == 0) {
            // On success, each native record is converted into a SigData at the same index, so
            // data keeps the length the caller allocated.
            for (int i = 0; i < nSigData.length; i++) {
                NativeSignatureData nativeData = nSigData[i];
                data[i] = new SigData(nativeData.getPositionX(), nativeData.getPositionY(), nativeData.getPressure(),
                    nativeData.getTimestamp());
            }
        }

        // The native status is returned, and data is written only when that status is 0.
        return ret;
    }

    /** {@inheritDoc} **/
    @Override
    public int rsaEncrypt(PadInfo pad, int function, int parameter, byte[] data, int dataLength, byte[] secondData,
        int secondDataLength, byte[] result, Integer resultLength) {
        int ret;

        IntByReference resultLengthRef = null;

        // Without resultLength no out-parameter is passed and success returns 0. Otherwise the value
        // written back is returned.
        if (resultLength != null) {
            // The caller's Integer is only copied into the reference. Integers are immutable, so
            // the caller never sees the value written back; it is returned instead. Example:
            // passing 256 and getting 128 written back returns 128.
            resultLengthRef = new IntByReference(resultLength);
        }
        ret = library.APIRSAEncrypt(pad.getDeviceId(), function, parameter, data, dataLength, secondData, secondDataLength, result, resultLengthRef);
        if (ret < 0) {
            return ret;
        } else if (resultLengthRef == null) {
            // No out-parameter was passed, so any non-negative status collapses to 0.
            return 0;
        } else {
            return resultLengthRef.getValue();
        }
    }

    @Override
    public void setPenScrollEnabled(PadInfo pad, boolean isActive) throws SigPadApiException {
        // Pen scrolling is rejected with the invalid-parameter code on pads that are not signature
        // capable.
        if (!pad.isSignatureCapable()) {
            throw new SigPadApiException(Constants.SIGPAD_APIERROR_INVALIDPAR, "setPadPenScrollEnabled");
        }
        // The enabled state goes to the library by reference, as 1 or 0.
        IntByReference isEnabled = new IntByReference(isActive ? 1 : 0);

        int ret = library.APIAdvancedButton(pad.getDeviceId(), 8, 0, null, isEnabled);
        // no error = OK
        if (ret != 0) {
            throw new SigPadApiException(ret, "setPadPenScrollEnabled");
        }
    }

    @Override
    public boolean isPenScrollEnabled(PadInfo pad) throws SigPadApiException {
        boolean result = false;
        // Pads without signature capability answer false without any native call.
        if (pad.isSignatureCapable()) {
            IntByReference isEnabled = new IntByReference();
            int ret = library.APIAdvancedButton(pad.getDeviceId(), 9, 0, null, isEnabled);

            // negative values ← error
            if (ret < 0) {
                throw new SigPadApiException(ret, "isPadPenScrollEnabled");
            }
            // Any positive value written back counts as enabled.
            if (isEnabled.getValue() > 0) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public void setPenScrollArea(PadInfo pad, Rectangle bounds) throws SigPadApiException {
        if (!pad.isSignatureCapable()) {
            throw new SigPadApiException(Constants.SIGPAD_APIERROR_INVALIDPAR, "setPadPenScrollArea");
        }
        DisplayBuffer area = DisplayBuffer.fromRectangle(bounds);
        int ret = library.APIAdvancedButton(pad.getDeviceId(), 10, 0, area, null);

        // no error = OK
        if (ret != 0) {
            throw new SigPadApiException(ret, "setPadPenScrollArea");
        }

    }

    @Override
    public Point getPenScrollPosition(PadInfo pad) throws SigPadApiException {
        Point result = new Point();
        // Pads without signature capability get Point(0,0) without any native call.
        if (pad.isSignatureCapable()) {
            // The buffer is pre-filled with -1 for the library to write into, and only x and y are
            // read back.
            DisplayBuffer data = new DisplayBuffer(-1, -1, -1, -1);
            int ret = library.APIAdvancedButton(pad.getDeviceId(), 12, -1, data, null);

            // no error
            if (ret != 0) {
                throw new SigPadApiException(ret, "getPadPenScrollPosition");
            }

            result.x = data.x;
            result.y = data.y;

        }
        return result;

    }

    @Override
    public void setPenScrollPosition(PadInfo pad, int newX, int newY) throws SigPadApiException {
        if (!pad.isSignatureCapable()) {
            throw new SigPadApiException(Constants.SIGPAD_APIERROR_INVALIDPAR, "setPadPenScrollPosition");
        }

        // Width and height are zero, so only the position is carried.
        final DisplayBuffer newPosition = new DisplayBuffer(newX, newY, 0, 0);
        int ret = library.APIAdvancedButton(pad.getDeviceId(), 11, -1, newPosition, null);

        // no error
        if (ret != 0) {
            throw new SigPadApiException(ret, "setPadPenScrollPosition");
        }

    }

    @Override
    public void setPenScrollPhaseOut(PadInfo pad, int newTimeout) throws SigPadApiException {
        // Unlike the other pen-scroll setters, a pad that is not signature capable raises the
        // protocol error code rather than the invalid-parameter one.
        if (pad.isSignatureCapable()) {
            IntByReference timeout = new IntByReference(newTimeout);
            int ret = library.APIAdvancedButton(pad.getDeviceId(), 13, -1, null, timeout);

            // no error
            if (ret != 0) {
                throw new SigPadApiException(ret, "setPadPenScrollPhaseOut");
            }

        } else {
            throw new SigPadApiException(Constants.SIGPAD_APIERROR_PROTOCOL, "setPadPenScrollPhaseOut");
        }

    }

    /** {@inheritDoc} **/
    @Override
    public SigData[] getSignatureData(PadInfo pad, int window) throws SigPadApiException {
        IntByReference pointCount = new IntByReference(0);
        IntByReference size = new IntByReference();

        // The first call asks only how many points the window has captured.
        int ret = library.APIGetReadPoints(pad.getDeviceId(), pointCount, size, window);

        if (ret != 0) {
            throw new SigPadApiException(ret, "getPadReadPoints");
        }
        if (pointCount.getValue() > 0) { // get pad signature
            // The array is sized to exactly the reported number of points.
            SigData[] data = new SigData[pointCount.getValue()];
            // pointCount, still holding that number, is reused as the capacity for the read.
            ret = readSignatureData(pad, data, pointCount, 1, window);

            if (ret != 0) {
                throw new SigPadApiException(ret, "getPadSignatureData");
            }

            return data;
        } else {
            // When no points were captured, callers get null rather than an empty array.
            return null;
        }
    }

    @Override
    public NFCMode getNfcMode(PadInfo pad) throws SigPadApiException {
        // Reading and writing use the same native call. Here it is seeded with -1 instead of one
        // of the codes 0 to 3 that setNfcMode sends, and the value written back is translated.
        IntByReference nativeMode = new IntByReference(-1);
        int ret = library.APISetNFCReader(pad.getDeviceId(), nativeMode);
        if (ret != 0) {
            throw new SigPadApiException(ret, "getPadNFCMode");
        }

        final NFCMode translatedNFCMode;
        final int nativeNFCMode = nativeMode.getValue();
        switch (nativeNFCMode) {
            case 0:
                translatedNFCMode = NFCMode.SIGPAD_NFC_OFF;
                break;
            case 1:
                translatedNFCMode = NFCMode.SIGPAD_NFC_ON;
                break;
            case 2:
                translatedNFCMode = NFCMode.SIGPAD_NFC_OFF_PERMANENT;
                break;
            case 3:
                translatedNFCMode = NFCMode.SIGPAD_NFC_ON_PERMANENT;
                break;
            default:
                // A native value outside 0 to 3 surfaces as IllegalArgumentException, not as
                // SigPadApiException.
                throw new IllegalArgumentException("unknown NFC mode: " + nativeNFCMode);
        }

        return translatedNFCMode;
    }

    @Override
    public void setNfcMode(PadInfo pad, NFCMode mode) throws SigPadApiException {
        int translatedNFCMode;
        // This is the inverse of the table in getNfcMode (for example, SIGPAD_NFC_ON_PERMANENT
        // becomes 3), so the two tables must stay in step.
        switch (mode) {
            case SIGPAD_NFC_ON:
                translatedNFCMode = 1;
                break;
            case SIGPAD_NFC_ON_PERMANENT:
                translatedNFCMode = 3;
                break;
            case SIGPAD_NFC_OFF:
                translatedNFCMode = 0;
                break;
            case SIGPAD_NFC_OFF_PERMANENT:
                translatedNFCMode = 2;
                break;
            default:
                throw new IllegalArgumentException("unknown NFC mode: " + mode);
        }
        IntByReference nativeMode = new IntByReference(translatedNFCMode);

        final int ret = library.APISetNFCReader(pad.getDeviceId(), nativeMode);
        if (ret != 0) {
            throw new SigPadApiException(ret, "setPadNFCMode");
        }

    }


    @Override
    public void setBacklight(PadInfo pad, BacklightMode mode) throws SigPadApiException {
        // The encoding is delegated to PadDataEncoder, and the code is passed to the library by
        // reference.
        int nativeBacklightMode = PadDataEncoder.backlightCode(mode);
        IntByReference nativeModePointer = new IntByReference(nativeBacklightMode);

        final int ret = library.APISetDisplayBacklight(pad.getDeviceId(), nativeModePointer);

        if (ret != 0) {
            throw new SigPadApiException(ret, "setPadBacklightMode");
        }
    }

    @Override
    public void runService(PadInfo pad, SigPadService service) throws SigPadApiException {
        // The service code comes from PadDataEncoder; the remaining arguments are fixed as zeros
        // and null.
        int code = PadDataEncoder.serviceCode(service);
        int ret = library.APIFactorySettings(pad.getDeviceId(), code, 0, 0, null);
        if (ret != 0) {
            throw new SigPadApiException(ret, "startPadService");
        }
    }

}
