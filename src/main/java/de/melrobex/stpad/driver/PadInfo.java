/*
 * Holds the properties reported for one pad, such as identity, firmware version, capability bits,
 * screen, view, sensor and storage sizes, in plain mutable fields and derives answers from them.
 * Model numbers are sorted into groups by switches over Constants, and version checks compare
 * majorVersion first and minorVersion only on a tie. The coordinate methods map between sensor
 * values and display pixels using the area size and the four sensor display fields. equals and
 * hashCode use every field, so an object kept in a hash-based collection must not be changed while
 * it is stored there.
 */
package de.melrobex.STPad.driver;

import java.awt.Dimension;
import java.awt.Rectangle;

public class PadInfo {

    private int deviceId;
    private int comNumber;
    private String deviceName;
    private int modelNumber;
    private int status;
    private int majorVersion;
    private int minorVersion;
    private int capabilities;
    private long serialNumber;
    private String firmwareString;
    /**
     * The view can be larger than the screen; getHorizontalOverflow and getVerticalOverflow report
     * the difference.
     */
    private int viewWidth;
    private int viewHeight;
    private int screenWidth;
    private int screenHeight;
    private int physicalWidth;
    private int physicalHeight;
    private int colorDepth;
    private int displayMemoryCount;
    private int bufferStoreCount;
    private int permanentStoreCount;
    /**
     * areaWidth and areaHeight are the sensor ranges the coordinate methods divide by; the
     * sensorDisplay fields give the display size and offset that range maps onto.
     */
    private int areaWidth;
    private int areaHeight;
    private int pressureLevels;
    private int refreshRate;
    private int frameCount;
    private int ledMask;
    private int lineCount;
    private int columnCount;
    private int buttonCount;
    private int sensorDisplayWidth;
    private int sensorDisplayHeight;
    private int sensorDisplayX;
    private int sensorDisplayY;

    public final int getDeviceId() {
        return deviceId;
    }

    public final void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public final int getComNumber() {
        return comNumber;
    }

    public final void setComNumber(int comNumber) {
        this.comNumber = comNumber;
    }

    public final String getDeviceName() {
        return deviceName;
    }

    public final void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public final int getModelNumber() {
        return modelNumber;
    }

    public final void setModelNumber(int modelNumber) {
        this.modelNumber = modelNumber;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final int getMajorVersion() {
        return majorVersion;
    }

    public final void setMajorVersion(int majorVersion) {
        this.majorVersion = majorVersion;
    }

    public final int getMinorVersion() {
        return minorVersion;
    }

    public final void setMinorVersion(int minorVersion) {
        this.minorVersion = minorVersion;
    }

    public final int getCapabilities() {
        return capabilities;
    }

    public final void setCapabilities(int capabilities) {
        this.capabilities = capabilities;
    }

    /**
     * True only when every bit of cap is set, so hasCapability(5) needs both the 1 and the 4 bits;
     * a cap of 0 is always true.
     */
    public final boolean hasCapability(int cap) {
        return (capabilities & cap) == cap;
    }

    public final boolean isNotLocked(int lock) {
        return (capabilities & 0x800) == 0;
    }

    public final long getSerialNumber() {
        return serialNumber;
    }

    public final void setSerialNumber(long serialNumber) {
        this.serialNumber = serialNumber;
    }

    public final String getFirmwareString() {
        return firmwareString;
    }

    public final void setFirmwareString(String firmwareString) {
        this.firmwareString = firmwareString;
    }

    public final int getScreenWidth() {
        return screenWidth;
    }

    public final void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public final int getScreenHeight() {
        return screenHeight;
    }

    public final void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public final Rectangle getScreenRectangle() {
        // The rectangle has its origin at 0,0 and a new object is returned on each call.
        return new Rectangle(screenWidth, screenHeight);
    }

    public final Dimension getScreenDimension() {
        return new Dimension(screenWidth, screenHeight);
    }

    public final float getScreenAspectRatio() {
        // The float cast avoids integer division; a zero screenHeight gives Infinity or NaN
        // instead of an exception.
        return(float) screenWidth / screenHeight;
    }

    public final int getViewWidth() {
        return viewWidth;
    }

    public final void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

    public final int getViewHeight() {
        return viewHeight;
    }

    public final void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }

