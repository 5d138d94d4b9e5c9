package de.melrobex.STPad.driver;

/**
 * Callback for pad events; each event arrives as a SignatureCoordinate.
 */
public interface PadEventListener {

    /**
     * Called for each event reported by the signature pad.
     *
     * @param event the reported event
     */
    void onEvent(SignatureCoordinate event);

}
