package de.melrobex.STPad.api;

import de.melrobex.STPad.AbstractSigPadDevice;
import de.melrobex.STPad.ButtonEvent;
import de.melrobex.STPad.PadEventListener;
import de.melrobex.STPad.ScrollEvent;
import de.melrobex.STPad.api.events.SignatureListener;
import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.driver.DriverType;
import de.melrobex.STPad.driver.PadDisplay;
import de.melrobex.STPad.driver.SigData;
import de.melrobex.STPad.enums.ImageType;
import de.melrobex.STPad.enums.SigPadLed;
import de.melrobex.STPad.enums.SignatureAlign;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;

/**
 * The main API class to control the signature pad.
 */
public class SigPadApi extends SignDataConverter {
    private static String staticText;
    @Deprecated
    private final PadDisplay driver;
    private final AbstractSigPadDevice device;
    private final PadConnection padDriver;
    /**
     * Holds one point list per signature rectangle, indexed by activeSignRect. bufferIds runs
     * parallel to it, and both are emptied in place by clearSignatureData.
     */
    private List<SigData>[] signatureData = null;
    private int[] bufferIds = null;
    private final ImageStructCollection[] memoryBuffers;
    private int selectedIndex = -1;
    private final ImageStructCollection[] displayBuffers;
    private int layerIndex;
    private Rectangle clipBounds = null;
    private Rectangle[] dirtyRegions = null;
    /**
     * A value of -1 means no rectangle is active. confirmSignature then reports 0, and
     * retrySignature does nothing.
     */
    private int activeSignRect = -1;
    private boolean dirty = false;
    private long lastTimestamp = 0L;
    private long timerIdleMillis = 0L;
    private long lastEventTime = 0L;
    private boolean closing2 = false;
    private int state = ConnectionState.NONE;
    private boolean closed = false;
    private Font font = null;
    private SignatureListener signatureListener = null;
    private final MirrorDisplay mirrorDisplay;
    private byte[] cachedCertBytes = null;
    private int hashAlgorithm = 0;
    private KeyBlock[] cachedKeyBlocks = null;
    private SigPadApiException lastError = null;

    /**
     * Forwards the events of the pad to this API instance.
     */
    final class PadEventHandler implements PadEventListener {
    	
    	private SigPadApi owner;
    	
    	/**
    	 * Private, so only SigPadApi can create a handler, and owner is always the enclosing
    	 * instance.
    	 */
    	private PadEventHandler() {
    		this.owner = SigPadApi.this;
    	}

		@Override
		public final void onReset() {
			owner.handleReset();
		}

		@Override
		public final void onButton(ButtonEvent event) {
			Hotspot hotspot;
			try {
				if ((hotspot = owner.hotspotRegistry.getHotspot(event.id)) != null) {
				    owner.setHotspotActive(hotspot, event.status);
				}
			} catch (SigPadApiException exception) {
				new StringBuilder("error processing event ").append(event);
			}
		}

		@Override
		public final void onCapture(ScrollEvent event) {
			// The scroll position is pushed to the connection and the mirror only when it changed.
			// The mirror gets the new position first, then the old one.
			Point scrollpos = owner.getScrollPosition();
			if (event.x != scrollpos.x || event.y != scrollpos.y) {
			    owner.getConnection().setBufferPosition(event.x, event.y);
			    owner.mirrorDisplay.fireScrollPositionChanged(event.x, event.y, scrollpos.x, scrollpos.y);
			}
		}

		@Override
		public final void onClose() {
			// Closing the pad delivers any pending signature events before the session state is
			// touched.
			owner.fireSignatureEvents();
		}
    }

    public synchronized void startSignature() throws SigPadApiException {
    	this.startSignature(null, null);
    }

    public synchronized void startSignature(String hashAlgorithm) throws SigPadApiException {
    	this.startSignature(null, hashAlgorithm);
    }

