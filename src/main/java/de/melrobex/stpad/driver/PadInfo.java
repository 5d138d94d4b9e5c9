package de.melrobex.STPad.driver;

import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * Mutable record of a pad's properties. equals and hashCode cover every field, so a PadInfo must
 * not be changed while it is a key in a hash-based collection.
 */
public class PadInfo {

    private int deviceId;
    private int revision;
    private String deviceName;
    private int modelNumber;
    private int status;
    private int majorVersion;
    private int minorVersion;
    private int capabilities;
    private long serialNumber;
    private String firmwareString;
    private int viewWidth;
    private int viewHeight;
    private int screenWidth;
    private int screenHeight;
    private int resolution;
    private int offsetX;
    private int offsetY;
    private int borderWidth;
    private int borderHeight;
    private int padding;
    private int areaWidth;
    private int areaHeight;
    private int dpi;
    private int refreshRate;
    private int frameCount;
    private int bitmapCount;
    private int lineCount;
    private int columnCount;
    private int buttonCount;
    private int keyCount;
    private int penCount;
    private int sensorCount;
    private int flashSize;

    public final int getDeviceId() {
        return deviceId;
    }

    public final void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public final int getRevision() {
        return revision;
    }

    public final void setRevision(int revision) {
        this.revision = revision;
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
     * Returns true only when every bit of cap is set, so cap 0 is always true. With capabilities
     * 0x4005, cap 5 is true and cap 6 is false.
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

    /**
     * Returns a new rectangle at 0,0 on every call, so callers may modify it.
     */
    public final Rectangle getScreenRectangle() {
        return new Rectangle(screenWidth, screenHeight);
    }

    public final Dimension getScreenDimension() {
        return new Dimension(screenWidth, screenHeight);
    }

    /**
     * Uses float division, so a height of 0 yields Infinity or NaN instead of throwing.
     */
    public final float getScreenAspectRatio() {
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
        return new Rectangle(viewWidth, viewHeight);
    }

    public final int getResolution() {
        return resolution;
    }

    public final void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public final int getOffsetX() {
        return offsetX;
    }

    public final void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public final int getOffsetY() {
        return offsetY;
    }

    public final void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public final int getBorderWidth() {
        return borderWidth;
    }

    public final void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }

    public final int getBorderHeight() {
        return borderHeight;
    }

    public final void setBorderHeight(int borderHeight) {
        this.borderHeight = borderHeight;
    }

    public final int getPadding() {
        return padding;
    }

