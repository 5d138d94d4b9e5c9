/*
 * Turns signature pad samples into pen strokes and draws them on SWT graphics in one of two modes.
 * Capture mode is built with a pad API: it keeps a background buffer in pad display pixels plus an
 * overlay image in output pixels, registers itself for live samples, and paints everything through
 * drawImage. The display-only constructor gives SignData mode: setSignatureData decodes stored
 * bytes and drawSignature fits the strokes into a target area. Every sample passes through
 * addSample, which shares strokes, currentStroke and lastSample to extend the open stroke or start
 * a new one. dispose releases the colours, images and strokes this class created.
 */
package de.melrobex.STPad.api;

import de.melrobex.STPad.AbstractSigPadDevice;
import de.melrobex.STPad.api.events.SignPoint;
import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.control.SWTUtil;
import de.melrobex.STPad.control.SwtSignatureCanvas;
import de.melrobex.STPad.driver.PadInfo;
import de.melrobex.STPad.driver.SigData;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Display;

public final class SignatureGraphicsSWT extends SignDataHandler {
   
    /**
     * Used to create transforms and stroke paths; onSignData drops incoming samples once it is
     * disposed.
     */
    private final Display display;
    /**
     * Null for display-only instances and after dispose, which unregisters this handler; drawImage
     * asks it for the pad model.
     */
    private SigPadApi api;
    /**
     * Finished strokes. The list is synchronized, and both draw methods copy it to an array before
     * iterating.
     */
    private final List<SwtStrokePath> strokes;
    /**
     * Stroke still being extended by addSample; it joins strokes only when the next stroke starts.
     */
    private SwtStrokePath currentStroke = null;

    /**
     * Largest gap in milliseconds that still joins two samples with a line; zero until a pad or
     * decoded data sets it.
     */
    private int sampleInterval;
    /**
     * Previous sample, compared against each new one; (0,0,0,0) after construction and every
     * reset.
     */
    private SampleKey lastSample = null;
    /**
     * Output image pixels per pad display pixel; used for overlay, buffer rendering and
     * scalePoint.
     */
    private float scaleX;
    private float scaleY;
    /**
     * Output pixels per signing-area unit, applied to stroke coordinates in drawImage; set to 1 by
     * setSignatureData.
     */
    private float zoomX;
    private float zoomY;
    /**
     * Only read by setPenColor, to decide between five pressure tints and a single colour.
     */
    private boolean colorAdjust;
    /**
     * Either one colour or five tints ordered from brightest (index 0) to darkest (index 4);
     * created and disposed by this class.
     */
    private Color[] penColors;
    /**
     * Range handed to SigPadUtils.getPenWidth when a stroke starts.
     */
    private float minPenWidth;
    private float maxPenWidth;

    /**
     * Not disposed here; it stays owned by whoever set it.
     */
    private Image standbyImage = null;

    /**
     * Non-null only in capture mode, which drawImage requires and drawSignature rejects; holds
     * content in pad display pixels.
     */
    private SwtSignatureCanvas captureBuffer = null;
    /**
     * Sized to imageSize and drawn clipped to scaledOverlayRect.
     */
    private Image overlayImage = null;
    /**
     * Overlay area in pad display pixels as given by the caller.
     */
    private Rectangle overlayRect = null;
    // overlay area scaled to image coordinates
    private Rectangle scaledOverlayRect = null;

    /**
     * Defaults to the system white; not copied, so the caller's Color must outlive this object.
     */
    private Color backgroundColor = null;
    private Color borderColor = null;
    /**
     * Translation applied before the overlay and strokes are drawn, in output pixels.
     */
    private float offsetX;
    private float offsetY;

    /**
     * Position in pad display pixels; the getter returns a copy so callers cannot move it.
     */
    private final Point scrollPosition;
    private Point imageSize;
    /**
     * Pad display size in pixels; null in display-only instances.
     */
    private Point displaySize;

    /**
     * Bounds of decoded signature data; while null, drawSignature paints only the background.
     */
    private Rectangle2D.Float signatureBounds = null;

    /**
     * Highest pressure value, used for pen width and tint choice; 1024 until a device or decoded
     * data replaces it.
     */
    private int pressureLevels;

