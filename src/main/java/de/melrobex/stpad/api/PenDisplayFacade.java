package de.melrobex.STPad.api;

import de.melrobex.STPad.AbstractSigPadDevice;
import de.melrobex.STPad.STPadDriver;
import de.melrobex.STPad.driver.DriverType;
import de.melrobex.STPad.driver.PadInfo;

import java.awt.Point;
import java.util.Set;

import jpen.PenManager;
import jpen.PenProvider;
import jpen.owner.multiAwt.AwtPenToolkit;

/**
 * Facade class for accessing a pen display via JPen as signature device.
 */
public class PenDisplayFacade {

    static {
        // Enable strong crypto suites
        SigPadUtils.enableUnlimitedCryptoPolicy();
    }

    /**
     * Set and read through setMouseEnabled and isMouseEnabled.
     */
    private boolean mouseEnabled;
    private boolean penEnabled;
    private int displayWidth;
    private int displayHeight;
    private int displayXPpi;
    private int displayYPpi;
    private String serialNumber = null;

    private PenDisplayFacade() {
        this.mouseEnabled = true;
        this.penEnabled = true;

        // -1 means not configured; getSignatureDevice applies size and PPI only when both values
        // of a pair are positive.
        this.displayWidth = -1;
        this.displayHeight = -1;
        this.displayXPpi = -1;
        this.displayYPpi = -1;
    }

    /**
     * Returns a new instance of the {@link PenDisplayFacade}.
     *
     * @return the facade instance
     */
    public static PenDisplayFacade getInstance() {
        // Each call returns an independent instance with default settings.
        return new PenDisplayFacade();
    }

    /**
     * Returns a configured signature device based on the pen display configuration. It contains both client
     * configuration and pen display settings.
     *
     * @return the signature device, or {@code null} if only pen input is enabled and no pen input is available
     * @throws IllegalStateException if neither mouse nor pen input is enabled
     */
    public SigPadDevice getSignatureDevice() throws IllegalStateException {
        if (!this.mouseEnabled && !this.penEnabled) {
            throw new IllegalStateException("at least one input type must be activated");
        }

        boolean jpenExists = false;
        // Input is available when the mouse is enabled, on Linux, or on Windows with a working
        // Wintab provider. Pen-only input on any other OS returns null.
        if (this.mouseEnabled || SigPadUtils.isOSLinux() || (SigPadUtils.isOSWindows() && isWintabAvailable())) {
            jpenExists = true;
        }

        if (!jpenExists) {
            return null;
        }

        new STPadDriver(); // driver instance created before its factory method is used
        final PadInfo signatureDeviceInfo = STPadDriver.createPadInfo(this.mouseEnabled, this.penEnabled);

        if (serialNumber != null) {
            signatureDeviceInfo.setFirmwareString(serialNumber);
        }

        // adjust the pen settings to the display

        if (this.displayWidth > 0 && this.displayHeight > 0) {
            // Per-inch resolution from pixels and physical size, with 25400 as micrometres per
            // inch. For example, 1920 px over 508000 gives 96.
            final float xPpi = signatureDeviceInfo.getScreenWidth() * 25400.0F / signatureDeviceInfo.getPhysicalWidth();
            final float yPpi = signatureDeviceInfo.getScreenHeight() * 25400.0F / signatureDeviceInfo.getPhysicalHeight();

            // adjust to settings
            signatureDeviceInfo.setSensorDisplayWidth(this.displayWidth);
            signatureDeviceInfo.setSensorDisplayHeight(this.displayHeight);
            // The physical size follows the configured pixel count at the same resolution: 1280 px
            // at 96 gives 338667. The size is also written to the sensor display size, screen size
            // and view size.
            signatureDeviceInfo.setPhysicalWidth(Math.round(this.displayWidth * 25400.0F / xPpi));
            signatureDeviceInfo.setPhysicalHeight(Math.round(this.displayHeight * 25400.0F / yPpi));
            signatureDeviceInfo.setScreenWidth(this.displayWidth);
            signatureDeviceInfo.setScreenHeight(this.displayHeight);
            signatureDeviceInfo.setViewWidth(this.displayWidth);
            signatureDeviceInfo.setViewHeight(this.displayHeight);
        }
        // This runs after the size step, so it uses the configured screen size and overrides the
        // physical size. 1280 px at 160 PPI gives 203200.
        if (this.displayXPpi > 0 && this.displayYPpi > 0) {
            final int physicalWidth = Math.round(signatureDeviceInfo.getScreenWidth() * 25400.0F / this.displayXPpi);
            final int physicalHeight = Math.round(signatureDeviceInfo.getScreenHeight() * 25400.0F / this.displayYPpi);
            signatureDeviceInfo.setPhysicalWidth(physicalWidth);
            signatureDeviceInfo.setPhysicalHeight(physicalHeight);
        }

        // pen device settings

        signatureDeviceInfo.setAreaWidth(65280);
        // The area starts square at 65280 before aspect correction.
        signatureDeviceInfo.setAreaHeight(65280);

        // adjust area to screen dimensions
        int areaWidth = signatureDeviceInfo.getAreaWidth();
        int areaHeight = signatureDeviceInfo.getAreaHeight();
        final float screenAspectRatio = signatureDeviceInfo.getScreenAspectRatio();
        final float areaAspectRatio = (float)areaWidth / areaHeight;
        float widthRatio = 1;
        float heightRatio = 1;
        // Only the axis that is too short is stretched. A screen ratio of 16/9 against area ratio
        // 1 makes the width about 116053.
        if (screenAspectRatio > areaAspectRatio) {
            widthRatio = screenAspectRatio / areaAspectRatio;
        } else if (areaAspectRatio > screenAspectRatio) {
            heightRatio = areaAspectRatio / screenAspectRatio;
        }
        // A ratio of exactly 1 keeps the value unrounded.
        areaWidth = widthRatio == 1 ? areaWidth : Math.round(areaWidth * widthRatio);
        areaHeight = heightRatio == 1 ? areaHeight : Math.round(areaHeight * heightRatio);

        // check area dimension max value
        int areaWidthPixel = Math.round(areaWidth / (signatureDeviceInfo.getPhysicalWidth() / 25400.0F));
        int areaHeightPixel = Math.round(areaHeight / (signatureDeviceInfo.getPhysicalHeight() / 25400.0F));
        Point maxDimension = new Point(areaWidthPixel, areaHeightPixel);

        // If either axis passes 65280, both axes of the stored area are reset from the physical
        // size: 65280 × physical size / 25400.
        if (maxDimension.x > 65280 || maxDimension.y > 65280) {
            // limit the area to the maximum value
            final int maxWidth = Math.round(65280 * signatureDeviceInfo.getPhysicalWidth() / 25400.0F);
            final int maxHeight = Math.round(65280 * signatureDeviceInfo.getPhysicalHeight() / 25400.0F);
            signatureDeviceInfo.setAreaWidth(maxWidth);
            signatureDeviceInfo.setAreaHeight(maxHeight);
        }

        return AbstractSigPadDevice.createDevice(signatureDeviceInfo, DriverType.PEN_DISPLAY);
    }

