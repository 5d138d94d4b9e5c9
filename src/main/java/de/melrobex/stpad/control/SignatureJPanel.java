package de.melrobex.STPad.control;

import de.melrobex.STPad.api.SigPadApi;
import de.melrobex.STPad.api.SignatureGraphics;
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
import de.melrobex.STPad.api.events.SignatureListener;
import de.melrobex.STPad.api.events.StandbyImageChangedEvent;
import de.melrobex.STPad.api.events.StandbyImageDisplayedEvent;
import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.driver.SigData;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;

import org.apache.commons.codec.binary.Base64;

/**
 * Stellt die Unterschrift sowie Bilder und Bereiche des Signaturpads in einem Swing-Panel dar.
 */
public class SignatureJPanel extends JPanel implements SigPadListener, SignatureListener {
  private static final long serialVersionUID = -2510608450069359240L;

  private final Dimension size;
  private SignatureGraphics graphics;
  private Timer animationTimer = null;

  /**
   * Without a fixed size, the panel follows its layout and the signature is scaled to whatever
   * size it gets. The graphics draw transparently.
   */
  public SignatureJPanel() {
    size = null;
    graphics = new SignatureGraphics();
    graphics.setTransparent(true);
    setBackground(graphics.getBackgroundColor());
  }

  public SignatureJPanel(final SigPadApi api, int width, int height) throws SigPadApiException {
    // With a fixed size, the graphics render at exactly width by height, and the panel reports
    // that size as its preferred and minimum size.
    size = new Dimension(width, height);
    graphics = new SignatureGraphics(api, width, height);
    setBackground(graphics.getBackgroundColor());
    setSize(new Dimension(size));
  }

  public SignatureJPanel(final SigPadApi api, float sigAreaScale) throws SigPadApiException {
    this(api, api.getImageWidth(sigAreaScale), api.getImageHeight(sigAreaScale));
  }

  @Deprecated
  public SignatureJPanel(final SigPadApi api, float sigAreaScale, Color penColor, BufferedImage standbyImage)
      throws SigPadApiException {
    this(api, sigAreaScale);
    setPenColor(penColor);
    setStandbyImage(standbyImage);
  }

  @Deprecated
  public SignatureJPanel(final SigPadApi api, float sigAreaScale, Color penColor) throws SigPadApiException {
    this(api, sigAreaScale, penColor, null);
  }

  /**
   * Mit dieser Funktion kann das Bild angefordert werden, das im Standby-Modus angezeigt wird.
   * 
   * @return Bild, das im Standby-Modus dargestellt werden soll
   */
  public BufferedImage getStandbyImage() {
    return graphics.getStandbyImage();
  }

  /**
   * Mit dieser Funktion kann ein Bild gesetzt werden, das im Standby-Modus angezeigt wird.
   * 
   * @param standbyImage
   *          Bild, was im Standby-Modus dargestellt werden soll
   */
  public void setStandbyImage(BufferedImage standbyImage) {
    graphics.setStandbyImage(standbyImage);
  }

