package de.melrobex.STPad.api.events;

import de.melrobex.STPad.api.SigPadApi;

import java.awt.image.BufferedImage;

/**
 * An event to be thrown when the standby image of a {@link SigPadApi} has been changed.
 *
 */
public final class StandbyImageChangedEvent extends AbstractSigPadEvent {
  /**
   * the standby-image.
   */
  public final BufferedImage image;

  public StandbyImageChangedEvent(final SigPadApi source, final BufferedImage image) {
    super(source);

    this.image = image;
  }

  @Override
  public final String toString() {
    return "StandbyImageChangedEvent [time=" + this.time + ", source=" + this.source + ", image=" + this.image + "]";
  }
}
