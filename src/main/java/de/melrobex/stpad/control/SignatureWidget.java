package de.melrobex.STPad.control;

import de.melrobex.STPad.api.SigPadApi;
import de.melrobex.STPad.api.SigPadUtils;
import de.melrobex.STPad.api.SignatureGraphicsSWT;
import de.melrobex.STPad.api.BiometricData;
import de.melrobex.STPad.api.BiometricDecoder;
import de.melrobex.STPad.api.events.ErrorOccurredEvent;
import de.melrobex.STPad.api.events.HotSpotTriggeredEvent;
import de.melrobex.STPad.api.events.ImageAddedEvent;
import de.melrobex.STPad.api.events.ImagesRemovedEvent;
import de.melrobex.STPad.api.events.OverlayAreaChangedEvent;
import de.melrobex.STPad.api.events.ScrollPositionChangedEvent;
import de.melrobex.STPad.api.events.SigPadListener;
import de.melrobex.STPad.api.events.SignDataAddedEvent;
import de.melrobex.STPad.api.events.SignDataRemovedEvent;
import de.melrobex.STPad.api.events.StandbyImageChangedEvent;
import de.melrobex.STPad.api.events.StandbyImageDisplayedEvent;
import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.driver.SigData;

import java.awt.image.BufferedImage;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;

/**
 * Stellt die Unterschrift sowie Bilder und Bereiche des Signaturpads in einem SWT-Widget dar.
 */
public class SignatureWidget extends Canvas implements SigPadListener {

  private final SignatureGraphicsSWT graphics;
  private Image standbyImage = null;
  private Point fixedSize = null;
  private volatile boolean redrawPending = false;

  private WidgetAnimationTask animation = null;

  public SignatureWidget(Composite parent, int style) {
    // DOUBLE_BUFFERED is always added to the caller's style, so the frequent redraws during
    // signing and animation do not flicker.
    super(parent, style | SWT.DOUBLE_BUFFERED);
    graphics = new SignatureGraphicsSWT(parent.getDisplay());
    // graphics must exist before this call, because the overridden setBackground uses it without a
    // null check.
    setBackground(graphics.getBackgroundColor());
    initListeners();
  }

  public SignatureWidget(Composite parent, int style, final SigPadApi api, int width, int height)
      throws SigPadApiException {
    super(parent, style | SWT.DOUBLE_BUFFERED);
    fixedSize = new Point(width, height);
    graphics = new SignatureGraphicsSWT(parent.getDisplay(), api, width, height);
    setBackground(graphics.getBackgroundColor());
    setSize(width, height);
    initListeners();
  }

  public SignatureWidget(Composite parent, int style, final SigPadApi api, float sigAreaScale)
      throws SigPadApiException {
    this(parent, style, api, api.getImageWidth(sigAreaScale), api.getImageHeight(sigAreaScale));
  }

  @Deprecated
  public SignatureWidget(Composite parent, int style, final SigPadApi api, float sigAreaScale, Color penColor)
      throws SigPadApiException {
    this(parent, style, api, sigAreaScale, penColor, null);
  }

  @Deprecated
  public SignatureWidget(Composite parent, int style, final SigPadApi api, float sigAreaScale, Color penColor,
      Image standbyImage) throws SigPadApiException {
    this(parent, style, api, sigAreaScale);
    setPenColor(penColor);
    setStandbyImage(standbyImage);
  }

  private void initListeners() {
    addPaintListener(new PaintListener() {
      public final void paintControl(PaintEvent e) {
        // unter Windows Kantenglättung und hohe Interpolation aktivieren
        if (SigPadUtils.isOSWindows()) {
          e.gc.setAdvanced(true);
          e.gc.setAntialias(SWT.ON);
          e.gc.setInterpolation(SWT.HIGH);
        }

        // Without a fixed size, the border is half the maximum pen width rounded up, with a
        // minimum of 3. A max width of 9 gives 5, so a 200 pixel wide widget draws into 190.
        if (fixedSize == null) {
          // Randbreite aus maximaler Liniendicke bestimmen
          int border = Math.max(3, (int) Math.ceil(getMaxPenWidth() / 2.0f));

          // genutzte Breite
          Point size = getSize();

          int width = size.x - 2 * border;
          int height = size.y - 2 * border;

          // Rand einstellen
          graphics.setOffsetX(border);
          graphics.setOffsetY(border);

          // zeichnen
          graphics.drawSignature(e.gc, width, height);
        } else {
          graphics.drawImage(e);
        }
      }
    });

    addDisposeListener(new DisposeListener() {
      public final void widgetDisposed(DisposeEvent e) {
        // The widget owns graphics and the standby Image created by convertStandbyImage, so both
        // are released with it. Images passed to setStandbyImage are never stored in that field
        // and stay with the caller.
        graphics.dispose();

        if (standbyImage != null) {
          standbyImage.dispose();
          standbyImage = null;
        }
      }
    });
  }

