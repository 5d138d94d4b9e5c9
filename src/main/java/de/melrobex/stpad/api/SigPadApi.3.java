package de.melrobex.STPad.api;

import com.sun.jna.ptr.IntByReference;

import de.melrobex.STPad.AbstractSigPadDevice;
import de.melrobex.STPad.ButtonEvent;
import de.melrobex.STPad.PadEventListener;
import de.melrobex.STPad.ScrollEvent;
import de.melrobex.STPad.api.events.SignatureListener;
import de.melrobex.STPad.api.exceptions.Error;
import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.driver.SigData;
import de.melrobex.STPad.enums.ImageType;
import de.melrobex.STPad.enums.SigPadAlign;
import de.melrobex.STPad.enums.SignatureAlign;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.AttributedString;
import java.util.List;
import java.util.Locale;
import javax.imageio.ImageIO;

/**
 * Drives the pad display through display and store buffers, draws text and images, exports the
 * signature as a PDF content stream and the display as an image, and mirrors display changes to
 * the signature listener and mirrorDisplay.
 */
public class SigPadApi extends SignDataConverter {
	private static String sharedString;

	private final AbstractSigPadDevice device;

	private final PadController padDriver;

	private List<SigData>[] signatureData = null;
	private int[] bufferIds = null;
	
	private final ImageStructCollection[] bufferStores;
	private final int[] bufferStates;
	private int activeBuffer = -1;	

	private final ImageStructCollection[] displayBuffers;
	
	private ScrollAnimationTask eventHandler = null;
	private Rectangle[] dirtyRegions = null;
	private long lastEventTime = 0;
	private boolean closing2 = false;
	
	private boolean autoRefresh = true;

	// true while the offline mode is active
	private boolean closed = false;
	private boolean initialized = false;
	private Font font = null;
	private Color foreground = null;
	// when set, text is drawn underlined
	private boolean busy = false;
	private SignatureListener signatureListener = null;
	private final EventDispatcher mirrorDisplay;
	private HotspotRegistry eventMapper;
	private Color backgroundColor = null;

	final class PadEventHandler implements PadEventListener {
		private SigPadApi owner;

		private PadEventHandler() {
			this.owner = SigPadApi.this;
		}

		@Override
		public final void onReset() {
			owner.resetSlideShow();
		}

		@Override
		public final void onButton(ButtonEvent event) {
			try {
				HotspotAdapter hotspot;
				
				// Button ids without a registered hotspot are ignored.
				if ((hotspot = owner.eventMapper.getHotspot(event.id)) != null) {
					owner.handleHotspot(hotspot, event.status);
				}
			} 
			catch (SigPadApiException e) {
				// the message is built but not reported
				new StringBuilder("error processing event ").append(event);
			}
		}

		@Override
		public final void onCapture(ScrollEvent event) {
			// The position is read before the update, so listeners receive the new and the
			// previous coordinates; nothing happens when they are equal.
			Point scrollPosition = owner.getScrollPosition();
			if (event.x != scrollPosition.x || event.y != scrollPosition.y) {
				owner.getConnection().setBufferPosition(event.x, event.y);
				
				owner.mirrorDisplay.fireScrollPositionChanged(event.x, event.y, scrollPosition.x, scrollPosition.y);
			}
		}

		@Override
		public final void onClose() {
			owner.fireSignatureEvents();
		}

	};

