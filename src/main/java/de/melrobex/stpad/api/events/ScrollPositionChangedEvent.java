package de.melrobex.STPad.api.events;

import de.melrobex.STPad.api.SigPadApi;

/**
 * An event to be thrown when the scroll position of the {@link SigPadApi} has been changed.
 *
 */
public final class ScrollPositionChangedEvent extends AbstractSigPadEvent {
  /**
   * The new x pixel coordinate.
   */
  public final int x;

  /**
   * The new y pixel coordinate.
   */
  public final int y;

  /**
   * The previous x pixel coordinate.
   */
  public final int previousX;

  /**
   * The previous y pixel coordinate.
   */
  public final int previousY;

  public ScrollPositionChangedEvent(final SigPadApi source,
                                    final int x,
                                    final int y,
                                    final int previousX,
                                    final int previousY) {
    super(source);

    this.x = x;
    this.y = y;
    this.previousX = previousX;
    this.previousY = previousY;
  }

  @Override
  public final String toString() {
    return "ScrollPositionChangedEvent [x=" + this.x + ", y=" + this.y + ", previousX=" + this.previousX + ", previousY="
           + this.previousY + "]";
  }

}