  /**
   * Mit dieser Funktion kann das Bild angefordert werden, das im Standby-Modus angezeigt wird.
   * 
   * @return Bild, das im Standby-Modus dargestellt werden soll
   */
  public Image getStandbyImage() {
    return graphics.getStandbyImage();
  }

  /**
   * Mit dieser Funktion kann ein Bild gesetzt werden, das im Standby-Modus angezeigt wird.
   * 
   * @param image
   *          Bild, was im Standby-Modus dargestellt werden soll
   */
  public void setStandbyImage(Image image) {
    // After disposal the setters return silently, since graphics has been released by then.
    if (isDisposed()) {
      return;
    }

    graphics.setStandbyImage(image);
  }

  /**
   * Mit dieser Funktion wird das Standby-Bild angezeigt und das Widget neu gezeichnet.
   */
  public void showStandbyImage() {
    if (isDisposed()) {
      return;
    }

    graphics.showStandbyImage();
    redraw();
  }

  /**
   * Farbkorrektur:
   * 
   * @return true, wenn automatische Anpassung an Hintergrund ausgeführt wird.
   */
  public boolean isColorAdjust() {
    return graphics.isColorAdjust();
  }

  /**
   * Farbkorrektur an/aus:
   * 
   * @param colorAdjust
   *          true, um Farbkorrektur durchzuführen.
   */
  public void setColorAdjust(boolean colorAdjust) {
    graphics.setColorAdjust(colorAdjust);
  }

  /**
   * @return Mindeststärke der Linie in Pixel
   */
  public float getMinPenWidth() {
    return graphics.getMinPenWidth();
  }

  /**
   * Mindeststärke der Linie setzen.
   * 
   * @param minPenWidth
   *          Mindeststärke der Linie in Pixel
   */
  public void setMinPenWidth(float minPenWidth) {
    if (isDisposed()) {
      return;
    }

    graphics.setMinPenWidth(minPenWidth);
  }

  /**
   * @return Maximalstärke der Linie in Pixel
   */
  public float getMaxPenWidth() {
    return graphics.getMaxPenWidth();
  }

  /**
   * Maximalstärke der Linie setzen.
   * 
   * @param maxPenWidth
   *          Maximalstärke der Linie in Pixel
   */
  public void setMaxPenWidth(float maxPenWidth) {
    if (isDisposed()) {
      return;
    }

    graphics.setMaxPenWidth(maxPenWidth);
  }

  /**
   * @return Aktuelle Stiftfarbe
   */
  public Color getPenColor() {
    return graphics.getPenColor();
  }

  /**
   * Farbe der Stiftlinie setzen.
   * 
   * @param penColor
   *          Farbe der Stiftlinie
   */
  public void setPenColor(Color penColor) {
    if (isDisposed()) {
      return;
    }

    graphics.setPenColor(penColor);
  }

  /**
   * Setzt die Hintergrundfarbe des Unterschriftfeldes.
   * 
   * @param color
   *          Hintergrundfarbe
   */
  @Override
  public void setBackground(Color color) {
    graphics.setBackgroundColor(color);
    super.setBackground(color);
    redraw();
  }

  /**
   * @return Aktuelle Randfarbe des Unterschriftfeldes
   */
  public Color getBorderColor() {
    return graphics.getBorderColor();
  }