	/**
	* Saves the signature as pdf content stream.
	*
	* @param bounds
	*            Defines the size of the image which will contain the signature.
	* @param alignment
	*            Defines the alignment of the signature inside the image.
	* @param penWidth
	*            Must be an integer in the range from 1 to 20.
	* @param penColor
	*            Defines the pen color for the signature line. The
	*            parametrized color will be converted to RGB.
	* @param bufferId
	*            Defines the buffer, the signature was retrieved from.
	* @return String with pdf stream syntax.
	* @throws SigPadApiException
	*             if the parameters or the signature data are invalid
	*/
	public String saveSignatureAsPdfContentStream(Rectangle2D.Float bounds, SignatureAlign alignment, int penWidth, Color penColor, int bufferId) throws SigPadApiException {
		if ((penWidth <= 0) || (penWidth > 20)) {
			throw new SigPadApiException(Error.INVALIDPAR, "width must be in the range from 1 - 20!");
		}

		// line width in pdf units
		float lineWidth = (penWidth + 5) / 10f;

		StringBuilder output = new StringBuilder(1000);
		output.append("% melrobex SignoPadApi\n");
		// Saves the graphics state so the width, colour and join settings below do not leak into
		// the surrounding content; the matching Q closes the stream.
		output.append("q\n");
		// penWidth 1 gives a line width of 0.6 and penWidth 20 gives 2.5; the appended "0" turns
		// these into "0.60 w" and "2.50 w".
		output.append(lineWidth).append("0 w\n");
		// Each RGB component is scaled to 0..1 as the RG operator expects, e.g. 255 becomes 1.0. A
		// null penColor throws a NullPointerException here.
		output.append(penColor.getRed() / 255d).append(' ').append(penColor.getGreen() / 255d).append(' ').append(penColor.getBlue() / 255d).append(" RG\n");
		// Draw round pen strokes
		output.append("1 j\n");
		output.append("1 J\n");
		
		SigData[] signatures = getSignatures(bufferId);

		float xFactor = 1;
		float yFactor = 1;
		float sigPadWidth = device.getDriver().getSensorWidth();
		float sigPadHeight = device.getDriver().getSensorHeight();
		// Scales by the sensor aspect ratio; a 400 x 300 sensor gives xFactor 1.333 and yFactor 1.
		if (sigPadWidth > sigPadHeight) {
			xFactor = sigPadWidth / sigPadHeight;
		}
		else if (sigPadHeight > sigPadWidth) {
			yFactor = sigPadHeight / sigPadWidth;
		}
		int absMaxX = 0, absMinX;
		int absMaxY = 0, absMinY;
		// The minimums start at the scaled maximum coordinates and the maximums at 0, so each is
		// replaced by the first point beyond it. With no points, sigWidth ends up negative and the
		// check below throws.
		absMinX = Math.round(device.getDriver().getMaxX() * xFactor);
		absMinY = Math.round(device.getDriver().getMaxY() * yFactor);
		for (int i=0;i < signatures.length;i++) {
			if (signatures[i].x > absMaxX) {
				absMaxX = signatures[i].x;
			}
			if (signatures[i].x < absMinX) {
				absMinX = signatures[i].x;
			}
			if (signatures[i].y > absMaxY) {
				absMaxY = signatures[i].y;
			}
			if (signatures[i].y < absMinY) {
				absMinY = signatures[i].y;
			}
		}
		float sigWidth = absMaxX - absMinX;
		float sigHeight = absMaxY - absMinY;

		// catch invalid signature data
		if ((sigWidth <= 0) || (sigHeight <= 0)) {
			throw new SigPadApiException(Error.INTERNAL, "Invalid signature data detected!");
		}

		float ratio = sigWidth / sigHeight;
		// decrement given size so that signature lines have enough space to draw
		float targetWidth = 0, targetHeight = 0;
		// Leaves one line width of space on each side only when the bounds are wider than two line
		// widths; a width of 100 with lineWidth 0.6 gives 98.8.
		if (bounds.width > lineWidth * 2) {
			targetWidth = bounds.width - lineWidth * 2;
		} else {
			targetWidth = bounds.width;
		}
		if (bounds.height > lineWidth * 2) {
			targetHeight = bounds.height - lineWidth * 2;
		} else {
			targetHeight = bounds.height;
		}

		// ensure that no target size is negative or zero
		if ((targetWidth <= 0) || (targetHeight <= 0)) {
			throw new SigPadApiException(Error.INVALIDPAR, "bounds are invalid!");
		}

		float multiplication = 0;
		// The tighter dimension sets the scale and the aspect ratio is kept. Example: a 200 x 100
		// signature in a 100 x 100 target has ratio 2, which is not below 1, so multiplication is
		// 0.5 and the drawn height is 50.
		if (ratio < (targetWidth / targetHeight)) {
			// height of image defines size of signature
			multiplication = targetHeight / sigHeight;
		} else {
			// width of image defines size of signature
			multiplication = targetWidth / sigWidth;
		}
		float xOffset = 0, yOffset = 0;

		if ((alignment == SignatureAlign.TOPCENTER) || (alignment == SignatureAlign.CENTER) || (alignment == SignatureAlign.BOTTOMCENTER)) {
			if (sigWidth * multiplication < targetWidth) {
				// signature is narrower than the target, so center it
				xOffset = (targetWidth - sigWidth * multiplication) * 0.5f;
			}
		} else if ((alignment == SignatureAlign.TOPRIGHT) || (alignment == SignatureAlign.CENTERRIGHT) || (alignment == SignatureAlign.BOTTOMRIGHT)) {
			if (sigWidth * multiplication < targetWidth) {
				// signature is narrower than the target, so arrange it to the right
				xOffset = (targetWidth - sigWidth * multiplication);
			}
		}

		if ((alignment == SignatureAlign.CENTERLEFT) || (alignment == SignatureAlign.CENTER) || (alignment == SignatureAlign.CENTERRIGHT)) {
			if (sigHeight * multiplication < targetHeight) {
				// signature is lower than the target, so center it
				yOffset = (targetHeight - sigHeight * multiplication) * 0.5f;
			}
		} else if ((alignment == SignatureAlign.TOPLEFT) || (alignment == SignatureAlign.TOPCENTER) || (alignment == SignatureAlign.TOPRIGHT)) {
			// PDF y grows upward, so adding all free space moves the signature to the top; bottom
			// alignments keep yOffset at 0, just as left alignments keep xOffset at 0.
			if (sigHeight * multiplication < targetHeight) {
				yOffset = (targetHeight - sigHeight * multiplication);
			}
		}

		int lastEventDoc = 0;

		// calculate the maximum time between a move- and a draw- event in milliseconds
		int maxTimeGap = Math.round(1000f / getSampleRate());

		// compose string to draw
		for (int i=0;i < signatures.length;i++) {

			String actionString = "l\n";
			// start a new path (moveto) at the first point and after a time gap
			if ((i == 0) || (signatures[i].time - lastEventDoc > maxTimeGap)) {
				actionString = "m\n";
			}
			lastEventDoc = signatures[i].time;

			// the pdf origin is in the bottom-left corner, so the y axis is flipped
			float xVal = (signatures[i].x - absMinX) * multiplication + 1.5f + xOffset;
			// Flips the y axis: the smallest pad y maps to sigHeight and the largest to 0, before
			// scaling. For y equal to absMinY, yVal becomes sigHeight * multiplication + 1.5 +
			// yOffset.
			float yVal = -(signatures[i].y - absMinY) + sigHeight;
			yVal = yVal * multiplication + 1.5f + yOffset;

			// Locale.US forces a '.' decimal separator, which the PDF number syntax needs; other
			// locales could write a ',' and break the stream.
			output.append(String.format(Locale.US, "%.2f %.2f ", xVal, yVal)).append(actionString);
		}

		// stroke the image
		output.append("S\n");
		// restore current graphics context (main context)
		output.append("Q\n");

		return output.toString();
	}

