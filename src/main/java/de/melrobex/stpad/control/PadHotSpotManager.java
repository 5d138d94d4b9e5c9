package de.melrobex.stpad.control;

import de.melrobex.stpad.api.SigPadApi;
import de.melrobex.stpad.api.SigPadUtils;
import de.melrobex.stpad.api.SignatureGraphics;
import de.melrobex.stpad.api.exceptions.SigPadException;
import de.melrobex.stpad.enums.HotSpotStatus;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Diese Klasse verwaltet die Hot-Spots eines Signature-Pads, die auf einer Komponente des {@link SignatureJPanel} dargestellt
 * werden. Darüber hinaus behandelt sie die Maus-Interaktionen auf dieser Komponente, wie das Anklicken von Hot-Spots, das
 * manuelle Scrollen durch Ziehen mit der Maus bzw. das Scrollen über das Mausrad.
 */
final class PadHotSpotManager {

  private final SigPadApi padApi;
  private final Component canvas;
  private final SignatureGraphics graphics;
  private final Cursor openHandCursor;
  private final Cursor grabbingCursor;

  private Rectangle overlayArea = null;

  private Map<Integer, HotSpot> hotSpots = null;
  private Map<Integer, HotSpot> overlayHotSpots = null;
  private HotSpot activeHotSpot = null;

  private Point pointerPosition = null;

  private MouseInteractionHandler mouseHandler = null;

  PadHotSpotManager(SigPadApi padApi, Component canvas, SignatureGraphics graphics) {
    this.padApi = padApi;
    this.canvas = canvas;
    this.graphics = graphics;
    pointerPosition = new Point();

    Cursor openHand, grabbing;
    try {
      URL urlOpen = getClass().getResource("OpenHand.png");
      openHand = SigPadUtils.getCursor(urlOpen, SignatureJPanel.CURSOR_HOT_SPOT, "OpenHand.png");

      URL urlGrabbing = getClass().getResource("GrabbingHand.png");
      grabbing = SigPadUtils.getCursor(urlGrabbing, SignatureJPanel.CURSOR_HOT_SPOT, "GrabbingHand.png");
    } catch (IOException e) {
      Logger.getLogger(getClass().getName()).log(Level.WARNING, "error loading cursors", e);
      // On failure both cursors fall back to the default, so the final fields are always set.
      openHand = grabbing = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    }
    openHandCursor = openHand;
    grabbingCursor = grabbing;
  }

  /**
   * Über diese Methode lassen sich die Maus-Interaktionen (Hot-Spots sowie Scrollen über die Maus bzw. über das Mausrad)
   * aktivieren oder deaktivieren. Beim Deaktivieren werden alle Hot-Spots auf {@link HotSpotStatus#INACTIVE} gesetzt.
   *
   * @param listen <code>true</code>, wenn die Maus-Interaktionen aktiviert werden sollen, ansonsten <code>false</code>
   */
  final void setMouseListening(boolean listen) {
    if (listen) {
      // This guard keeps the handler from being registered twice.
      if (mouseHandler == null) {
        mouseHandler = new MouseInteractionHandler();
        canvas.addMouseListener(mouseHandler);
        canvas.addMouseMotionListener(mouseHandler);
        canvas.addMouseWheelListener(mouseHandler);
      }
    } else {
      if (mouseHandler != null) {
        canvas.removeMouseListener(mouseHandler);
        canvas.removeMouseMotionListener(mouseHandler);
        canvas.removeMouseWheelListener(mouseHandler);
        mouseHandler = null;
        // This must run after mouseHandler is cleared, so updateCursor sees listening off and sets
        // the default cursor.
        refreshCursor();

        // This goes through setHotSpotStatus, so highlighted hot spots are inverted back.
        if (overlayHotSpots != null) {
          for (int hotSpotId : overlayHotSpots.keySet()) {
            setHotSpotStatus(hotSpotId, HotSpotStatus.INACTIVE);
          }
        }

        if (hotSpots != null) {
          for (int hotSpotId : hotSpots.keySet()) {
            setHotSpotStatus(hotSpotId, HotSpotStatus.INACTIVE);
          }
        }
      }
    }
  }

  /**
   * @return <code>true</code>, wenn die Maus-Interaktionen aktiviert sind, ansonsten <code>false</code>
   */
  final boolean isMouseListening() {
    return mouseHandler != null;
  }