    /**
     * SignData mode instance: no API, no capture buffer, zero sample interval.
     */
    public SignatureGraphicsSWT(Display display) {
        this.display = display;
        this.api = null;
        this.backgroundColor = display.getSystemColor(SWT.COLOR_WHITE);
        this.strokes = Collections.synchronizedList(new ArrayList<SwtStrokePath>());
        this.scaleX = 1f;
        this.scaleY = 1f;
        this.colorAdjust = true;
        this.minPenWidth = 0.1f;
        this.maxPenWidth = 3f;
        this.zoomX = 1;
        this.zoomY = 1;
        this.lastSample = new SampleKey(0, 0, 0, 0);
        this.pressureLevels = 1024;
        this.imageSize = new Point(0, 0);
        this.scrollPosition = new Point(0, 0);

        // Must run after colorAdjust is set, because setPenColor reads it; with true this builds
        // five black tints.
        setPenColor(display.getSystemColor(SWT.COLOR_BLACK));
    }

    /**
     * Erzeugt eine neue Instanz mit der angegebenen Bildgröße für die
     * Signierfläche des verbundenen Pads
     *
     * @param display
     * @param api
     * @param imageWidth Breite in Bildpunkten
     * @param imageHeight Höhe in Bildpunkten
     * @throws SigPadApiException
     */
    public SignatureGraphicsSWT(Display display,
            SigPadApi api,
            int imageWidth,
            int imageHeight) throws SigPadApiException {

        // Sets defaults first, including the pen colours, so only pad-dependent fields are
        // overwritten below.
        this(display);

        AbstractSigPadDevice device = api.getDeviceHandle();
        final PadInfo info = device.getDriver();

        int displayWidth = device.getDisplayWidth();
        int displayHeight = device.getDisplayHeight();

        this.api = api;
        // Turns the sample rate into a sample period, e.g. 500 samples per second gives round(2.0)
        // = 2 ms, and 300 gives round(3.33) = 3 ms.
        this.sampleInterval = Math.round(1000f / api.getSampleRate());
        // E.g. image width 640 on a 320 pixel display gives scaleX 2.
        this.scaleX = (float) imageWidth / (float) displayWidth;
        this.scaleY = (float) imageHeight / (float) displayHeight;
        this.pressureLevels = device.getPressureLevels();
        // Scaling the display size back by scaleX and scaleY yields the requested image size, up
        // to rounding.
        this.imageSize = scalePoint(displayWidth, displayHeight);
        this.displaySize = new Point(displayWidth, displayHeight);

        float screenAspect = info.getScreenAspectRatio();
        float fieldAspect = info.getAreaAspectRatio();

        // Only one of the two ratios can exceed 1: the signing area is stretched along the side
        // where the screen ratio is larger, e.g. screen 1.6 and area 1.25 give xToYRation 1.28 and
        // yToXRatio 1; equal ratios leave both at 1.
        float xToYRation = (screenAspect > fieldAspect) ? screenAspect / fieldAspect : 1;
        float yToXRatio = (fieldAspect > screenAspect) ? fieldAspect / screenAspect : 1;

        float displayAreaWidth = info.getAreaWidth() * xToYRation;
        float displayAreaHeight = info.getAreaHeight() * yToXRatio;

        // E.g. area width 10000 units times 1.28 is 12800 units, so a 640 pixel image gives zoomX
        // 0.05.
        this.zoomX = imageWidth / displayAreaWidth;
        this.zoomY = imageHeight / displayAreaHeight;

        // The buffer uses pad display pixels; drawImage scales it into image pixels when
        // rendering.
        captureBuffer = new SwtSignatureCanvas(display, displayWidth, displayHeight);
        overlayImage = new Image(display, imageSize.x, imageSize.y);
        // Replaces the buffer just built with a fresh one filled with the background colour and
        // fills the overlay with it.
        clearScreen();

        // Registered last, so live samples only arrive once every field above is set.
        api.addSignDataHandler(this);
    }

    /**
     * Erzeugt eine neue Instanz ermittelt automatisch die passende Bildgröße
     * ausgehend von der Signierfläche des verbundenen Pads
     *
     * @param display
     * @param api
     * @param scale Skalierungsfaktor
     * @throws SigPadApiException
     */
    public SignatureGraphicsSWT(Display display,
            SigPadApi api,
            float scale) throws SigPadApiException {

        // Image size is derived by the API from the scale factor.
        this(display, api, api.getImageWidth(scale), api.getImageHeight(scale));
    }