	/**
	 * Returns the current display content as an image, including all buffer layers.
	 *
	 * @return BufferedImage the display as image
	 * @exception SigPadApiException if a problem has been encountered
	 */
	public BufferedImage saveDisplayImageAsStream() throws SigPadApiException {
		return saveDisplayImageAsStream(true);
	}


	/**
	 * Returns the current display content as an image.
	 *
	 * @param allBufferLayers if false, the hotspot areas are cleared with the background color
	 * @return BufferedImage the display as image
	 * @exception SigPadApiException when display is not loaded
	 */
	public BufferedImage saveDisplayImageAsStream(boolean allBufferLayers) throws SigPadApiException {
		if (!initialized) {
			throw new SigPadApiException(-5, null);
		}

		int width = device.getDisplayWidth();
		int height = device.getDisplayHeight();

		Rectangle displaySize = new Rectangle(width, height);
		int displayId = getActiveMemory();
		
		ImageStructCollection recordedImage = displayBuffers[displayId];
		PositionedImage currentDisplayImage = recordedImage.renderRegion(displaySize);

		// Hotspot areas are cleared only when the active memory holds content and the caller asked
		// to leave out those layers.
		if (!recordedImage.isBlank() && !allBufferLayers) {
			Graphics2D imageGraphics = currentDisplayImage.getImage().createGraphics();
			
			// clearRect fills with the graphics' background colour, not its paint colour, so this
			// must be set before the loop.
			imageGraphics.setBackground(backgroundColor);
	
			// iterate through all events and clear their rectangles
			
			for (HotspotAdapter currentEvent : eventMapper.getHotspots()) {
				Rectangle eventRect = currentEvent.getBounds();
				imageGraphics.clearRect(eventRect.x, eventRect.y, eventRect.width, eventRect.height);
			}
	
			imageGraphics.dispose();
		}
		return currentDisplayImage.getImage();
	}

	/**
	* Saves the display content as image file, including all buffer layers.
	*
	* @param type the target image type.
	* @param imageName the target file name.
	* @exception SigPadApiException if a problem has been encountered
	*/
	public void saveDisplayImageAsFile(ImageType type, String imageName) throws SigPadApiException {
		saveDisplayImageAsFile(type, imageName, true);
	}

