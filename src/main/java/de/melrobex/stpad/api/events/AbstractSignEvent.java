package de.melrobex.STPad.api.events;

import de.melrobex.STPad.api.SigPadApi;

/**
 * Abstract super class for all events concerning a signature window of a {@link SigPadApi}.
 *
 */
public abstract class AbstractSignEvent extends AbstractSigPadEvent {
  /**
   * The signature window this event is concerning.
   */
  public final int window;

  AbstractSignEvent(final SigPadApi source, final int window) {
    super(source);

    this.window = window;
  }
}
