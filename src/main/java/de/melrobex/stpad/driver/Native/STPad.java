package de.melrobex.STPad.driver.Native;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.IntByReference;

import de.melrobex.STPad.NativeImageData;
import de.melrobex.STPad.OpenPadOptions;
import de.melrobex.STPad.PadEventHandles;
import de.melrobex.STPad.DisplayBuffer;
import de.melrobex.STPad.NativeSignatureData;
import de.melrobex.STPad.PadBuffer;

/**
 * The JNA interface to the STPadJava native library.
 */
interface STPad extends Library {

	/**
	 * Initializes the native library and detects connected sigPad devices.
	 * @param initParams initialization parameters.
	 * @param initLength length of the initialization parameters
	 * @return 0 for success, otherwise an error code.
	 * @see PadBuffer
	 */
	int APIInit(PadBuffer initParams, int initLength);

	/**
	 * Frees resources occupied during the initialization.
	 *
	 * @return 0 for success, otherwise an error code.
	 */
	int APIExit();

	/**
	 * Sets specific configuration parameters.
	 *
	 * @param configBuffer
	 * @return 0 for success, otherwise an error code.
	 */
	int APISetConfig(PadBuffer configBuffer);

	/**
	 * Reads out specific configuration parameters.
	 *
	 * @param configBuffer
	 * @param nodeAddr
	 * @return 0 for success, otherwise an error code.
	 */
	int APIGetConfig(PadBuffer configBuffer, int nodeAddr);

	/**
	 * Returns the list of pads.
	 *
	 * @param padListBuffer
	 * @param numDevices number of devices
	 * @return 0 for success, otherwise an error code.
	 * @see PadBuffer
	 */
	int APIGetPadList(PadBuffer[] padListBuffer, IntByReference numDevices);

	/**
	 * Enumerates the names of all attached devices.
	 *
	 * @param names array of buffers for device names
	 * @param size maximum number of names to return
	 * @return number of enumerated devices or an error code
	 */
	int APIEnumerate(WString[] names, int size);

	/**
	 * Enumerates the names of all attached devices.
	 *
	 * @param mode enumeration mode
	 * @param names array of buffers for device names
	 * @param descriptors array of buffers for device descriptors
	 * @param size maximum number of names to return
	 * @return number of enumerated devices or an error code
	 */
	int APIEnumerateEx(int mode, WString[] names, WString[] descriptors, int size);

	/**
	 * Connects to a pad.
	 *
	 * @param connectionNo connection number.
	 * @param pParams options
	 * @return 0 for success, otherwise an error code.
	 * @see OpenPadOptions
	 */
	int APIOpenPad(int connectionNo, OpenPadOptions pParams);

	/**
	 * Connects to a pad.
	 *
	 * @param connectionNo connection number.
	 * @param pParams options
	 * @return 0 for success, otherwise an error code.
	 * @see PadEventHandles
	 */
	int APIOpenPad(int connectionNo, PadEventHandles pParams);

	/**
	 * Disconnects the pad.
	 *
	 * @param handle a valid connection handle returned from a previous API call to open the connection
	 * @return 0 for success, otherwise an error code.
	 */
	int APIClosePad(int handle);

	/**
	 * Sets the LEDs on the sigPad device.
	 *
	 * @param handle a valid connection handle returned from a previous API call to open the connection
	 * @param mode specifies which LEDs are switched on.
	 * @return 0 for success, otherwise an error code.
	 */
	int APISetLED(int handle, int mode);

	/**
	 * Gets the display size in pixels.
	 *
	 * @param handle a valid connection handle returned from a previous API call to open the connection
	 * @param pxlMaxX the width of the device display, in pixels
	 * @param pxlMaxY the height of the device display, in pixels
	 * @return 0 for success, otherwise an error code.
	 */
	int APIGetDisplay(int handle, IntByReference pxlMaxX, IntByReference pxlMaxY);

	/**
	 * Restores the factory settings of the pad.
	 *
	 * @param handle a valid connection handle returned from a previous API call to open the connection
	 * @param mode mode
	 * @param fileSize size of the specified file
	 * @param flag flag
	 * @param filename path of a file to be transferred to the device
	 * @return 0 for success, otherwise an error code.
	 */
	int APIFactorySettings(int handle, int mode, int fileSize, int flag, Pointer filename);