  /**
   * Über diese Methode wird der Bereich des Overlays festgelegt.
   * Existiert ein solcher, wird dieser bei der Erkennung von Overlay-Hot-Spots und beim Scrollen ignoriert.
   *
   * @param area Der Bereich, der von außen verdeckt wird oder <code>null</code>, falls keines hinterlegt werden soll
   */
  final void setOverlayArea(Rectangle area) {
    if (area == null) {
      overlayArea = null;
    } else {
      // The area is stored in overlay coordinates, the space isInOverlayArea tests against.
      overlayArea = graphics.toOverlay(area.x, area.y, area.width, area.height);
    }
    refreshCursor();
  }

  /**
   * @return <code>true</code>, wenn sich die Koordinate innerhalb des Overlay-Bereichs befindet, ansonsten
   * <code>false</code>.
   */
  private boolean isInOverlayArea(int x, int y) {
    return overlayArea != null && overlayArea.contains(x, y);
  }

  /**
   * Durch diese Methode wird die Referenzposition des Overlays festgelegt, um die die Bereiche der Overlay-Hot-Spots
   * verschoben werden.
   *
   * @param x die obere linke x-Koordinate der Overlay-Referenzposition
   * @param y die obere linke y-Koordinate der Overlay-Referenzposition
   */
  final void setPointerPosition(int x, int y) {
    pointerPosition = graphics.toOverlay(x, y);
  }

  /**
   * Durch diese Methode wird ein Hot-Spot hinzugefügt.
   *
   * @param hotSpot das Objekt als HotSpot
   */
  final void addHotSpot(HotSpot hotSpot) {
    if (hotSpot.isOverlay()) {
      if (overlayHotSpots == null) {
        overlayHotSpots = new LinkedHashMap<>();
      }
      // A hot spot with an id already in the map replaces the earlier one.
      overlayHotSpots.put(hotSpot.getId(), hotSpot);
    } else {
      if (hotSpots == null) {
        hotSpots = new LinkedHashMap<>();
      }
      hotSpots.put(hotSpot.getId(), hotSpot);
    }
  }

  /**
   * Durch diese Methode wird nach einem Hot-Spot im gesamten Pad gesucht.
   *
   * @param hotSpotId die ID des Hot-Spots
   *
   * @return den gefundenen Hot-Spot oder null falls nicht vorhanden
   */
  private HotSpot findHotSpot(int hotSpotId) {
    // If an id is in both maps, the pad hot spot is found first.
    HotSpot hotSpot = null;
    if (hotSpots != null) {
      hotSpot = hotSpots.get(hotSpotId);
    }
    if (hotSpot == null && overlayHotSpots != null) {
      hotSpot = overlayHotSpots.get(hotSpotId);
    }
    return hotSpot;
  }

  private Rectangle getHotSpotBounds(HotSpot hotSpot) {
    Rectangle bounds = hotSpot.getBounds();
    if (hotSpot.isOverlay()) {
      bounds = new Rectangle(hotSpot.getBounds());
      // Overlay hot spot bounds are shifted by the negative pointer position on a copy, so the
      // stored bounds stay unchanged. Example: bounds at (300, 40) with pointer (100, 0) are
      // tested at (200, 40).
      bounds.translate(-pointerPosition.x, -pointerPosition.y);
    }
    return bounds;
  }

  /**
   * Durch diese Methode lassen sich die Hot-Spots im Pad wieder komplett entfernen.
   */
  final void clearHotSpots() {
    hotSpots = overlayHotSpots = null;
    // This keeps later mouse events from addressing a removed hot spot.
    activeHotSpot = null;
    refreshCursor();
  }

