package de.melrobex.STPad.api;

/**
 * Abstract SigPadDevice to get information about signature device e.g. version, model.
 */

public interface SigPadDevice {
    /**
     * Returns the serial number of the device.
     *
     * @return the serial number
     */
    String getSerialNumber();

    /**
     * Returns the model type of the device.
     *
     * @return the model type
     */
    int getModelType();

    /**
     * Returns the name of the model.
     *
     * @return the model as string
     */
    String getModelName();

    /**
     * Checks if the signaturepad is a sigma device.
     * @return <tt>true</tt> if model is sigma
     */
    boolean isModelSigma();

    /**
     * Checks if the signaturepad is a omega device.
     * @return <tt>true</tt> if model is omega
     */
    boolean isModelOmega();

    /**
     * Checks if device is a STPad Gamma-model.
     * 
     * @return true if gamma
     */
    boolean isModelGamma();

    /**
     * Checks if device is a STPad Delta-model.
     * 
     * @return true if delta
     */
    boolean isModelDelta();

    /**
     * Checks if device is a STPad Alpha-model.
     * 
     * @return true if alpha
     */
    boolean isModelAlpha();

    /**
     * Checks if device is a Pen Display.
     *
     * @return true if pen display
     */
    boolean isModelPenDisplay();

    /**
     * Returns the connection type of the device.
     *
     * @return the connection type
     */
    int getConnectionType();

    /**
     * Returns the COM port for serial devices.
     *
     * @return the com port
     */
    int getComPort();

    /**
     * Return the IP address of the device.
     * @return the ip address
     */
    String getIpAddress();

    /**
     * Returns the version.
     *
     * @return the version
     */
    String getVersion();

    /**
     * Checks if device version is at least the given version.
     *
     * @param major major version number
     * @param minor minor version number
     *
     * @return <tt>true</tt> If the version of the device is at least the given version.
     */
    boolean isMinVersion(int major, int minor);

    /**
     * Returns the width of the display.
     *
     * @return the width of the display
     */
    int getDisplayWidth();

    /**
     * Returns the height of the display.
     *
     * @return the height of the display
     */
    int getDisplayHeight();

    /**
     * Returns the width of the displays buffer.
     *
     * @return the width of the buffer
     */
    int getBufferWidth();

    /**
     * Returns the height of the displays buffer.
     *
     * @return the height of the buffer
     */
    int getBufferHeight();

    /**
     *  Returns the x pixels per inch available for the tablet
     *
     * @return the x pixels per inch available for the tablet
     */
    float getDisplayXPpi();

    /**
     *  Returns the y pixels per inch available for the tablet
     *
     * @return the y pixels per inch available for the tablet
     */
    float getDisplayYPpi();

    /**
     * Returns the number of pressure levels possible.
     *
     * @return the number of pressure levels
     */
    int getPressureLevels();

    /**
     * Returns whether (true) or not (false) pen scrolling is supported by the pad.
     * @return {@code True} if pen scrolling is supported by the pad. {@code False} if not.
     */
    boolean isPenScrollSupported();

    /**
     * Returns whether (true) or not (false) signature interruption is supported by the pad.
     *
     * @return {@code True} if signature interruption is supported. {@code False} if signature interruption is not
     *         supported.
     */
    boolean isSignInterruptible();

    /**
     * Returns whether (true) or not (false) NFC is available.
     * @return {@code True} if NFC is available. {@code False} if NFC is not available.
     */
    boolean isNFCAvailable();

    /**
     * Returns whether (true) or not (false) the pad is colored.
     * @return {@code True} if the pad is colored. {@code False} if the pad is not colored.
     */
    boolean hasColorDisplay();

    /**
     * Returns whether (true) or not (false) horizontal scrolling on device is supported by the pad.
     * @return {@code True }if the horizontal scrolling is supported. {@code False} if the horizontal scrolling is not
     *         supported.
     */
    boolean isScrollHorizontalSupported();

    /**
     * Returns whether (true) or not (false) vertical scrolling on device is supported by the pad.
     * @return True if the vertical scrolling is supported. False if the vertical scrolling is not supported.
     */
    boolean isScrollVerticalSupported();

    /**
     * Returns whether (true) or not(false) RSA encryption is supported from the pad.
     * @return {@code True} if RSA encryption is supported. {@code False} if RSA encryption is not supported.
     */
    boolean isRSAEnabled();

    /**
     * Returns whether (true) or not (false) setting a key of length 4096 is supported by the pad.
     * @return {@code True} if setting a RSA key of length 4096 is supported. {@code False} if setting a RSA key of
     *         length 4096 is not supported.
     */
    boolean isRSA4096KeyLengthSupported();

    /**
     * Returns whether (true) or not (false) RSA key password is supported by the pad.
     * @return {@code True} if setting a RSA key password is supported. {@code False} if setting a RSA key password is
     *         not supported.
     */
    boolean isRSAPasswordSupported();

    /**
     * Returns whether (true) or not (false) generating RSA keys on the pad is supported from the pad.
     * @return {@code True} if generating RSA keys is supported. {@code False} if generating RSA keys is not supported.
     */
    boolean isSigningKeyGeneratorEnabled();

    /**
     * Returns whether (true) or not (false) it is possible to store signing keys on the pad.
     * @return {@code True} if it is possible to store signing keys on the pad. {@code False} if it is not possible to store signing
     *         keys on the pad.
     */
    boolean isSigningKeyStorable();

    /**
     * Returns whether (true) or not (false) it is possible to store encryption keys on the pad.
     * @return {@code True} if it is possible to store encryption keys on the pad.  {@code False} if it is not possible
     * to store encryption keys on the pad.
     */
    boolean isEncryptionKeyStorable();

    /**
     * Returns whether (true) or not (false) it is possible to use hash signing in the pad.
     * @return {@code True} if it is possible to use hash signing in the pad. {@code False} if
     *         it is not possible to use hash signing in the pad.
     */
    boolean isHashSigningAvailable();

    /**
     * Returns whether (true) or not(false) it is possible to control pad backlight.
     * @return {@code true} if it is possible to control pad backlight. {@code False} if it is not possible to control pad
     *         backlight.
     */
    boolean isBacklightAvailable();

    /**
     * Returns whether (true) or not (false) it is possible to use a service menu.
     * @return {@code true} if it is possible to use service menu. {@code False} if it is not possible to use service menu.
     */
    boolean isServiceMenuSupported();
}