	/**
	 * Draws to a specified part of the pad display.
	 *
	 * @param handle a valid connection handle returned from a previous API call to open the connection
	 * @param xPos horizontal start coordinate of the drawing area
	 * @param yPos vertical start coordinate of the drawing area
	 * @param xSize width of the drawing area
	 * @param ySize height of the drawing area
	 * @param padBuffer a container filled with pixel data.
	 * @return 0 for success, otherwise an error code.
	 * @see DisplayBuffer
	 */
	int APISetDisplay(int handle, int xPos, int yPos, int xSize, int ySize, DisplayBuffer padBuffer);

	/**
	 * Erases a part of the pad display.
	 *
	 * @param handle a valid connection handle returned from a previous API call to open the connection
	 * @param color the fill colour as 0xFFBBGGRR
	 * @param padBuffer the area to fill, null for the whole display
	 * @return 0 for success, otherwise an error code.
	 */
	int APIEraseDisplay(int handle, int color, DisplayBuffer padBuffer);

	/**
	 * Draws an image on the pad display.
	 *
	 * @param handle a valid connection handle returned from a previous API call to open the connection
	 * @param xPos horizontal start coordinate of the drawing area
	 * @param yPos vertical start coordinate of the drawing area
	 * @param image the data of the image to be drawn
	 * @return 0 for success, otherwise an error code.
	 */
	int APIDrawImage(int handle, int xPos, int yPos, NativeImageData image);

	/**
	 * Inverts the image in the provided buffer.
	 *
	 * @param handle a valid connection handle returned from a previous API call to open the connection
	 * @param padBuffer the image to invert
	 * @return 0 for success, otherwise an error code.
	 * @see #APISetDisplay
	 */
	int APIInvertImage(int handle, DisplayBuffer padBuffer);

	/**
	 * Draws a text on the pad display.
	 *
	 * @param handle a valid connection handle returned from a previous API call to open the connection
	 * @param xPos horizontal start coordinate of the drawing area
	 * @param yPos vertical start coordinate of the drawing area
	 * @param font a handle to the font
	 * @param text the text to draw
	 * @param textLength length of the text
	 * @param mode text alignment and wrap mode
	 * @return 0 for success, otherwise an error code.
	 */
	int APIDrawText(int handle, int xPos, int yPos, WinDef.HFONT font, char[] text, int textLength, int mode);

	/**
	 * Copies a part of the pad display.
	 *
	 * @param handle a valid connection handle returned from a previous API call to open the connection
	 * @param xPos horizontal start coordinate of the drawing area
	 * @param yPos vertical start coordinate of the drawing area
	 * @param xSize width of the drawing area
	 * @param ySize height of the drawing area
	 * @param padBuffer a container used to copy the display to
	 * @return 0 for success, otherwise an error code.
	 */
	int APICopyDisplay(int handle, int xPos, int yPos, int xSize, int ySize, DisplayBuffer padBuffer);

	/**
	 * Stores a part of the pad display.
	 *
	 * @param handle a valid connection handle returned from a previous API call to open the connection
	 * @param xPos horizontal start coordinate of the drawing area
	 * @param yPos vertical start coordinate of the drawing area
	 * @param xSize width of the drawing area
	 * @param ySize height of the drawing area
	 * @param padBuffer a container describing the stored area
	 * @return 0 for success, otherwise an error code.
	 */
	int APIStoreDisplay(int handle, int xPos, int yPos, int xSize, int ySize, DisplayBuffer padBuffer);

	/**
	 * Transfers an image to the sigPad device and returns the hash of the image data.
	 *
	 * @param handle a valid connection handle returned from a previous API call to open the connection
	 * @param nIndex number of the image buffer in which the image is saved.
	 * @param nType image format
	 * @param nSize size of the image data
	 * @param nFlag flags
	 * @param image the image data
	 * @param hash the hash to store the result
	 * @return 0 for success, otherwise an error code.
	 */
	int APIStoreImage(int handle, int nIndex, int nType, int nSize, int nFlag, NativeImageData image, byte[] hash);

	/**
	 * Copies an image to another buffer space.
	 *
	 * @param handle a valid connection handle returned from a previous API call to open the connection
	 * @param sourceIndex Number of the buffer space to copy from.
	 * @param targetIndex Number of the buffer space to copy into.
	 * @return 0 for success, otherwise an error code.
	 * @see #APIStoreImage
	 * @see #APIStoreDisplay
	 */
	int APICopyStoredImage(int handle, int sourceIndex, int targetIndex);

	/**
	 * Copies an image into a rectangular area.
	 *
	 * @param handle a valid connection handle returned from a previous API call to open the connection
	 * @param dstX
	 * @param dstY
	 * @param dstW
	 * @param dstH
	 * @param target the target area
	 * @return 0 for success, otherwise an error code.
	 * @see #APIStoreImage
	 * @see #APIStoreDisplay
	 */
	int APICopyStoredImage(int handle, int dstX, int dstY, int dstW, int dstH, DisplayBuffer target);