  /**
   * Setzt die Randfarbe des Unterschriftfeldes.
   * 
   * @param color
   *          Randfarbe
   */
  public void setBorderColor(Color color) {
    if (isDisposed()) {
      return;
    }

    graphics.setBorderColor(color);
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.swt.widgets.Control#computeSize(int, int)
   */
  @Override
  public Point computeSize(int wHint, int hHint) {
    // wenn es keine feste Größe hat
    // berechne dynamische Größe
    if (fixedSize == null) {
      return super.computeSize(wHint, hHint);
    }

    // A fixed size ignores the hints. A new Point is returned so callers cannot change fixedSize.
    return new Point(fixedSize.x, fixedSize.y);
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.swt.widgets.Control#computeSize(int, int, boolean)
   */
  @Override
  public Point computeSize(int wHint, int hHint, boolean changed) {
    // wenn es keine feste Größe hat
    // berechne dynamische Größe
    if (fixedSize == null) {
      return super.computeSize(wHint, hHint, changed);
    }

    return new Point(fixedSize.x, fixedSize.y);
  }

  /**
   * Zeichenplatte und Unterschriftdaten l&ouml;schen.
   */
  public void clearScreen() {
    // There is no redraw here; the cleared state appears on the next paint.
    graphics.clearScreen();
    graphics.resetSignData();
  }

  private synchronized Image convertStandbyImage(BufferedImage image) {
    // loesche altes Bild
    if (standbyImage != null) {
      standbyImage.dispose();
      standbyImage = null;
    }

    // konvertiere neues Bild
    ImageData imageData = SWTUtil.toSWTImage(image);

    // If conversion yields null, the standby image stays null and null is returned.
    if (imageData != null) {
      standbyImage = new Image(getDisplay(), imageData);
    }

    return standbyImage;
  }

  /**
   * L&ouml;scht die Unterschriftdaten. Eine laufende Animation wird vorher gestoppt.
   */
  public void resetSignData() {
    if (isDisposed()) {
      return;
    }

    stopAnimation();
    graphics.resetSignData();
    redraw();
  }

  /**
   * Wie {@link #resetSignData()} jedoch f&uuml;r das Fenster mit dem angegebenen Index.
   * 
   * @param window
   *          Index des Fensters, dessen Unterschriftdaten gel&ouml;scht werden sollen
   */
  public void resetSignData(int window) {
    if (isDisposed()) {
      return;
    }

    stopAnimation();
    graphics.resetSignData(window);
    redraw();
  }

  private synchronized void setRedrawPending(boolean redrawPending) {
    this.redrawPending = redrawPending;
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.melrobex.STPad.api.events.SigPadListener#signDataAdded(de.melrobex.STPad.api.events.
   * SignDataAddedEvent)
   */
  @Override
  public void signDataAdded(SignDataAddedEvent event) {
    // es ist bereits ein Neuzeichnen eingeplant
    // diese Funktion wird häufig aufgerufen, deshalb wollen wir unnötige UI Loops vermeiden
    if (redrawPending) {
      return;
    }

    setRedrawPending(true);

    // erzeuge einen gedrosselten Funktionsaufruf
    SWTUtil.execAsync(this, new Runnable() {
      @Override
      public final void run() {
        // neu zeichnen, sofern das Widget noch existiert
        if (!isDisposed()) {
          redraw();
        }

        // The flag is cleared after the redraw request even when the widget is gone, so any
        // addition after this point queues a new redraw.
        setRedrawPending(false);
      }
    });

  }

  /*
   * (non-Javadoc)
   * 
   * @see de.melrobex.STPad.api.events.SigPadListener#signDataRemoved(de.melrobex.STPad.api.events.
   * SignDataRemovedEvent)
   */
  @Override
  public void signDataRemoved(final SignDataRemovedEvent event) {
    // This runs synchronously, so the calling thread waits until the window's data is cleared.
    // Events it sends afterwards cannot be handled before the reset.
    SWTUtil.execSync(this, new Runnable() {
      @Override
      public final void run() {
        // Unterschriftdaten des Fensters löschen und neu zeichnen
        if (!isDisposed()) {
          graphics.resetSignData(event.window);
          redraw();
        }
      }
    });
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.melrobex.STPad.api.events.SigPadListener#imagesRemoved(de.melrobex.STPad.api.events.
   * ImagesRemovedEvent)
   */
  @Override
  public void imagesRemoved(final ImagesRemovedEvent event) {
    SWTUtil.execAsync(this, new Runnable() {
      @Override
      public final void run() {
        if (isDisposed()) {
          return;
        }

        if (event.overlay) {
          graphics.clearOverlay();
        } else {
          graphics.clearBackground();
        }

        redraw();
      }
    });
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.melrobex.STPad.api.events.SigPadListener#imageAdded(de.melrobex.STPad.api.events.
   * ImageAddedEvent)
   */
  @Override
  public void imageAdded(final ImageAddedEvent event) {
    if (isDisposed()) {
      return;
    }

    // The AWT image is converted on the calling thread before anything is queued. If conversion
    // yields null, the event is dropped without a redraw.
    final ImageData imageData = SWTUtil.toSWTImage(event.image);

    if (imageData != null) {
      SWTUtil.execAsync(this, new Runnable() {
        @Override
        public final void run() {
          if (isDisposed()) {
            return;
          }

          // This SWT Image exists only for this call; it is disposed in finally, even when setting
          // it throws.
          Image image = new Image(getDisplay(), imageData);

          try {
            if (event.overlay) {
              graphics.setOverlayImage(event.x, event.y, image);
            } else {
              graphics.setImage(event.x, event.y, image);
            }

            redraw();
          } finally {
            image.dispose();
          }
        }
      });
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * de.melrobex.STPad.api.events.SigPadListener#standbyImageChanged(de.melrobex.STPad.api.events.
   * StandbyImageChangedEvent)
   */
  @Override
  public void standbyImageChanged(final StandbyImageChangedEvent event) {
    SWTUtil.execAsync(this, new Runnable() {
      @Override
      public final void run() {
        if (isDisposed()) {
          return;
        }

        Image image = convertStandbyImage(event.image);
        // No redraw here; the new standby image shows once showStandbyImage or a standby event
        // triggers one.
        graphics.setStandbyImage(image);
      }
    });
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * de.melrobex.STPad.api.events.SigPadListener#standbyImageDisplayed(de.melrobex.STPad.api.events.
   * StandbyImageDisplayedEvent)
   */
  @Override
  public void standbyImageDisplayed(final StandbyImageDisplayedEvent event) {
    SWTUtil.execAsync(this, new Runnable() {
      @Override
      public final void run() {
        if (isDisposed()) {
          return;
        }

        graphics.showStandbyImage();
        redraw();
      }
    });
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * de.melrobex.STPad.api.events.SigPadListener#hotSpotTriggered(de.melrobex.STPad.api.events.
   * HotSpotTriggeredEvent)
   */
  @Override
  public void hotSpotTriggered(final HotSpotTriggeredEvent event) {
    SWTUtil.execAsync(this, new Runnable() {
      @Override
      public final void run() {
        if (isDisposed()) {
          return;
        }

        int x = event.x;
        int y = event.y;

        // Only a fixed hotspot with no overlay area is shifted by the scroll position. For
        // example, event x 10 with scroll x 100 inverts at x 110.
        if (!event.moving && graphics.getOverlayArea() == null) {
          Point scrollPosition = graphics.getScrollPosition();
          x += scrollPosition.x;
          y += scrollPosition.y;
        }

        graphics.invertImage(x, y, event.width, event.height);
        redraw();
      }
    });
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * de.melrobex.STPad.api.events.SigPadListener#scrollPositionChanged(de.melrobex.STPad.api.events.
   * ScrollPositionChangedEvent)
   */
  @Override
  public void scrollPositionChanged(final ScrollPositionChangedEvent event) {
    // This is synchronous, like signDataRemoved. The redraw happens only when the position
    // actually changed.
    SWTUtil.execSync(this, new Runnable() {
      @Override
      public final void run() {
        if (isDisposed()) {
          return;
        }

        Point scrollPosition = new Point(event.x, event.y);

        if (!scrollPosition.equals(graphics.getScrollPosition())) {
          graphics.setScrollPosition(scrollPosition);
          redraw();
        }
      }
    });
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * de.melrobex.STPad.api.events.SigPadListener#overlayAreaChanged(de.melrobex.STPad.api.events.
   * OverlayAreaChangedEvent)
   */
  @Override
  public void overlayAreaChanged(final OverlayAreaChangedEvent event) {
    SWTUtil.execAsync(this, new Runnable() {
      @Override
      public final void run() {
        if (isDisposed()) {
          return;
        }

        Rectangle overlayArea = null;

        // An x of -1 means the overlay area was removed, and null clears it in graphics.
        if (event.x != -1) {
          overlayArea = new Rectangle(event.x, event.y, event.width, event.height);
        }

        graphics.setOverlayArea(overlayArea);
        redraw();
      }
    });
  }

  @Override
  public void errorOccurred(final ErrorOccurredEvent event) {
    // The message is printed at once on the calling thread. The dialog opens later on the UI
    // thread and blocks it until closed.
    System.err.println("ERROR: " + event.cause.getMessage());

    SWTUtil.execAsync(this, new Runnable() {
      @Override
      public final void run() {
        if (isDisposed()) {
          return;
        }

        MessageBox msg = new MessageBox(getShell(), SWT.OK | SWT.ICON_ERROR);
        msg.setText("SigPad API Fehler");
        // MessageBox refuses a null message, so a cause without one shows its name instead
        msg.setMessage(event.cause.getMessage() != null ? event.cause.getMessage() : event.cause.toString());
        msg.open();
      }
    });
  }

  /**
   * Setzt Unterschriftdaten in die Zeichenplatte ein.
   * 
   * @param sigData
   *          als Base64-String kodierter Datenblock aus Unterschriftdaten
   * @throws SigPadApiException
   *           wenn die Daten nicht gesetzt werden k&ouml;nnen
   */
  public void setSignatureData(String sigData) throws SigPadApiException {
    stopAnimation();
    graphics.setSignatureData(Base64.decodeBase64(sigData));
    redraw();
  }

  /**
   * Setzt Unterschriftdaten in die Zeichenplatte ein.
   * 
   * @param sigData
   *          Datenblock aus Unterschriftdaten
   * @throws SigPadApiException
   *           wenn die Daten nicht gesetzt werden k&ouml;nnen
   */
  public void setSignatureData(byte[] sigData) throws SigPadApiException {
    stopAnimation();
    graphics.setSignatureData(sigData);
    redraw();
  }

  /**
   * Stoppt die aktuelle Animation. Wird keine Animation ausgef&uuml;hrt, wird nichts gemacht.
   */
  public void stopAnimation() {
    if (animation != null) {
      animation.stop();
      animation = null;
    }
  }

  /**
   * Animiert die &uuml;bergebene Unterschrift. Etwaige ausgef&uuml;hrte Animationen werden vorher
   * gestoppt.
   * 
   * @param sigData
   *          Base64 Repr&auml;sentation der Unterschriftdaten
   * @throws SigPadApiException
   *           wenn Daten nicht dekodiert werden k&ouml;nnen
   */
  public void animateSignature(String sigData) throws SigPadApiException {
    animateSignature(Base64.decodeBase64(sigData));
  }

  /**
   * Animiert die &uuml;bergebene Unterschrift. Etwaige ausgef&uuml;hrte Animationen werden vorher
   * gestoppt.
   * 
   * @param sigData
   *          Byte-Repr&auml;sentation der Unterschriftdaten
   * @throws SigPadApiException
   *           wenn Daten nicht dekodiert werden k&ouml;nnen
   */
  public void animateSignature(byte[] sigData) throws SigPadApiException {
    // Unterschriftdaten extrahieren
    BiometricData data = new BiometricDecoder().decode(sigData);
    // Decoding comes first, so data that cannot be decoded throws before the running animation or
    // the current signature is touched.
    SigData[] signData = data.getPoints();

    // stoppe aktuelle Animation
    stopAnimation();

    // Signatur für Animation setzen
    graphics.setSignatureData(sigData);
    // The full data is loaded and its points are then cleared, so the widget starts empty and the
    // task adds the points back over time.
    graphics.resetSignData();
    redraw();

    // erzeuge Animation
    animation = new WidgetAnimationTask(signData);
    // Display.timerExec has to be called on the UI thread, so animateSignature must be called
    // there too. It runs the task once after 10 ms, and the task reschedules itself.
    getDisplay().timerExec(10, animation);
  }

  final class WidgetAnimationTask implements Runnable {
    private SignatureWidget widget = SignatureWidget.this;
    private final SigData[] signData;
    private long startTime = System.currentTimeMillis();
    private boolean running;
    private int index = 0;

    private WidgetAnimationTask(SigData[] signData) {
      this.signData = signData;
      this.running = true;
    }

    /**
     * This only clears the flag. A run that is already scheduled still happens, but it returns
     * without adding points or rescheduling.
     */
    final void stop() {
      this.running = false;
    }

    @Override
    public final void run() {
      // A stopped task or a disposed widget ends the chain: nothing is redrawn and no new run is
      // scheduled.
      if (!running || widget.isDisposed()) {
        return;
      }

      long curPenTime = System.currentTimeMillis() - startTime;

      // Solange die Zeit nicht überschritten wurde, Zeichenelemente hinzufügen
      while (running && index < signData.length && signData[index].timestamp <= curPenTime) {
        // Each run adds every point whose time has passed since the task was created. The loop
        // stops at the first point still in the future, so points must be ordered by time. Points
        // always go to window 0.
        widget.graphics.addSignData(signData[index], 0);
        ++index;
      }

      // This redraws on every run, even when no point was added.
      widget.redraw();

      // An empty point array ends after the first run.
      if (index != signData.length) {
        // Task erneut ausführen, wenn nicht alle Punkte zum Zeichnen abgefertigt sind
        widget.getDisplay().timerExec(10, this);
      }
    }
  }
}
