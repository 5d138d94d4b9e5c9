/*
 * Forwards pad display, image, button, signature, encryption and service calls to a PadDisplay
 * driver, passing the device's driver handle, and turns failing driver return codes into
 * SigPadApiException where the result is checked. It also keeps the selected and active display
 * slots in a PadDataEncoder that exists only between openPad and closePad, so each method reading
 * those slots needs an opened pad. Every method that reads or changes the slots is synchronized on
 * the instance, so a slot update and its driver call do not interleave with another thread's.
 */
package de.melrobex.STPad.api;

import de.melrobex.STPad.AbstractSigPadDevice;
import de.melrobex.STPad.PadDisplayRegion;
import de.melrobex.STPad.DriverListener;
import de.melrobex.STPad.api.exceptions.RsaStoreException;
import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.driver.PadDataEncoder;
import de.melrobex.STPad.driver.PadDisplay;
import de.melrobex.STPad.driver.SigData;
import de.melrobex.STPad.enums.BacklightMode;
import de.melrobex.STPad.enums.NFCMode;
import de.melrobex.STPad.enums.SigPadLed;
import de.melrobex.STPad.enums.SigPadService;
import de.melrobex.STPad.enums.SlideShowStartMode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * PadController forwards display and pad operations of a SigPadDevice to its driver.
 *
 */
final class PadController {

  /**
   * Slot state of the open pad; null means closed, which isOpen reports and closePad restores.
   * Methods that read slots dereference it without a check, so they must follow a successful
   * openPad.
   */
  private PadDataEncoder displays;

  private final AbstractSigPadDevice device;
  private final PadDisplay driver;

  /**
   * Starts closed: no slot state exists until openPad succeeds.
   */
  PadController(AbstractSigPadDevice device, PadDisplay display) {
    displays = null;
    this.device = device;
    this.driver = display;
  }

  final synchronized boolean isOpen() {
    return displays != null;
  }

  final synchronized int getSelectedDisplayId() {
    return displays.getSelectedSlot().getId();
  }

  /**
   * This flag indicates if slot 0 is selected. It will return '1' in that case, '0' otherwise.
   */
  final synchronized int getInactiveFlag() {
    return displays.getSelectedSlot().getId() == 0 ? 1 : 0;
  }

  final synchronized int getActiveDisplayId() {
    return displays.getActiveSlot().getId();
  }

  /**
   * The driver is opened first; only then are the slot ids read and the encoder built, so a
   * failing driver open leaves the controller closed. If reading the display fails, the local
   * state is cleared and the error is rethrown wrapped.
   */
  final synchronized void openPad(Component container, DriverListener listener) throws SigPadApiException {
    int errorCode;
    if ((errorCode = driver.openPad(device.getDriver(), container, listener)) != 0) {
      throw new SigPadApiException(errorCode, "openPad");
    }
    try {
      // getDisplay fills two ints: index 0 becomes the selected slot id and index 1 the active
      // slot id.
      int[] deviceData = getPadDisplay();
      displays = new PadDataEncoder(device);
      PadDisplayRegion selectSlot = displays.getSlot(deviceData[0]);
      PadDisplayRegion activeSlot = displays.getSlot(deviceData[1]);
      displays.setSelectedSlot(selectSlot);
      displays.setActiveSlot(activeSlot);
      // On a buffered display the selected slot starts at the pen scroll position the driver
      // reports, so getDisplayPosition and getDisplayOffset begin from where the pad is scrolled.
      if (this.isBufferedDisplay()) {
        Point p = driver.getPenScrollPosition(device.getDriver());
        selectSlot.setX(p.x);
        selectSlot.setY(p.y);
      }
    } catch (SigPadApiException e) {
      // closePad only nulls the local slot state; it makes no driver call.
      this.closePad();
      throw new SigPadApiException(e);
    }
  }

  final synchronized void closePad() {
    displays = null;
  }

  /**
   * The LED goes to the driver as the enum ordinal, so reordering SigPadLed constants changes the
   * values sent.
   */
  final synchronized void setPadLed(SigPadLed padLED) throws SigPadApiException {
    int errorCode;
    if ((errorCode = driver.setLed(device.getDriver(), padLED.ordinal())) != 0) {
      throw new SigPadApiException(errorCode, "setPadLED");
    }
  }