	/**
	 * Returns the hash value of the saved image from the buffer space specified.
	 *
	 * @param handle a valid connection handle returned from a previous API call to open the connection
	 * @param bufferNumber number of the image buffer in which the image is saved.
	 * @param hash the hash
	 * @return 0 for success, otherwise an error code.
	 * @see #APIStoreImage
	 * @see #APIStoreDisplay
	 */
	int APIGetImageHash(int handle, int bufferNumber, byte[] hash);

	/**
	 * Displays a saved image, which was stored with APIStoreImage or APIStoreDisplay, on the display.
	 *
	 * @param handle a valid connection handle returned from a previous API call to open the connection
	 * @param store number of the image store
	 * @param option drawing option
	 * @param x left border of the displayed area
	 * @param y top border of the displayed area
	 * @param area display buffer of the stored image
	 * @return 0 for success, otherwise an error code.
	 */
	int APIDrawStoredImage(int handle, int store, int option, int x, int y, DisplayBuffer area);

	/**
	 * Configures the slide show display.
	 *
	 * @param handle a valid connection handle returned from a previous API call to open the connection
	 * @param startMode when the slide show starts
	 * @param slideTime slideshow cycle duration
	 * @param slideCount number of slides
	 * @param slides image stores of the slideshow images
	 * @return 0 for success, otherwise an error code.
	 */
	int APISetSlideshow(int handle, int startMode, int slideTime, int slideCount, byte[] slides);

	/**
	 * Changes the protection status of a picture already stored in the device memory.
	 *
	 * @param handle a valid connection handle returned from a previous API call to open the connection
	 * @param bufferNumber the image buffer number.
	 * @param protection the protection status.
	 * @return 0 for success, otherwise an error code.
	 */
	int APISetImageProtect(int handle, int bufferNumber, int protection);

	/**
	 * Gets the protection status of a picture already stored in the device memory.
	 *
	 * @param handle a valid connection handle returned from a previous API call to open the connection
	 * @param bufferNumber the image buffer number.
	 * @param protection receives the protection status.
	 * @return 0 for success, otherwise an error code.
	 */
	int APIGetImageProtect(int handle, int bufferNumber, IntByReference protection);

	/**
	 * Initializes the buttons.
	 *
	 * @param handle a valid connection handle returned from a previous API call to open the connection
	 * @param padBuffer container for pixel data to draw buttons.
	 * @param settings configuration for push buttons
	 * @return 0 for success, otherwise an error code.
	 */
	int APISetButton(int handle, DisplayBuffer padBuffer, IntByReference settings);

	/**
	 * Checks which buttons were pressed.
	 *
	 * @param handle a valid connection handle returned from a previous API call to open the connection
	 * @param pressedButtons pressed buttons
	 * @param length length of an array pressedButtons
	 * @return 0 for success, otherwise an error code.
	 */
	int APIIsButtonPressed(int handle, int[] pressedButtons, IntByReference length);

	/**
	 * Clears away all buttons created with APISetButton.
	 *
	 * @param handle a valid connection handle returned from a previous API call to open the connection
	 * @return 0 for success, otherwise an error code.
	 */
	int APIClearAllButtons(int handle);

	/**
	 * Specifies a section of the display area as a signature capture window.
	 *
	 * @param handle a valid connection handle returned from a previous API call to open the connection
	 * @param pdb a container describing the window for signature capture
	 * @param mode defines the properties of the window
	 * @return 0 for success, otherwise an error code.
	 */
	int APISetSignatureWindow(int handle, DisplayBuffer pdb, int mode);

	/**
	 * Restarts a signature capture window.
	 *
	 * @param handle a valid connection handle returned from a previous API call to open the connection
	 * @param windowId identifies the signature window.
	 * @param pdb
	 * @return 0 for success, otherwise an error code.
	 */
	int APIRestartSignWindow(int handle, int windowId, int pdb);

	/**
	 * Erases a signature window.
	 *
	 * @param handle a valid connection handle returned from a previous API call to open the connection
	 * @param x
	 * @param y
	 * @return 0 for success, otherwise an error code.
	 */
	int APIEraseSignatureWindow(int handle, int x, int y);

