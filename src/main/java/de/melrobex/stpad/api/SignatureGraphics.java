package de.melrobex.STPad.api;

import de.melrobex.STPad.AbstractSigPadDevice;
import de.melrobex.STPad.api.events.SignPoint;
import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.control.AwtSignatureCanvas;
import de.melrobex.STPad.driver.PadInfo;
import de.melrobex.STPad.driver.SigData;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Enthält die Logik zum Erzeugen einer Signaturgrafik aus Unterschriftsdaten. Zusätzlich kann mithilfe dieser Klasse
 * eine simple Visualisierung der Unterschrift auf einem herkömmlichen Bildschirm vorgenommen werden.
 */
public final class SignatureGraphics extends SignDataHandler {

  /**
   * Standardanzahl der Millisekunden zwischen zwei Samples
   */
  public static final int DEFAULT_PEN_DISPLAY_SAMPLE_TIME = 17;
  /**
   * Guards strokes and lastSample. Every addSample call is made while holding this lock.
   */
  private final Object signLock = new Object();
  private SigPadApi sigPadApi = null;
  private final List<AwtStrokePath> strokes;
  private int sampleTime;
  private SignSample lastSample = null;
  private float scaleX;
  private float scaleY;
  private float penScaleX;
  private float penScaleY;
  private boolean colorAdjust;
  private Color penColor = null;
  private float minPenWidth;
  private float maxPenWidth;
  private BufferedImage standbyImage = null;
  private AwtSignatureCanvas captureBuffer = null;
  private final BufferedImage overlayImage;
  private boolean watermarkEnabled;
  private Color backgroundColor = null;
  private Color borderColor = null;
  private boolean transparent;
  private float offsetX;
  private float offsetY;
  private final Point scrollPosition;
  private final Dimension displaySize;
  private Rectangle2D.Float overlayRect = null;
  private Rectangle overlayArea = null;
  private int pressureLevels;

  /**
   * Erzeugt einen neuen SignatureGraphics Renderer.
   */
  public SignatureGraphics() {
    backgroundColor = Color.WHITE;
    strokes = new ArrayList<>();
    // Without a pad the default interval of 17 ms stays in use.
    sampleTime = DEFAULT_PEN_DISPLAY_SAMPLE_TIME;
    penColor = Color.BLACK;
    scaleX = 1f;
    scaleY = 1f;
    colorAdjust = true;
    minPenWidth = .1f;
    maxPenWidth = 3f;
    transparent = false;
    penScaleX = 1;
    penScaleY = 1;
    scrollPosition = new Point();
    displaySize = new Dimension();
    overlayImage = null;
    // This is the starting value for comparison. A first sample at (0,0) with pressure 0 counts as
    // a repeat and returns false.
    lastSample = new SignSample(0, 0, 0, 0);
    pressureLevels = 1024;
  }

  /**
   * Creates a new {@link SignatureGraphics} instance using {@link SigPadApi} with given size.
   *
   * @param sigPadApi {@link SigPadApi} instance
   * @param width     Target width in pixel
   * @param height    Target height in pixel
   */
  public SignatureGraphics(SigPadApi sigPadApi, int width, int height) throws SigPadApiException {
    AbstractSigPadDevice pad = sigPadApi.getDeviceHandle();
    PadInfo driver = pad.getDriver();

    int displayWidth = pad.getDisplayWidth();
    int displayHeight = pad.getDisplayHeight();
    int bufferWidth = pad.getBufferWidth();

    this.sigPadApi = sigPadApi;
    backgroundColor = Color.WHITE;
    strokes = new ArrayList<>();
    // One sample interval in milliseconds. For example, 500 Hz gives 2 ms, and 60 Hz gives 17 ms,
    // the same as DEFAULT_PEN_DISPLAY_SAMPLE_TIME.
    sampleTime = Math.round(1000f / sigPadApi.getSampleRate());
    penColor = Color.BLACK;
    scaleX = (float) width / (float) displayWidth;
    scaleY = (float) height / (float) displayHeight;
    colorAdjust = true;
    minPenWidth = .1f;
    maxPenWidth = 3f;
    standbyImage = null;
    transparent = false;
    scrollPosition = new Point();
    displaySize = new Dimension(displayWidth, displayHeight);
    lastSample = new SignSample(0, 0, 0, 0);
    pressureLevels = pad.getPressureLevels();
    float screenRatio = driver.getScreenAspectRatio();
    float areaRatio = driver.getAreaAspectRatio();
    float areaWidth = driver.getAreaWidth();
    float areaHeight = driver.getAreaHeight();

    // Stretches the pen area along one axis so that its aspect ratio matches the screen's. For
    // example, with screenRatio 1.6 and areaRatio 1.25, sx = 1.28 and areaWidth grows by 28%.
    // Strokes are then not distorted in the target image.
    float sx = 1, sy = 1;
    if(screenRatio > areaRatio) {
      sx = screenRatio / areaRatio;
    } else if(areaRatio > screenRatio) {
      sy = areaRatio / screenRatio;
    }
    areaWidth *= sx;
    areaHeight *= sy;

    // Maps pen-area units to target pixels. drawImage applies this factor as a transform.
    penScaleX = width / areaWidth;
    penScaleY = height / areaHeight;

    // The buffer uses bufferWidth rather than displayWidth, so it can be wider than the display.
    // scrollPosition picks the visible part.
    captureBuffer = new AwtSignatureCanvas(bufferWidth, displayHeight);
    captureBuffer.setFillColor(backgroundColor);
    overlayImage = new BufferedImage(displayWidth, displayHeight, BufferedImage.TYPE_INT_RGB);

    // Fills the overlay with the background colour before registering. Until then the new image is
    // all black.
    clearScreen();

    // Registration comes last in this constructor, so pad events only arrive once the buffers
    // exist.
    sigPadApi.addSignDataHandler(this);
  }