    /**
     *
     * @param display
     * @param api
     * @param scale Skalierungsfaktor
     * @param minPenWidth Minimale Stiftstärke
     * @param maxPenWidth Maximale Stiftstärke
     * @param penColor Stiftfarbe
     * @param colorAdjust Farbsättigung bei Druckänderung
     * @throws SigPadApiException
     * @deprecated {@link #SignatureGraphicsSWT(Display, SigPadApi, float)} mit
     * setter wie {@link #setMinPenWidth(float)} verwenden
     */
    @Deprecated
    public SignatureGraphicsSWT(Display display,
            SigPadApi api,
            float scale,
            float minPenWidth,
            float maxPenWidth,
            Color penColor,
            boolean colorAdjust) throws SigPadApiException {
        this(display, api, scale, minPenWidth, maxPenWidth, penColor, colorAdjust, null);
    }

    /**
     *
     * @param display
     * @param api
     * @param scale Skalierungsfaktor
     * @param minPenWidth Minimale Stiftstärke
     * @param maxPenWidth Maximale Stiftstärke
     * @param penColor Stiftfarbe
     * @param colorAdjust Farbsättigung bei Druckänderung
     * @param offsetX Horizontaler Offset
     * @param offsetY Vertikaler Offset
     * @throws SigPadApiException
     * @deprecated {@link #SignatureGraphicsSWT(Display, SigPadApi, float)} mit
     * setter
     */
    @Deprecated
    public SignatureGraphicsSWT(Display display, 
            SigPadApi api,
            float scale,
            float minPenWidth,
            float maxPenWidth,
            Color penColor,
            boolean colorAdjust,
            int offsetX,
            int offsetY) throws SigPadApiException {

        this(display, api, scale, minPenWidth, maxPenWidth, penColor, colorAdjust, null, offsetX, offsetY);
    }

    /**
     *
     * @param display
     * @param api
     * @param scale Skalierungsfaktor
     * @param minPenWidth Minimale Stiftstärke
     * @param maxPenWidth Maximale Stiftstärke
     * @param penColor Stiftfarbe
     * @param colorAdjust Farbsättigung bei Druckänderung
     * @param standbyImage Splash-Screen für den Ruhemodus
     * @throws SigPadApiException
     * @deprecated {@link #SignatureGraphicsSWT(Display, SigPadApi, float)} mit
     * setter
     */
    @Deprecated
    public SignatureGraphicsSWT(Display display, 
            SigPadApi api, 
            float scale,
            float minPenWidth,
            float maxPenWidth,
            Color penColor,
            boolean colorAdjust,
            Image standbyImage) throws SigPadApiException {

        this(display, api, scale, minPenWidth, maxPenWidth, penColor, colorAdjust, standbyImage, 0, 0);
    }

    /**
     *
     * @param display
     * @param api
     * @param scale Skalierungsfaktor
     * @param minPenWidth Minimale Stiftstärke
     * @param maxPenWidth Maximale Stiftstärke
     * @param penColor Stiftfarbe
     * @param colorAdjust Farbsättigung bei Druckänderung
     * @param standbyImage Splash-Screen für den Ruhemodus
     * @param offsetX Horizontaler Offset
     * @param offsetY Vertikaler Offset
     * @throws SigPadApiException
     * @deprecated {@link #SignatureGraphicsSWT(Display, SigPadApi, float)} mit
     * setter
     */
    @Deprecated 
    private SignatureGraphicsSWT(Display display,
            SigPadApi api,
            float scale,
            float minPenWidth,
            float maxPenWidth,
            Color penColor,
            boolean colorAdjust,
            Image standbyImage,
            int offsetX,
            int offsetY) throws SigPadApiException {
        // The handler is already registered when this returns, so the overrides below apply after
        // registration.
        this(display, api, scale);
        this.colorAdjust = colorAdjust;
        this.minPenWidth = minPenWidth;
        this.maxPenWidth = maxPenWidth;
        this.standbyImage = standbyImage;
        this.offsetX = offsetX;
        this.offsetY = offsetY;

        // Runs after colorAdjust is assigned, so the tint count follows the argument; the default
        // black colours are disposed inside.
        setPenColor(penColor);
    }

    public final float getMinPenWidth() {
        return this.minPenWidth;
    }

    public final void setMinPenWidth(float minWidth) {
        this.minPenWidth = minWidth;
    }

    public final float getMaxPenWidth() {
        return this.maxPenWidth;
    }