	/**
	* Saves the display content as image file.
	*
	* @param type the target image type.
	* @param imageName the target file name.
	* @param allBufferLayers if false, the hotspot areas are cleared with the background color
	* @exception SigPadApiException if a problem has been encountered
	*/
	public void saveDisplayImageAsFile(ImageType type, String imageName, boolean allBufferLayers) throws SigPadApiException {
		BufferedImage image = saveDisplayImageAsStream(allBufferLayers);

		String fileName = imageName;

		// A trailing extension that matches the type is removed case-insensitively and the
		// lower-case one is appended, so "sig.PNG" and "sig" both become "sig.png".
		if (fileName.toLowerCase().endsWith("." + type.name().toLowerCase(Constants.DEFAULT_LOCALE))) {
			fileName = fileName.substring(0, fileName.length() - type.name().length() - 1);
		}

		File destFile = new File(fileName + "." + type.name().toLowerCase(Constants.DEFAULT_LOCALE));

		try {
			// ImageIO.write returns false when no writer exists for the format name; that case and
			// an IOException are reported as different errors.
			boolean writerFound = ImageIO.write(image, type.name(), destFile);
			if (writerFound == false) {
				throw new SigPadApiException(Error.IMAGEWRITER, "Unable to create the ImageWriter for image type " + type + ". If necessary, install the 'Java Advanced Imaging I/O Tools' library (https://jai-imageio.dev.java.net)");
			}
		}
		catch (IOException e) {
			throw new SigPadApiException(Error.SAVE, e.getMessage(), e);
		}
	}


	/**
	* Converts the given length into a number of pixels on the horizontal axis of the pad.
	*
	* @param size the length to convert
	* @return the number of pixels on the horizontal axis
	*/
	public int getImageWidth(float size) {
		// A size of 12700 gives a factor of about 0.5, so the result is half the physical width,
		// rounded to the nearest pixel.
		float factor = size / 2.54f / 10000.0f;
		return Math.round(factor * device.getPhysicalWidth());
	}

	/**
	* Converts the given length into a number of pixels on the vertical axis of the pad.
	*
	* @param size the length to convert
	* @return the number of pixels on the vertical axis
	*/
	public int getImageHeight(float size) {
		float factor = size / 2.54f / 10000.0f;
		return Math.round(factor * device.getPhysicalHeight());
	}

	private boolean isStoreEmpty(ImageMemory buffer) {
		int bufferId = resolveMemoryId(buffer);
		return displayBuffers[bufferId].isBlank();
	}

	private void resetBuffer(ImageMemory buffer) throws SigPadApiException {
		int memoryId = resolveMemoryId(buffer);
		
		// The page is switched first so the erase in initBackground hits the memory being reset.
		switchPage(memoryId);
		initBackground();

		ImageStructCollection bufferStore = getPageForMemory(buffer);
		bufferStore.clearAll();
		// After clearing, the store holds exactly one full-size struct with id -1 and no image.
		ImageStruct backgroundStruct = new ImageStruct(new Rectangle(buffer.getWidth(), buffer.getHeight()), -1, null);
		bufferStore.addStruct(backgroundStruct);
		
		// Only foreground and overlay changes are mirrored; the listener event fires even when no
		// signature graphics exist.
		if (isMirrorControlDisplay() && (buffer.isForegroundBuffer() || buffer.isOverlayBuffer())) {
			boolean isOverlay = buffer.isOverlayBuffer();
			if (hasSignatureGraphics()) {
				if (isOverlay) {
					signatureListener.getSignatureGraphics().clearOverlay();
				} 
				else {
					signatureListener.getSignatureGraphics().clearBackground();
				}
				signatureListener.repaint();
			}

			mirrorDisplay.fireImagesRemoved(isOverlay);
		}
	}
	
	public synchronized void clearImage(ImageMemory buffer, Rectangle clearRect) throws SigPadApiException {
		
		// Permanent stores only record the mask: nothing is erased on the pad and no mirror events
		// fire. A blank page gets no mask.
		if (buffer.isPermanentStore()) {
			int memoryId = buffer.getId();
			// The slot must already be marked permanent, otherwise the target is rejected.
			if (bufferStates[memoryId] != SlotState.PERMANENT) {
				throw new SigPadApiException(Error.INVALIDPAR, "target is invalid!");
			}
					
			ImageStructCollection bufferPage = getPageForMemoryId(buffer);
			if (!bufferPage.isBlank()) {
				BufferedImage imageMask = SigPadUtils.getImage(clearRect.width, clearRect.height, backgroundColor);
				ImageStruct maskStruct = new ImageStruct(clearRect.x, clearRect.y, imageMask);
				bufferPage.addStruct(maskStruct);
			}
			return;
		}		
		
		int memoryId = resolveMemoryId(buffer);
		ImageStructCollection bufferStore = getPageForMemory(buffer);
		
		switchPage(memoryId);
		
		// The pad region is erased and the same rectangle is recorded as a background-coloured
		// mask, so the stored image matches the display.
		padDriver.eraseDisplayRegion(backgroundColor, clearRect);
		BufferedImage imageMask = SigPadUtils.getImage(clearRect.width, clearRect.height, backgroundColor);
		ImageStruct maskStruct = new ImageStruct(clearRect.x, clearRect.y, imageMask);
		bufferStore.addStruct(maskStruct);
		
		if (isMirrorControlDisplay() && (buffer.isForegroundBuffer() || buffer.isOverlayBuffer())) {
			boolean isOverlay = buffer.isOverlayBuffer();
			if (hasSignatureGraphics()) {
				signatureListener.getSignatureGraphics().setImage(clearRect.x, clearRect.y, imageMask);
				signatureListener.repaint();
			}
			PositionedImage imageMaskLayer = new PositionedImage(clearRect.x, clearRect.y, imageMask);
			mirrorDisplay.fireImageAdded(imageMaskLayer, isOverlay);
		}
	}	