    public final Rectangle getViewRectangle() {
        // Gives a rectangle equal to getViewBounds.
        return new Rectangle(viewWidth, viewHeight);
    }

    public final int getPhysicalWidth() {
        return physicalWidth;
    }

    public final void setPhysicalWidth(int physicalWidth) {
        this.physicalWidth = physicalWidth;
    }

    public final int getPhysicalHeight() {
        return physicalHeight;
    }

    public final void setPhysicalHeight(int physicalHeight) {
        this.physicalHeight = physicalHeight;
    }

    public final int getColorDepth() {
        return colorDepth;
    }

    public final void setColorDepth(int colorDepth) {
        this.colorDepth = colorDepth;
    }

    public final int getDisplayMemoryCount() {
        return displayMemoryCount;
    }

    public final void setDisplayMemoryCount(int displayMemoryCount) {
        this.displayMemoryCount = displayMemoryCount;
    }

    public final int getBufferStoreCount() {
        return bufferStoreCount;
    }

    public final void setBufferStoreCount(int bufferStoreCount) {
        this.bufferStoreCount = bufferStoreCount;
    }

    public final int getPermanentStoreCount() {
        return permanentStoreCount;
    }

    public final void setPermanentStoreCount(int permanentStoreCount) {
        this.permanentStoreCount = permanentStoreCount;
    }

    public final int getAreaWidth() {
        return areaWidth;
    }

    public final void setAreaWidth(int areaWidth) {
        this.areaWidth = areaWidth;
    }

    public final int getAreaHeight() {
        return areaHeight;
    }

    public final void setAreaHeight(int areaHeight) {
        this.areaHeight = areaHeight;
    }

    public final float getAreaAspectRatio() {
        // As with the screen ratio, a zero areaHeight gives Infinity or NaN instead of an
        // exception.
        return(float) areaWidth / areaHeight;
    }

    public final int getPressureLevels() {
        return pressureLevels;
    }

    public final void setPressureLevels(int pressureLevels) {
        this.pressureLevels = pressureLevels;
    }

    public final void setRefreshRate(int refreshRate) {
        this.refreshRate = refreshRate;
    }

    public final void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public final int getLedMask() {
        return ledMask;
    }

    public final void setLedMask(int ledMask) {
        this.ledMask = ledMask;
    }

    public final void setLineCount(int lineCount) {
        this.lineCount = lineCount;
    }

    public final void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public final void setButtonCount(int buttonCount) {
        this.buttonCount = buttonCount;
    }

    public final int getSensorDisplayWidth() {
        return sensorDisplayWidth;
    }

    public final void setSensorDisplayWidth(int sensorDisplayWidth) {
        this.sensorDisplayWidth = sensorDisplayWidth;
    }

    public final int getSensorDisplayHeight() {
        return sensorDisplayHeight;
    }

    public final void setSensorDisplayHeight(int sensorDisplayHeight) {
        this.sensorDisplayHeight = sensorDisplayHeight;
    }

    public final int getSensorDisplayX() {
        return sensorDisplayX;
    }

    public final void setSensorDisplayX(int sensorDisplayX) {
        this.sensorDisplayX = sensorDisplayX;
    }

    public final int getSensorDisplayY() {
        return sensorDisplayY;
    }

    public final void setSensorDisplayY(int sensorDisplayY) {
        this.sensorDisplayY = sensorDisplayY;
    }

    public final boolean isSignatureCapable() {
        // Only the three DELTA model constants can qualify, and then only with the pen-scroll
        // capability bits set; every other model returns false.
        switch (modelNumber) {
        case Constants.SIGPAD_MODELTYPE_DELTA_HID:
        case Constants.SIGPAD_MODELTYPE_DELTA_SERIAL:
        case Constants.SIGPAD_MODELTYPE_DELTA_ETHERNET:
            return hasCapability(Constants.SIGPAD_DEVOPT_PENSCROLL);
        default:
            return false;
        }
    }

    /**
     * permanentStoreCount is counted twice. For example, bufferStoreCount 3, displayMemoryCount 2
     * and permanentStoreCount 4 give 13.
     */
    public final int getImageSlotCount() {
        return bufferStoreCount + permanentStoreCount + displayMemoryCount + permanentStoreCount;
    }