    public final void setMaxPenWidth(float maxWidth) {
        this.maxPenWidth = maxWidth;
    }

    public final Color getPenColor() {
        // A single-colour array holds the base colour at 0; the five-tint array holds it in the
        // middle at 2.
        if (penColors.length == 1) {
            return penColors[0];
        } else {
            return penColors[2];
        }
    }

    /**
     * Changing colorAdjust takes effect only on the next call to this method.
     */
    public final void setPenColor(Color penColor) {
        final Color[] oldColors = this.penColors;
        final Color[] newColors;

        // The class owns and later disposes this copy; the caller's Color is never disposed here.
        final Color baseColor = new Color(penColor.getDevice(), penColor.getRGB());
        if (this.colorAdjust) {
            // tint the color for each pen's color datapoint
            newColors = new Color[5];
            // Tints are built outward from the base: indexes 1 and 0 get brighter, 3 and 4 darker,
            // matching the pressure bands in addSample.
            newColors[2] = baseColor;
            newColors[1] = SWTUtil.brighter(baseColor);
            newColors[0] = SWTUtil.brighter(newColors[1]);
            newColors[3] = SWTUtil.darker(baseColor);
            newColors[4] = SWTUtil.darker(newColors[3]);
        } else {
            // use only the baseColor
            newColors = new Color[]{baseColor};
        }

        this.penColors = newColors;
        // The old colours are disposed only after the field points to the new array.
        if (oldColors != null) {
            for (Color c : oldColors) {
                c.dispose();
            }
        }
    }

    public final void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public final float getOffsetX() {
        return this.offsetX;
    }

    public final void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public final float getOffsetY() {
        return this.offsetY;
    }

    public final void setColorAdjust(boolean colorAdjust) {
        this.colorAdjust = colorAdjust;
    }

    public final boolean isColorAdjust() {
        return this.colorAdjust;
    }

    public final void showStandbyImage() {
        // setImage only draws into the capture buffer, so this has no visible effect in SignData
        // mode.
        final Image img = this.standbyImage;
        if (img != null) {
            setImage(0, 0, img);
        } else {
            clearScreen();
        }
    }

    public final void setStandbyImage(Image img) {
        this.standbyImage = img;
    }

    public final Image getStandbyImage() {
        return this.standbyImage;
    }

    public final Color getBackgroundColor() {
        return this.backgroundColor;
    }

    public final void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public final Color getBorderColor() {
        return this.borderColor;
    }

    public final void setBorderColor(Color borderColor) {
        this.borderColor = borderColor;
    }

    public final Point getScrollPosition() {
        return new Point(scrollPosition.x, scrollPosition.y);
    }

    public final void setScrollPosition(int x, int y) {
        // Used by drawImage to pick the buffer window and, on the alpha model, to shift the
        // strokes.
        scrollPosition.x = x;
        scrollPosition.y = y;
    }

    public final void setScrollPosition(Point p) {
        setScrollPosition(p.x, p.y);
    }

    /**
     * @deprecated use {@link #getOverlayArea()} instead
     */
    @Deprecated
    public final Rectangle getOverlayRect() {
        return getOverlayArea();
    }

    /**
     * @deprecated use {@link #setOverlayArea(Rectangle)} instead
     */
    @Deprecated
    public final void setOverlayRect(Rectangle overlayRect) {
        setOverlayArea(overlayRect);
    }

    public final Rectangle getOverlayArea() {
        return this.overlayRect;
    }

    public final void setOverlayArea(Rectangle overlayRect) {
        // The rectangle is stored without copying; its scaled form is computed once here, e.g.
        // (10,20,100,50) with scales 2 and 2 gives (20,40,200,100).
        this.overlayRect = overlayRect;
        if (overlayRect == null) {
            this.scaledOverlayRect = null;
        } else {
            this.scaledOverlayRect = new Rectangle(Math.round(overlayRect.x * scaleX),
                    Math.round(overlayRect.y * scaleY),
                    Math.round(overlayRect.width * scaleX),
                    Math.round(overlayRect.height * scaleY));
        }
    }

