package de.melrobex.STPad.api.events;

/**
 * The {@link DisconnectListener} is called when a disconnect shall be performed.
 * 
 *
 */
public interface DisconnectListener extends ErrorHandler {
  /**
   * Is called whenever the {@link de.melrobex.STPad.api.SigPadApi#disconnect()} is about to happen.
   */
  void disconnect();
}