	/**
	 * Defines how to display the signature.
	 *
	 * @param handle a valid connection handle returned from a previous API call to open the connection
	 * @param minSignatureSampleDiff minimum distance between two recorded signature coordinates
	 * @param lineWidth thickness of the signature lines expressed in pixels
	 * @param lineColor color of the line
	 * @param flag
	 * @return 0 for success, otherwise an error code.
	 */
	int APISetSignatureDrawMode(int handle, int minSignatureSampleDiff, int lineWidth, int lineColor, int flag);

	/**
	 * Sets the sigPad sample rate and returns the sample rate used.
	 *
	 * @param handle a valid connection handle returned from a previous API call to open the connection
	 * @param scanTime rate of data capture from the sigPad device
	 * @return 0 for success, otherwise an error code.
	 */
	int APISetSampleRate(int handle, IntByReference scanTime);

	/**
	 * Starts reading data from the sigPad device into the given buffer.
	 *
	 * @param handle a valid connection handle returned from a previous API call to open the connection
	 * @param readBuf the buffer to store the signature data
	 * @param count
	 * @param bitValue
	 * @param flag
	 * @return 0 for success, otherwise an error code.
	 */
	int APIStartRead(int handle, byte[] readBuf, int count, int bitValue, int flag);

	/**
	 * Stops reading data from the sigPad device.
	 *
	 * @param handle a valid connection handle returned from a previous API call to open the connection
	 * @return 0 for success, otherwise an error code.
	 */
	int APIStopRead(int handle);

	/**
	 * Delivers the number of signature points read so far.
	 *
	 * @param handle a valid connection handle returned from a previous API call to open the connection
	 * @param draw_points points used for drawing on the display
	 * @param points_read points read from the device
	 * @param flag
	 * @return 0 for success, otherwise an error code.
	 */
	int APIGetReadPoints(int handle, IntByReference draw_points, IntByReference points_read, int flag);

	/**
	 * Returns signature data.
	 *
	 * @param handle a valid connection handle returned from a previous API call to open the connection
	 * @param padBuffer containers receiving the signature data
	 * @param pointCount the number of returned points
	 * @param readIndex the point index of the signature from which the data is to be read
	 * @param flag
	 * @return 0 for success, otherwise an error code.
	 * @see NativeSignatureData
	 */
	int APIGetSignatureData(int handle, NativeSignatureData[] padBuffer, IntByReference pointCount, int readIndex, int flag);

	/**
	 * Encrypts data using the RSA algorithm.
	 *
	 * @param handle a valid connection handle returned from a previous API call to open the connection
	 * @param id key index on the sigPad device
	 * @param scheme padding scheme to use with the encryption
	 * @param bHash hashed source data
	 * @param bHashSize length of the source data
	 * @param exp
	 * @param exp_size length of exp
	 * @param bCiphertext receives the result
	 * @param expLength
	 * @return 0 for success, otherwise an error code.
	 */
	int APIRSAEncrypt(int handle, int id, int scheme, byte[] bHash, int bHashSize, byte[] exp, int exp_size,
			byte[] bCiphertext, IntByReference expLength);

	/**
	 * Displays the buttons currently set and asks for pressed buttons.
	 *
	 * @param handle a valid connection handle returned from a previous API call to open the connection
	 * @param style button style
	 * @param query button query
	 * @param imageBuffer container for pixel data to draw buttons.
	 * @param button pressed button
	 * @return 0 for success, otherwise an error code.
	 */
	int APIAdvancedButton(int handle, int style, int query, DisplayBuffer imageBuffer, IntByReference button);

	/**
	 * Sets the operation mode of the NFC card reader of the device.
	 *
	 * @param handle a valid connection handle returned from a previous API call to open the connection
	 * @param mode enabling or disabling the NFC card reader.
	 *
	 * @return 0 for success, otherwise an error code.
	 */
	int APISetNFCReader(int handle, IntByReference mode);

    /**
     * Sets the call back method.
     *
     * @param handle a valid connection handle returned from a previous API call to open the connection.
     * @param callback The new function pointer.
     * @return 0 for success, otherwise an error code.
     */
    int APISetCallback(int handle, APICallBack callback);

    /**
     * Sets the intensity of the display backlight.
     *
	 * @param handle a valid connection handle returned from a previous API call to open the connection.
	 * @param intensity the intensity value.
	 * @return 0 for success, otherwise an error code.
	 */
	int APISetDisplayBacklight(int handle, IntByReference intensity);

    /**
     * Callback of the sigPad device.
     */
    interface APICallBack extends Callback {

        /**
         * The callback method definition.
         *
         * @param eventType The event type.
         */
        void callback(int eventType);
    }
}