    public final void drawImage(GC gc, int x, int y, int width, int height) {
        // Draws the background buffer, the overlay, the border and the strokes, in that order.
        if (captureBuffer == null) throw new UnsupportedOperationException("only available in capture mode. use drawSignature() instead");

        final Point imageSize = this.imageSize;
        // E.g. with a 640x400 image, x=-5 and width 700 become 0 and 640; x=650 becomes 640, so
        // width drops to 0 and the method returns early. The clamped region bounds only the
        // background fill.
        x = Math.max(0, Math.min(imageSize.x, x));
        y = Math.max(0, Math.min(imageSize.y, y));
        width = Math.min(imageSize.x - x, width);
        height = Math.min(imageSize.y - y, height);

        if (width <= 0 || height <= 0) return;
        
        if (backgroundColor != null) {
            gc.setBackground(backgroundColor);
            gc.fillRectangle(x, y, width, height);
        }

        final Transform matrix = new Transform(display);
        // Saves the caller's transform so it can be restored at the end.
        gc.getTransform(matrix);

        final SwtSignatureCanvas canvas = this.captureBuffer;
        // renderScaled returns a new image on each call, which is disposed right after drawing.
        final Image buffer = canvas.renderScaled(scrollPosition.x, scrollPosition.y, displaySize.x, displaySize.y, scaleX, scaleY);        
        try {
            gc.drawImage(buffer, 0, 0);
        } finally {
            buffer.dispose();
        }

        if(scaledOverlayRect != null && overlayImage != null) {
            final Transform matrix2 = new Transform(display);
            // The overlay gets only the offset, with no zoom, because it is already in image
            // pixels.
            matrix2.translate(offsetX, offsetY);
            gc.setTransform(matrix2);
            gc.setClipping(scaledOverlayRect);
            gc.drawImage(overlayImage, 0, 0);
            gc.setClipping((Rectangle)null);
            matrix2.dispose();
        }
        
        if (borderColor != null) {
            // Restores the caller's transform first, so the border ignores the offsets.
            gc.setTransform(matrix);
            gc.setForeground(borderColor);
            gc.setLineWidth(1);
            gc.drawRectangle(0, 0, imageSize.x - 1, imageSize.y - 1);
        }

        final Transform matrix3 = new Transform(display);

        // use slightly different transforms for both models
        if (this.api.getPad().isModelAlpha()) {
            final float scrollOffsetX = (float) scrollPosition.x * scaleX;
            final float scrollOffsetY = (float) scrollPosition.y * scaleY;
            matrix3.translate(offsetX - scrollOffsetX, offsetY - scrollOffsetY);
        }
        else {
            matrix3.translate(offsetX, offsetY);
        }
        // Scaling after translating keeps the offsets in output pixels while stroke coordinates
        // stay in pad units.
        matrix3.scale(zoomX, zoomY);
        gc.setTransform(matrix3);

        // toArray on the synchronized list takes a consistent copy even while samples are being
        // added.
        final SwtStrokePath[] strokes = this.strokes.toArray(new SwtStrokePath[this.strokes.size()]);
        for (SwtStrokePath stroke : strokes) {
            // The GC scale would multiply the width by zoomX, so dividing first keeps the nominal
            // width, e.g. width 2 at zoom 0.05 becomes 40 units and is drawn 2 pixels wide.
            final float lineWidth = stroke.getLineWidth() / zoomX;
            stroke.draw(gc, lineWidth);
        }

        final SwtStrokePath stroke = this.currentStroke;
        // The open stroke is not in the list yet, so it is drawn separately.
        if (stroke != null) {            
            final float lineWidth = stroke.getLineWidth() / zoomX;
            stroke.draw(gc, lineWidth);
        }
        
        // Restores the saved transform before both transforms are disposed.
        gc.setTransform(matrix);
        matrix.dispose();
        matrix3.dispose();
    }

    public final void drawImage(GC gc) {
        if (captureBuffer == null) throw new UnsupportedOperationException("only available in capture mode. use drawSignature() instead");

        drawImage(gc, 0, 0, imageSize.x, imageSize.y);
    }

    public final void drawImage(PaintEvent e) {
        // Repaints only the region the event reports.
        drawImage(e.gc, e.x, e.y, e.width, e.height);
    }
    