  /**
   * Creates a new {@link SignatureGraphics} instance using {@link SigPadApi} with given size.
   *
   * @param sigPadApi {@link SigPadApi} instance
   * @param scale     Anzeigegrößen-Faktor der Unterschrift
   */
  public SignatureGraphics(SigPadApi sigPadApi, float scale) throws SigPadApiException {
    this(sigPadApi, sigPadApi.getImageWidth(scale), sigPadApi.getImageHeight(scale));
  }

  /**
   * Creates a new {@link SignatureGraphics} instance using {@link SigPadApi}.
   *
   * @param sigPadApi  {@link SigPadApi} instance
   * @param scale      Anzeigegrößen-Faktor der Unterschrift
   * @param minPenSize minimaler Wert für die Strichbreite
   * @param maxPenSize maximaler Wert für die Strichbreite
   * @param penColor   Farbe des Stiftes
   * @param colorAdjust Ermöglicht oder verhindert das Anpassen der Strichfarbe an den Druck.
   *
   * @deprecated Use <code>SignatureGraphics(SigPadApi, width, height)</code> instead
   */
  @Deprecated
  public SignatureGraphics(SigPadApi sigPadApi, float scale, float minPenSize, float maxPenSize,
                           Color penColor, boolean colorAdjust)
      throws SigPadApiException {
    this(sigPadApi, scale, minPenSize, maxPenSize, penColor, colorAdjust, null);
  }

  /**
   * Creates a new {@link SignatureGraphics} instance using {@link SigPadApi}.
   *
   * @param sigPadApi   {@link SigPadApi} instance
   * @param scale       Anzeigegrößen-Faktor der Unterschrift
   * @param minPenSize  minimaler Wert für die Strichbreite
   * @param maxPenSize  maximaler Wert für die Strichbreite
   * @param penColor    Farbe des Stiftes
   * @param colorAdjust Ermöglicht oder verhindert das Anpassen der Strichfarbe an den Druck.
   * @param transparent Wenn `true` wird ein transparenter Hintergrund genutzt.
   * @deprecated Use <code>SignatureGraphics(SigPadApi, width, height)</code> instead
   */
  @Deprecated
  public SignatureGraphics(SigPadApi sigPadApi, float scale, float minPenSize, float maxPenSize,
                           Color penColor, boolean colorAdjust, boolean transparent)
      throws SigPadApiException {
    this(sigPadApi, scale, minPenSize, maxPenSize, penColor, colorAdjust, null, transparent);
  }

  /**
   * Creates a new {@link SignatureGraphics} instance using {@link SigPadApi}.
   *
   * @param sigPadApi   {@link SigPadApi} instance
   * @param scale       Anzeigegrößen-Faktor der Unterschrift
   * @param minPenSize  minimaler Wert für die Strichbreite
   * @param maxPenSize  maximaler Wert für die Strichbreite
   * @param penColor    Farbe des Stiftes
   * @param colorAdjust Ermöglicht oder verhindert das Anpassen der Strichfarbe an den Druck.
   * @param transparent Wenn `true` wird ein transparenter Hintergrund genutzt.
   * @param offsetX     Verschiebt den Ursprung der Zeichenfläche horizontal um diese Anzahl an Pixeln. Negative Zahlen
   * sind erlaubt.
   * @param offsetY     Verschiebt den Ursprung der Zeichenfläche vertikal um diese Anzahl an Pixeln. Negative Zahlen sind
   * erlaubt.
   * @deprecated Use <code>SignatureGraphics(SigPadApi, width, height)</code> instead
   */
  @Deprecated
  public SignatureGraphics(SigPadApi sigPadApi, float scale, float minPenSize, float maxPenSize,
                           Color penColor, boolean colorAdjust, boolean transparent, int offsetX, int offsetY)
      throws SigPadApiException {
    this(sigPadApi, scale, minPenSize, maxPenSize, penColor, colorAdjust, null, transparent, offsetX,
                                                                                            offsetY);
  }