  /**
   * Reads the display state into a fresh two-int array; a non-zero driver code throws, so callers
   * only get an array the driver reported success for.
   */
  private synchronized int[] getPadDisplay() throws SigPadApiException {
    int[] deviceData = new int[2];
    int errorCode;
    if ((errorCode = driver.getDisplay(device.getDriver(), deviceData)) != 0) {
      throw new SigPadApiException(errorCode, "getPadDisplay");
    }
    return deviceData;
  }

  /**
   * Sends an all-zero setDisplay with no region, then points both the active and the selected slot
   * at slot 0 and clears the selected slot's position and region. The local slots change only
   * after the driver accepts the call, so a failure leaves them as they were.
   */
  final synchronized void resetPadDisplay(int oldDisp, int newDisp, int width, int height, Rectangle window)
    throws SigPadApiException {
    int errorCode;
    if ((errorCode = driver.setDisplay(device.getDriver(), 0, 0, 0, 0, null)) != 0) {
      throw new SigPadApiException(errorCode, "setPadDisplay");
    }
    PadDisplayRegion active = displays.getSlot(0);
    PadDisplayRegion select = displays.getSlot(0);
    select.setX(0);
    select.setY(0);
    select.setRegion(null);
    displays.setSelectedSlot(select);
    displays.setActiveSlot(active);
  }

  /**
   * Slot oldDisp becomes active and newDisp selected. The driver receives the new slot's stored
   * position and region, which setDisplayPosition and setDisplayRegion may have recorded while it
   * was unselected. Local slots change only after the driver succeeds.
   */
  final synchronized void swapPadDisplays(int oldDisp, int newDisp)
    throws SigPadApiException {
    PadDisplayRegion activeSlot = displays.getSlot(oldDisp);
    PadDisplayRegion selectedSlot = displays.getSlot(newDisp);
    int errorCode;
    if ((errorCode = driver.setDisplay(device.getDriver(),
      oldDisp, newDisp, selectedSlot.getX(), selectedSlot.getY(),
      selectedSlot.getRegion())) != 0) {
      throw new SigPadApiException(errorCode, "setPadDisplay");
    }
    displays.setSelectedSlot(selectedSlot);
    displays.setActiveSlot(activeSlot);
  }

  /**
   * Only the selected slot is sent to the driver at once; for other slots the clip is just stored,
   * and swapPadDisplays sends it when the slot becomes selected. Example: with slot 1 selected,
   * setDisplayRegion(r, 2) makes no driver call, and a later swapPadDisplays(1, 2) passes r.
   */
  final synchronized void setDisplayRegion(Rectangle clip, int slot) throws SigPadApiException {
    PadDisplayRegion padDisplay = displays.getSlot(slot);
    if (slot == this.getSelectedDisplayId()) {
      int errorCode;
      if ((errorCode = driver.setDisplay(device.getDriver(),
        this.getActiveDisplayId(), slot, padDisplay.getX(), padDisplay.getY(), clip)) != 0) {
        throw new SigPadApiException(errorCode, "setPadDisplay");
      }
    }
    // Reached only when the driver call succeeded or was skipped, so getDisplayRegion returns the
    // clip last accepted for the slot.
    padDisplay.setRegion(clip);
  }

  final synchronized Rectangle getDisplayRegion(int padDisplayId) {
    return displays.getSlot(padDisplayId).getRegion();
  }

  final synchronized void eraseDisplay(Color backColor)
    throws SigPadApiException {
    this.eraseDisplayRegion(backColor, null);
  }

  final synchronized void eraseDisplayRegion(Color backColor, Rectangle rect)
    throws SigPadApiException {
    int errorCode;
    if ((errorCode = driver.eraseDisplay(device.getDriver(), backColor, rect)) != 0) {
      throw new SigPadApiException(errorCode, "erasePadDisplay");
    }
  }

  final synchronized void drawPadImage(int x, int y, BufferedImage image)
    throws SigPadApiException {
    int errorCode;
    if ((errorCode = driver.drawImage(device.getDriver(), x, y, image)) != 0) {
      throw new SigPadApiException(errorCode, "drawPadImage");
    }
  }