    /**
     * 
     * Zeichnet bei nach dem setzten der Signaturdaten speziell für den
     * Signierbereich.
     * 
     * @param gc der zu zeichnenden Bereich
     * @param offsetWidth Breite des Signierbereichs 
     * @param offsetHeight Höhe des Signierbereichs
     * 
     */
    public final void drawSignature(GC gc, int offsetWidth, int offsetHeight) {
        if (captureBuffer != null) throw new UnsupportedOperationException("only available in SignData mode. use drawImage() instead");

        if (backgroundColor != null) {
            gc.setBackground(backgroundColor);
            // The background fills the full target area at the rounded offset, even before any
            // data is decoded.
            gc.fillRectangle(Math.round(offsetX), Math.round(offsetY), offsetWidth, offsetHeight);
        }

        if (signatureBounds == null) return;

        final Transform matrix = new Transform(display);
        gc.getTransform(matrix);

        final Transform matrix2 = new Transform(display);
        // Translate, scale, then shift by minus the bounds origin, so the bounds' top-left corner
        // lands at the offset.
        matrix2.translate(offsetX, offsetY);
        
        // calculate scale based on offsetWidth/Height and signatureBounds...
        float scale = 1f;
        if (signatureBounds.width != offsetWidth || signatureBounds.height != offsetHeight) {
            // The scale comes from SigPadUtils.getScale only when the bounds and target sizes
            // differ; otherwise 1.
            scale = SigPadUtils.getScale(signatureBounds.width, signatureBounds.height, offsetWidth, offsetHeight);
            matrix2.scale(scale, scale);
        }
        
        matrix2.translate(-signatureBounds.x, -signatureBounds.y);
        gc.setTransform(matrix2);

        final SwtStrokePath[] strokes = this.strokes.toArray(new SwtStrokePath[this.strokes.size()]);
        for (SwtStrokePath stroke : strokes) {
            // Divided by the scale for the same reason as the zoom in drawImage, keeping the
            // stroke width in output pixels.
            float lineWidth = stroke.getLineWidth() / scale;
            stroke.draw(gc, lineWidth);
        }

        final SwtStrokePath stroke = currentStroke;
        if (stroke != null) {            
            float lineWidth = stroke.getLineWidth() / scale;
            stroke.draw(gc, lineWidth);
        }
        
        gc.setTransform(matrix);
        matrix.dispose();
        matrix2.dispose();
    }

    /**
     * 
     * @param x Position auf X-Achse auf dem Signierpad
     * @param y Position auf Y-Achse auf dem Signierpad
     * @param pressure Pressure vom Stift
     * @param timestamp Zeitstempel
     * @param penId optionale Stift-ID
     * @return if key differed
     */
    private boolean addSample(final int x, 
            final int y, 
            final int pressure,
            final int timestamp, 
            final int penId) {
        
        // Returns false for a sample identical in position and pressure; the finally block still
        // stores it, so its timestamp becomes the new reference.
        SampleKey key = new SampleKey(x, y, pressure, timestamp);
        try {
            // A first sample at (0,0) with pressure 0 matches the reset key and is dropped.
            if (!lastSample.differsFrom(key)) {                
                return false;
            }

            SampleKey current = key;
            // Right after a reset the previous timestamp is 0, so elapsed equals the sample's own
            // timestamp.
            final int elapsed = current.timestamp - lastSample.timestamp;

            // A gap within the interval draws a line; e.g. with interval 5, samples at 100 and 104
            // ms are joined.
            if (currentStroke != null && elapsed <= sampleInterval) {
                currentStroke.lineTo(current.x, current.y);
            }
            // On a pressure change the old stroke has already been extended to this point, so the
            // new stroke continues seamlessly. On a gap (e.g. 100 to 110 ms with interval 5) the
            // new stroke starts here with no connecting line.
            if (current.pressure != lastSample.pressure || elapsed > sampleInterval || currentStroke == null) {                
                // new stroke with the new color
                if (currentStroke != null) {
                    strokes.add(currentStroke);
                }
                float penWidth = SigPadUtils.getPenWidth(current.pressure, pressureLevels, minPenWidth, maxPenWidth);
                final Color color;
                if (penColors.length == 1) {
                    color = penColors[0];
                } else {
                    if (current.pressure <= 0) {
                        color = penColors[0];
                    } else if (current.pressure >= pressureLevels) {
                        color = penColors[4];
                    } else {
                        // Pressure is split into five equal bands, e.g. 1024 levels give bands of
                        // 204.8: pressure 1 maps to ceil(0.005)-1 = 0, 300 to ceil(1.46)-1 = 1 and
                        // 1023 to ceil(4.995)-1 = 4.
                        float colorRange = (float) pressureLevels / 5f;
                        int colorIdx = (int) Math.ceil(current.pressure / colorRange) - 1;
                        color = penColors[colorIdx];
                    }
                }

                currentStroke = new SwtStrokePath(display, current.x, current.y, penId, penWidth, color);
            }
        } finally {
            // Runs on every path, including the early return for a duplicate.
            lastSample = key;
        }

        return true;
    }