  /**
   * Durch diese Methode lässt sich der Status von einem Hot-Spot ändern. Ändert sich dabei die Hervorhebung, wird der Bereich
   * des Hot-Spots invertiert.
   *
   * @param hotSpotId die ID des Hot-Spots
   * @param status    der Status vom HotSpot, wie z.B. {@link HotSpotStatus#CLICKED}. Mögliche
   *                  Werte sind im {@link HotSpotStatus enum} definiert.
   */
  final void setHotSpotStatus(int hotSpotId, HotSpotStatus status) {
    HotSpot hotSpot;
    if ((hotSpot = findHotSpot(hotSpotId)) == null) {
      return;
    }
    // Inverting twice restores the image, so inversion runs only when the highlight really
    // changes; otherwise the display and the highlighted flag would drift apart.
    if (status.isHighlighted() != hotSpot.isHighlighted()) {
      int x = hotSpot.getImageBounds().x, y = hotSpot.getImageBounds().y;
      int width = hotSpot.getImageBounds().width, height = hotSpot.getImageBounds().height;
      // The scroll position is added only for pad hot spots and only while graphics has no overlay
      // area.
      if (!hotSpot.isOverlay() && graphics.getOverlayArea() == null) {
        x += graphics.getScrollPosition().x;
        y += graphics.getScrollPosition().y;
      }
      graphics.invertImage(x, y, width, height);
      hotSpot.setHighlighted(status.isHighlighted());
    }
    hotSpot.setStatus(status);
  }

  /**
   * Setzt den Hover-Zustand eines Hot-Spots. Wird er beim gerade aktiven Hot-Spot zurückgenommen, wird dieser deaktiviert.
   * Existiert kein passender Hot-Spot, wird der Aufruf ignoriert.
   *
   * @param hotSpotId  die ID des Hot-Spots
   * @param hovered der neue Hover-Zustand
   */
  final void setHotSpotHovered(int hotSpotId, boolean hovered) {
    HotSpot hotSpot;
    if ((hotSpot = findHotSpot(hotSpotId)) == null) {
      return;
    }
    if (hotSpot.isHovered() != hovered) {
      // Reports INACTIVE and clears the active hot spot before the flag changes, so later mouse
      // events no longer act on it.
      if (hotSpot.equals(activeHotSpot) && !hovered) {
        updateHotSpot(activeHotSpot, HotSpotStatus.INACTIVE);
        activeHotSpot = null;
      }
      hotSpot.setHovered(hovered);
    }
  }

  /**
   * Setzt den Gedrückt-Zustand eines Hot-Spots. Wird er beim gerade aktiven Hot-Spot zurückgenommen, wird dieser deaktiviert.
   * Existiert kein passender Hot-Spot, wird der Aufruf ignoriert.
   *
   * @param hotSpotId  die ID des Hot-Spots
   * @param pressed ob der Hot-Spot 'gedrückt', oder 'nicht gedrückt'
   */
  final void setHotSpotPressed(int hotSpotId, boolean pressed) {
    HotSpot hotSpot;
    if ((hotSpot = findHotSpot(hotSpotId)) == null) {
      return;
    }
    if (hotSpot.isPressed() != pressed) {
      // As with hover, the active hot spot is released before the flag changes.
      if (hotSpot.equals(activeHotSpot) && !pressed) {
        updateHotSpot(activeHotSpot, HotSpotStatus.INACTIVE);
        activeHotSpot = null;
      }
      hotSpot.setPressed(pressed);
    }
  }

  /**
   * Durch diese Methode wird die SigPadApi benachrichtigt, wenn sich der Status des Hot-Spots ändert.
   *
   * @param hotSpot der Hot-Spot, über den sich der Mauszeiger gerade befindet
   *
   * @param status der Status vom HotSpot
   */
  private void updateHotSpot(HotSpot hotSpot, HotSpotStatus status) {
    try {
      // Unchanged statuses are not sent to the pad. The local status is set first, so if the pad
      // call fails it keeps the new value and the error is only logged.
      if (hotSpot.getStatus() != status) {
        hotSpot.setStatus(status);
        padApi.setHotSpotStatus(hotSpot.getId(), status);
      }
    } catch (SigPadException e) {
      Logger.getLogger(getClass().getName()).log(Level.SEVERE, e.getMessage(), e);
    }
  }

  /**
   * Mithilfe dieser Methode wird das Icon des Mauszeigers an dessen aktueller Position aktualisiert, sofern sich dieser über
   * der Komponente befindet.
   */
  private void refreshCursor() {
    Point pointerPosition;
    // The position is null when the pointer is outside the component; the cursor is then left
    // unchanged.
    if ((pointerPosition = canvas.getMousePosition()) != null) {
      updateCursor(pointerPosition.x, pointerPosition.y);
    }
  }

