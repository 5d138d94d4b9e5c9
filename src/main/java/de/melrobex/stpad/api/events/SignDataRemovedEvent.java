package de.melrobex.STPad.api.events;

import de.melrobex.STPad.api.SigPadApi;

/**
 * An event to be thrown when signature data has been removed.
 *
 */
public final class SignDataRemovedEvent extends AbstractSignEvent {
  public SignDataRemovedEvent(final SigPadApi source, final int windowIndex) {
    super(source, windowIndex);
  }

  @Override
  public final String toString() {
    return "SignDataRemovedEvent [time=" + this.time + ", source=" + this.source + ", window=" + this.window + "]";
  }
}
