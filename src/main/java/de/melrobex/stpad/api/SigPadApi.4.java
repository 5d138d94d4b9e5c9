package de.melrobex.STPad.api;

import com.sun.jna.ptr.IntByReference;

import de.melrobex.STPad.AbstractSigPadDevice;
import de.melrobex.STPad.HotspotEvent;
import de.melrobex.STPad.PadEventListener;
import de.melrobex.STPad.ScrollEvent;
import de.melrobex.STPad.api.events.SignatureListener;
import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.driver.SigData;
import de.melrobex.STPad.enums.SigPadAlign;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SigPadApi extends SignDataConverter {

    /** Event-Mapper */
    private HotspotRegistry eventMapper;
    private ExecutorService executor;
    private Color backgroundColor;

    /** hier werden die ermittelten Signaturdaten abgelegt */
    private List<SigData>[] signatureData = null;
    private int[] signatureDataIndexes = null;

    private static String cachedKeyStoreType;
    private final PadController padDriver;

    private final AbstractSigPadDevice device;

    private final byte[][] bufferHashes;
    private int activeCount;
    private final ImageStructCollection[] bufferStores;
    private final ImageStructCollection[] displayBuffers;
    private final int[] bufferStates;
    private int activeBuffer = -1;
    private Rectangle[] regions = null;
    private long timestamp = 0L;
    private boolean closing2 = false;
    private boolean closed = false;
    private Font font = null;
    private Color foreground = null;
    private boolean busy = false;
    private SignatureListener signatureListener = null;

    private final EventDispatcher mirrorDisplay;


    /**
     * Forwards pad callbacks to the enclosing SigPadApi.
     */
    final class PadEventHandler implements PadEventListener {
        private SigPadApi owner;

        private PadEventHandler() {
            owner = SigPadApi.this;
        }

        @Override
        public final void onReset() {
            owner.resetSlideShow();
        }

        @Override
        public final void onButton(final HotspotEvent n) {
            // Ids with no registered hotspot are ignored. A SigPadApiException does not leave this
            // callback.
            try {
                Hotspot hs = owner.eventMapper.getHotspot(n.id);
                if (hs != null) {
                    owner.setHotspotStatus(hs, n.status);
                }
            } catch (SigPadApiException e) {
                new StringBuilder("error processing event ").append(n);
            }
        }

        @Override
        public final void onCapture(final ScrollEvent n) {
            Point scrollPosition = owner.getScrollPosition();
            // The buffer position is set and listeners are told only when the reported position
            // differs from the current one. The event carries both the new and the old position.
            if (n.x != scrollPosition.x || n.y != scrollPosition.y) {
                owner.getConnection().setBufferPosition(n.x, n.y);
                owner.mirrorDisplay.fireScrollPositionChanged(n.x, n.y, scrollPosition.x, scrollPosition.y);
            }
        }

        @Override
        public final void onClose() {
            owner.fireSignatureEvents();
        }
    }

    public synchronized int setTextWrapped(int x, int y, int width, SigPadAlign align, String text,
                                           boolean preCalculate) throws SigPadApiException {
        // Draws into the foreground buffer; with preCalculate set, only the height is computed.
        return drawTextWrapped(x, y, width, align, text, preCalculate, ImageMemory.requestForegroundBuffer(this));
    }

    @Deprecated
    public synchronized int setTextWrapped(int x, int y, int width, SigPadAlign align, String text,
                                           IntByReference targetBuffer) throws SigPadApiException {
        // Legacy int targets are mapped back after drawing: 0 foreground, 1 background, 2 overlay,
        // and any other memory id plus getPaddedWidth.
        ImageMemory mem = ImageMemory.requestById(this, targetBuffer.getValue(), true);
        int yResult = drawTextWrapped(x, y, width, align, text, false, mem);
        if (mem.isForegroundBuffer())
            targetBuffer.setValue(0);
        else if (mem.isBackgroundBuffer())
            targetBuffer.setValue(1);
        else if (mem.isOverlayBuffer())
            targetBuffer.setValue(2);
        else
            targetBuffer.setValue((mem.getId() + device.getPaddedWidth()));
        return yResult;
    }

    public synchronized int setTextWrapped(int x, int y, int width, SigPadAlign align, String text,
                                           ImageMemory targetBuffer) throws SigPadApiException {
        return drawTextWrapped(x, y, width, align, text, false, targetBuffer);
    }

    private int drawTextWrapped(int x, int y, int width, SigPadAlign align, String text, boolean preCalculate,
                                ImageMemory target) throws SigPadApiException {
        if (target == null)
            throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.PARNULL, "destination must not be null");
        // An origin outside the target draws nothing and reports height 0. width must be positive,
        // because BufferedImage rejects a zero or negative size.
        if ((y > target.getHeight()) || (x > target.getWidth()))
            return 0;
        int height = target.getHeight() - y;

        int colorImageType = device.getColorImageType(new Color[]{foreground, backgroundColor});
        BufferedImage resultImage = new BufferedImage(width, height, colorImageType);
        Graphics2D graphics = resultImage.createGraphics();

        graphics.setBackground(backgroundColor);
        graphics.setColor(foreground);
        graphics.setFont(font);
        graphics.clearRect(0, 0, width, height);

        // leftmost drawn x position and widest line, used to crop the result
        int largestWinx = width, maxLineWidth = 0;
        float drawPosX = 0.0f;
        float drawPosY = 0.0f;
        float wcSize = 0.0f;
        float offset = 0.0f;
        float newWidth;

        // Every line is widened by a fifth of the font size, so glyph overhang is not cut off by
        // the crop below; a 20 pt font adds 4 px to each line width.
        offset = font.getSize2D();
        offset *= 0.2f;

        for (String s : text.split("\n")) {
            boolean nw = false;
            // String.split drops trailing empty strings, so trailing newlines add no lines. Inner
            // empty lines become a blank so they still take one line height.
            if (s == null || s.isEmpty())
                s = " ";
            // getBounds covers only inked pixels, so a leading blank would add no width and shift
            // aligned lines. The measured copy swaps it for a visible digit, and that width is
            // used for the first wrapped part of the line only.
            if (s.startsWith(" ")) {
                char[] chArr = s.toCharArray();
                chArr[0] = 0x31; // measure a leading blank as "1", so its width is not lost
                String measured = String.valueOf(chArr);
                // Set attributes for string
                AttributedString attrString = new AttributedString(measured);
                attrString.addAttribute(TextAttribute.FONT, font);
                AttributedCharacterIterator ci = attrString.getIterator();
                FontRenderContext fc = graphics.getFontRenderContext();
                LineBreakMeasurer lineBreakMeasurer = new LineBreakMeasurer(ci, fc);

                TextLayout layout = lineBreakMeasurer.nextLayout(width); // take all of the available width
                Rectangle2D bounds = layout.getBounds();
                wcSize = (float) bounds.getWidth();
                nw = true;
            }

            AttributedString attrString = new AttributedString(s);
            // The underline is set only while busy is set, and not when the whole text is empty.
            if (busy && text.length() > 0)
                attrString.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
            attrString.addAttribute(TextAttribute.FONT, font);

            AttributedCharacterIterator ci = attrString.getIterator();
            FontRenderContext fc = graphics.getFontRenderContext();
            LineBreakMeasurer lineBreakMeasurer = new LineBreakMeasurer(ci, fc);

            // Each nextLayout call returns one wrapped line no wider than width. The loop ends
            // when the measurer has consumed every character of s.
            while (lineBreakMeasurer.getPosition() < ci.getEndIndex()) {
                TextLayout layout = lineBreakMeasurer.nextLayout(width); // take all of the available width
                // drawPosY is moved down by the ascent before drawing, so it holds the baseline.
                // Descent and leading are added afterwards to reach the top of the next line.
                drawPosY += layout.getAscent();
                if (nw) {
                    newWidth = wcSize + offset;
                    nw = false;
                } else {
                    Rectangle2D bounds = layout.getBounds();
                    newWidth = (float) bounds.getWidth() + offset;
                }

                // Only CENTER and RIGHT move drawPosX; any other alignment leaves it at 0. With
                // width 200 and a 80 px line, CENTER draws at 60 and RIGHT at 120.
                if (align == SigPadAlign.CENTER)
                    drawPosX = (width - newWidth) / 2f;
                else if (align == SigPadAlign.RIGHT)
                    drawPosX = width - newWidth;

                layout.draw(graphics, drawPosX, drawPosY);

                drawPosY += layout.getDescent() + layout.getLeading();

                if (largestWinx > (int) drawPosX)
                    largestWinx = (int) drawPosX;
                if (maxLineWidth < Math.round(newWidth))
                    maxLineWidth = Math.round(newWidth);
            }
        }
        graphics.dispose();

        // The height is returned even when preCalculate is set, so callers can measure wrapped
        // text and lay it out without drawing it.
        int newHeight = (int) drawPosY + 1;
        if (!preCalculate) {
            // draw new image, cropped to the drawn text
            BufferedImage croppedImage = new BufferedImage(maxLineWidth, newHeight, colorImageType);
            Graphics2D croppedGraphics = croppedImage.createGraphics();
            croppedGraphics.setBackground(backgroundColor);
            croppedGraphics.clearRect(0, 0, maxLineWidth, newHeight);
            // The picture is shifted left by the leftmost drawn x, so the crop starts at the first
            // inked column. setImage adds largestWinx back to x, so the text keeps its place on
            // the target.
            croppedGraphics.drawImage(resultImage, -largestWinx, 0, null);
            croppedGraphics.dispose();
            setImage(largestWinx + x, y + 0, croppedImage, target);
        }
        return newHeight;
    }

    public synchronized void setImage(int x, int y, BufferedImage image) throws SigPadApiException {
        setImage(x, y, image, ImageMemory.requestForegroundBuffer(this));
    }

    @Deprecated
    public synchronized void setImage(int x, int y, BufferedImage image, boolean groundBuffer)
            throws SigPadApiException {
        setImage(x, y, image, new IntByReference(0), groundBuffer);
    }

    @Deprecated
    public synchronized void setImage(int x, int y, BufferedImage image, IntByReference targetBuffer)
            throws SigPadApiException {
        // Same int mapping as in setTextWrapped: the caller's reference is overwritten with the
        // code of the memory actually used.
        ImageMemory mem = ImageMemory.requestById(this, targetBuffer.getValue(), true);
        setImage(x, y, image, mem);
        if (mem.isForegroundBuffer())
            targetBuffer.setValue(0);
        else if (mem.isBackgroundBuffer())
            targetBuffer.setValue(1);
        else if (mem.isOverlayBuffer())
            targetBuffer.setValue(2);
        else
            targetBuffer.setValue((mem.getId() + device.getPaddedWidth()));
    }

    public synchronized void setImage(int x, int y, BufferedImage image, ImageMemory bufferType)
            throws SigPadApiException {

        if (bufferType == null)
            throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.PARNULL, "destination must not be null");

        // the image is clipped to the buffer outline
        int bufferWidth_root = bufferType.getWidth();
        int bufferHeight_root = bufferType.getHeight();

        BufferedImage diffImage = image;
        Rectangle outline = new Rectangle(x, y, image.getWidth(), image.getHeight());
        Rectangle intersect = new Rectangle();
        Rectangle bufferOutline = new Rectangle(0, 0, bufferWidth_root, bufferHeight_root);

        // Clipping example: x = -10, image width 50, buffer width 100 gives intersect width 40.
        // The subimage starts at column 10 of the image and is placed at x = 0.
        Rectangle.intersect(outline, bufferOutline, intersect);

        // just get immediately if intersect results in nothing
        if (intersect.isEmpty()) return;

        // if the image lies partly outside the buffer, only the visible part is used
        if (!intersect.equals(outline)) {

            if (x < 0){
                intersect.x = -x;
                x = 0;
            } else
                intersect.x = 0;

            if (y < 0){
                intersect.y = -y;
                y = 0;
            } else
                intersect.y = 0;

            diffImage = diffImage.getSubimage(intersect.x, intersect.y, intersect.width, intersect.height);

        }


        // After close, nothing is sent to the pad. The image is only recorded in the active
        // display buffer, whatever the requested target.
        if (closed) {
            displayBuffers[getActiveMemory()].addStruct(new ImageStruct(x, y, diffImage));
            return;
        }

        BufferedImage image2 = diffImage;
        Rectangle rect;

        // Non-permanent memories are drawn on the pad at once. Permanent stores only collect the
        // image, in the else branch below.
        if (!bufferType.isPermanentStore()) {
            int tBuffer = resolveMemoryId(bufferType);
            switchPage(tBuffer);
            // Before the first partial image on a blank display, the background is initialised and
            // a full-buffer entry is recorded ahead of the partial image.
            if (displayBuffers[padDriver.getActiveDisplayId()].isBlank() &&
                    (x != 0 || y != 0 ||
                            image2.getWidth() < bufferWidth_root ||
                            image2.getHeight() < bufferHeight_root)) {
                rect = new Rectangle(0, 0, bufferWidth_root, bufferHeight_root);
                ImageStruct struct = new ImageStruct(rect, -1, null);
                initBackground();
                displayBuffers[padDriver.getActiveDisplayId()].addStruct(struct);
            }

            padDriver.drawPadImage(x, y, image2);
            displayBuffers[padDriver.getActiveDisplayId()].addStruct(new ImageStruct(x, y, image2));
            if (bufferType.isForegroundBuffer()) {
                // While a capture runs or images are pending, foreground content is also put into
                // the default buffer: written, copied or recorded, depending on the device.
                if (isCaptureInProgress() || hasPendingImages()) {
                    int defaultBuffer = defaultBufferIndex();
                    if (device.isLegacyOmega()) {
                        // In closing2 mode a legacy device gets the image through the background
                        // buffer instead of the display.
                        if (closing2)
                            // im closing2 modus nicht ins display schreiben
                            setImage(x, y, image2, ImageMemory.requestBackgroundBuffer(this));
                        else
                            // sonst als image unterlegen
                            displayBuffers[defaultBuffer].addStruct(
                                    new ImageStruct(x, y, image2));
                    } else if (isCaptureInProgress()) {
                        switchPage(defaultBuffer);
                        padDriver.drawPadImage(x, y, image2);
                    } else {
                        // copy the rect to the default buffer
                        Rectangle r = new Rectangle(x, y, image2.getWidth(), image2.getHeight());
                        // The region already drawn in the active memory is copied on the pad
                        // instead of being sent a second time.
                        padDriver.copyPadDisplay(defaultBuffer, getActiveMemory(), x, y, r);
                    }
                }
                // With a signature overlay, the page is switched back to the active memory after
                // drawing into the default buffer.
                if (isCaptureInProgress() && device.hasSignatureOverlay())
                    switchPage(getActiveMemory());
            }
            // Only foreground and overlay content is passed to the mirror display and the
            // signature graphics.
            if (isMirrorControlDisplay() && (bufferType.isForegroundBuffer() || bufferType.isOverlayBuffer())) {
                BufferedImage imageToBeDrawn = image2;
                // Unless hotspots are mirrored, hotspot areas are masked before the image reaches
                // listeners or the signature graphics.
                if (!isMirrorHotSpots() && (mirrorDisplay.hasListeners() || hasSignatureGraphics()))
                    imageToBeDrawn = applyMirrorMask(x, y, imageToBeDrawn);
                if (hasSignatureGraphics()) {
                    signatureListener.getSignatureGraphics().setImage(x, y, imageToBeDrawn);
                    signatureListener.repaint();
                }
                PositionedImage positionedImage = new PositionedImage(x, y, imageToBeDrawn);
                mirrorDisplay.fireImageAdded(positionedImage, bufferType.isOverlayBuffer());
            }

        } else {
            // A permanent store accepts images only while its state is EMPTY. Otherwise INVALIDPAR
            // is thrown and the store is left unchanged.
            if (bufferStates[bufferType.getId()] != BufferState.EMPTY)
                throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "target is invalid!");
            bufferStores[bufferType.getId()].addStruct(new ImageStruct(x, y, image2));
        }

    }

    /**
     * On multi-level displays the overlay memory, index 3, is the default buffer; otherwise the
     * background memory is used.
     */
    private int defaultBufferIndex() {
        if (device.hasMultiLevelDisplay()) {
            // overlay display
            return 3;
        } else {
            return getBackgroundMemory();
        }
    }

    /**
     * Same clipping as setImage, but to the device buffer size. bufferType is a memory index, and
     * 2 marks the overlay.
     */
    final synchronized void drawImageToBuffer(int bufferType, BufferedImage image, int x, int y)
            throws SigPadApiException {

        int bufferWidth_root;
        int bufferHeight_root;

        // the image is clipped to the buffer outline
        bufferWidth_root = device.getBufferWidth();
        bufferHeight_root = device.getBufferHeight();
        Point refPoint = new Point(x, y);
        Rectangle self = new Rectangle(bufferWidth_root, bufferHeight_root);
        Rectangle outline = new Rectangle(x, y, image.getWidth(), image.getHeight());
        Rectangle intersect = new Rectangle();
        BufferedImage diffImage = image;
        Rectangle.intersect(outline, self, intersect);


        // just get immediately if intersect results in nothing
        if (intersect.isEmpty()) return;

        // if the image lies partly outside the buffer, only the visible part is used
        if (!intersect.equals(outline)) {

            if (refPoint.x < 0){
                intersect.x = -refPoint.x;
                refPoint.x = 0;
            } else
                intersect.x = 0;

            if (refPoint.y < 0){
                intersect.y = -refPoint.y;
                refPoint.y = 0;
            } else
                intersect.y = 0;

            diffImage = diffImage.getSubimage(intersect.x, intersect.y, intersect.width, intersect.height);

        }


        if (closed) {
            ImageStruct struct = new ImageStruct(refPoint.x, refPoint.y, diffImage);
            displayBuffers[getActiveMemory()].addStruct(struct);
            return;
        }

        BufferedImage image2 = diffImage;

        // Paint at runtime screen
        boolean isOverlay = bufferType == 2;
        ImageStructCollection displayBuffers = this.displayBuffers[bufferType];
        switchPage(bufferType);
        padDriver.drawPadImage(refPoint.x, refPoint.y, image2);

        displayBuffers.addStruct(new ImageStruct(refPoint.x, refPoint.y, image2));

        // Mirroring happens only for the active memory or the overlay.
        if (isMirrorControlDisplay() && (bufferType == getActiveMemory() || isOverlay)) {
            BufferedImage imageToBeDrawn = image2;
            if (!isMirrorHotSpots() && (mirrorDisplay.hasListeners() || hasSignatureGraphics()))
                imageToBeDrawn = applyMirrorMask(refPoint.x, refPoint.y, imageToBeDrawn);
            if (hasSignatureGraphics()) {
                signatureListener.getSignatureGraphics().setImage(refPoint.x, refPoint.y, imageToBeDrawn);
                signatureListener.repaint();
            }
            PositionedImage positionedImage = new PositionedImage(refPoint.x, refPoint.y, imageToBeDrawn);
            mirrorDisplay.fireImageAdded(positionedImage, isOverlay);

        }
    }

    /**
     * The image is clipped to the display size and only stored in bufferStores[bufferId]; nothing
     * is drawn on the pad here.
     */
    final synchronized void drawImageToDisplay(int bufferId, BufferedImage image, int x, int y)
            throws SigPadApiException {

        int bufferWidth_root;
        int bufferHeight_root;

        // the image is clipped to the display outline
        bufferWidth_root = device.getDisplayWidth();
        bufferHeight_root = device.getDisplayHeight();
        Point refPoint = new Point(x, y);
        Rectangle self = new Rectangle(bufferWidth_root, bufferHeight_root);
        Rectangle outline = new Rectangle(x, y, image.getWidth(), image.getHeight());
        Rectangle intersect = new Rectangle();
        BufferedImage diffImage = image;
        Rectangle.intersect(outline, self, intersect);


        // just get immediately if intersect results in nothing
        if (intersect.isEmpty()) return;

        // if the image lies partly outside the display, only the visible part is used
        if (!intersect.equals(outline)) {

            if (refPoint.x < 0){
                intersect.x = -refPoint.x;
                refPoint.x = 0;
            } else
                intersect.x = 0;

            if (refPoint.y < 0){
                intersect.y = -refPoint.y;
                refPoint.y = 0;
            } else
                intersect.y = 0;

            diffImage = diffImage.getSubimage(intersect.x, intersect.y, intersect.width, intersect.height);

        }


        if (closed) {
            ImageStruct struct = new ImageStruct(x, y, diffImage);
            displayBuffers[getActiveMemory()].addStruct(struct);
            return;
        }


        BufferedImage image2 = diffImage;

        // As in setImage, a store must be EMPTY to accept the image.
        if (bufferStates[bufferId] != BufferState.EMPTY)
            throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "target is invalid!");
        bufferStores[bufferId].addStruct(new ImageStruct(x, y, image2));
    }

    /**
     * Rendering runs asynchronously. The single-thread executor is created on first use, so queued
     * sequences run one after another in submit order and never overlap.
     */
    public synchronized LoadImageFuture setImage(int i, int j, Iterator<BufferedImage> iterator, ImageMemory memory) {
        int memoryId = resolveMemoryId(memory);
        ImageSequenceRenderer lil = new ImageSequenceRenderer(this, memoryId, iterator);
        lil.setRunning(!memory.isPermanentStore());
        lil.setCurrentTile(i);
        lil.setTargetTile(j);

        if (executor == null)
            executor = Executors.newSingleThreadExecutor();

        Future<?> future = executor.submit(lil);
        return lil.createFuture(future);
    }

    public synchronized LoadImageFuture setImage(int i, int j, ImageProvider provider, ImageMemory memory) {
        int memoryId = resolveMemoryId(memory);
        LineImageRenderer lil = new LineImageRenderer(this, memoryId, provider);
        lil.setRunning(!memory.isPermanentStore());
        lil.setCurrentTile(i);
        lil.setTargetTile(j);
        if (executor == null)
            executor = Executors.newSingleThreadExecutor();

        Future<?> future = executor.submit(lil);
        return lil.createFuture(future);
    }

    /**
     * Only hotspots whose top-left corner lies inside the image, edges included, are masked. If
     * none match, the input image is returned as it is.
     */
    private BufferedImage applyMirrorMask(int x, int y, BufferedImage image) {
        BufferedImage result = null;
        Graphics2D graphics2d = null;
        for (Hotspot hs : eventMapper.getHotspots()) {
            Rectangle hotSpotRectangle = hs.getBounds();
            if (hotSpotRectangle.x >= x && hotSpotRectangle.x <= x + image.getWidth() &&
                    hotSpotRectangle.y >= y && hotSpotRectangle.y <= y + image.getHeight()) {
                if (result == null) {
                    result = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
                    graphics2d = result.createGraphics();
                    graphics2d.setBackground(backgroundColor);
                }

                // Hotspot bounds are in pad coordinates and are moved into image coordinates by
                // subtracting the image origin.
                graphics2d.clearRect(hotSpotRectangle.x - x, hotSpotRectangle.y - y, hotSpotRectangle.width, hotSpotRectangle.height);
            }
        }
        if (graphics2d != null)
            graphics2d.dispose();
        if (result != null) {
            return result;
        }
        return image;
    }

    @Deprecated
    public synchronized void setImage(int x, int y, BufferedImage image, IntByReference targetBuffer,
                                      boolean removeLastImage) throws SigPadApiException {
        setImage(x, y, image, targetBuffer);
        // Stores report values of at least getPaddedWidth, so only the three display buffers have
        // their last recorded image removed.
        if (removeLastImage && targetBuffer.getValue() < device.getPaddedWidth()) {
            ImageStructCollection activeBuffer = displayBuffers[getActiveMemory()];
            activeBuffer.removeStruct(activeBuffer.getStructs().size() - 1);
        }
    }

    public synchronized void setImageFromFile(int x, int y, String path) throws SigPadApiException {
        setImage(x, y, readImage(path));
    }

    @Deprecated
    public synchronized void setImageFromFile(int x, int y, String path, boolean groundBuffer)
            throws SigPadApiException {
        setImage(x, y, readImage(path), groundBuffer);
    }


    @Deprecated
    public synchronized void setImageFromFile(int x, int y, String path, IntByReference targetBuffer)
            throws SigPadApiException {
        setImage(x, y, readImage(path), targetBuffer);
    }

    public synchronized void setImageFromFile(int x, int y, String path, ImageMemory targetBuffer)
            throws SigPadApiException {
        setImage(x, y, readImage(path), targetBuffer);
    }

    @Deprecated
    public synchronized void setImageFromFile(int x, int y, String path, IntByReference targetBuffer,
                                              boolean removeLastImage) throws SigPadApiException {
        setImage(x, y, readImage(path), targetBuffer, removeLastImage);
    }

    @Deprecated
    public synchronized void setImageFromStore(int storeBank) throws SigPadApiException {
        // The int overloads default the target to 0, the foreground buffer.
        setImageFromStore(storeBank, new IntByReference(0), null);
    }

    public synchronized void setImageFromStore(ImageMemory storeBank) throws SigPadApiException {
        setImageFromStore(storeBank, ImageMemory.requestForegroundBuffer(this), null);
    }

    @Deprecated
    public synchronized void setImageFromStore(int storeBank, SigPadRectangle subImage) throws SigPadApiException {
        setImageFromStore(storeBank, new IntByReference(0), subImage);
    }

    public synchronized void setImageFromStore(ImageMemory storeBank, SigPadRectangle subImage) throws SigPadApiException {
        setImageFromStore(storeBank, ImageMemory.requestForegroundBuffer(this), subImage);
    }

    @Deprecated
    public synchronized void setImageFromStore(int storeBank, IntByReference targetBank) throws SigPadApiException {
        setImageFromStore(storeBank, targetBank, null);
    }

    public synchronized void setImageFromStore(ImageMemory storedImage, ImageMemory targetBank) throws SigPadApiException {
        setImageFromStore(storedImage, targetBank, null);
    }

    @Deprecated
    public synchronized void setImageFromStore(int storeBank, IntByReference targetIdentifier, SigPadRectangle subImage) throws SigPadApiException {
        // The target reference is updated with the same int code after the copy.
        ImageMemory memory = ImageMemory.requestById(this, targetIdentifier.getValue(), true);
        setImageFromStore(ImageMemory.requestById(this, storeBank, false), memory, subImage);
        if (memory.isForegroundBuffer())
            targetIdentifier.setValue(0);
        else if (memory.isBackgroundBuffer())
            targetIdentifier.setValue(1);
        else if (memory.isOverlayBuffer())
            targetIdentifier.setValue(2);
        else
            targetIdentifier.setValue((memory.getId() + device.getPaddedWidth()));

    }
}