    /**
     * @param signData Aktuelle Stiftposition
     * @param penId optionale Stift-ID
     * @return if key differed
     */
    public final boolean addSignData(final SigData signData, final int penId) {
        // Single-sample entry point; the result tells whether the sample differed from the
        // previous one.
        return addSample(signData.positionX, signData.positionY, signData.pressure, signData.timestamp, penId);
    }

    @Override
    final void onSignData(final SigData[] signData, final int penId) {
        if (!display.isDisposed()) {
            for (SigData data : signData) {
                // Results are ignored here; samples are dropped entirely once the display is gone.
                addSample(data.positionX, data.positionY, data.pressure, data.timestamp, penId);
            }
        }
    }

    @Override
    final void onImagesRemoved(final boolean successfully) {
        // ignore
    }

    /**
     * 
     * @param signPoints Stiftpositionen
     * @param penId optionale Stift-ID
     * @return if at least one key differed
     */
    public final boolean addSignData(final SignPoint[] signPoints, final int penId) {
        boolean result = false;
        for(SignPoint point : signPoints) {
           // The non-short-circuit OR makes every point get added even after one returns true.
           result |= addSample(point.getX(), point.getY(), point.getPressure(), point.getTimestamp(), penId);
        }
        return result;
    }

    /**
     * Disposes every stroke, including the open one, and resets the duplicate check.
     */
    public synchronized final void resetSignData() {
        for(SwtStrokePath stroke : strokes) {
            stroke.dispose();
        }
        strokes.clear();

        if (currentStroke != null) {
            currentStroke.dispose();
            currentStroke = null;
        }

        // The next sample then always starts a new stroke, since currentStroke is null.
        lastSample = new SampleKey(0, 0, 0, 0);
    }

    /**
     * Löscht die Signature-Stroke für eine bestimmte penID
     * 
     * @param penId PenID Filter währed reset
     */
    public final void resetSignData(final int penId) {

        // -1 removes all strokes; decoded data is added under this pen id too.
        if(penId == -1) {
            resetSignData();

        } else {
            if(currentStroke != null && currentStroke.getPenId() == penId) {
                currentStroke.dispose();
                currentStroke = null;
            }

            // The iterator's remove keeps the scan valid while matching strokes are dropped.
            Iterator<SwtStrokePath> iter = strokes.iterator();
            while(iter.hasNext()) {
                SwtStrokePath stroke = iter.next();
                if(stroke.getPenId() == penId) {
                    stroke.dispose();
                    iter.remove();
                }
            }
        }

        // The reset applies to all pens, so the next sample's elapsed time is measured from zero.
        lastSample = new SampleKey(0, 0, 0, 0);
    }

    public final void clearScreen() {
        clearBackground();
        clearOverlay();
    }    

    /**
     * Ersetzt den Hintergrundpuffer durch einen leeren, mit der
     * Hintergrundfarbe gefüllten Puffer
     */
    public final void clearBackground() {

        // Rebuilds the buffer at the old width and page height; this does nothing in SignData
        // mode.
        if (captureBuffer != null) {
            final Display display = captureBuffer.getDisplay();
            final int width = captureBuffer.getWidth();
            final int height = captureBuffer.getPageHeight();        
            captureBuffer.dispose();

            captureBuffer = new SwtSignatureCanvas(display, width, height);
            // The fill colour is read at this moment, so later setBackgroundColor calls need
            // another clear to show.
            captureBuffer.setFillColor(backgroundColor);
        }
    }

    public final void clearOverlay() {
        if (overlayImage != null) {            
            SWTUtil.fill(overlayImage, backgroundColor);
        }
    }

    /**
     * Coordinates are pad display pixels; this is a no-op without a capture buffer.
     */
    public final void setImage(int x, int y, Image image) {
        if (captureBuffer != null) {
            captureBuffer.drawImage(x, y, image);
        }
    }

