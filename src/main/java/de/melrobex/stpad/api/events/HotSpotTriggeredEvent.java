package de.melrobex.STPad.api.events;

import de.melrobex.STPad.api.SigPadApi;

/**
 * An event to be thrown when a hotspot of the {@link SigPadApi} has been pressed or released.
 *
 */
public final class HotSpotTriggeredEvent extends AbstractSigPadEvent {
  /**
   * The id of the hotspot.
   */
  public int id;

  /**
   * The bounds of the hotspot in pixel coordinates.
   */
  public int x;
  public int y;
  public int width;
  public int height;

  /**
   * True if the hotspot moves with the scroll position (is not tracked on the overlay).
   */
  public boolean moving;

  /**
   * True if the hotspot is shown pressed (inverted).
   */
  public boolean pressed;

  public HotSpotTriggeredEvent(final SigPadApi source) {
    super(source);
  }

  @Override
  public final String toString() {
    return "HotSpotTriggeredEvent [id=" + this.id + ", x=" + this.x + ", y=" + this.y + ", width=" + this.width
           + ", height=" + this.height + ", moving=" + this.moving + ", pressed=" + this.pressed + "]";
  }

}