  /**
   * Creates a new {@link SignatureGraphics} instance using {@link SigPadApi}.
   *
   * @param sigPadApi     {@link SigPadApi} instance
   * @param scale         Anzeigegrößen-Faktor der Unterschrift
   * @param minPenSize    minimaler Wert für die Strichbreite
   * @param maxPenSize    maximaler Wert für die Strichbreite
   * @param penColor      Farbe des Stiftes
   * @param colorAdjust   Ermöglicht oder verhindert das Anpassen der Strichfarbe an den Druck.
   * @param standbyImage  Bild, das von {@link #showStandbyImage()} angezeigt wird.
   * @deprecated Use <code>SignatureGraphics(SigPadApi, width, height)</code> instead
   */
  @Deprecated
  public SignatureGraphics(SigPadApi sigPadApi, float scale, float minPenSize, float maxPenSize,
                           Color penColor, boolean colorAdjust, BufferedImage standbyImage)
      throws SigPadApiException {
    this(sigPadApi, scale, minPenSize, maxPenSize, penColor, colorAdjust, standbyImage, false);
  }

  /**
   * Creates a new {@link SignatureGraphics} instance using {@link SigPadApi}.
   *
   * @param sigPadApi     {@link SigPadApi} instance
   * @param scale         Anzeigegrößen-Faktor der Unterschrift
   * @param minPenSize    minimaler Wert für die Strichbreite
   * @param maxPenSize    maximaler Wert für die Strichbreite
   * @param penColor      Farbe des Stiftes
   * @param colorAdjust   Ermöglicht oder verhindert das Anpassen der Strichfarbe an den Druck.
   * @param standbyImage  Bild, das von {@link #showStandbyImage()} angezeigt wird.
   * @param transparent   Wenn `true` wird ein transparenter Hintergrund genutzt.
   * @deprecated Use <code>SignatureGraphics(SigPadApi, width, height)</code> instead
   */
  @Deprecated
  private SignatureGraphics(SigPadApi sigPadApi, float scale, float minPenSize, float maxPenSize,
                            Color penColor, boolean colorAdjust, BufferedImage standbyImage, boolean transparent)
      throws SigPadApiException {
    this(sigPadApi, scale, minPenSize, maxPenSize, penColor, colorAdjust, standbyImage, transparent,
         0, 0);
  }

  /**
   * Creates a new {@link SignatureGraphics} instance using {@link SigPadApi}.
   *
   * @param sigPadApi     {@link SigPadApi} instance
   * @param scale         Anzeigegrößen-Faktor der Unterschrift
   * @param minPenSize    minimaler Wert für die Strichbreite
   * @param maxPenSize    maximaler Wert für die Strichbreite
   * @param penColor      Farbe des Stiftes
   * @param colorAdjust   Ermöglicht oder verhindert das Anpassen der Strichfarbe an den Druck.
   * @param standbyImage  Bild, das von {@link #showStandbyImage()} angezeigt wird.
   * @param transparent   Wenn `true` wird ein transparenter Hintergrund genutzt.
   * @param offsetX       Verschiebt den Ursprung der Zeichenfläche horizontal um diese Anzahl an Pixeln. Negative Zahlen
   * sind erlaubt.
   * @param offsetY       Verschiebt den Ursprung der Zeichenfläche vertikal um diese Anzahl an Pixeln. Negative Zahlen sind
   * erlaubt.
   *
   * @deprecated Use <code>SignatureGraphics(SigPadApi, width, height)</code> instead
   */
  @Deprecated
  private SignatureGraphics(SigPadApi sigPadApi, float scale, float minPenSize, float maxPenSize,
                            Color penColor, boolean colorAdjust, BufferedImage standbyImage, boolean transparent,
                            int offsetX, int offsetY)
      throws SigPadApiException {
    // These fields overwrite the defaults set by the delegated constructor, after it has already
    // registered with the pad.
    this(sigPadApi, scale);
    this.penColor = penColor;
    this.colorAdjust = colorAdjust;
    this.minPenWidth = minPenSize;
    this.maxPenWidth = maxPenSize;
    this.standbyImage = standbyImage;
    this.transparent = transparent;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
  }

  /**
   * Gibt die maximale Anzahl an Millisekunden zwischen zwei Samples zurück, bei der eine Linie fortgesetzt wird.
   *
   * @return Zeit in Millisekunden
   */
  public final int getSampleTime() {
    return sampleTime;
  }