	public synchronized void eraseDisplay() throws SigPadApiException {
		resetDisplay(false, false, true);
	}

	private void resetDisplay(boolean foreground, boolean background, boolean resetSignature) throws SigPadApiException {

		ImageMemory bufferForeground = ImageMemory.requestForegroundBuffer(this);
		ImageMemory bufferBackground = ImageMemory.requestBackgroundBuffer(this);

		// a buffer is reset when forced or when it is not empty
		boolean resetForeground = foreground || !isStoreEmpty(bufferForeground);
		boolean resetBackground = background || !isStoreEmpty(bufferBackground);

		// Both memory ids are read before any reset, because resetBuffer switches pages; the later
		// calls use these saved ids.
		int prevActiveBuffer = getActiveMemory();
		int prevBackgroundBuffer = getBackgroundMemory();

		if (resetBackground) {
			resetBuffer(bufferBackground);
		}
		randomChunkSize(0, 0, prevBackgroundBuffer);
		clearOverlay2(prevBackgroundBuffer);

		if (resetForeground) {
			setImageFromStore(bufferBackground, bufferForeground);
			resetBuffer(bufferBackground);
		}
		randomChunkSize(0, 0, prevActiveBuffer);
		clearOverlay2(prevActiveBuffer);

		if (resetSignature) {
			if (isMirrorControlDisplay()) {
				if (hasSignatureGraphics()) {
					signatureListener.getSignatureGraphics().resetSignData();
					signatureListener.repaint();
				}
				mirrorDisplay.fireSignDataRemoved(-1);
			}
		}
	}
	
	private void initBackground() throws SigPadApiException {
		// While offline, the pad itself is left untouched, but the scroll position is still reset
		// when the active display is the active memory.
		if (!closed) {
			if (device.isModelOmega() && !device.isMinVersion(1, 1)) { 
				// older Omega firmware: overwrite the display with a white image
				BufferedImage image = SigPadUtils.getImage(device.getDisplayWidth(), device.getDisplayHeight(), Color.WHITE);
				padDriver.drawPadImage(0, 0, image);
			}
			else {
				padDriver.eraseDisplay(Color.WHITE);
			}
		}
		if (padDriver.getActiveDisplayId() == getActiveMemory()) {
			setScrollPosition(0, 0);
		}
	}

	@Deprecated
	public synchronized void reservePermanentTargets(IntByReference[] targets) throws SigPadApiException {

		for (int i = 0; i < targets.length; i++) {

			ImageMemory buffer = ImageMemory.requestPermanentStore(this);

			// The background buffer is reported as 1 and other stores as their id plus the padded
			// width, the same numbering the deprecated setText overloads write back.
			if (buffer.isBackgroundBuffer()) {
				targets[i] = new IntByReference(1);
			} 
			else {
				targets[i] = new IntByReference(buffer.getId() + device.getPaddedWidth());
			}
		}
	}

	/**
	 * Enables or disables the offline mode.
	 * <p>
	 * Use {@link SigPadApi#getOfflineMode()} to query the mode
	 *
	 * @param offline true to enable the offline mode
	 * @exception SigPadApiException if a problem has been encountered
	 */
	public void setOfflineMode(boolean offline) throws SigPadApiException {
		// The flag and hotspot suspension are set before openPad runs; the pad is opened only when
		// entering offline mode before initialization.
		this.closed = offline;
		this.eventMapper.setSuspended(offline);
		if (offline && !initialized) {
			openPad(true, true, null);
		}
	}