  final synchronized void invertPadImage(Rectangle region)
    throws SigPadApiException {
    driver.invertImage(device.getDriver(), region);
  }

  final synchronized void copyPadDisplay(int destination, int source, int x, int y, Rectangle area)
    throws SigPadApiException {
    int errorCode;
    if ((errorCode = driver.copyDisplay(device.getDriver(), destination, source, x, y, area)) != 0) {
      throw new SigPadApiException(errorCode, "copyPadDisplay");
    }
  }

  final synchronized void storePadImage(int store, int x,
    int y, int flag, BufferedImage image, byte[] hash)
    throws SigPadApiException {
    int errorCode;
    if ((errorCode = driver.storeImage(device.getDriver(), store, x, y, flag, image, hash)) != 0) {
      throw new SigPadApiException(errorCode, "storePadImage");
    }
  }

  final synchronized void getPadImageHash(int store, byte[] hash)
    throws SigPadApiException {
    int errorCode;
    if ((errorCode = driver.getImageHash(device.getDriver(), store, hash)) != 0) {
      throw new SigPadApiException(errorCode, "getPadImageHash");
    }
  }

  final synchronized void drawPadStoredImage(int store, int option, int x, int y,
    Rectangle area) throws SigPadApiException {
    int errorCode;
    if ((errorCode = driver.drawStoredImage(device.getDriver(), store, 0, x, y, area)) != 0) {
      throw new SigPadApiException(errorCode, "drawPadStoredImage");
    }
  }

  final synchronized void setPadSlideShow(SlideShowStartMode startMode,
    int slideTime, int slideCount, byte[] slides) throws SigPadApiException {
    int errorCode;
    if ((errorCode = driver.setSlideShow(device.getDriver(), startMode, slideTime, slideCount, slides)) != 0) {
      throw new SigPadApiException(errorCode, "setPadSlideShow");
    }
  }

  final synchronized void setPadImageProtect(int store, int protect)
    throws SigPadApiException {
    int errorCode;
    if ((errorCode = driver.setImageProtect(device.getDriver(), store, protect)) != 0) {
      throw new SigPadApiException(errorCode, "setPadImageProtect");
    }
  }

  final synchronized int getPadImageProtect(int store) throws SigPadApiException {
    return driver.getImageProtect(device.getDriver(), store);
  }

  final synchronized void setPadButton(int id, Rectangle bounds, boolean fixed)
    throws SigPadApiException {
    driver.setButton(device.getDriver(), id, bounds, fixed);
  }

  final synchronized void removePadButton(int id)
    throws SigPadApiException {
    driver.removeButton(device.getDriver(), id);
  }

  final synchronized void clearPadButtons() throws SigPadApiException {
    driver.clearButtons(device.getDriver());
  }

  final synchronized void setPadSignatureWindow(final Rectangle bounds, final int window)
    throws SigPadApiException {
    driver.setSignatureWindow(device.getDriver(), bounds, window);
  }

  final synchronized void setSignatureDrawMode(int penWidth, Color penColor)
    throws SigPadApiException {
    int errorCode;
    if ((errorCode = driver.setSignatureDrawMode(device.getDriver(), penWidth, penColor)) != 0) {
      throw new SigPadApiException(errorCode, "setPadSignatureDrawMode");
    }
  }

  /**
   * Only negative results are errors; zero or more is returned to the caller even though it is
   * held in errorCode. Example: a driver result of 200 is returned, while -3 throws
   * SigPadApiException(-3, ...).
   */
  final synchronized int setSampleRate(int sampleRate) throws SigPadApiException {
    int errorCode;
    if ((errorCode = driver.setSampleRate(device.getDriver(), sampleRate)) < 0) {
      throw new SigPadApiException(errorCode, "setPadSampleRate");
    }
    return errorCode;
  }

  final synchronized void startPadRead(byte[] customData, int hashAlgorithm, int option, boolean flag)
    throws SigPadApiException {
    driver.startRead(device.getDriver(), customData, hashAlgorithm, option, flag);
  }

  final synchronized void setPenScrollEnabled(boolean enabled) throws SigPadApiException {
    driver.setPenScrollEnabled(device.getDriver(), enabled);
  }

