package de.melrobex.STPad.api.events;

/**
 * Das {@link SignatureWindowListener}-Interface wird zur Steuerung des Notify-Mechanismus verwendet.
 * 
 */
public interface SignatureWindowListener {

  /**
   * Wird aufgerufen bei Rückmeldungen über Signier-Fensterwechsel, die der Anwender auf dem verbundenen Pad ausgeführt hat.
   * 
   * @param oldIndex
   *          Der Index zum vorher angezeigten Signierfenster
   * @param index
   *          Der Index zum nun angezeigten Signierfenster
   */
  void windowChanged(int oldIndex, int index);

}
