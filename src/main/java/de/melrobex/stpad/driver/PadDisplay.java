package de.melrobex.STPad.driver;

import de.melrobex.STPad.DriverListener;
import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.enums.BacklightMode;
import de.melrobex.STPad.enums.NFCMode;
import de.melrobex.STPad.enums.SigPadService;
import de.melrobex.STPad.enums.SlideShowStartMode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Display and capture operations on one pad, each given the PadInfo of the target device. Most
 * int-returning methods declare no checked exception, so their outcome is carried only in the
 * returned value. The others report failure with SigPadApiException.
 */
public interface PadDisplay {

    boolean isConnected();

    void setLabel(String name);

    boolean isReady();

    int showComponent(final PadInfo info, final Component comp, final DriverListener renderer);

    int getStatus(final PadInfo info);

    int setMode(final PadInfo info, final int mode);

    int readSettings(final PadInfo info, int[] settings);

    int clearRegion(final PadInfo info, int x, int y, int cx, int cy, Rectangle area);

    int fillRectangle(final PadInfo info, Color aWTcolor, Rectangle area);

    int drawImageAt(final PadInfo info, int x, int y, BufferedImage image) throws SigPadApiException;

    void setWindow(final PadInfo info, Rectangle bounds) throws SigPadApiException;

    int captureRegion(final PadInfo info, int x, int y, int cx, int cy, Rectangle area);

    int sendImageRegion(final PadInfo info, int x, int y, int width, int height, BufferedImage image, byte[] imageData)
            throws SigPadApiException;

    int writeData(final PadInfo info, int offset, byte[] data);

    int restoreRegion(final PadInfo info, int x, int y, int width, int height, Rectangle area);

    int startSlideShow(final PadInfo info, SlideShowStartMode startMode, int activeSlots,
            int slideTimeMS, byte[] foregroundImagesBitmap);

    int queryAt(final PadInfo info, int x, int y);

    int getAttribute(final PadInfo info, int attribute) throws SigPadApiException;

    void setRegionEnabled(final PadInfo info, int x, Rectangle screen, boolean b) throws SigPadApiException;

    void setOption(final PadInfo info, int option) throws SigPadApiException;

    void resetDisplay(final PadInfo info) throws SigPadApiException;

    void drawFrame(final PadInfo info, Rectangle rect, int borderWidth) throws SigPadApiException;

    int readOption(final PadInfo info, int option);

    int setBackgroundColor(final PadInfo info, Color bg);

    int setForegroundColor(final PadInfo info, int option, Color bg);

    int readSetting(final PadInfo info, int target);

    void uploadData(final PadInfo info, byte[] buffer, int offset, int size, boolean isGpf) throws SigPadApiException;

    int getFlags(final PadInfo info);

    int captureSignature(final PadInfo info, int rx, int ry, byte[] params, int paramsMaxSize, byte[] options,
            int optionsMaxSize, byte[] features, Integer bloomFilter);

    void setActive(final PadInfo info, boolean active) throws SigPadApiException;

    boolean isSupported(final PadInfo info) throws SigPadApiException;

    void setClipRect(final PadInfo info, Rectangle clipRect) throws SigPadApiException;

    Point getPosition(final PadInfo info) throws SigPadApiException;

    void moveTo(final PadInfo info, int x, int y) throws SigPadApiException;

    void setTimeout(final PadInfo info, int timeout) throws SigPadApiException;

    SigData[] readSignatures(final PadInfo info, int timeout) throws SigPadApiException;

    void setNfcMode(final PadInfo info, NFCMode nfcMode) throws SigPadApiException;

    NFCMode getNfcMode(final PadInfo info) throws SigPadApiException;

    void setBacklight(final PadInfo info, BacklightMode target) throws SigPadApiException;

    void runService(final PadInfo info, SigPadService service) throws SigPadApiException;

}