    public synchronized void startSignature(byte[] customData, String hashAlgorithm) throws SigPadApiException {
    	int hashAlgorithmId;
    	
    	// Calling this again while capturing is a no-op, so a second call never wipes points that
    	// are already captured.
    	if (closed || state == ConnectionState.CAPTURING) {
    		return;
    	}
    	
    	// Fails with -15 before any state or display change when no signature rectangles exist.
    	if (dirtyRegions == null) {
    		throw new SigPadApiException(-15, "startSignature");
    	}
    	clearSignatureData();
    	
    	// Only the first signature rectangle is copied here. retrySignature and clearSignature
    	// copy the same region with the memory arguments swapped.
    	if (device.isOmegaAtLeast(2, 0) || device.isModelGamma() || device.isModelDelta()) {
    		Rectangle rectangle = dirtyRegions[0];
    		Rectangle srcRect = offsetByScroll(rectangle);
    		padDriver.copyPadDisplay(3, this.getActiveMemory(), rectangle.x, rectangle.y, srcRect);
    	} else if (device.isModelSigma() || closing2) {
    		this.transitionPage(this.getActiveMemory(), getBackgroundMemory());
    	} else if (device.isModelAlpha()) {
    		this.transitionPage(this.getActiveMemory(), 3);
    	}
    	// The cached values are cleared before the hash name is parsed. An invalid name then
    	// throws with no stale values from an earlier session and with state unchanged.
    	cachedCertBytes = null;
    	this.hashAlgorithm = 0;
    	switchPage(this.getActiveMemory());
    	// The match ignores case and accepts only SHA-1 (id 1) and SHA-256 (id 2). A null name
    	// gives id 0. The parameter shadows the field, so the field is written through this.
    	if (hashAlgorithm != null) {
    		if (hashAlgorithm.equalsIgnoreCase("SHA-1")) {
    			hashAlgorithmId = 1;
    		}
    		else if (hashAlgorithm.equalsIgnoreCase("SHA-256")) {
    			hashAlgorithmId = 2;
    		}
    		else {
    			throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR,
    					"hashAlgorithm contains an invalid value.");
    		}
    	}
    	else {
    		hashAlgorithmId = 0;
    	}
    	// The reversed bytes are cached so that retrySignature can write exactly the same data and
    	// hash id again.
    	byte[] reversedCustomData = SigPadUtils.reverseArray(customData);
    	padDriver.writePadData(reversedCustomData, hashAlgorithmId, 0, false);
    	cachedCertBytes = reversedCustomData;
    	this.hashAlgorithm = hashAlgorithmId;
    	// CAPTURING is set only after writePadData returned, so a failed write leaves the previous
    	// state.
    	state = ConnectionState.CAPTURING;
    	activeSignRect = -1;
    	lastError = null;
    	cachedKeyBlocks = null;
    	if (hasSignatureGraphics() == true) {
    		signatureListener.getSignatureGraphics().resetSignData();
    		signatureListener.repaint();
    	}
    	this.mirrorDisplay.resetSignData(-1);
    	updateLed(SigPadLed.LED_GREEN);
    	return;
    }

    public synchronized int confirmSignature() throws SigPadApiException {
        return confirmSignature(true);
    }

    public synchronized int confirmSignature(boolean clear) throws SigPadApiException {
        int[] samples = confirmSignatures(clear);
        if (samples != null) {
        	if (activeSignRect >= 0) {
        		// Returns the count for the active rectangle only. It is 0 when none is active or
        		// when the API is closed.
        		return samples[activeSignRect];
        	}
        	return 0;
        }
        return 0;
    }

    public synchronized int[] confirmSignatures() throws SigPadApiException {
        return confirmSignatures(true);
    }

    public synchronized int[] confirmSignatures(boolean clear) throws SigPadApiException {
    	int[] data;
    	int index1, index2, error, code;
    	
    	// When closed, the display is reset and null is returned without checking the session
    	// state.
    	if (closed) {
    		this.resetDisplay(false, false, false);
    		return null;
    	}
    	// Any state other than NONE or CAPTURING skips the pad and only recounts the stored
    	// points.
    	if (state == ConnectionState.NONE) {
    		throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.NOSESSIONSTARTED, null);
    	}
    	if (state == ConnectionState.CAPTURING) {
    		if (device.getTransport() == DriverType.STPAD_NATIVE || device.getTransport() == DriverType.PEN_DISPLAY) {
    			fireSignatureEvents();
    		}
    		error = driver.getFlags(device.getDriver());
    		// Any error other than 0 or -32 throws before the timer stops and before the state
    		// changes. An error of -32 is kept in lastError and the confirm goes on.
    		if (error != 0 && error != -32) {
    			throw new SigPadApiException(error, "stopPadRead");
    		}
    		this.stopTimer();
    		if (error == -32) {
    			lastError = new SigPadApiException(error, "stopPadRead");
    		}
    		updateLed(SigPadLed.LED_YELLOW);
    		if (clear) {
    			this.resetDisplay(false, false, false);
    		} else if (!device.hasMultiLevelDisplay()) {
    			index1 = getBackgroundMemory();
    			ImageStructCollection store;
    			// On a single-level display the background memory is redrawn. Its list is replaced
    			// by one entry with store id -1, which the restore loops in retrySignature and
    			// clearSignature skip.
    			if (!(store = displayBuffers[index1]).isBlank()) {
    				this.switchPage(index1);
    				this.initBackground();
    				Rectangle bg_rect = device.getDriver().getLeft();
    				ImageStruct struct = new ImageStruct(bg_rect, -1, null);
    				store.clearAll();
    				store.addStruct(struct);
    			}
    		}
    	}
    	data = new int[signatureData.length];
    	if (device.hasExtendedPressure()) {
    		// Each stored point counts for getSampleRate() / 125 samples. A rate of 500 gives 4
    		// and 250 gives 2. Integer division makes any rate below 125 count as 0.
    		index2 = this.getSampleRate() / 125;
    	} else {
    		index2 = 1;
    	}
    	code = 0;
    	while (code < data.length) {
    		if (signatureData[code] == null) {
    			data[code] = 0;
    		} else {
    			data[code] = signatureData[code].size() * index2;
    		}
    		++code;
    	}
    	// Set even when nothing was capturing, so a repeated confirm just recounts.
    	state = ConnectionState.CONFIRMED;
    	return data;
    }

    public synchronized void retrySignature() throws SigPadApiException {
    	int error;
    	String trace;
    	SigPadRectangle signBounds;
    	PositionedImage posImage;
    	Rectangle imageBounds;
    	
    	// Only valid during capture, otherwise it fails with -17. With no active rectangle or no
    	// points it returns quietly and keeps capturing.
    	if (state != ConnectionState.CAPTURING) {
    		throw new SigPadApiException(-17, null);
    	}
    	if (activeSignRect < 0) {
    		return;
    	}
    	if (signatureData == null) {
    		return;
    	}
    	if (signatureData[activeSignRect] == null || signatureData[activeSignRect].size() == 0) {
    		return;
    	}
    	if (device.isModelAlpha()) {
    		trace = "restartPadSignatureWindow";
    		error = driver.readOption(device.getDriver(), activeSignRect);
    	} else {
    		trace = "stopPadRead";
    		error = driver.getFlags(device.getDriver());
    	}
    	if (error != 0 && error != -32) {
    		throw new SigPadApiException(error, trace);
    	}
    	// RESTARTING is set before the display work, so clearSignature ignores calls made
    	// meanwhile.
    	state = ConnectionState.RESTARTING;
    	this.stopTimer();
    	updateLed(SigPadLed.LED_YELLOW);
    	if (device.isModelSigma()) {
    		padDriver.copyPadDisplay(getActiveMemory(), getBackgroundMemory(), 0, 0, null);
    	} else if (device.isOmegaAtLeast(2, 0) || device.isModelGamma() || device.isModelDelta()) {
    		Rectangle rectangle = dirtyRegions[activeSignRect];
    		Rectangle srcRect = offsetByScroll(rectangle);
    		padDriver.copyPadDisplay(getActiveMemory(), 3, srcRect.x, srcRect.y, rectangle);
    	} else if (device.isModelAlpha()) {
    		Rectangle rectangle = dirtyRegions[activeSignRect];
    		driver.captureRegion(device.getDriver(), getActiveMemory(), 3,
					rectangle.x, rectangle.y, rectangle);
    	} else if (device.isLegacyOmega()) {
    		if (this.closing2 == false) {
    			this.transitionPage(getActiveMemory(), getBackgroundMemory());
    		}
    		this.padDriver.swapPadDisplays(getActiveMemory(), getBackgroundMemory());
    	
    		signBounds = null;
    		if (displayBuffers[this.padDriver.getActiveDisplayId()].hasStoredRegions()) {
    			signBounds = this.getSignatureBounds(0);
    			// The bounds grow by 2 pixels on each side. For example (10,20,100,50) becomes
    			// (8,18,104,54), which covers the stroke edges.
    			signBounds.set(signBounds.getLeft() - 2, signBounds.getTop() - 2,
    					signBounds.getWidth() + 4, signBounds.getHeight() + 4);
    			for (ImageStruct srcStruct : displayBuffers[this.padDriver.getActiveDisplayId()].getStructs()) {
    				// A negative store id means the entry has no stored region on the pad to
    				// restore.
    				if (srcStruct.getStoreId() < 0) {
    					continue;
    				}
    				imageBounds = new Rectangle(signBounds.getLeft(), signBounds.getTop(), signBounds.getWidth(),
    						signBounds.getHeight());
    				if ((imageBounds = imageBounds.intersection(srcStruct.getRect())) == null) {
    					continue;
    				}
    				driver.restoreRegion(this.device.getDriver(), srcStruct.getStoreId(),
    						0, imageBounds.x, imageBounds.y, imageBounds);
    			}
    		} else {
    			if (this.coversWholeDisplay()) {
    				driver.setBackgroundColor(this.device.getDriver(), Color.WHITE);
    			} else {
    				driver.fillRectangle(this.device.getDriver(), Color.WHITE, this.dirtyRegions[0]);
    			}
    		}
    		if (signBounds == null) {
    			imageBounds = this.dirtyRegions[0];
    		} else {
    			imageBounds = new Rectangle(signBounds.getLeft(), signBounds.getTop(),
    					signBounds.getWidth(), signBounds.getHeight());
    		}
    		posImage = displayBuffers[this.padDriver.getActiveDisplayId()].renderRegion(imageBounds);
    		this.padDriver.drawPadImage(posImage.getLeft(), posImage.getTop(), posImage.getImage());
    	}
    	// Only the active rectangle's points are dropped. Points in the other rectangles are kept.
    	signatureData[activeSignRect].clear();
    	bufferIds[activeSignRect] = 0;
    	if (hasSignatureGraphics()) {
    		this.signatureListener.getSignatureGraphics().resetSignData(activeSignRect);
    		this.signatureListener.repaint();
    	}
    	this.mirrorDisplay.resetSignData(activeSignRect);
    	dirty = false;
    	lastTimestamp = System.currentTimeMillis();
    	try {
    		if (device.isModelAlpha() == false) {
    			// The Alpha model skips this. Other models write the bytes and hash id cached by
    			// startSignature again.
    			padDriver.writePadData(cachedCertBytes, this.hashAlgorithm, 0, false);
    		}
    		state = ConnectionState.CAPTURING;
    		// The timer restarts only if a timeout or event time was set before.
    		if (timerIdleMillis > 0 || lastEventTime > 0) {
    			this.startTimer(timerIdleMillis, lastEventTime);
    		}
    		updateLed(SigPadLed.LED_GREEN);
    	} catch (SigPadApiException apiException) {
    		// A failed restart ends the session, so a later confirm throws NOSESSIONSTARTED.
    		state = ConnectionState.NONE;
    		throw new SigPadApiException(apiException);
    	}
    	return;
    }

    public synchronized void cancelSignature() throws SigPadApiException {
        cancelSignature(true);
    }

    public synchronized void cancelSignature(boolean clear) throws SigPadApiException {
    	// Cancelling twice, or with no session, does nothing.
    	if (state == ConnectionState.NONE || state == ConnectionState.CANCELLED) {
    		return;
    	}
    	// The confirm runs first to stop capture and restore the display according to clear. The
    	// points it counted are then discarded.
    	confirmSignature(clear);
    	clearSignatureData();
    	if (hasSignatureGraphics() == true) {
    		signatureListener.getSignatureGraphics().resetSignData();
    		signatureListener.repaint();
    	}
    	this.mirrorDisplay.resetSignData(-1);
    	state = ConnectionState.CANCELLED;
    	return;
    }

    public synchronized void clearSignature() throws SigPadApiException {
    	int index;
    	Rectangle rectangle, srcRect;
    	SigPadRectangle cropRect;
    	Rectangle bounds, structRect, dstRect;
    	BufferedImage image;
    	Graphics2D graphics;
    	
    	// Ignored while capturing or restarting. Use retrySignature for those states.
    	if (state == ConnectionState.CAPTURING || state == ConnectionState.RESTARTING) {
    		return;
    	}
    	clearSignatureData();
    	// The pad display is restored only if a rectangle was active. The stored points and
    	// listener views are always cleared.
    	if (activeSignRect != -1) {
    		if (device.isModelSigma()) {
    			padDriver.copyPadDisplay(getActiveMemory(), getBackgroundMemory(), 0, 0, null);
    		} else if (device.isOmegaAtLeast(2, 0) || device.isModelGamma() || device.isModelDelta()) {
    			rectangle = dirtyRegions[activeSignRect];
    			srcRect = offsetByScroll(rectangle);
    			padDriver.copyPadDisplay(getActiveMemory(), 3, srcRect.x, srcRect.y, rectangle);
    		} else if (device.isModelAlpha()) {
    			rectangle = dirtyRegions[activeSignRect];
    			padDriver.copyPadDisplay(getActiveMemory(), 3, rectangle.x, rectangle.y, rectangle);
    		} else if (device.isLegacyOmega()) {
    			if (closing2 == false) {
    				int memory = getActiveMemory();
    				index = getBackgroundMemory();
    				transitionPage(memory, index);
    			}
    			padDriver.swapPadDisplays(getActiveMemory(), getBackgroundMemory());
    			
    			cropRect = null;
    			if (displayBuffers[padDriver.getActiveDisplayId()].hasStoredRegions() == true) {
    				cropRect = getSignatureBounds(0);
    				cropRect.set(cropRect.getLeft() - 2, //
    						cropRect.getTop() - 2, //
    						cropRect.getWidth() + 4, //
    						cropRect.getHeight() + 4);
    				for (ImageStruct s : displayBuffers[padDriver.getActiveDisplayId()].getStructs()) {
    					if (s.getStoreId() < 0) {
    						continue;
    					}
    					bounds = new Rectangle(cropRect.getLeft(), //
    							cropRect.getTop(), //
    							cropRect.getWidth(), //
    							cropRect.getHeight());
    					if ((bounds = bounds.intersection(s.getRect())) == null) {
    						continue;
    					}
    					driver.restoreRegion(device.getDriver(), //
    							s.getStoreId(), 0, bounds.x, bounds.y, bounds);
    				}
    			} else {
    				if (coversWholeDisplay() == true) {
    					driver.setBackgroundColor(device.getDriver(), Color.WHITE);
    				} else {
    					driver.fillRectangle(device.getDriver(), Color.WHITE, dirtyRegions[0]);
    				}
    			}
    			if (cropRect == null) {
    				bounds = dirtyRegions[0];
    			} else {
    				bounds = cropRect.toRectangle();
    			}
    			// redraw the stored images that overlap the cleared area
    			for (ImageStruct s : displayBuffers[padDriver.getActiveDisplayId()].getStructs()) {
    				if (s.getImage() == null) {
    					continue;
    				}
    				structRect = s.getRect();
    				dstRect = structRect.intersection(bounds);
    				if (dstRect.isEmpty()) {
    					continue;
    				}
    				int width = dstRect.width;
    				int height = dstRect.height;
    				// The offsets are zero or negative. A struct at (100,50) with dstRect at
    				// (120,60) gives (-20,-10), which shifts the image so that its overlapping
    				// part lands at the patch origin.
    				int offsetX = structRect.x - dstRect.x;
    				int offsetY = structRect.y - dstRect.y;
    				
    				// The patch is opaque, so it overwrites the cleared area fully.
    				image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
    				graphics = image.createGraphics();
    				graphics.drawImage(s.getImage(), offsetX, offsetY, null);
    				graphics.dispose();
    				padDriver.drawPadImage(dstRect.x, dstRect.y, image);
    			}
    		}
    	}
    	if (hasSignatureGraphics() == true) {
    		signatureListener.getSignatureGraphics().resetSignData();
    		signatureListener.repaint();
    	}
		mirrorDisplay.resetSignData(-1);
    	return;
    }

    /**
     * The lists and ids are emptied in place, and array lengths stay unchanged. Null arrays are
     * allowed.
     */
    private void clearSignatureData() {
    	if (this.signatureData != null) {
    		for (List data : this.signatureData) {
    			if (data != null) {
    				data.clear();
    			}
    		}
    	}
    	if (this.bufferIds != null) {
    		int i;
    		for (i = 0; i < this.bufferIds.length; ++i) {
    			this.bufferIds[i] = 0;
    		}
    	}
    	return;
    }

    public void saveSignatureAsFile(int width, int height, boolean includeDate, ImageType imageType, String filePath)
            throws SigPadApiException {

        this.saveSignatureAsFile(width, height, includeDate, imageType, filePath, Color.BLACK);
    }

    public void saveSignatureAsFile(int width, int height, boolean includeDate, ImageType imageType, String filePath,
            Color color) throws SigPadApiException {

        this.saveSignatureAsFile(width, height, includeDate, imageType, filePath, color, 0);
    }
    
    public void saveSignatureAsFile(int width, int height, boolean includeDate, ImageType imageType, String filePath,
            Color color, int scrollOffset) throws SigPadApiException {
    	String fileName;
        // The image is always rendered in gray. imageType only selects the ImageIO writer and the
        // file extension.
        BufferedImage image = this.saveSignatureAsStream(width, height, includeDate, BufferedImage.TYPE_BYTE_GRAY, color, scrollOffset);
        fileName = filePath;
        // A matching extension is stripped so it is not doubled. For PNG, "sig.png" stays
        // "sig.png", but "sig.jpg" becomes "sig.jpg.png".
        if (filePath.toLowerCase().endsWith("." + imageType.name().toLowerCase(Constants.DEFAULT_LOCALE))) {
            fileName = filePath.substring(0, filePath.length() - imageType.name().length() - 1);
        }
        File file = new File(fileName + "." + imageType.name().toLowerCase(Constants.DEFAULT_LOCALE));
        try {
            // ImageIO.write returns false when no writer is registered for the format name. That
            // is reported as IMAGEWRITER rather than as an I/O error.
            if (!ImageIO.write(image, imageType.name(), file)) {
                throw new SigPadApiException(
                        de.melrobex.STPad.api.exceptions.Error.IMAGEWRITER,
                        "Unable to create the ImageWriter for image type " + imageType + ". If necessary, install " +
                		"the 'Java Advanced Imaging I/O Tools' library (https://jai-imageio.dev.java.net)");
            }
        } catch (IOException e) {
            // The IOException is kept as the cause.
            throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.SAVE, //
            		"IOException during saveSignatureAsFile: " + e.getMessage(), e);
        }
    }

    public BufferedImage saveSignatureAsStream(int width, int height, boolean includeDate, int imageType)
            throws SigPadApiException {

        return this.saveSignatureAsStream(width, height, includeDate, imageType, Color.BLACK);
    }

    public BufferedImage saveSignatureAsStream(int width, int height, boolean includeDate, int imageType, Color color)
            throws SigPadApiException {

        return this.saveSignatureAsStream(width, height, includeDate, imageType, color, 0);
    }
    
    public BufferedImage saveSignatureAsStream(int width, int height, boolean includeDate, int imageType, Color color, int scrollOffset)
            throws SigPadApiException {
    	SigData[] signature = getSignatures(scrollOffset);
    	SignDataEncoder encoder = new SignDataEncoder(this);
    	SignatureData contents = encoder.buildSignData(signature);
        return renderSignatureImage(contents, width, height, includeDate, imageType, color, font);
    }

    /**
     * Converts the in-memory representation of a STP signature to a BufferedImage.
     * 
     * @param signatureData
     *            the in-memory representation in the STP format.
     * @param size
     *            size of the image, as a percentage of the signature pad resolution.
     * @param penWidth
     *            pen width (in pixel); values &le; 0 enable 'dynamic' pen width.
     * @param includeDate
     *            true to include a date-time stamp in the image.
     * @param imageType
     *            image type for rendering (see {@link BufferedImage}, constant TYPE_*).
     *            
     * @return the signature as an image
     */
    public static BufferedImage saveSignatureAsStream(byte[] signatureData, int size, int penWidth,
            boolean includeDate, int imageType) throws SigPadApiException {
    	// This default font is used only for the date stamp. The static overloads never use the
    	// instance font.
    	Font font = new Font("Arial", Font.PLAIN, 40);

        return saveSignatureAsStream(signatureData, size, penWidth, includeDate, imageType, Color.BLACK, font);
    }

    /**
     * Converts the in-memory representation of a STP signature to a BufferedImage.
     * 
     * @param signatureData
     *            the in-memory representation in the STP format.
     * @param size
     *            size of the image, as a percentage of the signature pad resolution.
     * @param penWidth
     *            pen width (in pixel); values &le; 0 enable 'dynamic' pen width.
     * @param includeDate
     *            true to include a date-time stamp in the image.
     * @param imageType
     *            image type for rendering (see {@link BufferedImage}, constant TYPE_*).
     *            
     * @return the signature as an image
     */
    public static BufferedImage saveSignatureAsStream(byte[] signatureData, float size,
                int penWidth, boolean includeDate, int imageType, Color color, Font font) throws SigPadApiException {
    	SignatureDataReader reader = new SignatureDataReader();
    	SignatureData data = reader.decode(signatureData);
        return renderSignatureImage(data, size, penWidth, includeDate, imageType, color, font);
    }

    /**
     * Converts the in-memory representation of a STP signature to a BufferedImage.
     * 
     * @param signatureData
     *            the in-memory representation in the STP format, BASE64-encoded.
     * @param size
     *            size of the image, as a percentage of the signature pad resolution.
     * @param penWidth
     *            pen width (in pixel); values &le; 0 enable 'dynamic' pen width.
     * @param includeSigningDate
     *            true to include a date-time stamp in the image.
     * @param imageType
     *            image type for rendering (see {@link BufferedImage}, constant TYPE_*).
     * @return the signature as an image
     */
    public static BufferedImage saveSignatureAsStream(String signatureData, float size, int penWidth,
            boolean includeSigningDate, int imageType) throws SigPadApiException {
    	Font font = new Font("Arial", Font.PLAIN, 40);

        return saveSignatureAsStream(signatureData, size, penWidth, includeSigningDate, imageType, Color.BLACK, font);
    }

    /**
     * Converts the in-memory representation of a STP signature to a BufferedImage.
     * 
     * @param signatureData
     *            the in-memory representation in the STP format, BASE64-encoded.
     * @param size
     *            size of the image, as a percentage of the signature pad resolution.
     * @param penWidth
     *            pen width (in pixel); values &le; 0 enable 'dynamic' pen width.
     * @param includeSigningDate
     *            true to include a date-time stamp in the image.
     * @param imageType
     *            image type for rendering (see {@link BufferedImage}, constant TYPE_*).
     * @return the signature as an image
     */
    public static BufferedImage saveSignatureAsStream(String signatureData, float size, int penWidth,
                    boolean includeSigningDate, int imageType, Color color, Font font) throws SigPadApiException {

    	SignatureDataReader reader = new SignatureDataReader();
        // Decoded with commons-codec before parsing the signature format.
        byte[] sigBytes = Base64.decodeBase64(signatureData);
        SignatureData data = reader.decode(sigBytes);
        return renderSignatureImage(data, size, penWidth, includeSigningDate, imageType, color, font);
    }

    /**
     * Static method to draw a BufferedImage from parsed signature data.
     * 
     * @param contents
     *            the parsed signature data to draw.
     * @param scalePct
     *            size of the image, as a percentage of the signature pad resolution.
     * @param penWidth
     *            pen width (in pixel); values &le; 0 enable 'dynamic' pen width.
     * @param includeDate
     *            true to include a date-time stamp in the image.
     * @param imageType
     *            image type for rendering (see {@link BufferedImage}, constant TYPE_*).
     * @return the signature as an image
     */
    private static BufferedImage renderSignatureImage(SignatureData contents, float scalePct, int penWidth,
    					boolean includeDate, int imageType, Color color, Font font) {
    	Rectangle2D.Float bounds = contents.getScaledBounds(scalePct);
    	// With penWidth 0 and scalePct 100, the width ranges from 0.1 to 3.0 and shrinkWidth is 3,
    	// so the buffer is the signature plus 6 in each dimension. At scalePct 200 the maximum is
    	// 6.0 and the margin is 12.
    	float minWidth = penWidth > 0 ? penWidth : 0.1f * scalePct / 100;
    	float maxWidth = penWidth > 0 ? penWidth : 3.0f * scalePct / 100;
    	int shrinkWidth = Math.max(3, (int) Math.ceil(maxWidth));
    	int signatureWidth = (int) Math.ceil(bounds.width);
    	int signatureHeight = (int) Math.ceil(bounds.height);
    	// At least 1 pixel, so an empty signature still yields a valid image.
    	int bufferWidth = Math.max(1, signatureWidth + 2 * shrinkWidth);
    	int bufferHeight = Math.max(1, signatureHeight + 2 * shrinkWidth);
    	SignatureGraphics graphic = new SignatureGraphics();
    	graphic.setTransparent(true);
    	graphic.setMinPenWidth(minWidth);
    	graphic.setMaxPenWidth(maxWidth);
    	graphic.setPenColor(color);
    	
    	BufferedImage image = new BufferedImage(bufferWidth, bufferHeight, imageType);
    	Graphics2D out = image.createGraphics();
    	// The background is later keyed to transparent with this same color. A pen color equal to
    	// it would vanish too.
    	out.setBackground(graphic.getBackgroundColor());
    	out.clearRect(0, 0, bufferWidth, bufferHeight);
    	// The offset places the strokes inside the margin, so wide strokes are not clipped before
    	// shrinking.
    	graphic.setOffsetX(shrinkWidth);
    	graphic.setOffsetY(shrinkWidth);
    	graphic.applySignatureData(contents);
    	graphic.drawSignature(out, signatureWidth, signatureHeight);

    	if (includeDate) {
    		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss - dd.MM.yyyy");
    		String dateStr = formatter.format(new Date());
    		int dateWidth = out.getFontMetrics(font).stringWidth(dateStr);
    		int dateHeight = font.getSize() + 5;
    		// shrink returns a new image, so the old Graphics2D is disposed and a new one is made
    		// for it. The date size passed here is the string width and the font size plus 5.
    		image = SigPadUtils.shrink(image, graphic.getBackgroundColor(), dateWidth, dateHeight);
    		out.dispose();
    		out = image.createGraphics();
    		out.setFont(font);
    		out.setColor(color);
    		// The baseline sits one font size down, so the text starts near the top-left edge.
    		out.drawString(dateStr, 1, out.getFont().getSize());
    	} else {
    		image = SigPadUtils.shrink(image, graphic.getBackgroundColor(), 0, 0);
    	}
    	out.dispose();
    	image = ColorKeyFilter.makeTransparent(image, graphic.getBackgroundColor());
    	return image;
    }
    
    /**
     * Saves the signature as PDF content stream fitted into the given box, aligned to the bottom left,
     * with a margin of 10 and the color blue.
     *
     * @param box
     * 	the PDF signature box.
     * @return
     *  the PDF content stream.
     * @throws SigPadApiException
     *  in case of errors.
     */
    public String saveSignatureAsPdfContentStream(Rectangle2D.Float box) throws SigPadApiException {
    	// The defaults are bottom-left alignment, a margin of 10 and blue.
    	return this.saveSignatureAsPdfContentStream(box, SignatureAlign.BOTTOMLEFT, 10, Color.BLUE);
    }

    /**
     * Saves the signature as PDF content stream fitted into the given box.
     *
     * @param box
     * 	the PDF signature box.
     * @param align
     * 	specifies how the signature is aligned in the PDF signature box.
     * @param margin
     * 	the margin inside the box.
     * @param border
     *  the color to use.
     * @return
     *  the PDF content stream.
     * @throws SigPadApiException
     *  in case of errors.
     */
    public String saveSignatureAsPdfContentStream(Rectangle2D.Float box, SignatureAlign align, int margin, Color border)
    																	throws SigPadApiException {
    	// The scroll offset is 0, as in the other default overloads.
    	return this.saveSignatureAsPdfContentStream(box, align, margin, border, 0);
    }
}
