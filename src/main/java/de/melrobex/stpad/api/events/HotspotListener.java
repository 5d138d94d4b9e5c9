package de.melrobex.STPad.api.events;

/**
 * Callback handler for hotspot events of a {@link de.melrobex.STPad.api.SigPadApi}.
 *
 */
public interface HotspotListener extends ErrorHandler {
  /**
   * Called when a hotspot has been pressed.
   * 
   * @param hotspot
   *          the pressed hotspot.
   * @param clear
   *          True, when the hotspot event clear was activated.
   */
  void pressHotSpot(int hotspot, boolean clear);
}