    public final boolean isVersionAtLeastOrNone(int major, int minor) {
        // Evaluates the same expression as isVersionAtLeast, so both give the same result for
        // every input.
        return !(majorVersion <= major && (majorVersion != major || minorVersion < minor));
    }

    public final boolean isInvalidSlot(int slot) {
        // Valid slots run from 0 to getSlotsPerModel() - 1: 0 to 9 for group E and only 0 for
        // every other model.
        return slot < 0 || slot >= getSlotsPerModel();
    }

    public final int getHorizontalOverflow() {
        // The view width beyond the screen, never negative; for example, view 800 and screen 640
        // give 160, while view 640 and screen 800 give 0.
        return Math.max(0, viewWidth - screenWidth);
    }

    public final int getVerticalOverflow() {
        return Math.max(0, viewHeight - screenHeight);
    }

    public final Rectangle getViewBounds() {
        return new Rectangle(viewWidth, viewHeight);
    }

    public final boolean fitsWithin(Rectangle other) {
        // A null rectangle counts as fitting. Otherwise it must be at least the screen size in
        // both dimensions and lie inside the view rectangle at origin 0,0. For example, with
        // screen 640x480 and view 800x600, a 700x500 rectangle at 50,50 fits, while the same one
        // at 200,200 does not because it ends at 900, past 800.
        if (other == null) {
            return true;
        }

        Rectangle screen = new Rectangle(screenWidth, screenHeight);
        if ((other.getWidth() < screen.getWidth()) ||
                (other.getHeight() < screen.getHeight())) {
            return false;
        }
        return getViewBounds().contains(other);
    }

    public final boolean isLegacyModel() {
        // Only the two SIGMA model constants count as legacy.
        switch (modelNumber) {
        case Constants.SIGPAD_MODELTYPE_SIGMA_HID:
        case Constants.SIGPAD_MODELTYPE_SIGMA_SERIAL:
            return true;
        default:
            return false;
        }
    }

    public final boolean hasLegacyFeature(int major, int minor) {
        // Model and version must both match; for a non-legacy model the version is never looked
        // at.
        return isLegacyModel() && isVersionAtLeast(major, minor);
    }

    public final boolean isModelGroupB() {
        // Group B is the two OMEGA model constants; the older and newer version checks below split
        // it by major version.
        switch (modelNumber) {
        case Constants.SIGPAD_MODELTYPE_OMEGA_HID:
        case Constants.SIGPAD_MODELTYPE_OMEGA_SERIAL:
            return true;
        default:
            return false;
        }
    }

    public final boolean hasGroupBFeature(int major, int minor) {
        // Same model-then-version pattern as hasLegacyFeature, for group B.
        return isModelGroupB() && isVersionAtLeast(major, minor);
    }

    public final boolean isGroupBOlderVersion() {
        switch (modelNumber) {
        case Constants.SIGPAD_MODELTYPE_OMEGA_HID:
        case Constants.SIGPAD_MODELTYPE_OMEGA_SERIAL:
            // Major version 1 and below count as older and 2 onward as newer, so for these two
            // models exactly one of isGroupBOlderVersion and isGroupBNewerVersion is true; for any
            // other model both are false.
            return (majorVersion < 2);
        default:
            return false;
        }
    }

    public final boolean isGroupBNewerVersion() {
        switch (modelNumber) {
        case Constants.SIGPAD_MODELTYPE_OMEGA_HID:
        case Constants.SIGPAD_MODELTYPE_OMEGA_SERIAL:
            return (majorVersion >= 2);
        default:
            return false;
        }
    }

    public final boolean isModelGroupC() {
        // Group C is the two GAMMA model constants; usesYPressureAxis depends on it.
        switch (modelNumber) {
        case Constants.SIGPAD_MODELTYPE_GAMMA_HID:
        case Constants.SIGPAD_MODELTYPE_GAMMA_SERIAL:
            return true;
        default:
            return false;
        }
    }

    public final boolean hasGroupCFeature(int major, int minor) {
        return isModelGroupC() && isVersionAtLeast(major, minor);
    }

    public final boolean isModelGroupD() {
        // Group D is the three DELTA model constants, the same set isSignatureCapable checks.
        switch (modelNumber) {
        case Constants.SIGPAD_MODELTYPE_DELTA_HID:
        case Constants.SIGPAD_MODELTYPE_DELTA_SERIAL:
        case Constants.SIGPAD_MODELTYPE_DELTA_ETHERNET:
            return true;
        default:
            return false;
        }
    }