	public boolean getOfflineMode() {
		return closed;
	}
	/**
	 * Writes a text to the display of the pad. When the string contains linefeed
	 * characters, the string will be aligned to the particular line.
	 *
	 * @param xOffset of the text to write
	 * @param yOffset of the text to write
	 * @param align the text will be aligned output
	 * @param str the text to write
	 * @return actual length of text
	 * @exception SigPadApiException if text cannot be written
	 */
	public synchronized  int setText(int xOffset, int yOffset, SigPadAlign align, String str) throws SigPadApiException {
		ImageMemory buffer = ImageMemory.requestForegroundBuffer(this);
		return renderText(xOffset, yOffset, device.getDisplayWidth(), align, str, false, buffer);
	}

	/**
	 * Writes a text to the display of the pad. When the string contains linefeed
	 * characters, the string will be aligned to the particular line.
	 *
	 * @param xOffset of the text to write
	 * @param yOffset of the text to write
	 * @param width of the text to write
	 * @param align the text will be aligned output
	 * @param str the text to write
	 * @return actual length of text
	 * @exception SigPadApiException
	 */
	public synchronized  int setText(int xOffset, int yOffset, int width, SigPadAlign align, String str) throws SigPadApiException {
		ImageMemory buffer = ImageMemory.requestForegroundBuffer(this);
		return renderText(xOffset, yOffset, width, align, str, false, buffer);
	}

	/**
	 * Writes a text to the display of the pad. When the string contains linefeed
	 * characters, the string will be aligned to the particular line.
	 *
	 * @param xOffset of the text to write
	 * @param yOffset of the text to write
	 * @param align the text will be aligned output
	 * @param str the text to write
	 * @param simulate true if text should not be written to pad
	 * @return actual length of text
	 * @exception SigPadApiException
	 */
	public synchronized  int setText(int xOffset, int yOffset, SigPadAlign align, String str, boolean simulate) throws SigPadApiException {
		ImageMemory buffer = ImageMemory.requestForegroundBuffer(this);
		return renderText(xOffset, yOffset, device.getDisplayWidth(), align, str, simulate, buffer);
	}

	/**
	 * Writes a text to the display of the pad. When the string contains linefeed
	 * characters, the string will be aligned to the particular line.
	 *
	 * @param xOffset of the text to write
	 * @param yOffset of the text to write
	 * @param width of the text to write
	 * @param align the text will be aligned output
	 * @param str the text to write
	 * @param simulate true if text should not be written to pad
	 * @return actual length of text
	 * @exception SigPadApiException
	 */
	public synchronized  int setText(int xOffset, int yOffset, int width, SigPadAlign align, String str, boolean simulate) throws SigPadApiException {
		ImageMemory buffer  = ImageMemory.requestForegroundBuffer(this);
		return renderText(xOffset, yOffset, width, align, str, simulate, buffer);
	}

	/**
	 * This method prints an text on the signature pad with the given parameters.
	 *
	 * @param xOffset
	 *            of the text to write
	 * @param yOffset
	 *            of the text to write
	 * @param align
	 *            the text will be aligned output
	 * @param str
	 *            the text to write
	 * @param target
	 *            IntReference of target.<br>
	 *            if 0 main buffer will be used<br>
	 *            if 1 background buffer will be used<br>
	 *            if &gt;1 target used for permanent store<br>
	 *            note to use 0 if you want to modify the main buffer
	 * @return actual length of text
	 * @exception SigPadApiException
	 * @deprecated use {@link #setText(int, int, SigPadAlign, String, ImageMemory)} instead of it
	 */
	@Deprecated
	public synchronized int setText(int xOffset, int yOffset, SigPadAlign align, String str, IntByReference target) throws SigPadApiException {
		return setText(xOffset, yOffset, device.getDisplayWidth(), align, str, target);
	}

	/**
	 * This method prints an text on the signature pad with the given parameters.
	 *
	 * @param xOffset of the text to write
	 * @param yOffset of the text to write
	 * @param width of the text to write
	 * @param align the text will be aligned output
	 * @param str the text to write
	 * @param target buffer of target
	 * @return actual length of text
	 * @exception SigPadApiException
	 * @deprecated use {@link #setText(int, int, int, SigPadAlign, String, ImageMemory)} instead of it
	 */
	@Deprecated
	public synchronized  int setText(int xOffset, int yOffset, int width, SigPadAlign align, String str, IntByReference target) throws SigPadApiException {
		// The value written back to target can differ from the one passed in: 0 for foreground, 1
		// for background, 2 for overlay, otherwise id plus padded width.
		ImageMemory buffer = ImageMemory.requestById(this, target.getValue(), true);
		int length = renderText(xOffset, yOffset, width, align, str, false, buffer);
		if (buffer.isForegroundBuffer()) {
			target.setValue(0);
		}
		else if (buffer.isBackgroundBuffer()) {
			target.setValue(1);
		}
		else if (buffer.isOverlayBuffer()) {
			target.setValue(2);
		}
		else {
			target.setValue(buffer.getId() + device.getPaddedWidth());
		}
		return length;
	}
	
