package de.melrobex.STPad.api.events;

import de.melrobex.STPad.api.exceptions.SigPadApiException;

/**
 * The {@link ErrorHandler} is used as fallback whenever an unexpected {@link Exception} occurs.
 * 
 *
 */
public interface ErrorHandler {
  /**
   * Is called whenever an {@link Exception} occurs.
   * 
   * @param e
   *          Exception from the Pad.
   * 
   */
  void handleError(SigPadApiException e);
}
