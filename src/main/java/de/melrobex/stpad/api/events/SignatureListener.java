package de.melrobex.STPad.api.events;

import de.melrobex.STPad.api.SignatureGraphics;

/**
 * Das {@link SignatureListener}-Interface wird zur Steuerung des Notify-Mechanismus verwendet.
 * 
 * @deprecated use the {@link SigPadListener} instead
 */
@Deprecated
public interface SignatureListener extends ErrorHandler {

  /**
   * Wird aufgerufen bei Rückmeldungen über signierte Bereiche des eingebundenen SigPad's.
   * 
   * Mit dem int-Parameter kann die darzustellende Fensterbezeichnung transportiert werden.
   * 
   * @param value
   *          die Fensterbezeichnung
   */
  void sign(int value);

  /**
   * Wird verwendet um nach einem Aufruf der {@link SignatureListener#getSignatureGraphics()} die Anwendung neu zu zeichnen.
   */
  void repaint();

  /**
   * Liefert das zu verwendende SignatureGraphics Objekt.
   * 
   * @return liefert einen Graphics2DAdapter.
   */
  SignatureGraphics getSignatureGraphics();
}
