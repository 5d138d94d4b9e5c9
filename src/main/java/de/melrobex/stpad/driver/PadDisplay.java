/*
 * Declares the operations a pad driver offers: opening and closing, LED and backlight, display
 * memory selection and drawing, stored images with hashes and protection, slide shows, buttons,
 * signature windows and capture, pen scrolling, RSA operations, NFC and service modes. Each
 * per-device call takes the PadInfo of the pad it addresses. Some calls return an int and others
 * declare SigPadApiException; drawImage, storeImage and getImageProtect do both, so callers must
 * handle both kinds of result.
 */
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

public interface PadDisplay {

    boolean isConnected();

    void setLabel(String name);

    boolean isReady();

    int openPad(final PadInfo info, final Component component, final DriverListener listener);

    int closePad(final PadInfo info);

    int setLed(final PadInfo info, final int led);

    int getDisplay(final PadInfo info, int[] memories);

    int setDisplay(final PadInfo info, int activeMemory, int selectedMemory, int x, int y, Rectangle overlay);

    int eraseDisplay(final PadInfo info, Color color, Rectangle area);

    int drawImage(final PadInfo info, int x, int y, BufferedImage image) throws SigPadApiException;

    void invertImage(final PadInfo info, Rectangle bounds) throws SigPadApiException;

    int copyDisplay(final PadInfo info, int destination, int source, int x, int y, Rectangle area);

    /**
     * storeImage and getImageHash both address an image store by the same int store number and
     * pass a hash array alongside it.
     */
    int storeImage(final PadInfo info, int store, int x, int y, int flag, BufferedImage image, byte[] hash)
            throws SigPadApiException;

    int getImageHash(final PadInfo info, int store, byte[] hash);

    int drawStoredImage(final PadInfo info, int store, int option, int x, int y, Rectangle area);

    int setSlideShow(final PadInfo info, SlideShowStartMode startMode, int slideTime, int slideCount,
            byte[] slides);

    int setImageProtect(final PadInfo info, int store, int protect);

    int getImageProtect(final PadInfo info, int store) throws SigPadApiException;

    void setButton(final PadInfo info, int id, Rectangle bounds, boolean fixed) throws SigPadApiException;

    void removeButton(final PadInfo info, int id) throws SigPadApiException;

    void clearButtons(final PadInfo info) throws SigPadApiException;

    void setSignatureWindow(final PadInfo info, Rectangle bounds, int window) throws SigPadApiException;

    /**
     * restartSignatureWindow, setSignatureWindow and getSignatureData all name a window by the
     * same int, so a number set up with setSignatureWindow identifies the window whose data is
     * read back.
     */
    int restartSignatureWindow(final PadInfo info, int window);

    int eraseSignatureWindow(final PadInfo info, Color color);

    int setSignatureDrawMode(final PadInfo info, int penWidth, Color color);

    int setSampleRate(final PadInfo info, int sampleRate);

    /**
     * startRead reports failure by throwing SigPadApiException, while its counterpart stopRead
     * returns an int.
     */
    void startRead(final PadInfo info, byte[] customData, int hashAlgorithm, int option, boolean flag) throws SigPadApiException;

    int stopRead(final PadInfo info);

    int rsaEncrypt(final PadInfo info, int function, int parameter, byte[] data, int dataLength, byte[] secondData,
            int secondDataLength, byte[] result, Integer resultLength);

    void setPenScrollEnabled(final PadInfo info, boolean enabled) throws SigPadApiException;

    boolean isPenScrollEnabled(final PadInfo info) throws SigPadApiException;

    void setPenScrollArea(final PadInfo info, Rectangle area) throws SigPadApiException;

    /**
     * Returns the position as a Point, while setPenScrollPosition takes the same coordinates as
     * two ints.
     */
    Point getPenScrollPosition(final PadInfo info) throws SigPadApiException;

    void setPenScrollPosition(final PadInfo info, int x, int y) throws SigPadApiException;

    void setPenScrollPhaseOut(final PadInfo info, int timeout) throws SigPadApiException;

    SigData[] getSignatureData(final PadInfo info, int window) throws SigPadApiException;

    void setNfcMode(final PadInfo info, NFCMode nfcMode) throws SigPadApiException;

    NFCMode getNfcMode(final PadInfo info) throws SigPadApiException;

    void setBacklight(final PadInfo info, BacklightMode mode) throws SigPadApiException;

    void runService(final PadInfo info, SigPadService service) throws SigPadApiException;

}