  /**
   * Mit dieser Funktion wird das Standby-Bild angezeigt und das Panel neu gezeichnet.
   */
  public void showStandbyImage() {
    graphics.showStandbyImage();
    repaint();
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
    // JPanel's own constructor can call setBackground before the graphics field is assigned, so
    // graphics may still be null here. The Swing background is set in either case.
    if (graphics != null) {
      graphics.setBackgroundColor(color);
    }

    super.setBackground(color);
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
    graphics.setBorderColor(color);
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.awt.Component#getPreferredSize()
   */
  @Override
  public Dimension getPreferredSize() {
    if (size == null) {
      return super.getPreferredSize();
    }

    // A copy is returned because Dimension is mutable and size must not change after construction.
    return new Dimension(size);
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.awt.Component#getMinimumSize()
   */
  @Override
  public Dimension getMinimumSize() {
    if (size == null) {
      return super.getMinimumSize();
    }

    return new Dimension(size);
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
   */
  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);

    // Without a fixed size, the signature is scaled into the panel minus a border on each side.
    // The border is half the maximum pen width rounded up, with a minimum of 3. A max width of 4
    // gives a border of 3, and a max width of 9 gives 5, so a 200 pixel wide panel then draws into
    // 190. Nothing clamps the result, so a panel smaller than twice the border passes a zero or
    // negative size on.
    if (size == null) {
      // Randbreite aus maximaler Liniendicke bestimmen
      int border = Math.max(3, (int) Math.ceil(getMaxPenWidth() / 2.0f));

      // genutzte Breite
      int width = getWidth() - 2 * border;

      // genutzte Höhe
      int height = getHeight() - 2 * border;

      // Rand einstellen
      graphics.setOffsetX(border);
      graphics.setOffsetY(border);

      // zeichnen
      graphics.drawSignature(g, width, height);
    } else {
      graphics.drawImage(g);
    }
  }

  /**
   * Gibt den Fehler aus und zeigt ihn in einem Dialog an.
   * 
   * @param cause
   *          Grund f&uuml;r den Fehler
   * 
   * @see SigPadListener#handleError(SigPadApiException)
   */
  @Override
  public void handleError(SigPadApiException cause) {
    System.err.println("ERROR: " + cause.getMessage());
    // The dialog has no parent component and is modal, so the calling thread waits until it is
    // closed.
    JOptionPane.showMessageDialog(null, cause.getMessage(), "SigPad API Fehler", JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Ohne Funktion.
   * 
   * @param nTransaction
   *          aktuelle Transaktion
   */
  @Override
  public void sign(int nTransaction) {
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.melrobex.STPad.api.events.SignatureListener#getSignatureGraphics()
   */
  @Override
  public SignatureGraphics getSignatureGraphics() {
    return graphics;
  }

  @Override
  public void signDataAdded(SignDataAddedEvent event) {
    repaint();
  }

  @Override
  public void signDataRemoved(SignDataRemovedEvent event) {
    // Only the window named in the event is cleared.
    graphics.resetSignData(event.window);
    repaint();
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.melrobex.STPad.api.events.SigPadListener#imagesRemoved(de.melrobex.STPad.api.events.ImagesRemovedEvent)
   */
  @Override
  public void imagesRemoved(ImagesRemovedEvent event) {
    if (event.overlay) {
      graphics.clearOverlay();
    } else {
      graphics.clearBackground();
    }

    repaint();
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.melrobex.STPad.api.events.SigPadListener#imageAdded(de.melrobex.STPad.api.events.ImageAddedEvent)
   */
  @Override
  public void imageAdded(ImageAddedEvent event) {
    if (event.overlay) {
      graphics.setOverlayImage(event.x, event.y, event.image);
    } else {
      graphics.setImage(event.x, event.y, event.image);
    }

    repaint();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * de.melrobex.STPad.api.events.SigPadListener#standbyImageChanged(de.melrobex.STPad.api.events.
   * StandbyImageChangedEvent)
   */
  @Override
  public void standbyImageChanged(StandbyImageChangedEvent event) {
    graphics.setStandbyImage(event.image);
    repaint();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * de.melrobex.STPad.api.events.SigPadListener#standbyImageDisplayed(de.melrobex.STPad.api.events.
   * StandbyImageDisplayedEvent)
   */
  @Override
  public void standbyImageDisplayed(StandbyImageDisplayedEvent event) {
    graphics.showStandbyImage();
    repaint();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * de.melrobex.STPad.api.events.SigPadListener#hotSpotTriggered(de.melrobex.STPad.api.events.
   * HotSpotTriggeredEvent)
   */
  @Override
  public void hotSpotTriggered(HotSpotTriggeredEvent event) {
    int x = event.x;
    int y = event.y;

    // Only a fixed hotspot with no overlay area is shifted by the scroll position, so the inverted
    // rectangle stays over the scrolled content. For example, event x 10 with scroll x 100 inverts
    // at x 110. Moving hotspots, and hotspots while an overlay area is set, keep their event
    // coordinates.
    if (!event.moving && graphics.getOverlayArea() == null) {
      Point scrollPosition = graphics.getScrollPosition();
      x += scrollPosition.x;
      y += scrollPosition.y;
    }

    graphics.invertImage(x, y, event.width, event.height);
    repaint();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * de.melrobex.STPad.api.events.SigPadListener#scrollPositionChanged(de.melrobex.STPad.api.events.
   * ScrollPositionChangedEvent)
   */
  @Override
  public void scrollPositionChanged(ScrollPositionChangedEvent event) {
    graphics.setScrollPosition(event.x, event.y);
    repaint();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * de.melrobex.STPad.api.events.SigPadListener#overlayAreaChanged(de.melrobex.STPad.api.events.
   * OverlayAreaChangedEvent)
   */
  @Override
  public void overlayAreaChanged(OverlayAreaChangedEvent event) {
    Rectangle overlayArea = null;

    // An x of -1 means the overlay area was removed, and null clears it in graphics. Only x is
    // checked; the other fields are ignored in that case.
    if (event.x != -1) {
      overlayArea = new Rectangle(event.x, event.y, event.width, event.height);
    }

    graphics.setOverlayArea(overlayArea);
    repaint();
  }

  @Override
  public void errorOccurred(ErrorOccurredEvent event) {
    System.err.println("ERROR: " + event.cause.getMessage());
    JOptionPane.showMessageDialog(null, event.cause.getMessage(), "SigPad API Fehler", JOptionPane.ERROR_MESSAGE);
  }

  /**
   * L&ouml;scht die Unterschriftdaten. Eine laufende Animation wird vorher gestoppt.
   */
  public void resetSignData() {
    stopAnimation();
    graphics.resetSignData();
    repaint();
  }

  /**
   * Wie {@link #resetSignData()} jedoch f&uuml;r das Fenster mit dem angegebenen Index.
   * 
   * @param window
   *          Index des Fensters, dessen Unterschriftdaten gel&ouml;scht werden sollen
   */
  public void resetSignData(int window) {
    stopAnimation();
    graphics.resetSignData(window);
    repaint();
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
    repaint();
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
    repaint();
  }

  /**
   * Stoppt die aktuelle Animation. Wird keine Animation ausgef&uuml;hrt, wird nichts gemacht.
   */
  public void stopAnimation() {
    // Dropping the reference makes repeated calls harmless and keeps a stopped timer from being
    // reached again through this field.
    if (animationTimer != null) {
      animationTimer.stop();
      animationTimer = null;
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
    // The full data is loaded and its points are then cleared, so the panel starts empty and the
    // timer adds the points back over time.
    graphics.resetSignData();
    repaint();

    // erzeuge Animation
    animationTimer = new Timer(10, new PanelAnimationListener(signData));
    // The timer fires every 10 ms on the Swing event thread; each tick adds whatever points are
    // due by then.
    animationTimer.start();
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#finalize()
   */
  @Override
  protected void finalize() throws Throwable {
    try {
      // Any error while releasing graphics is discarded, so finalization always completes.
      graphics.dispose();
    } catch (Exception e) {
    }
  }

  final class PanelAnimationListener implements ActionListener {
    private SignatureJPanel panel = SignatureJPanel.this;
    private final SigData[] signData;
    /**
     * Point times are compared with the milliseconds elapsed since this listener was created,
     * which is the moment animateSignature builds it.
     */
    private long startTime = System.currentTimeMillis();
    private int index = 0;

    private PanelAnimationListener(SigData[] signData) {
      this.signData = signData;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      Timer timer = (Timer) e.getSource();

      long curPenTime = System.currentTimeMillis() - startTime;
      boolean somethingAdded = false;

      // Solange die Zeit nicht überschritten wurde, Zeichenelemente hinzufügen
      while (timer.isRunning() && index < signData.length && signData[index].timestamp <= curPenTime) {
        // Each tick adds every point whose time has passed. With ticks at about 10, 20 and 30 ms,
        // a point at time 25 is added on the third tick. The loop stops at the first point still
        // in the future, so points must be ordered by time; a point with a smaller time placed
        // after it has to wait for it. The isRunning check ends the loop once the timer has been
        // stopped. Points always go to window 0.
        somethingAdded |= panel.getSignatureGraphics().addSignData(signData[index], 0);
        ++index;
      }

      // An empty point array ends the animation on the first tick.
      if (index == signData.length) {
        // Animation ist beendet
        timer.stop();
      }

      // Repaint only when addSignData reported a change, so a pause in the pen does not cause a
      // repaint every 10 ms.
      if (somethingAdded) {
        // es gibt neue Signatur-Elemente zum Zeichnen
        panel.repaint();
      }
    }
  }
}