    /**
     * Legt das Overlay Image fest
     *
     * @param x Start Position auf X-Achse
     * @param y Start Position auf Y-Achse
     * @param i Image das den overlay Bereich belegt
     */
    public final void setOverlayImage(int x, int y, Image i) {
      
        final Image overlayImage = this.overlayImage;
        final Rectangle bounds = i.getBounds();
        // Position and size are scaled into image pixels, e.g. a 100x50 image at (10,10) with
        // scales 2 and 2 is stretched to 200x100 at (20,20).
        final Rectangle area = new Rectangle(Math.round(x * scaleX), Math.round(y * scaleY),
                Math.round(bounds.width * scaleX), Math.round(bounds.height * scaleY));
        
        // The GC draws into the overlay and is disposed right after.
        final GC gc = new GC(overlayImage);
        gc.setAdvanced(true);
        gc.setAntialias(SWT.ON);
        gc.drawImage(i, 0, 0, bounds.width, bounds.height, area.x, area.y, area.width, area.height);
        gc.dispose();
    }

    public final void invertImage(int x, int y, int width, int height) {
        // transform touchscreen coordinates to display coodinates...
        final Point start = scalePoint(x, y);
        final Point end = scalePoint(x + width, y + height);
                
        // wenn invertierung im Bereich des Overlays liegt
        final Rectangle overlayArea = this.scaledOverlayRect;
        // Only a region whose two corners both lie in the overlay area inverts the overlay;
        // anything else inverts the background buffer, in unscaled pad coordinates.
        if(overlayImage != null && overlayArea != null && overlayArea.contains(start) && overlayArea.contains(end)){
                                    
            if (overlayImage != null) {
                // invertiere Overlay
                final Image invertedOverlay = SWTUtil.invert(overlayImage, start.x, start.y, end.x, end.y);
                overlayImage.dispose();
                overlayImage = invertedOverlay;
            }            
            
        } else if (captureBuffer != null) {            
        // invertiere Hintergrund
            captureBuffer.invertArea(x, y, width, height);
        }
    }

    public final void dispose() {

        if (this.api != null) {
            // Unregistering first stops further samples from creating new strokes during teardown.
            this.api.removeSignDataHandler(this);
            this.api = null;
        }

        // Only resources this class created are disposed; the standby, background and border
        // colours and images stay with their owners.
        for(SwtStrokePath stroke : this.strokes) {
            stroke.dispose();
        }
        this.strokes.clear();

        if (captureBuffer != null) {
            captureBuffer.dispose();
            captureBuffer = null;
        }
        if (overlayImage != null) {
            overlayImage.dispose();
            overlayImage = null;
        }

        if (currentStroke != null) {
            currentStroke.dispose();
            currentStroke = null;
        }

        if(penColors != null) {
            for(Color c : penColors) {
                c.dispose();
            }
            penColors = null;
        }

        signatureBounds = null;
    }

    public final void setSignatureData(byte[] signatureData) throws SigPadApiException {
        // Decodes first, so a decoding exception leaves the current strokes untouched.
        final BiometricData data = new BiometricDecoder().decode(signatureData);

        // Clears old strokes and the duplicate check before the decoded parameters replace the
        // live ones.
        resetSignData();

        this.signatureBounds = data.getBounds();
        this.sampleInterval = data.getIntervalMs();
        // The decoded flags value serves as the pressure range for width and tint choice.
        this.pressureLevels = data.getFlags();
        this.zoomX = 1;
        this.zoomY = 1;

        for (SigData val : data.getPoints()) {
            // Decoded points go through the same stroke-splitting logic as live samples, under pen
            // id -1.
            addSample(val.positionX, val.positionY, val.pressure, val.timestamp, -1);
        }
    }

    private Point scalePoint(int x, int y) {
        // Rounds to the nearest pixel, e.g. (100,50) with scales 2 and 1.5 gives (200,75).
        final int scaledX = Math.round(x * scaleX);
        final int scaledY = Math.round(y * scaleY);

        return new Point(scaledX, scaledY);
    }

    /**
     * Immutable record of one sample, used only for duplicate detection and gap timing.
     */
    static final class SampleKey {

        private final int x;
        private final int y;
        private final int pressure;
        private final int timestamp;

        private SampleKey(int x, int y, int pressure, int timestamp) {
            this.x = x;
            this.y = y;
            this.pressure = pressure;
            this.timestamp = timestamp;
        }

        final boolean differsFrom(SampleKey other) {
            // The timestamp is ignored, so a pen resting in place with steady pressure adds
            // nothing.
            return this.x != other.x || this.y != other.y || this.pressure != other.pressure;
        }
    }
}