  /**
   * Setzt die maximale Anzahl an Millisekunden zwischen zwei Samples, bei der eine Linie fortgesetzt wird.
   *
   * @param sampleTime Zeit in Millisekunden
   */
  public final void setSampleTime(int sampleTime) {
    this.sampleTime = sampleTime;
  }

  /**
   * Gibt die kleinste mögliche Breite der Unterschrift an.
   *
   * @return Breite in Pixel
   */
  public final float getMinPenWidth() {
    return minPenWidth;
  }

  /**
   * Setzt die kleinste mögliche Breite der Unterschrift.
   *
   * @param minPenSize Breite in Pixel
   */
  public final void setMinPenWidth(float minPenSize) {
    this.minPenWidth = minPenSize;
  }

  /**
   * Gibt die größt mögliche Breite der Unterschrift an.
   *
   * @return Breite in Pixel
   */
  public final float getMaxPenWidth() {
    return maxPenWidth;
  }

  /**
   * Setzt die größt mögliche Breite der Unterschrift.
   *
   * @param maxPenSize Breite in Pixel
   */
  public final void setMaxPenWidth(float maxPenSize) {
    this.maxPenWidth = maxPenSize;
  }

  /**
   * Gibt die aktuelle Stiftfarbe zurück.
   *
   * @return Farbe des Stiftes
   */
  public final Color getPenColor() {
    return penColor;
  }

  /**
   * Setzt die Stiftfarbe.
   *
   * @param penColor Farbe des Stiftes
   */
  public final void setPenColor(Color penColor) {
    this.penColor = penColor;
  }

  /**
   * Setzt die X-Verschiebung der Signatur.
   */
  public final void setOffsetX(float offsetX) {
    this.offsetX = offsetX;
  }

  /**
   * Gibt die X-Verschiebung zurück.
   */
  public final float getOffsetX() {
    return offsetX;
  }

  /**
   * Setzt die Y-Verschiebung der Signatur.
   */
  public final void setOffsetY(float offsetY) {
    this.offsetY = offsetY;
  }

  /**
   * Gibt die Y-Verschiebung zurück.
   */
  public final float getOffsetY() {
    return offsetY;
  }

  /**
   * Setzt ob der Hintergrund transparent sein soll.
   *
   * @param transparent Wenn `true` wird ein transparenter Hintergrund genutzt.
   */
  public final void setTransparent(boolean transparent) {
    this.transparent = transparent;
  }

  /**
   * Gibt zurück ob der Hintergrund transparent ist.
   */
  public final boolean isTransparent() {
    return transparent;
  }

  /**
   * Setzt das Anpassen der Strichfarbe an den Druck.
   *
   * @param colorAdjust Ermöglicht oder verhindert das Anpassen der Strichfarbe.
   */
  public final void setColorAdjust(boolean colorAdjust) {
    this.colorAdjust = colorAdjust;
  }

  /**
   * Gibt zurück ob das Anpassen der Strichfarbe an den Druck eingestellt ist.
   *
   * @return `true` - das anpassen ist eingestellt
   */
  public final boolean isColorAdjust() {
    return colorAdjust;
  }

  /**
   * Zeigt das Standby-Bild an oder leert die Anzeige, falls keins gesetzt ist.
   */
  public final void showStandbyImage() {
    // Without a standby image the display is cleared instead.
    if(standbyImage != null) {
      setImage(0, 0, standbyImage);
    } else {
      clearScreen();
    }
  }

  /**
   * Setzt das Standby-Bild.
   *
   * @param standbyImage Das Bild der Anzeige (BufferedImage).
   * @see #showStandbyImage()
   */
  public final void setStandbyImage(BufferedImage standbyImage) {
    this.standbyImage = standbyImage;
  }

  /**
   * Gibt das Standby-Bild zurück.
   *
   * @return Das gesetzte Bild.
   * @see #showStandbyImage()
   */
  public final BufferedImage getStandbyImage() {
    return standbyImage;
  }

  /**
   * Gibt die Farbe des Hintergrunds zurück.
   */
  public final Color getBackgroundColor() {
    return backgroundColor;
  }

  /**
   * Setzt die Farbe des Hintergrunds.
   */
  public final void setBackgroundColor(Color color) {
    // A null colour or the same colour is ignored. replaceColor needs the old colour, so the field
    // is updated only after the overlay pixels have been swapped.
    if(color != null && !backgroundColor.equals(color)) {
      if(captureBuffer != null) {
        captureBuffer.setFillColor(color);
      }
      if(overlayImage != null) {
        SigPadUtils.replaceColor(overlayImage, backgroundColor, color);
      }
      backgroundColor = color;
    }
  }

  /**
   * Gibt die Farbe des Rahmens zurück.
   */
  public final Color getBorderColor() {
    return borderColor;
  }

