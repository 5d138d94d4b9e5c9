package de.melrobex.STPad.api.events;

import de.melrobex.STPad.api.SigPadApi;

import java.awt.image.BufferedImage;

/**
 * An event to be thrown when an image has been added.
 *
 */
public final class ImageAddedEvent extends AbstractSigPadEvent {
  /**
   * The image which has been added.
   */
  public BufferedImage image;

  /**
   * The x image position.
   */
  public int           x;

  /**
   * The y image position.
   */
  public int           y;

  /**
   * If <code>true</code>, image has been added to overlay. Otherwise to the underlying render buffer.
   */
  public boolean       overlay;

  public ImageAddedEvent(final SigPadApi source) {
    super(source);
  }

  @Override
  public final String toString() {
    return "ImageAddedEvent [time=" + this.time + ", source=" + this.source + ", x=" + this.x + ", y=" + this.y + ", overlay="
           + this.overlay + "]";
  }
}