    public final void setPadding(int padding) {
        this.padding = padding;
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

    /**
     * As in getScreenAspectRatio, an areaHeight of 0 yields Infinity or NaN.
     */
    public final float getAreaAspectRatio() {
        return(float) areaWidth / areaHeight;
    }

    public final int getDpi() {
        return dpi;
    }

    public final void setDpi(int dpi) {
        this.dpi = dpi;
    }

    public final void setRefreshRate(int refreshRate) {
        this.refreshRate = refreshRate;
    }

    public final void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public final int getBitmapCount() {
        return bitmapCount;
    }

    public final void setBitmapCount(int bitmapCount) {
        this.bitmapCount = bitmapCount;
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

    public final int getKeyCount() {
        return keyCount;
    }

    public final void setKeyCount(int keyCount) {
        this.keyCount = keyCount;
    }

    public final int getPenCount() {
        return penCount;
    }

    public final void setPenCount(int penCount) {
        this.penCount = penCount;
    }

    public final int getSensorCount() {
        return sensorCount;
    }

    public final void setSensorCount(int sensorCount) {
        this.sensorCount = sensorCount;
    }

    public final int getFlashSize() {
        return flashSize;
    }

    public final void setFlashSize(int flashSize) {
        this.flashSize = flashSize;
    }

    /**
     * True only for models 21 to 23, the same set as isModelGroupD, and then only with capability
     * bit 0x4000.
     */
    public final boolean isSignatureCapable() {
        switch (modelNumber) {
        case 21: case 22: case 23:
            return hasCapability(0x4000);
        default:
            return false;
        }
    }

    /**
     * padding is counted twice. For example, borderHeight 3, borderWidth 2 and padding 4 give 13.
     */
    public final int getTotalPadding() {
        return borderHeight + padding + borderWidth + padding;
    }

    /**
     * Performs the same test as isVersionAtLeast.
     */
    public final boolean isVersionAtLeastOrNone(int major, int minor) {
        return !(majorVersion <= major && (majorVersion != major || minorVersion < minor));
    }

    /**
     * Valid slots are 0 to 9 for group E models and only 0 for all others.
     */
    public final boolean isInvalidSlot(int slot) {
        return slot < 0 || slot >= getSlotsPerModel();
    }

    /**
     * Never negative; the result is 0 when the view is no wider than the screen.
     */
    public final int getHorizontalOverflow() {
        return Math.max(0, viewWidth - screenWidth);
    }

    public final int getVerticalOverflow() {
        return Math.max(0, viewHeight - screenHeight);
    }

    public final Rectangle getViewBounds() {
        return new Rectangle(viewWidth, viewHeight);
    }

    /**
     * A null rectangle counts as fitting. Otherwise it must be at least screen-sized in both
     * directions and lie inside the view rectangle anchored at 0,0. With screen 320x160 and view
     * 640x480, (0, 0, 320, 160) fits, but (400, 0, 320, 160) does not because it ends at x 720.
     */
    public final boolean fitsWithin(Rectangle other) {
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
        switch (modelNumber) {
        case 1: case 2:
            return true;
        default:
            return false;
        }
    }

    public final boolean hasLegacyFeature(int major, int minor) {
        return isLegacyModel() && isVersionAtLeast(major, minor);
    }

    public final boolean isModelGroupB() {
        switch (modelNumber) {
        case 11: case 12:
            return true;
        default:
            return false;
        }
    }

    public final boolean hasGroupBFeature(int major, int minor) {
        return isModelGroupB() && isVersionAtLeast(major, minor);
    }

    /**
     * Models 11 and 12 split at major version 2 together with isGroupBNewerVersion; for every
     * other model both methods return false.
     */
    public final boolean isGroupBOlderVersion() {
        switch (modelNumber) {
        case 11: case 12:
            return (majorVersion < 2);
        default:
            return false;
        }
    }

    public final boolean isGroupBNewerVersion() {
        switch (modelNumber) {
        case 11: case 12:
            return (majorVersion >= 2);
        default:
            return false;
        }
    }

    public final boolean isModelGroupC() {
        switch (modelNumber) {
        case 15: case 16:
            return true;
        default:
            return false;
        }
    }

    public final boolean hasGroupCFeature(int major, int minor) {
        return isModelGroupC() && isVersionAtLeast(major, minor);
    }

    public final boolean isModelGroupD() {
        switch (modelNumber) {
        case 21: case 22: case 23:
            return true;
        default:
            return false;
        }
    }

    public final boolean hasGroupDFeature(int major, int minor) {
        return isModelGroupD() && isVersionAtLeast(major, minor);
    }

    public final boolean isModelGroupE() {
        switch (modelNumber) {
        case 31: case 32: case 33:
            return true;
        default:
            return false;
        }
    }

    /**
     * Returns false only when majorVersion is below major, or equal to it with minorVersion below
     * minor. For version 2.0, (1, 6) and (2, 0) pass and (2, 1) fails; for version 1.5, (1, 6)
     * fails.
     */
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
        return hasCapability(1);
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
        return !(majorVersion <= major && (majorVersion != major || minorVersion < minor));
    }

    public final boolean hasTouchSupport() {
        return hasCapability(5);
    }

    /**
     * isInvalidSlot derives its valid range from this count.
     */
    public final int getSlotsPerModel() {
        if (isModelGroupE()) {
            return 10;
        }
        return 1;
    }

    /**
     * Linear mapping scaled by keyCount / areaWidth and shifted by sensorCount; toScreenX is its
     * inverse. For example, with areaWidth 640, keyCount 2000 and sensorCount 100, the value 320
     * maps to 1100 and back. A zero divisor gives Infinity or NaN rather than an exception.
     */
    public final float toPadX(float theorPos) {
        return theorPos * keyCount / areaWidth + sensorCount;
    }

    /**
     * Uses the same scheme on the vertical axis with penCount, areaHeight and flashSize; toScreenY
     * inverts it.
     */
    public final float toPadY(float theorPos) {
        return theorPos * penCount / areaHeight + flashSize;
    }

    public final float toScreenX(float randomPos) {
        return areaWidth * (randomPos - sensorCount) / keyCount;
    }

    public final float toScreenY(float randomPos) {
        return areaHeight * (randomPos - flashSize) / penCount;
    }

    /**
     * Uses exactly the fields compared in equals, with serialNumber folded by xor of its two
     * halves.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + buttonCount;
        result = prime * result + revision;
        result = prime * result + deviceId;
        result = prime * result + capabilities;
        result = prime * result + offsetY;
        result = prime * result + viewHeight;
        result = prime * result + borderWidth;
        result = prime * result + borderHeight;
        result = prime * result + offsetX;
        result = prime * result + resolution;
        result = prime * result + screenHeight;
        result = prime * result + padding;
        result = prime * result + screenWidth;
        result = prime * result + viewWidth;
        result = prime * result + status;
        result = prime * result + ((deviceName == null) ? 0 : deviceName.hashCode());
        result = prime * result + bitmapCount;
        result = prime * result + majorVersion;
        result = prime * result + lineCount;
        result = prime * result + columnCount;
        result = prime * result + minorVersion;
        result = prime * result + modelNumber;
        result = prime * result + dpi;
        result = prime * result + refreshRate;
        result = prime * result + ((firmwareString == null) ? 0 : firmwareString.hashCode());
        result = prime * result + (int) (serialNumber ^ (serialNumber >>> 32));
        result = prime * result + frameCount;
        result = prime * result + sensorCount;
        result = prime * result + keyCount;
        result = prime * result + areaWidth;
        result = prime * result + flashSize;
        result = prime * result + penCount;
        result = prime * result + areaHeight;
        return result;
    }

    /**
     * Requires the exact same class, so a subclass instance never equals a PadInfo.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        PadInfo other = (PadInfo) obj;
        if (buttonCount != other.buttonCount) {
            return false;
        }
        if (revision != other.revision) {
            return false;
        }
        if (deviceId != other.deviceId) {
            return false;
        }
        if (capabilities != other.capabilities) {
            return false;
        }
        if (offsetY != other.offsetY) {
            return false;
        }
        if (viewHeight != other.viewHeight) {
            return false;
        }
        if (borderWidth != other.borderWidth) {
            return false;
        }
        if (borderHeight != other.borderHeight) {
            return false;
        }
        if (offsetX != other.offsetX) {
            return false;
        }
        if (resolution != other.resolution) {
            return false;
        }
        if (screenHeight != other.screenHeight) {
            return false;
        }
        if (padding != other.padding) {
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
        if (deviceName == null) {
            if (other.deviceName != null) {
                return false;
            }
        } else if (!deviceName.equals(other.deviceName)) {
            return false;
        }
        if (bitmapCount != other.bitmapCount) {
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
        if (dpi != other.dpi) {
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
        if (serialNumber != other.serialNumber) {
            return false;
        }
        if (frameCount != other.frameCount) {
            return false;
        }
        if (sensorCount != other.sensorCount) {
            return false;
        }
        if (keyCount != other.keyCount) {
            return false;
        }
        if (areaWidth != other.areaWidth) {
            return false;
        }
        if (flashSize != other.flashSize) {
            return false;
        }
        if (penCount != other.penCount) {
            return false;
        }
        if (areaHeight != other.areaHeight) {
            return false;
        }
        return true;
    }

    /**
     * Shows only three fields, so distinct instances can print the same.
     */
    @Override
    public String toString() {
        return "PadInfo [deviceId=" + deviceId + ", modelNumber=" + modelNumber + ", serialNumber=" + serialNumber + "]";
    }
}
