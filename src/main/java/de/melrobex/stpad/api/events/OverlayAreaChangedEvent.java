package de.melrobex.STPad.api.events;

import de.melrobex.STPad.api.SigPadApi;

/**
 * An event to be thrown when the overlay area of the {@link SigPadApi} has been set or removed.
 * All four values are -1 when the overlay area has been removed.
 *
 */
public final class OverlayAreaChangedEvent extends AbstractSigPadEvent {
  public final int x;
  public final int y;
  public final int width;
  public final int height;

  public OverlayAreaChangedEvent(final SigPadApi source, final int x, final int y, final int width, final int height) {
    super(source);

    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  @Override
  public final String toString() {
    return "OverlayAreaChangedEvent [x=" + this.x + ", y=" + this.y + ", width=" + this.width + ", height="
           + this.height + "]";
  }

}