  /**
   * True only when the device driver is signature capable and the display driver is connected. It
   * reads no slot state, so it works before the encoder exists.
   */
  final boolean isBufferedDisplay() {
    return device.getDriver().isSignatureCapable() && driver.isConnected();
  }

  final synchronized boolean isPenScrollEnabled() throws SigPadApiException {
    return driver.isPenScrollEnabled(device.getDriver());
  }

  final synchronized void setPenScrollArea(Rectangle area) throws SigPadApiException {
    driver.setPenScrollArea(device.getDriver(), area);
    // Enabling the encoder lets setDisplayPosition move a buffered display with
    // setPenScrollPosition instead of setDisplay.
    displays.setEnabled(true);
  }

  /**
   * Returns a new Point, so changing it does not move the slot.
   */
  final synchronized Point getDisplayPosition(int id) {
    PadDisplayRegion set = displays.getSlot(id);
    return new Point(set.getX(), set.getY());
  }

  final synchronized int getDisplayOffset(int id) {
    return displays.getSlot(id).getY();
  }

  /**
   * Each call stores x and y on the slot, but only the selected slot is moved on the pad right
   * away. An unselected slot keeps the new position until swapPadDisplays sends it.
   */
  final synchronized void setDisplayPosition(int x, int y, int id) throws SigPadApiException {
    int errorCode;
    PadDisplayRegion padDisplay = displays.getSlot(id);
    if (id == this.getSelectedDisplayId()) {
      // On a buffered, enabled display pen scrolling is disabled around the move only if
      // isPenScrollEnabled returned true, and re-enabled after it.
      if (this.isBufferedDisplay() && displays.isEnabled()) {
        boolean penReEnable;
        if (penReEnable = this.isPenScrollEnabled()) {
          this.setPenScrollEnabled(false);
        }
        driver.setPenScrollPosition(device.getDriver(), x, y);
        if (penReEnable) {
          this.setPenScrollEnabled(true);
        }
      } else if ((errorCode = driver.setDisplay(device.getDriver(),
        this.getActiveDisplayId(), id, x, y, padDisplay.getRegion())) != 0) {
        throw new SigPadApiException(errorCode, "setPadDisplay");
      }
    }
    padDisplay.setX(x);
    padDisplay.setY(y);
  }

  /**
   * Updates only the local selected slot; no driver call is made, so the pad itself is not moved.
   */
  final synchronized void setBufferPosition(int x, int y) {
    PadDisplayRegion slot = displays.getSelectedSlot();
    slot.setX(x);
    slot.setY(y);
  }

  final synchronized void setPenScrollPhaseOut(int phaseOut) throws SigPadApiException {
    driver.setPenScrollPhaseOut(device.getDriver(), phaseOut);
  }

  /**
   * Result codes split three ways, and -27 is tested before the general negative case. -27 throws
   * RsaStoreException, any other negative throws SigPadApiException, and zero or more is returned.
   * Example: -4 gives SigPadApiException(-4, ...), and 64 is returned.
   */
  final synchronized int encryptPadData(int function, int parameter, byte[] data, int dataLength, byte[] secondData, int secondDataLength, byte[] result, Integer resultLength)
    throws SigPadApiException {
    int rc;
    if ((rc = driver.rsaEncrypt(device.getDriver(), function, parameter, data, dataLength, secondData, secondDataLength, result, resultLength)) == -27) {
      throw new RsaStoreException("padEncrypt");
    }
    if (rc < 0) {
      throw new SigPadApiException(rc, "padEncrypt");
    }
    return rc;
  }

  final synchronized SigData[] readSignatureData(int window) throws SigPadApiException {
    return driver.getSignatureData(device.getDriver(), window);
  }

  final synchronized void setNfcMode(NFCMode nfcMode) throws SigPadApiException {
    driver.setNfcMode(device.getDriver(), nfcMode);
  }

  final synchronized NFCMode getNfcMode() throws SigPadApiException {
    return driver.getNfcMode(device.getDriver());
  }

  final synchronized void setBacklightMode(BacklightMode mode) throws SigPadApiException {
    driver.setBacklight(device.getDriver(), mode);
  }

  final synchronized void setPadService(SigPadService sigPadService) throws SigPadApiException {
    driver.runService(device.getDriver(), sigPadService);
  }
}