	public synchronized int setText(int xOffset, int yOffset, SigPadAlign align, String str, ImageMemory buffer) throws SigPadApiException {
		return renderText(xOffset, yOffset, device.getDisplayWidth(), align, str, false, buffer);
	}
	
	public synchronized  int setText(int xOffset, int yOffset, int width, SigPadAlign align, String str, ImageMemory buffer) throws SigPadApiException {
		return renderText(xOffset, yOffset, width, align, str, false, buffer);
	}	


	private int renderText(int xOffset, int yOffset, int width, SigPadAlign align, String str, boolean simulate, ImageMemory buffer) throws SigPadApiException {
		if (buffer == null) {
			throw new SigPadApiException(Error.PARNULL, "destination must not be null");
		}
		
		int transactionWidth = width;
		int heightBuffer = device.getBufferHeight();
		// String.split drops trailing empty strings, so "a\n\n" yields one line, while an empty
		// string still yields one empty line.
		String[] STRtemp = str.split("\n");
		int type = device.getColorImageType(new Color[]{foreground, backgroundColor});
		
		// fill buffer with the background color
		BufferedImage bufferImage = new BufferedImage(transactionWidth, heightBuffer, type);
		Graphics2D bufferGraphics = bufferImage.createGraphics();
		bufferGraphics.setBackground(backgroundColor);
		bufferGraphics.setColor(foreground);
		bufferGraphics.setFont(font);
		bufferGraphics.clearRect(0, 0, transactionWidth, heightBuffer);
		
		FontMetrics metrics = bufferGraphics.getFontMetrics(); // get metrics from the graphics		
		
		// fill buffer with text
		int originOffset = 0;
		int minAlign = transactionWidth;
		int maxExtent = 0;
		for (String temp : STRtemp) {			
			int textExtent = metrics.stringWidth(temp);
			// The baseline advances by the font size per line; the first line's baseline is at one
			// font size from the top.
			originOffset += font.getSize();
			int xUpperLeft;
			switch (align) {
				case RIGHT:
					// With width 200, xOffset 10 and a 50-pixel line, RIGHT gives x = 139 and
					// CENTER gives x = 70.
					xUpperLeft = transactionWidth - xOffset - textExtent - 1;
					break;
				case CENTER:
					xUpperLeft = (transactionWidth - xOffset - textExtent) / 2;
					break;
				default:
					xUpperLeft = 0;
					break;
			}
			
			AttributedString attributativeString = new AttributedString(temp);
			attributativeString.addAttribute(TextAttribute.FONT, font);
			// AttributedString rejects attributes on empty text with an IllegalArgumentException,
			// so the underline is added only to lines that have characters.
			if (busy && !temp.isEmpty()) {
				attributativeString.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
			}
			bufferGraphics.drawString(attributativeString.getIterator(), xUpperLeft, originOffset);
			minAlign = Math.min(minAlign, xUpperLeft);
			maxExtent = Math.max(maxExtent, textExtent);
		}
		
		bufferGraphics.dispose();
		int maxOffset = originOffset;

		if (!simulate) {			
			// Cropping happens only when the text height plus a quarter of the font size fits
			// below yOffset. With font size 16 and two lines this is 32 + 4 = 36. Otherwise the
			// full-width, full-height image is used.
			if ((maxOffset += font.getSize() / 4) < (heightBuffer - yOffset)) {
				BufferedImage chunkBufferImage = new BufferedImage(maxExtent, maxOffset, type);
				Graphics chunkBufferGraphics = chunkBufferImage.createGraphics();
				// Copies the maxExtent-wide strip starting at minAlign, the leftmost line start,
				// so the chunk is placed at xOffset + minAlign.
				chunkBufferGraphics.drawImage(bufferImage, 0, 0, maxExtent, maxOffset, minAlign, 0, minAlign + maxExtent, maxOffset, null);
				chunkBufferGraphics.dispose();
				bufferImage = chunkBufferImage;
			}
			setImage(xOffset + minAlign, yOffset, bufferImage, buffer);
		}		
		// The widest line's width is returned even when simulate skips drawing.
		return maxExtent;
	}

	/**
	 * writes text inside a defined rectangle on pad.
	 * The font is fitted to the size of the rectangle.
	 *
	 * @param xOffset X-Offset of text
	 * @param yOffset Y-Offset of text
	 * @param width width of rectangle where text will be fit to be drawn
	 * @param height height of rectangle where text will be fit to be drawn
	 * @param align alignment of the text.
	 * @param str text to draw
	 */
	public synchronized  void setTextInRect(int xOffset, int yOffset, int width, int height, SigPadAlign align, String str) throws SigPadApiException {
		ImageMemory buffer = ImageMemory.requestForegroundBuffer(this);
		setTextInRect(xOffset, yOffset, width, height, align, str, buffer);
	}

