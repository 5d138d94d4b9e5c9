package de.melrobex.STPad.api.events;

import de.melrobex.STPad.api.SigPadApi;

/**
 * An event representing some error occurrence.
 *
 */
public final class ErrorOccurredEvent extends AbstractSigPadEvent {
  /**
   * The cause of this error.
   */
  public final Exception cause;

  public ErrorOccurredEvent(final SigPadApi source, final Exception cause) {
    super(source);

    this.cause = cause;
  }

  @Override
  public final String toString() {
    return "ErrorOccurredEvent [time=" + this.time + ", source=" + this.source + ", cause=" + this.cause + "]";
  }
}