    public final boolean hasGroupDFeature(int major, int minor) {
        return isModelGroupD() && isVersionAtLeast(major, minor);
    }

    public final boolean isModelGroupE() {
        // Group E is the three ALPHA model constants; it alone gets ten slots from
        // getSlotsPerModel.
        switch (modelNumber) {
        case Constants.SIGPAD_MODELTYPE_ALPHA_HID:
        case Constants.SIGPAD_MODELTYPE_ALPHA_SERIAL:
        case Constants.SIGPAD_MODELTYPE_ALPHA_ETHERNET:
            return true;
        default:
            return false;
        }
    }

    /**
     * Newer models (groups D and E) number their sample frames by signature window and report
     * pen coordinates relative to the scroll origin.
     */
    public final boolean isExtendedDevice() {
        return isModelGroupD() || isModelGroupE();
    }

    /**
     * Capability bit 1: the pad encrypts pen samples with a session key.
     */
    public final boolean isEncryptionSupported() {
        return hasCapability(Constants.SIGPAD_DEVOPT_SIGNENCRYPT);
    }

    /**
     * Capability bit 1024: the pad measures the pen pressure itself.
     */
    public final boolean hasDirectPressure() {
        return hasCapability(1024);
    }

    /**
     * Group C models derive the resistive pressure from the y axis.
     */
    public final boolean usesYPressureAxis() {
        return isModelGroupC();
    }

    public final boolean isVersionAtLeast(int major, int minor) {
        // True when majorVersion is above major, or the majors are equal and minorVersion is at
        // least minor. For example, version 2.5 passes (2, 3) and (1, 9) but fails (2, 6) and (3,
        // 0).
        return !(majorVersion <= major && (majorVersion != major || minorVersion < minor));
    }

    public final boolean hasTouchSupport() {
        // The mask 5 makes this true only when both the 1 bit, which isEncryptionSupported also
        // tests, and the 4 bit are set.
        return hasCapability(5);
    }

    public final int getSlotsPerModel() {
        // isInvalidSlot uses this value as its exclusive upper bound.
        if (isModelGroupE()) {
            return 10;
        }
        return 1;
    }

    /**
     * Maps a sensor x value to display pixels: scaled by sensorDisplayWidth / areaWidth and
     * shifted by sensorDisplayX; toSensorX is its inverse. For example, with areaWidth 640,
     * sensorDisplayWidth 2000 and sensorDisplayX 100, the value 320 maps to 1100 and back. A zero
     * divisor gives Infinity or NaN rather than an exception.
     */
    public final float toDisplayX(float sensorX) {
        return sensorX * sensorDisplayWidth / areaWidth + sensorDisplayX;
    }

    /**
     * Uses the same scheme on the vertical axis with sensorDisplayHeight, areaHeight and
     * sensorDisplayY; toSensorY inverts it.
     */
    public final float toDisplayY(float sensorY) {
        return sensorY * sensorDisplayHeight / areaHeight + sensorDisplayY;
    }

    public final float toSensorX(float displayX) {
        // Inverse of toDisplayX: with the example values, 1100 gives 640 * (1100 - 100) / 2000 =
        // 320. The float parameter promotes the int fields before division, so no integer
        // truncation occurs.
        return areaWidth * (displayX - sensorDisplayX) / sensorDisplayWidth;
    }

    public final float toSensorY(float displayY) {
        // Like toSensorX, a zero sensorDisplayHeight gives Infinity or NaN rather than an
        // exception.
        return areaHeight * (displayY - sensorDisplayY) / sensorDisplayHeight;
    }

