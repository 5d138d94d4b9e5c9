package de.melrobex.STPad.api.events;

import de.melrobex.STPad.api.SigPadApi;

/**
 * Abstract super class for all events produced by a {@link SigPadApi}.
 *
 */
public abstract class AbstractSigPadEvent {
  /**
   * The source which generated the event.
   */
  public final SigPadApi source;

  /**
   * The time when the event has been generated.
   */
  public final long      time;

  AbstractSigPadEvent(final SigPadApi source) {
    this.source = source;
    this.time = System.currentTimeMillis();
  }
}
