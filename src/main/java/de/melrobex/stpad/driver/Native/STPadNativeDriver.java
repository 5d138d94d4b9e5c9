package de.melrobex.STPad.driver.Native;

import com.sun.jna.CallbackThreadInitializer;
import com.sun.jna.Library;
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
import de.melrobex.STPad.driver.PadDataEncoder;
import de.melrobex.STPad.driver.PadDisplay;
import de.melrobex.STPad.driver.PadInfo;
import de.melrobex.STPad.driver.SigData;
import de.melrobex.STPad.enums.BacklightMode;
import de.melrobex.STPad.enums.NFCMode;
import de.melrobex.STPad.enums.SigPadService;
import de.melrobex.STPad.enums.SlideShowStartMode;
import de.melrobex.STPad.InitInfo;
import de.melrobex.STPad.ImageData2;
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
    private final Set<PadInfo> openPads = new HashSet<PadInfo>();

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
        super();

        // set path if there is no set by the vm
        if (SigPadUtils.isStringEmpty(System.getProperty("jna.library.path"))) {
            System.setProperty("jna.library.path", "lib");
        }

        // load the native library with synchronized access
        library = (STPad) Native.synchronizedLibrary((Library) Native.loadLibrary("STPadJava", STPad.class));
    }


    /**
     * Singleton creator for library access via JNA.
     * @return an instance of STPadNativeDriver
     */
    public static STPadNativeDriver getInstance() {
        // Created on first use. The constructor loads the native library, so a missing library
        // surfaces here as an UnsatisfiedLinkError.
        if (instance == null) {
            instance = new STPadNativeDriver();
        }
        return instance;
    }


    /** {@inheritDoc} **/
    public int init(InitInfo info) {
        PadBuffer buffer = new PadBuffer();
        int ret = library.APIInit(buffer, 1);
        // InitInfo is read from the buffer even when ret is non-zero.
        info.useMemory(buffer.memory);
        info.read();

        return ret;
    }

    /** {@inheritDoc} **/
    public int shutdown() {
        // Copy the keys first, because closePad removes entries from this map; iterating the live
        // key set would throw ConcurrentModificationException.
        for (PadInfo pad : handlesByPad.keySet().toArray(new PadInfo[handlesByPad.size()])) {
            closePad(pad);
        }

        int ret = library.APIExit();
        return ret;
    }

    /** {@inheritDoc} **/
    public int listPads(PadInfo[] pads) {
        // A null array turns this into a count-only query: size 0 and no buffers. The count is
        // returned and openPads is left untouched.
        IntByReference bufferSize = new IntByReference(0);
        PadBuffer[] bufferItems = null;
        if (pads != null) {
            bufferItems = new PadBuffer[pads.length];
            bufferSize.setValue(pads.length);
        }

        // get padinfo
        int ret = library.APIGetPadList(bufferItems, bufferSize);

        // On error openPads keeps the previous listing.
        if (ret != 0) {
            return ret;
        }

        // Value written back by the native call. It is used as the loop bound over pads, so it
        // must not exceed pads.length.
        int count = bufferSize.getValue();

        if (bufferItems != null) {
            openPads.clear();
            for (int i = 0; i < count; i++) {
                NativePadInfo nativePadInfo = new NativePadInfo();
                nativePadInfo.useMemory(bufferItems[i].memory);
                nativePadInfo.read();
                PadInfo info = new PadInfo();
                info.setDeviceId(nativePadInfo.deviceId);
                info.setRevision(nativePadInfo.revision);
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
                info.setResolution(nativePadInfo.resolution);
                info.setOffsetX(nativePadInfo.offsetX);
                info.setOffsetY(nativePadInfo.offsetY);
                info.setBorderWidth(nativePadInfo.borderWidth);
                info.setBorderHeight(nativePadInfo.borderHeight);
                info.setPadding(nativePadInfo.padding);
                info.setAreaWidth(nativePadInfo.areaWidth);
                info.setAreaHeight(nativePadInfo.areaHeight);
                info.setDpi(nativePadInfo.dpi);
                info.setRefreshRate(nativePadInfo.refreshRate);
                info.setFrameCount(nativePadInfo.frameCount);
                info.setBitmapCount(nativePadInfo.bitmapCount);
                info.setLineCount(nativePadInfo.lineCount);
                info.setColumnCount(nativePadInfo.columnCount);
                info.setButtonCount(nativePadInfo.buttonCount);
                info.setKeyCount(nativePadInfo.keyCount);
                info.setPenCount(nativePadInfo.penCount);
                info.setSensorCount(nativePadInfo.sensorCount);
                info.setFlashSize(nativePadInfo.flashSize);
                info.setFirmwareString(Native.toString(nativePadInfo.firmwareString));
                info.setDeviceName(Native.toString(nativePadInfo.deviceName));
                pads[i] = info;
                openPads.add(info);
            }
        }

        return count;
    }

    /** {@inheritDoc} **/
    public int enumerate(String[] names, int options) {
        // Re-enumeration is refused with -6 while any pad is open.
        if (!handlesByPad.isEmpty()) {
            // some pads are opened
            return -6;
        }

        WString[] text = null;
        if (names != null) {
            // One extra slot, so the last element is always null and the native side gets a
            // null-terminated array. A null entry in names also leaves a null slot earlier.
            text = new WString[names.length + 1];
            for (int i = 0; i < names.length; i++) {
                if (names[i] != null) {
                    text[i] = new WString(names[i]);
                }
            }
        }

        int ret = library.APIEnumerate(text, options);

        return ret;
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
        // -8 means the pad was not in the last listing, -6 that it is already open. In both cases
        // nothing native is called.
        if (!openPads.contains(pad)) {
            // keine gelistete Pad. open set eine Liste der Pads vorraus.
            return -8;
        }
        if (handlesByPad.containsKey(pad)) {
            // pad already opened
            return -6;
        }

        int ret;

        // Linux receives events through a callback. Other systems get event handles polled by an
        // EventDispatcher thread.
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
            options.write();

            ret = library.APIOpenPad(pad.getDeviceId(), options);

            if (ret == 0) {
                EventSource eventSource = new EventSource();
                eventSource.addListener(listener);
                // The array holds only nulls. It is stored just to mark the pad as opened for the
                // checks above and for closePad.
                WinNT.HANDLE[] handles = new WinNT.HANDLE[5];
                handlesByPad.put(pad, handles);

                session = new PadEventHandler();
                session.setController(this);
                session.setDevice(pad);
                session.setListener(eventSource);

                // Callback on Linux
                final PadEventHandler handler = session;
                STPad.APICallBack callback = new STPad.APICallBack() {
                    @Override
                    public final void callback(final int eventIdx) {
                        // The native callback returns at once, and the event is handled later
                        // on the Dispatcher.
                        Dispatcher.INSTANCE.execute(new Runnable() {
                            @Override
                            public final void run() {
                                handler.handleEvent(eventIdx);
                            }
                        });
                    }
                };
                // Daemon callback thread, so it never keeps the JVM alive. Not detached, so
                // the thread stays attached between callbacks.
                Native.setCallbackThreadInitializer(callback,
                        new CallbackThreadInitializer(true, false, "STPL-NativeCallback"));
                callbacks.put(pad, callback);

                // Registered only after session is fully set up, so the first event already finds
                // a handler with controller, device and listener.
                this.library.APISetCallback(pad.getDeviceId(), callback);
            }
        } else {

            // create events...
            // Liste der Evet HANDLEs
            WinNT.HANDLE[] handles = new WinNT.HANDLE[5];
            // create member event 0-4
            handles[0] = Kernel32.INSTANCE.CreateEvent(null, true, false, null);
            handles[1] = Kernel32.INSTANCE.CreateEvent(null, true, false, null);
            handles[2] = Kernel32.INSTANCE.CreateEvent(null, true, false, null);
            handles[3] = Kernel32.INSTANCE.CreateEvent(null, true, false, null);
            handles[4] = Kernel32.INSTANCE.CreateEvent(null, true, false, null);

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
            eventSet.write();

            ret = library.APIOpenPad(pad.getDeviceId(), eventSet);

            if (ret == 0) {
                // Handles are recorded only when the open succeeded.
                handlesByPad.put(pad, handles);
                EventSource eventSource = new EventSource();
                eventSource.addListener(listener);

                PadEventHandler handler = new PadEventHandler();
                handler.setController(this);
                handler.setDevice(pad);
                handler.setListener(eventSource);

                EventDispatcher pollThread = new EventDispatcher(handles, handler);
                pollThreads.put(pad, pollThread);
                pollThread.start();
            } else {
                for (WinNT.HANDLE handle : handles) {
                    Kernel32.INSTANCE.CloseHandle(handle);
                }
            }

        }
        return ret;
    }

    /** {@inheritDoc} **/
    @Override
    public int closePad(PadInfo pad) {
        // closing the session/pad
        int retValue = library.APIClosePad(pad.getDeviceId());

        // A -5 result is treated like success, so local state is still cleaned up when the native
        // side already considers the pad closed. Any other error keeps the map entry and the pad
        // stays "open" here.
        if (retValue == 0 || retValue == -5) {
            // ended with no error or with error pad not open
            try {
                WinNT.HANDLE[] handles = handlesByPad.get(pad);
                // set event 0 to stop the event dispatcher
                if (handles != null && handles[0] != null) {
                    // Signal event 0 before interrupting and joining, so the dispatcher's wait
                    // returns and join does not block. On Linux handles[0] is null and this step
                    // is skipped.
                    Kernel32.INSTANCE.SetEvent(handles[0]);
                }

                handlesByPad.remove(pad);
                callbacks.remove(pad);
                // Only the dispatcher thread of the pad being closed is stopped.
                EventDispatcher pollThread = pollThreads.remove(pad);
                if (pollThread != null) {
                    pollThread.interrupt();
                    pollThread.join();
                }
            } catch (InterruptedException e) {
            }
        }
        return retValue;
    }

    /** {@inheritDoc} **/
    @Override
    public int setLed(PadInfo pad, int mode) {
        int ret = library.APISetLED(pad.getDeviceId(), mode);

        return ret;
    }

    /** {@inheritDoc} **/
    @Override
    public int getDisplay(PadInfo pad, int[] settings) {
        IntByReference param1 = new IntByReference();
        IntByReference param2 = new IntByReference();

        int ret = library.APIGetDisplay(pad.getDeviceId(), param1, param2);

        if (ret == 0) {
            // settings needs length 2 or more. It is written only on success.
            settings[0] = (param1.getValue());
            settings[1] = (param2.getValue());
        }

        return ret;
    }

    /** {@inheritDoc} **/
    @Override
    public synchronized int setDisplay(PadInfo pad, int param1, int param2, int param3, int param4, Rectangle rect) {
        DisplayBuffer displayBuffer = DisplayBuffer.fromRectangle(rect);
        int ret = library.APISetDisplay(pad.getDeviceId(), param1, param2, param3, param4, displayBuffer);

        return ret;
    }

    /** {@inheritDoc} **/
    @Override
    public int eraseDisplay(PadInfo pad, Color color, Rectangle rect) {
        DisplayBuffer padFillBuffer = DisplayBuffer.fromRectangle(rect);
        int padColor = PadEventHandler.toPadColor(color);

        int ret = library.APIEraseDisplay(pad.getDeviceId(), padColor, padFillBuffer);

        return ret;
    }

    /** {@inheritDoc} **/
    @Override
    public int drawImage(PadInfo pad, int param2, int param3, BufferedImage image) throws SigPadApiException {
        int ret;

        ImageData2 nativeImage = ImageData2.fromImage(image, pad.getOffsetY());
        ret = library.APIDrawImage(pad.getDeviceId(), param2, param3, nativeImage);
        return ret;
    }

    /** {@inheritDoc} **/
    @Override
    public void invertImage(PadInfo pad, Rectangle rect) throws SigPadApiException {
        DisplayBuffer buffer = DisplayBuffer.fromRectangle(rect);
        int ret = library.APIInvertImage(pad.getDeviceId(), buffer);
        // non-zero means error
        if (ret != 0) {
            throw new SigPadApiException(ret, "invertPadImage");
        }
    }

    /** {@inheritDoc} **/
    @Override
    public int copyDisplay(PadInfo pad, int param2, int param3, int param4, int param5, Rectangle rect) {
        DisplayBuffer displayBuffer = DisplayBuffer.fromRectangle(rect);

        int ret = library.APICopyDisplay(pad.getDeviceId(), param2, param3, param4, param5, displayBuffer);

        return ret;
    }

    /** {@inheritDoc} **/
    @Override
    public int storeImage(PadInfo pad, int param2, int param3, int param4, int param5, BufferedImage image,
        byte[] imageData) throws SigPadApiException {
        int ret;

        ImageData2 nativeImage = ImageData2.fromImage(image, pad.getOffsetY());
        ret = library.APIStoreImage(pad.getDeviceId(), param2, param3, param4, param5, nativeImage, imageData);
        return ret;
    }

    /** {@inheritDoc} **/
    @Override
    public int getImageHash(PadInfo pad, int param2, byte[] data) {
        int ret = library.APIGetImageHash(pad.getDeviceId(), param2, data);
        return ret;
    }

    /** {@inheritDoc} **/
    @Override
    public int drawStoredImage(PadInfo pad, int param1, int param2, int param3, int param4, Rectangle rect) {
        DisplayBuffer displayBuffer = DisplayBuffer.fromRectangle(rect);

        int ret = library.APIDrawStoredImage(pad.getDeviceId(), param1, param2, param3, param4, displayBuffer);

        return ret;
    }

    /** {@inheritDoc} **/
    @Override
    public int setSlideShow(PadInfo pad, SlideShowStartMode startMode, int fadeInTime, int fadeOutTime, byte[] body) {
        int ret;

        int nativeSlideShowStartMode;
        // Enum to native code: NONE 0, POWERUP 1, CLOSE 2, POWERUP_CLOSE 3.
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
                throw new IllegalArgumentException("unknown slide show start mode: " + startMode);
        }

        ret = library.APISetSlideshow(pad.getDeviceId(), nativeSlideShowStartMode, fadeInTime, fadeOutTime, body);

        return ret;
    }

    /** {@inheritDoc} **/
    @Override
    public int setImageProtect(PadInfo pad, int param2, int param3) {
        int ret = library.APISetImageProtect(pad.getDeviceId(), param2, param3);
        return ret;
    }

    /** {@inheritDoc} **/
    @Override
    public int getImageProtect(PadInfo pad, int param2) throws SigPadApiException {
        int ret;
        IntByReference bPLayed = new IntByReference();

        ret = library.APIGetImageProtect(pad.getDeviceId(), param2, bPLayed);
        // negative values ← error
        if (ret < 0) {
            throw new SigPadApiException(ret, "getPadImageProtect");
        }
        return bPLayed.getValue();
    }

    /** {@inheritDoc} **/
    @Override
    public void setButton(PadInfo pad, int param2, Rectangle rect, boolean param6) throws SigPadApiException {
        // only signature capable pads support this without param6
        if (!param6 && !pad.isSignatureCapable()) {
            throw new SigPadApiException(-3, "setPadButton");
        }

        // The value passed is 4 combined with the state, e.g. param6 true gives 4 | 1 = 5, false
        // gives 4 | 2 = 6.
        int requestState = param6 ? 1 : 2;
        DisplayBuffer displayBuffer = DisplayBuffer.fromRectangle(rect);
        IntByReference displayBufferSize = new IntByReference();
        displayBufferSize.setValue(4 | requestState);

        int ret = library.APIAdvancedButton(pad.getDeviceId(), 2, param2, displayBuffer, displayBufferSize);

        // error == exception
        if (ret != 0) {
            throw new SigPadApiException(ret, "setPadButton");
        }
    }

    /** {@inheritDoc} **/
    @Override
    public void removeButton(PadInfo pad, int param2) throws SigPadApiException {
        int ret = library.APIAdvancedButton(pad.getDeviceId(), 6, param2, null, null);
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
        IntByReference sizeOfArray = new IntByReference();
        // Two calls: the first, with a null array, only reports the size, and the second fills an
        // array of that size. A size of 0 yields an empty array.
        int ret = library.APIIsButtonPressed(pad.getDeviceId(), null, sizeOfArray);

        // non-zero means error
        if (ret != 0) {
            throw new SigPadApiException(ret, "getButtonState");
        }

        int[] buttonStates = new int[sizeOfArray.getValue()];

        // Here a positive result is accepted; only negative values fail.
        ret = library.APIIsButtonPressed(pad.getDeviceId(), buttonStates, sizeOfArray);
        // negative values ← error
        if (ret < 0) {
            throw new SigPadApiException(ret, "getButtonState");
        }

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
    public int restartSignatureWindow(PadInfo pad, int param2) {
        int ret = library.APIRestartSignWindow(pad.getDeviceId(), param2, 0);
        return ret;
    }

    /** {@inheritDoc} **/
    @Override
    public int eraseSignatureWindow(PadInfo pad, Color color) {
        int param2 = PadEventHandler.toPadColor(color);
        int ret = library.APIEraseSignatureWindow(pad.getDeviceId(), param2, 0);
        return ret;
    }

    /** {@inheritDoc} **/
    @Override
    public int setSignatureDrawMode(PadInfo pad, int param2, Color color) {
        int param5 = PadEventHandler.toPadColor(color);
        int ret = library.APISetSignatureDrawMode(pad.getDeviceId(), 0, 0, param2, param5);
        return ret;
    }

    /** {@inheritDoc} **/
    @Override
    public int setSampleRate(PadInfo pad, int requestedSampleRate) {
        int ret;

        // In/out parameter. The rate written back is returned and may differ from the requested
        // one. Negative values are error codes.
        IntByReference sampleRate = new IntByReference(requestedSampleRate);
        ret = library.APISetSampleRate(pad.getDeviceId(), sampleRate);

        if (ret < 0) {
            return ret;
        }

        return sampleRate.getValue();
    }

    /** {@inheritDoc} **/
    @Override
    public void startRead(PadInfo pad, byte[] imageData, int param3, int param4, boolean param5)
        throws SigPadApiException {
        int ret = library.APIStartRead(pad.getDeviceId(), imageData, param3, param4, param5 ? 1 : 0);

        // no error = OK
        if (ret != 0) {
            throw new SigPadApiException(ret, "startPadRead");
        }
    }

    /** {@inheritDoc} **/
    @Override
    public int stopRead(PadInfo pad) {

        final int flags = library.APIStopRead(pad.getDeviceId());
        return flags;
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

        // Mode 1 is always passed; the mode argument of this method is not forwarded.
        int ret = library.APIGetSignatureData(pad.getDeviceId(), nSigData, pointCount, 1, timeOut);
        if (ret == 0) {
            for (int i = 0; i < nSigData.length; i++) {
                NativeSignatureData nativeData = nSigData[i];
                data[i] = new SigData(nativeData.getPositionX(), nativeData.getPositionY(), nativeData.getPressure(),
                    nativeData.getTimestamp());
            }
        }

        return ret;
    }

    /** {@inheritDoc} **/
    @Override
    public int rsaEncrypt(PadInfo pad, int param2, int param3, byte[] param4, int param5, byte[] param6,
        int param7, byte[] param8, Integer param9) {
        int ret;

        IntByReference param10 = null;

        // Without param9 no out-parameter is passed and success returns 0. Otherwise the value
        // written back is returned.
        if (param9 != null) {
            param10 = new IntByReference(param9);
        }
        ret = library.APIRSAEncrypt(pad.getDeviceId(), param2, param3, param4, param5, param6, param7, param8, param10);
        if (ret < 0) {
            return ret;
        } else if (param10 == null) {
            return 0;
        } else {
            return param10.getValue();
        }
    }

    @Override
    public void setPenScrollEnabled(PadInfo pad, boolean isActive) throws SigPadApiException {
        if (!pad.isSignatureCapable()) {
            throw new SigPadApiException(-3, "setPadPenScrollEnabled");
        }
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
        if (pad.isSignatureCapable()) {
            IntByReference isEnabled = new IntByReference();
            int ret = library.APIAdvancedButton(pad.getDeviceId(), 9, 0, null, isEnabled);

            // negative values ← error
            if (ret < 0) {
                throw new SigPadApiException(ret, "isPadPenScrollEnabled");
            }
            // Any positive value counts as enabled. Pads that are not signature capable report
            // false without a native call.
            if (isEnabled.getValue() > 0) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public void setPenScrollArea(PadInfo pad, Rectangle bounds) throws SigPadApiException {
        if (!pad.isSignatureCapable()) {
            throw new SigPadApiException(-3, "setPadPenScrollArea");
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
        if (pad.isSignatureCapable()) {
            // Fields start at -1 and the native call overwrites them. Pads that are not signature
            // capable get (0, 0).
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
            throw new SigPadApiException(-3, "setPadPenScrollPosition");
        }

        final DisplayBuffer newPosition = new DisplayBuffer(newX, newY, 0, 0);
        int ret = library.APIAdvancedButton(pad.getDeviceId(), 11, -1, newPosition, null);

        // no error
        if (ret != 0) {
            throw new SigPadApiException(ret, "setPadPenScrollPosition");
        }

    }

    @Override
    public void setPenScrollPhaseOut(PadInfo pad, int newTimeout) throws SigPadApiException {
        if (pad.isSignatureCapable()) {
            IntByReference timeout = new IntByReference(newTimeout);
            int ret = library.APIAdvancedButton(pad.getDeviceId(), 13, -1, null, timeout);

            // no error
            if (ret != 0) {
                throw new SigPadApiException(ret, "setPadPenScrollPhaseOut");
            }

        } else {
            // Unlike the other pen scroll methods, a non-capable pad fails here with -20 rather
            // than -3.
            throw new SigPadApiException(-20, "setPadPenScrollPhaseOut");
        }

    }

    /** {@inheritDoc} **/
    @Override
    public SigData[] getSignatureData(PadInfo pad, int param2) throws SigPadApiException {
        IntByReference pointCount = new IntByReference(0);
        IntByReference size = new IntByReference();

        int ret = library.APIGetReadPoints(pad.getDeviceId(), pointCount, size, param2);

        if (ret != 0) {
            throw new SigPadApiException(ret, "getPadReadPoints");
        }
        // No points yields null, not an empty array.
        if (pointCount.getValue() > 0) { // get pad signature
            SigData[] data = new SigData[pointCount.getValue()];
            ret = readSignatureData(pad, data, pointCount, 1, param2);

            if (ret != 0) {
                throw new SigPadApiException(ret, "getPadSignatureData");
            }

            return data;
        } else {
            return null;
        }
    }

    @Override
    public NFCMode getNfcMode(PadInfo pad) throws SigPadApiException {
        // -1 goes in, and the native call writes the current mode back into the same reference.
        IntByReference nativeMode = new IntByReference(-1);
        int ret = library.APISetNFCReader(pad.getDeviceId(), nativeMode);
        if (ret != 0) {
            throw new SigPadApiException(ret, "getPadNFCMode");
        }

        final NFCMode translatedNFCMode;
        final int nativeNFCMode = nativeMode.getValue();
        // Native 0..3 map to OFF, ON, OFF_PERMANENT, ON_PERMANENT. Any other value throws although
        // the native call succeeded.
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
                throw new IllegalArgumentException("unknown NFC mode: " + nativeNFCMode);
        }

        return translatedNFCMode;
    }

    @Override
    public void setNfcMode(PadInfo pad, NFCMode mode) throws SigPadApiException {
        int translatedNFCMode;
        // Inverse of the mapping in getNfcMode; both must stay in step.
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
        int nativeBacklightMode = PadDataEncoder.backlightCode(mode);
        IntByReference nativeModePointer = new IntByReference(nativeBacklightMode);

        final int ret = library.APISetDisplayBacklight(pad.getDeviceId(), nativeModePointer);

        if (ret != 0) {
            throw new SigPadApiException(ret, "setPadBacklightMode");
        }
    }

    @Override
    public void runService(PadInfo pad, SigPadService service) throws SigPadApiException {
        int code = PadDataEncoder.serviceCode(service);
        int ret = library.APIFactorySettings(pad.getDeviceId(), code, 0, 0, null);
        if (ret != 0) {
            throw new SigPadApiException(ret, "startPadService");
        }
    }

}