	/**
	 * This method prints an text on the signature pad with the given parameters.
	 *
	 * @param xOffset
	 *            of the text to write
	 * @param yOffset
	 *            of the text to write
	 * @param align
	 *            the text will be aligned output
	 * @param str
	 *            the text to write
	 * @param target
	 *            IntReference of target.<br>
	 *            if 0 main buffer will be used<br>
	 *            if 1 background buffer will be used<br>
	 *            if &gt;1 target used for permanent store<br>
	 *            note to use 0 if you want to modify the main buffer
	 * @exception SigPadApiException
	 */
	@Deprecated
	public synchronized void setTextInRect(int xOffset, int yOffset, int width, int height, SigPadAlign align, String str, IntByReference target) throws SigPadApiException {
		ImageMemory buffer  = ImageMemory.requestById(this, target.getValue(), true);
		setTextInRect(xOffset, yOffset, width, height, align, str, buffer);
		if (buffer.isForegroundBuffer()) {
			target.setValue(0);
		}
		else if (buffer.isBackgroundBuffer()) {
			target.setValue(1);
		}
		else if (buffer.isOverlayBuffer()) {
			target.setValue(2);
		}
		else {
			target.setValue(buffer.getId() + device.getPaddedWidth());
		}
	}
	
	public synchronized void setTextInRect(int xOffset, int yOffset, int width, int height, SigPadAlign align, String str, ImageMemory buffer) throws SigPadApiException {
		if (buffer == null) {
			throw new SigPadApiException(Error.PARNULL, "destination must not be null");
		}
		
		int type = device.getColorImageType(new Color[]{foreground, backgroundColor});
		BufferedImage bufferImage = new BufferedImage(width, height, type);
		Graphics2D bufferGraphics = bufferImage.createGraphics();
		bufferGraphics.setBackground(backgroundColor);
		bufferGraphics.setColor(foreground);
		bufferGraphics.setFont(font);
		bufferGraphics.clearRect(0, 0, width, height);

		String[] tempLines = str.split("\n");
		int XAlign = 0;

		// Height is shared equally among the lines; a height of 60 with three lines lets each line
		// be at most 20 high.
		int maxHeight = height / tempLines.length;
		Font displayFont = SigPadUtils.getFitFont(str, bufferGraphics, 12, width, maxHeight);

		bufferGraphics.setFont(displayFont);

		int yPos = 0; // start at the top
		for (String tempLine : tempLines) {
			// take into consideration the height of the current font
			yPos += displayFont.getSize();

			// draw a line only if the string isn't empty
			if (!tempLine.isEmpty()) {

				switch (align) { // the origin is in the upper left corner: 0,0
				case RIGHT:
					// shift the string to the left so that it is in line with the edge
					XAlign = width - xOffset - bufferGraphics.getFontMetrics().stringWidth(tempLine) - 1;
					break;
				case CENTER:
					// center the string within the rectangle
					XAlign = (width - xOffset - bufferGraphics.getFontMetrics().stringWidth(tempLine)) / 2;
					break;
				default:
					XAlign = 0;
					break;
				}
				
				AttributedString attributativeString = new AttributedString(tempLine);
				attributativeString.addAttribute(TextAttribute.FONT, bufferGraphics.getFont());
				if (busy) {
					attributativeString.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
				}			
				bufferGraphics.drawString(attributativeString.getIterator(), XAlign, yPos);
			}
		}

		bufferGraphics.dispose();

		// The whole width x height image is placed unchanged; unlike renderText, it is not
		// cropped.
		setImage(xOffset, yOffset, bufferImage, buffer);
	}


	/**
	 * Writes a text to the display. If a line exceeds the maximum width, it will
	 * be automatically wrapped to more than one line.
	 *
	 * @param xOffset of the text to write
	 * @param yOffset of the text to write
	 * @param maxWidth width at which line will be wrapped
	 * @param strAlign the text will be aligned output
	 * @param text the text to write
	 * @return actual length of text
	 * @exception SigPadApiException
	 */
	public synchronized int setTextWrapped(int xOffset, int yOffset, int maxWidth, SigPadAlign strAlign, String text) throws SigPadApiException {
		// Draws to the foreground buffer and never simulates.
		return drawTextWrapped(xOffset, yOffset, maxWidth, strAlign, text, false, ImageMemory.requestForegroundBuffer(this));
	}
}
