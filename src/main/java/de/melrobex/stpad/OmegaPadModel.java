/*
 * Describes the fixed capabilities of Omega-family pads on top of AbstractSigPadDevice. It answers
 * every model query as an Omega only, reports no orientation, overlay or pen-scroll support, and
 * reports a backlight. The only per-instance state is the index array built in the constructor.
 * The model name is worked out on each call from the model type and the connection type.
 */
package de.melrobex.STPad;

import de.melrobex.STPad.api.SigPadUtils;
import de.melrobex.STPad.driver.Constants;
import de.melrobex.STPad.driver.DriverType;
import de.melrobex.STPad.driver.PadInfo;

/**
 * Abstract base model for Omega pads
 */
abstract class OmegaPadModel extends AbstractSigPadDevice {
    
    private final int[] pointIds;
    
    OmegaPadModel(PadInfo padInfo, DriverType driverType) {
        super(padInfo, driverType);
        // Built once from the pad's permanent store count. getIndexArray returns this same array on
        // every call.
        this.pointIds = SigPadUtils.getIncrementalArray(padInfo.getPermanentStoreCount(), 1);
    }
    
    @Override
    public final int[] getIndexArray() {
        return pointIds;
    }
    
    @Override
    public final String getModelName() {
        // One model type can give two names: SIGPAD_MODELTYPE_OMEGA_HID over a USB connection
        // gives "Omega WinUSB", and over any other connection it gives "Omega HID".
        switch (getModelType()) {
            case Constants.SIGPAD_MODELTYPE_OMEGA_HID:
                if (getConnectionType() == Constants.SIGPAD_CONNECTION_TYPE_USB) {
                    return "Omega WinUSB";
                }
                return "Omega HID";
            case Constants.SIGPAD_MODELTYPE_OMEGA_SERIAL:
                return "Omega Serial";
            default:
                // Any other model type still gets a name with its number embedded, e.g. "Unknown
                // (Type 7)", rather than an exception.
                return "Unknown (Type " + String.valueOf(getModelType()) + ")";
        }
    }
    
    @Override
    public final boolean isModelSigma() {
        return false;
    }
    
    @Override
    public final boolean isModelOmega() {
        return true;
    }
    
    @Override
    public final boolean isModelGamma() {
        return false;
    }
    
    @Override
    public final boolean isModelDelta() {
        return false;
    }
    
    @Override
    public final boolean isModelAlpha() {
        return false;
    }
    
    @Override
    public final boolean isModelPenDisplay() {
        return false;
    }
    
    @Override
    public final boolean hasOrientationSupport() {
        return false;
    }
    
    /**
     * The offset, capacity and pressure levels below are the same for every Omega pad, and the
     * methods are final so subclasses cannot change them.
     */
    @Override
    public final int getHorizontalOffset() {
        return 2984;
    }
    
    @Override
    public final int getDeviceCapacity() {
        return 5544;
    }
    
    @Override
    public final int getPressureLevels() {
        return 1024;
    }
    
    @Override
    public final boolean hasSignatureOverlay() {
        return false;
    }
    
    @Override
    public final boolean isPenScrollSupported() {
        return false;
    }
    
    @Override
    public final boolean isBacklightAvailable() {
        return true;
    }
}