  private void updateCursor(int x, int y) {
    try {
      // The default cursor is used when listening is off, pen scrolling is off or the pointer is
      // over the overlay; otherwise the open hand is shown.
      if (!isMouseListening() || !padApi.isPenScrollEnabled() || isInOverlayArea(x, y)) {
        canvas.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      } else {
        canvas.setCursor(openHandCursor);
      }
    } catch (Exception e) {
      Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getMessage(), e);
    }
  }

  // scrolls vertically, clamped to the scroll area
  private void scrollToY(int y) throws SigPadException {
    int maxHeight = padApi.getPad().getDisplayHeight();
    int scrollX = padApi.getScrollPosition().x;
    // Example: with a scroll area whose maxY is 1000 and a display height of 480, y is held to
    // 0..520, so 600 becomes 520 and -30 becomes 0. If the area is shorter than the display, the
    // upper bound goes negative and the result is 0.
    int scrollY = Math.max(0, Math.min((int) padApi.getScrollArea().getMaxY() - maxHeight, y));
    padApi.setScrollPosition(scrollX, scrollY);
  }

  /**
   * Durch diese Methode wird überprüft, ob der Mauszeiger auf einem aktiven Hot-Spot im Overlay- und Pad-Bereich liegt.
   *
   * @return den gefundenen Hot-Spot oder null, wenn kein Hot-Spot gefunden wurde
   */
  private HotSpot findHotSpotAt(int x, int y) {
    HotSpot hotSpot;
    if (hotSpots != null) {
      // Pad hot spots are checked first, in the order they were added, and the first enabled match
      // wins. Overlay hot spots are checked only outside the overlay area.
      for (HotSpot tmpHotSpot : hotSpots.values()) {
        hotSpot = tmpHotSpot;
        if (hotSpot.isEnabled() && hotSpot.getBounds().contains(x, y)) {
          return hotSpot;
        }
      }
    }

    if (!isInOverlayArea(x, y) && overlayHotSpots != null) {
      for (HotSpot tmpHotSpot : overlayHotSpots.values()) {
        hotSpot = tmpHotSpot;
        if (hotSpot.isEnabled() && getHotSpotBounds(hotSpot).contains(x, y)) {
          return hotSpot;
        }
      }
    }
    return null;
  }

  final class MouseInteractionHandler extends MouseAdapter {

    /**
     * -1 means no drag is in progress.
     */
    private int dragStartY = -1;
    private int scrollStartY = -1;
    private PadHotSpotManager owner = PadHotSpotManager.this;

    private boolean isDragging() {
      return dragStartY != -1;
    }

    @Override
    public final void mousePressed(MouseEvent event) {
      try {
        // Only the left button is handled. Already consumed events are skipped, and the event is
        // consumed for later listeners that check this.
        if (event.isConsumed() || event.getButton() != MouseEvent.BUTTON1) {
          return;
        }
        event.consume();

        // With an active hot spot, a press sends CLICKED instead of starting a drag scroll.
        if (owner.activeHotSpot != null) {
          owner.updateHotSpot(owner.activeHotSpot, HotSpotStatus.CLICKED);
        } else {
          MouseEvent me = event;
          MouseInteractionHandler mih = this;
          // A drag scroll starts only with pen scrolling enabled and outside the overlay area; -1
          // marks no drag.
          if (mih.owner.padApi.isPenScrollEnabled() && !mih.owner.isInOverlayArea(me.getX(), me.getY())) {
            mih.dragStartY = me.getY();
            mih.scrollStartY = mih.owner.padApi.getScrollPosition().y;
            mih.owner.canvas.setCursor(mih.owner.grabbingCursor);
          } else {
            mih.dragStartY = -1;
            mih.scrollStartY = -1;
          }
        }
      } catch (Exception e) {
        Logger.getLogger(PadHotSpotManager.class.getName()).log(Level.WARNING, e.getMessage(), e);
      }
    }

    @Override
    public final void mouseReleased(MouseEvent event) {
      try {
        if (event.isConsumed() || event.getButton() != MouseEvent.BUTTON1) {
          return;
        }
        event.consume();

        if (owner.activeHotSpot != null) {
          MouseEvent me = event;
          MouseInteractionHandler mih = this;
          HotSpotStatus status = mih.owner.activeHotSpot.getStatus();
          // CLICKED or REENTER means the button was released inside the hot spot. LEFT or RELEASED
          // ends the interaction, and the hot spot under the pointer is then selected. Other
          // statuses are ignored.
          switch (status) {
            case LEFT:
            case RELEASED:
              mih.owner.updateHotSpot(mih.owner.activeHotSpot, HotSpotStatus.INACTIVE);
              mih.selectHotSpotAt(me.getX(), me.getY());
              return;
            case CLICKED:
            case REENTER:
              mih.owner.updateHotSpot(mih.owner.activeHotSpot, HotSpotStatus.RELEASED);
              return;
            default:
          }
        } else if (isDragging()) {
          MouseEvent me = event;
          MouseInteractionHandler mih = this;
          dragStartY = -1;
          mih.scrollStartY = -1;
          mih.owner.updateCursor(me.getX(), me.getY());
        }
      } catch (Exception e) {
        Logger.getLogger(PadHotSpotManager.class.getName()).log(Level.WARNING, e.getMessage(), e);
      }
    }

    @Override
    public final void mouseMoved(MouseEvent event) {
      try {
        if (event.isConsumed()) {
          return;
        }
        event.consume();

        int x = event.getX(), y = event.getY();
        // While the pointer stays inside the active hot spot, no new search runs, so an
        // earlier-added overlapping hot spot cannot replace it.
        if (owner.activeHotSpot != null && isInsideHotSpot(x, y)) {
          return;
        }
        selectHotSpotAt(x, y);
      } catch (Exception e) {
        Logger.getLogger(PadHotSpotManager.class.getName()).log(Level.WARNING, e.getMessage(), e);
      }
    }

    @Override
    public final void mouseDragged(MouseEvent event) {
      try {
        if (event.isConsumed()) {
          return;
        }
        event.consume();

        if (owner.activeHotSpot != null) {
          MouseEvent me = event;
          MouseInteractionHandler mih = this;
          int x = me.getX(), y = me.getY();
          HotSpotStatus status = mih.owner.activeHotSpot.getStatus();
          // While the button is held on the active hot spot, leaving it reports LEFT and coming
          // back reports REENTER; other statuses do nothing.
          switch (status) {
            case CLICKED:
            case REENTER:
              if (!mih.isInsideHotSpot(x, y)) {
                mih.owner.updateHotSpot(mih.owner.activeHotSpot, HotSpotStatus.LEFT);
              }
              return;
            case LEFT:
              if (mih.isInsideHotSpot(x, y)) {
                mih.owner.updateHotSpot(mih.owner.activeHotSpot, HotSpotStatus.REENTER);
              }
              return;
            default:
          }
        } else if (isDragging()) {
          MouseEvent me = event;
          MouseInteractionHandler mih = this;

          int yDiff;
          if ((yDiff = dragStartY - me.getY()) != 0) {
            // The scroll target is the position saved at press plus the whole drag distance since
            // press, not the last step. Moving the pointer up gives a positive difference and
            // scrolls down. Example: press at y 200 with scrollStartY 100, drag to y 150, target
            // is 100 plus 50 converted to pad display units.
            yDiff = mih.scrollStartY + mih.owner.graphics.toPadDisplay(0, yDiff).y;
            mih.owner.scrollToY(yDiff);
          }
        }
      } catch (Exception e) {
        Logger.getLogger(PadHotSpotManager.class.getName()).log(Level.WARNING, e.getMessage(), e);
      }
    }

    private void selectHotSpotAt(int x, int y) {
      owner.activeHotSpot = owner.findHotSpotAt(x, y);
      if (owner.activeHotSpot == null) {
        owner.updateCursor(x, y);
      } else {
        owner.canvas.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      }
    }

    private boolean isInsideHotSpot(int x, int y) {
      // An overlay hot spot counts as not hit while the pointer is over the overlay area.
      if (owner.activeHotSpot.isOverlay() && owner.isInOverlayArea(x, y)) {
        return false;
      }
      return owner.getHotSpotBounds(owner.activeHotSpot).contains(x, y);
    }

    @Override
    public final void mouseWheelMoved(MouseWheelEvent e) {
      try {
        if (e.getWheelRotation() != 0 && owner.padApi.isPenScrollEnabled() && !owner.isInOverlayArea(e.getX(), e.getY())) {
          // Each wheel notch moves 50 units; a rotation of 2 adds 100, a negative rotation scrolls
          // up.
          int scrollY = owner.padApi.getScrollPosition().y + e.getWheelRotation() * 50;
          owner.scrollToY(scrollY);
        }
      } catch (Exception ex) {
        Logger.getLogger(PadHotSpotManager.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
      }
    }
  }
}
