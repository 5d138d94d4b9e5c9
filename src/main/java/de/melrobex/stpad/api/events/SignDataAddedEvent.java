package de.melrobex.STPad.api.events;

import de.melrobex.STPad.api.SigPadApi;

import java.util.Arrays;

/**
 * An event to be thrown when a series of {@link SignPoint} has been added.
 *
 */
public final class SignDataAddedEvent extends AbstractSignEvent {
  /**
   * The signature points.
   */
  public final SignPoint[] points;

  public SignDataAddedEvent(final SigPadApi source, final int windowIndex, final SignPoint[] points) {
    super(source, windowIndex);

    this.points = points;
  }

  @Override
  public final String toString() {
    return "SignDataAddedEvent [time=" + this.time + ", source=" + this.source + ", window=" + this.window + ", points="
           + Arrays.toString(this.points) + "]";
  }
}