    /**
     * Only a provider named exactly "Wintab" counts, and only if it was constructed without an
     * exception; if none is listed, this returns false.
     */
    private static boolean isWintabAvailable() {
        PenManager pm = AwtPenToolkit.getPenManager();
        Set<PenProvider.Constructor> constrSet = pm.getProviderConstructors();
        for (PenProvider.Constructor constructor : constrSet) {
            if ("Wintab".equals(constructor.getName())) {
                return constructor.getConstructionException() == null;
            }
        }
        return false;
    }

    /**
     * Activate the mouse input or not.
     *
     * @param mouseEnabled {@code True} to enable the mouse. {@code False} to disable the mouse.
     */
    public void setMouseEnabled(boolean mouseEnabled) {
        this.mouseEnabled = mouseEnabled;
    }

    /**
     * Returns whether the mouse input is enabled.
     *
     * @return {@code True} if the mouse input is enabled. {@code False} if the mouse input is not enabled.
     */
    public boolean isMouseEnabled() {
        return this.mouseEnabled;
    }

    /**
     * Activate the pen input or not.
     *
     * @param penEnabled {@code True} to enable the pen. {@code False} to disable the pen.
     */
    public void setPenEnabled(boolean penEnabled) {
        this.penEnabled = penEnabled;
    }

    /**
     * Returns whether the pen input is enabled.
     *
     * @return {@code True} if the pen input is enabled. {@code False} if the pen input is not enabled.
     */
    public boolean isPenEnabled() {
        return this.penEnabled;
    }

    /**
     * Sets the serial number of the signature device.
     *
     * @param serialNumber the serial number
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Returns the serial number of the signature device.
     *
     * @return the serial number
     */
    public String getSerialNumber() {
        return this.serialNumber;
    }

    /**
     * Returns the display width.
     *
     * @return the display width
     */
    public int getDisplayWidth() {
        return this.displayWidth;
    }

    /**
     * Returns the display height.
     *
     * @return the display height
     */
    public int getDisplayHeight() {
        return this.displayHeight;
    }

    /**
     * Sets the display size by its width and height.
     *
     * @param width the pixel display width
     * @param height the pixel display height
     */
    public void setDisplaySize(final int width, final int height) {
        // No checks here; non-positive values leave the display settings unused.
        this.displayWidth = width;
        this.displayHeight = height;
    }

    /**
     * Returns the display X-PPI.
     *
     * @return the display X-PPI
     */
    public int getDisplayXPpi() {
        return this.displayXPpi;
    }

    /**
     * Returns the display Y-PPI.
     *
     * @return the display Y-PPI
     */
    public int getDisplayYPpi() {
        return this.displayYPpi;
    }

    /**
     * Sets the display ppi.
     *
     * @param xPpi display X-PPI
     * @param yPpi display Y-PPI
     */
    public void setDisplayPpi(final int xPpi, final int yPpi) {
        // No checks here; if either value is non-positive, the PPI step is skipped.
        this.displayXPpi = xPpi;
        this.displayYPpi = yPpi;
    }
}
