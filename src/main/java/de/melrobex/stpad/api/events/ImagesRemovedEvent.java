package de.melrobex.STPad.api.events;

import de.melrobex.STPad.api.SigPadApi;

/**
 * An event to be thrown when all images have been removed.
 *
 */
public final class ImagesRemovedEvent extends AbstractSigPadEvent {
  /**
   * If <code>true</code>, images have been removed from overlay. Otherwise from the underlying render buffer.
   */
  public boolean overlay;

  public ImagesRemovedEvent(final SigPadApi source) {
    super(source);
  }

  @Override
  public final String toString() {
    return "ImagesRemovedEvent [time=" + this.time + ", source=" + this.source + ", overlay=" + this.overlay + "]";
  }
}