  /**
   * Setzt die Farbe des Rahmens.
   */
  public final void setBorderColor(Color color) {
    borderColor = color;
  }

  /**
   * Gibt die aktuelle Position des Anzeigefensters zurück.
   *
   * @return Eine Kopie der Position.
   */
  public final Point getScrollPosition() {
    // Returns a copy, so callers cannot move the view without calling setScrollPosition.
    return new Point(scrollPosition);
  }

  /**
   * Erlaubt das Verschieben des Anzeigefensters auf dem Unterschriftenbereich.
   */
  public final void setScrollPosition(int x, int y) {
    // No range check is done. The values are used as given by renderScaled and the stroke
    // translation.
    scrollPosition.x = x;
    scrollPosition.y = y;
  }

  /**
   * Erlaubt das Verschieben des Anzeigefensters auf dem Unterschriftenbereich.
   */
  public final void setScrollPosition(Point pos) {
    setScrollPosition(pos.x, pos.y);
  }

  /**
   * @deprecated Replaced with {@link #getOverlayArea()}
   */
  @Deprecated
  public final Rectangle getOverlayRect() {
    return getOverlayArea();
  }

  /**
   * @deprecated Replaced with {@link #setOverlayArea(Rectangle)}
   */
  @Deprecated
  public final void setOverlayRect(Rectangle overlayRect) {
    setOverlayArea(overlayRect);
  }

  /**
   * Returns overlay area
   */
  public final Rectangle getOverlayArea() {
    return (overlayArea);
  }

  /**
   * Sets overlay area. Drawing operations within are redirected to overlay image
   */
  public final void setOverlayArea(Rectangle overlayArea) {
    this.overlayArea = overlayArea;
  }

  /**
   * Zeichnet den unterschriebenen Bereich in das übergebene Grafikkontext. Methode ist nur im image capture mode verfügbar!
   *
   * @param g2 Das 2D-Objekt.
   */
  public final void drawImage(Graphics g2) {
    // A non-null captureBuffer marks capture mode. The no-argument constructor leaves it null, so
    // only drawSignature works there.
    if(captureBuffer == null) {
      throw new UnsupportedOperationException(
          "only available in capture mode. use drawSignature() instead");
    }
    Graphics2D g = (Graphics2D) g2;
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                       RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
    g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);

    int scaledW = Math.round((float) displaySize.width * scaleX);
    int scaledH = Math.round((float) displaySize.height * scaleY);
    // drawRect covers width+1 pixels, so the border is drawn to size-1. With width 640 and scaleX
    // 0.5, the border runs from x=0 to x=319.
    int scaledW1 = scaledW - 1;
    int scaledH1 = scaledH - 1;
    if(transparent == false) {
      g.drawImage(captureBuffer
                      .renderScaled(scrollPosition.x, scrollPosition.y, displaySize.width,
                                    displaySize.height, scaleX, scaleY),
                  0, 0, null);
      // The overlay is drawn over the capture buffer, scaled the same way and placed at the scaled
      // position of the area.
      if(overlayArea != null && overlayImage != null) {
        int x = Math.round(overlayArea.x * scaleX);
        int y = Math.round(overlayArea.y * scaleY);
        g.drawImage(SigPadUtils
                        .scaledImageDetail(overlayImage, overlayArea.x, overlayArea.y,
                                           overlayArea.width, overlayArea.height, scaleX, scaleY),
                    x, y, null);
      }
    }
    drawWatermark(g, scaledW1, scaledH1);
    if(borderColor != null) {
      g.setColor(borderColor);
      g.drawRect(0, 0, scaledW1, scaledH1);
    }

    AffineTransform oldTransform = g.getTransform();
    AffineTransform tmpTransform = new AffineTransform(oldTransform);
    // Only on this model are strokes moved by the scroll position. The capture buffer applies the
    // scroll itself in renderScaled.
    if(sigPadApi.getPad().isModelAlpha()) {
      float scrollX = (float) scrollPosition.x * scaleX;
      float scrollY = (float) scrollPosition.y * scaleY;

      tmpTransform.translate(offsetX - scrollX, offsetY - scrollY);
    } else {
      tmpTransform.translate(offsetX, offsetY);
    }

    tmpTransform.scale(penScaleX, penScaleY);
    g.setTransform(tmpTransform);
    AwtStrokePath[] activeStrokes = getStrokes();
    for(AwtStrokePath activeStroke : activeStrokes) {
      // The transform scales the stroke width by penScaleX too, so the width is divided first.
      // With penScaleX 0.5 and width 2, the stroke uses 4 pad units and appears 2 pixels wide.
      float penWidth = activeStroke.getStrokeWidth() / penScaleX;
      activeStroke.drawWithWidth(g, penWidth);
    }

