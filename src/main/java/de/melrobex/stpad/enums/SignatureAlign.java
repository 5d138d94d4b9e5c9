package de.melrobex.STPad.enums;

/**
 * Defines the position of the capture area of the signature window on the sigPad API device.
 */
public enum SignatureAlign {

    /**
     * Nine positions, row by row from top to bottom and left to right within each row.
     */
    TOPLEFT, TOPCENTER, TOPRIGHT, CENTERLEFT, CENTER, CENTERRIGHT, BOTTOMLEFT, BOTTOMCENTER, BOTTOMRIGHT
}
