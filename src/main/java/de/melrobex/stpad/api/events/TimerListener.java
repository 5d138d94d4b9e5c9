package de.melrobex.STPad.api.events;

/**
 * Das {@link TimerListener}-Interface wird verwendet, um Timer-Events zu erhalten.
 * 
 *
 */
public interface TimerListener extends ErrorHandler {
  /**
   * Wird aufgerufen, wenn ein Timer-Event eintritt.
   * 
   * @param number
   *          Anzahl der Übertragungen
   * @param milliseconds
   *          Vergangene Zeit in Millisekunden
   */
  void timeout(int number, int milliseconds);
}
