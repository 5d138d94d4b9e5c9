package de.melrobex.STPad.api.events;

import de.melrobex.STPad.api.exceptions.SigPadApiException;

/**
 * Dummy implementation of the {@link HotspotListener}.
 *
 */
public class HotspotAdapter implements HotspotListener {
  /**
   * {@inheritDoc}
   */
  @Override
  public void pressHotSpot(final int hotspot, final boolean clear) {}

  /**
   * {@inheritDoc}
   */
  @Override
  public void handleError(final SigPadApiException e) {}
}