    g.setTransform(oldTransform);
  }

  /**
   * Zeichnet den unterschriebenen Bereich in das übergebene Grafikkontext. Methode ist nur im interaktiven Zeichen Mode
   * verfügbar!
   *
   * @param g target graphics
   * @param width Breite in Pixel
   * @param height Höhe in Pixel
   */
  public final void drawSignature(Graphics g, int width, int height) {
    // This is the reverse of drawImage's check: here a capture buffer is not allowed.
    if(captureBuffer != null) {
      throw new UnsupportedOperationException(
          "only available in SignData mode. use drawImage() instead");
    }
    Graphics2D g2d = (Graphics2D) g;

    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                         RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
    g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);

    if(transparent == false) {
      g.setColor(backgroundColor);
      g.fillRect(Math.round(offsetX), Math.round(offsetY), width, height);
    }

    drawWatermark(g2d, width, height);

    AffineTransform oldTransform = g2d.getTransform();
    float scale = 1;

    // Wenn die Grenzen der Signaturdaten berücksichtigt werden sollen
    if(overlayRect != null) {
      AffineTransform tmpTransform = new AffineTransform(oldTransform);

      tmpTransform.translate(offsetX, offsetY);

      // Fits the signature bounds into width x height using a single uniform factor. When the size
      // already matches, the factor stays 1.
      if(overlayRect.width != width || overlayRect.height != height) {
        scale = SigPadUtils.getScale(overlayRect.width, overlayRect.height, width, height);

        tmpTransform.scale(scale, scale);
      }

      // Steps apply in reverse order: the bounds origin is moved to 0,0, then scaled, then shifted
      // by the offset. The bounds' top-left corner lands at (offsetX, offsetY).
      tmpTransform.translate(-overlayRect.x, -overlayRect.y);

      g2d.setTransform(tmpTransform);
    }
    // Without overlayRect no transform is set here, and strokes are drawn in their raw
    // coordinates.
    AwtStrokePath[] activeStrokes = getStrokes();
    for(AwtStrokePath activeStroke : activeStrokes) {
      // Divides by the scale so that the visible stroke width does not change with the fit factor.
      float penWidth = activeStroke.getStrokeWidth() / scale;
      activeStroke.drawWithWidth(g2d, penWidth);
    }

    g2d.setTransform(oldTransform);
  }

  /**
   * Zeichnet den unterschriebenen Bereich in das übergebene Grafikkontext.
   *
   * @param g target graphics
   */
  public final void drawSignature(Graphics g) {
    Graphics2D g2d = (Graphics2D) g;

    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                         RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
    g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);

    // Only the X scale of the caller's transform is read, so the width correction assumes uniform
    // scaling. At scale 1 each stroke uses its own width.
    float scale = (float) g2d.getTransform().getScaleX();
    if(scale == 1) {
      AwtStrokePath[] activeStrokes = getStrokes();
      for(AwtStrokePath activeStroke : activeStrokes) {
        activeStroke.draw(g2d);
      }
    } else {
      AwtStrokePath[] activeStrokes = getStrokes();
      for(AwtStrokePath activeStroke : activeStrokes) {
        float penWidth = activeStroke.getStrokeWidth() / scale;
        activeStroke.drawWithWidth(g2d, penWidth);
      }
    }
  }

  /**
   * Adds a sample to the stroke list, continuing the last stroke or starting a new one.
   *
   * @return `true` if the sample differs from the previous one
   */
  private boolean addSample(int x, int y, int pressure, int time, int penId) {
    // Creates a sample and decides whether it extends the last stroke, starts a new one, or is
    // dropped. A stroke carries one width and one colour, so any change in pressure has to begin a
    // new stroke.
    SignSample cur = new SignSample(x, y, pressure, time);
    try {
      if(!lastSample.differsFrom(cur)) {
        return false;
      }
      int lastT = cur.timestamp - lastSample.timestamp;
      // A sample within sampleTime of the previous one extends the open stroke. For example, with
      // sampleTime 17, samples at t=0 and t=10 are joined. A sample at t=30 is not joined, so the
      // stylus lift leaves a gap.
      if(!strokes.isEmpty() && lastT <= sampleTime) {
        AwtStrokePath path = strokes.get(strokes.size() - 1);
        path.lineTo(cur.pointX, cur.pointY);
      }
      // On a pressure change the old stroke has just been extended to this point, and the new
      // stroke starts at the same point. The line stays continuous while width and colour change.
      if(cur.pressure != lastSample.pressure || lastT > sampleTime || strokes.isEmpty()) {
        Color color = colorAdjust ? SigPadUtils.getPenColor(cur.pressure, pressureLevels, penColor)
                                  : penColor;
        float width = SigPadUtils.getPenWidth(cur.pressure, pressureLevels, minPenWidth, maxPenWidth);
        AwtStrokePath path = new AwtStrokePath(cur.pointX, cur.pointY, penId, width, color);
        strokes.add(path);
      }
    } finally {
      // This runs even on the early return for a repeated sample. The time gap is therefore
      // measured from the latest repeat, not from the last point that was drawn.
      lastSample = cur;
    }
    return true;
  }

  /**
   * Fügt eine Signatur manuell hinzu.
   *
   * @param signData Die Signaturdaten, die zum erzeugen des Bildes verwendet werden sollen.
   * @param penId    pen id.
   * @return `true` wenn sich der Punkt vom vorherigen unterscheidet
   */
  public final boolean addSignData(SigData signData, int penId) {
    synchronized(signLock) {
      return addSample(signData.positionX, signData.positionY, signData.pressure, signData.timestamp,
                       penId);
    }
  }

  @Override
  final void onSignData(SigData[] signData, int penId) {
    // The lock is held for the whole batch, so a concurrent getStrokes sees either none or all of
    // the samples from one callback.
    synchronized(signLock) {
      for(SigData d : signData) {
        addSample(d.positionX, d.positionY, d.pressure, d.timestamp, penId);
      }
    }
  }

  @Override
  final void onImagesRemoved(boolean removed) {
    // The watermark flag simply follows the value reported by the pad.
    watermarkEnabled = removed;
  }

  public final boolean addSignData(SignPoint[] signData, int penId) {
    synchronized(signLock) {
      boolean result = false;
      for(SignPoint d : signData) {
        // Uses |= rather than || so that every sample is added even after one has returned true.
        result |= addSample(d.getX(), d.getY(), d.getPressure(), d.getTimestamp(), penId);
      }
      return result;
    }
  }

  /**
   * Copies into an array so that callers can draw without holding signLock while new strokes are
   * added.
   */
  private AwtStrokePath[] getStrokes() {
    synchronized(signLock) {
      AwtStrokePath[] ret = new AwtStrokePath[strokes.size()];
      return strokes.toArray(ret);
    }
  }

  /**
   * Setzt die gemachte Signatur zurück.
   */
  public final void resetSignData() {
    resetSignData(-1);
  }

  /**
   * Setzt alle Signaturen zu dem bestimmten Stift zurück.
   *
   * @param penId Id des Stiftes, -1 für alle Stifte
   */
  public final void resetSignData(int penId) {
    synchronized(signLock) {
      if(penId == -1) {
        strokes.clear();
      } else {
        for(int i = 0; i < strokes.size(); i++) {
          if(strokes.get(i).getPenId() == penId) {
            // Removing an element shifts the rest left. The i-- makes sure the next element is
            // checked too.
            strokes.remove(i--);
          }
        }
      }
      // The next sample is compared against the zero origin sample, as it is after construction.
      lastSample = new SignSample(0, 0, 0, 0);
    }
  }

  /**
   * Setzt das Signatur-Bild und das Overlay auf die Hintergrundfarbe zurück
   */
  public final void clearScreen() {
    clearBackground();
    clearOverlay();
  }

  /**
   * Setzt das Signatur-Bild auf die Hintergrundfarbe zurück
   */
  public final void clearBackground() {
    // Replaces the buffer with a new one of the same width and page height instead of painting
    // over the old one.
    if(captureBuffer != null) {
      int w = captureBuffer.getWidth();
      int h = captureBuffer.getPageHeight();
      captureBuffer = new AwtSignatureCanvas(w, h);
      captureBuffer.setFillColor(backgroundColor);
    }
  }

  /**
   * Setzt das Overlay-Bild auf die Hintergrundfarbe zurück
   */
  public final void clearOverlay() {
    if(overlayImage != null) {
      Graphics2D g2d = overlayImage.createGraphics();
      g2d.setColor(backgroundColor);
      g2d.fillRect(0, 0, overlayImage.getWidth(), overlayImage.getHeight());
      g2d.dispose();
    }
  }

  /**
   * Zeigt ein neues Signatur-Bild (nur im Capture-Modus möglich!)
   *
   * @param x     X-position
   * @param y     Y-position
   * @param image Das Bild das hinzugefügt werden soll.
   */
  public final void setImage(int x, int y, BufferedImage image) {
    if(captureBuffer != null) {
      captureBuffer.drawImage(x, y, image);
    }
  }

  /**
   * Setzt ein neues Overlay
   *
   * @param x     x position
   * @param y     y position
   * @param image Das Bild das hinzugefügt werden soll.
   */
  public final void setOverlayImage(int x, int y, BufferedImage image) {
    // overlayImage is only created by the constructor that takes SigPadApi and a size.
    Graphics2D g2d = overlayImage.createGraphics();
    g2d.drawImage(image, x, y, null);
    g2d.dispose();
  }

  /**
   * Invertiert ein Rechteck der Zeichenfläche (Nur im Capture-Modus möglich!)
   *
   * @param x      x position
   * @param y      y position
   * @param width  Breite in Pixel
   * @param height Höhe in Pixel
   */
  public final void invertImage(int x, int y, int width, int height) {
    // The overlay is used only when the whole rectangle lies inside overlayArea. Otherwise the
    // capture buffer is inverted.
    if(overlayImage != null && overlayArea != null && overlayArea.contains(x, y, width, height)) {
      SigPadUtils.invertImage(overlayImage, x, y, width, height);
      return;
    }
    if(captureBuffer != null) {
      captureBuffer.invertArea(x, y, width, height);
    }
  }

  /**
   * Call this method to free up resources.
   */
  public final void dispose() {
    // Clearing sigPadApi makes a second call skip the unregister step.
    if(sigPadApi != null) {
      sigPadApi.removeSignDataHandler(this);
      sigPadApi = null;
    }
    strokes.clear();
  }

  /**
   * Initialisiert die Zeichenfläche mit den übergebenen Signaturdaten
   *
   * @param signatureData kodierte Signaturdaten
   */
  public final void setSignatureData(byte[] signatureData)
      throws SigPadApiException {
    // Decoding happens before the reset. If decoding throws, the existing strokes are kept.
    BiometricDecoder reader = new BiometricDecoder();
    BiometricData data = reader.decode(signatureData);
    resetSignData();
    applySignatureData(data);
  }

  /**
   * Applies signature data
   *
   * @param signData decoded signature data
   */
  final void applySignatureData(BiometricData signData) {
    // drawSignature(Graphics, int, int) uses these bounds to fit the decoded signature into the
    // target size.
    this.overlayRect = signData.getBounds();
    this.sampleTime = signData.getIntervalMs();
    // The flags value is used as the number of pressure levels in the later width and colour
    // calculations.
    this.pressureLevels = signData.getFlags();

    // Skalierung anpassen
    this.penScaleX = 1;
    this.penScaleY = 1;

    synchronized(signLock) {
      for(SigData d : signData.getPoints()) {
        // Pen id -1 also means "all pens" in resetSignData. These strokes can only be removed
        // together with everything else.
        addSample(d.positionX, d.positionY, d.pressure, d.timestamp, -1);
      }
    }
  }

  /**
   * Draws the watermark when enabled
   */
  private void drawWatermark(Graphics2D g2, int width, int height) {
    if(!watermarkEnabled) {
      return;
    }

    AffineTransform oldTransform = g2.getTransform();
    Shape oldClip = g2.getClip();
    Font oldFont = g2.getFont();

    Color oldColor = g2.getColor();

    Font font = new Font("Arial", Font.PLAIN, 30);
    Color penColor = new Color(128, 128, 128, 32);
    Color watermarkColor = new Color(255, 255, 255, 32);

    g2.setFont(font);

    FontRenderContext fontRenderContext = g2.getFontRenderContext();
    TextLayout layout = new TextLayout("Sampleco Demo", font, fontRenderContext);

    Shape shape = layout.getOutline(null);

    Rectangle bounds = shape.getBounds();

    // Centres the text outline. The outline's origin is the baseline, so adding half the height
    // lowers it to the vertical middle. For example, with width 640 and text 200 wide, the text
    // starts at x=220.
    int offsetX = (width - bounds.width) / 2;
    int offsetY = (height + bounds.height) / 2;

    AffineTransform transform = new AffineTransform(oldTransform);

    transform.translate(offsetX, offsetY);

    g2.setTransform(transform);

    // Draws a faint white outline first, then fills with translucent grey.
    g2.setColor(watermarkColor);
    g2.draw(shape);

    g2.setColor(penColor);
    g2.fill(shape);

    // Restores the caller's clip, transform, font and colour so that the drawing that follows is
    // unaffected.
    g2.setTransform(oldTransform);
    g2.setClip(oldClip);

    g2.setFont(oldFont);
    g2.setColor(oldColor);
  }

  static final class SignSample {

    private final int pointX;
    private final int pointY;
    private final int pressure;
    private final int timestamp;

    private SignSample(int x, int y, int pressure, int timestamp) {
      this.pointX = x;
      this.pointY = y;
      this.pressure = pressure;
      this.timestamp = timestamp;
    }

    /**
     * The timestamp is left out on purpose. A pen resting on one spot produces no new segments and
     * makes addSample return false.
     */
    final boolean differsFrom(SignSample sample) {
      return pointX != sample.pointX || pointY != sample.pointY || pressure != sample.pressure;
    }
  }
}