    @Override
    public int hashCode() {
        // Combines all 33 fields with the usual multiplier 31, in the same order equals checks
        // them; serialNumber folds its high and low 32 bits together by XOR, and a null string
        // adds 0.
        final int prime = 31;
        int result = 1;
        result = prime * result + buttonCount;
        result = prime * result + comNumber;
        result = prime * result + deviceId;
        result = prime * result + capabilities;
        result = prime * result + colorDepth;
        result = prime * result + viewHeight;
        result = prime * result + displayMemoryCount;
        result = prime * result + bufferStoreCount;
        result = prime * result + physicalHeight;
        result = prime * result + physicalWidth;
        result = prime * result + screenHeight;
        result = prime * result + permanentStoreCount;
        result = prime * result + screenWidth;
        result = prime * result + viewWidth;
        result = prime * result + status;
        result = prime * result + ((deviceName == null) ? 0 : deviceName.hashCode());
        result = prime * result + ledMask;
        result = prime * result + majorVersion;
        result = prime * result + lineCount;
        result = prime * result + columnCount;
        result = prime * result + minorVersion;
        result = prime * result + modelNumber;
        result = prime * result + pressureLevels;
        result = prime * result + refreshRate;
        result = prime * result + ((firmwareString == null) ? 0 : firmwareString.hashCode());
        result = prime * result + (int) (serialNumber ^ (serialNumber >>> 32));
        result = prime * result + frameCount;
        result = prime * result + sensorDisplayX;
        result = prime * result + sensorDisplayWidth;
        result = prime * result + areaWidth;
        result = prime * result + sensorDisplayY;
        result = prime * result + sensorDisplayHeight;
        result = prime * result + areaHeight;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing classes instead of using instanceof means an instance of a subclass never
        // equals a plain PadInfo, which keeps equals symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Fields are compared one at a time, returning false at the first difference, so equal
        // objects also get equal hash codes.
        PadInfo other = (PadInfo) obj;
        if (buttonCount != other.buttonCount) {
            return false;
        }
        if (comNumber != other.comNumber) {
            return false;
        }
        if (deviceId != other.deviceId) {
            return false;
        }
        if (capabilities != other.capabilities) {
            return false;
        }
        if (colorDepth != other.colorDepth) {
            return false;
        }
        if (viewHeight != other.viewHeight) {
            return false;
        }
        if (displayMemoryCount != other.displayMemoryCount) {
            return false;
        }
        if (bufferStoreCount != other.bufferStoreCount) {
            return false;
        }
        if (physicalHeight != other.physicalHeight) {
            return false;
        }
        if (physicalWidth != other.physicalWidth) {
            return false;
        }
        if (screenHeight != other.screenHeight) {
            return false;
        }
        if (permanentStoreCount != other.permanentStoreCount) {
            return false;
        }
        if (screenWidth != other.screenWidth) {
            return false;
        }
        if (viewWidth != other.viewWidth) {
            return false;
        }
        if (status != other.status) {
            return false;
        }
        // Two null names are equal; a non-null name is compared with String.equals, and
        // firmwareString is handled the same way below.
        if (deviceName == null) {
            if (other.deviceName != null) {
                return false;
            }
        } else if (!deviceName.equals(other.deviceName)) {
            return false;
        }
        if (ledMask != other.ledMask) {
            return false;
        }
        if (majorVersion != other.majorVersion) {
            return false;
        }
        if (lineCount != other.lineCount) {
            return false;
        }
        if (columnCount != other.columnCount) {
            return false;
        }
        if (minorVersion != other.minorVersion) {
            return false;
        }
        if (modelNumber != other.modelNumber) {
            return false;
        }
        if (pressureLevels != other.pressureLevels) {
            return false;
        }
        if (refreshRate != other.refreshRate) {
            return false;
        }
        if (firmwareString == null) {
            if (other.firmwareString != null) {
                return false;
            }
        } else if (!firmwareString.equals(other.firmwareString)) {
            return false;
        }
        // Compared as a full long here, while hashCode folds it into 32 bits.
        if (serialNumber != other.serialNumber) {
            return false;
        }
        if (frameCount != other.frameCount) {
            return false;
        }
        if (sensorDisplayX != other.sensorDisplayX) {
            return false;
        }
        if (sensorDisplayWidth != other.sensorDisplayWidth) {
            return false;
        }
        if (areaWidth != other.areaWidth) {
            return false;
        }
        if (sensorDisplayY != other.sensorDisplayY) {
            return false;
        }
        if (sensorDisplayHeight != other.sensorDisplayHeight) {
            return false;
        }
        if (areaHeight != other.areaHeight) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Only three fields are printed, so two unequal objects can print the same text.
        return "PadInfo [deviceId=" + deviceId + ", modelNumber=" + modelNumber + ", serialNumber=" + serialNumber + "]";
    }
}
