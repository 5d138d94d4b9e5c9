package de.melrobex.STPad.api.events;

import de.melrobex.STPad.api.SigPadApi;

/**
 * An event to be thrown when the {@link SigPadApi} has shown the standby image on the pad.
 *
 */
public final class StandbyImageDisplayedEvent extends AbstractSigPadEvent {

  public StandbyImageDisplayedEvent(final SigPadApi source) {
    super(source);
  }

  @Override
  public final String toString() {
    return "StandbyImageDisplayedEvent []";
  }

}
