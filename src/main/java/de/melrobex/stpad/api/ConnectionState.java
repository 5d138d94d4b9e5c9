package de.melrobex.STPad.api;

/**
 * States of the signature capture session of a SigPadApi. Names that stand for the same state
 * share its value.
 */
final class ConnectionState {
    static final int NONE = 0;
    static final int STATE_REGISTERED_LISTENERS = NONE;
    static final int CAPTURING = 1;
    static final int CAPTURE = CAPTURING;
    static final int SESSION_STARTED = CAPTURING;
    static final int RESTARTING = 2;
    static final int SESSION_ACTIVE = RESTARTING;
    static final int CONFIRMED = 3;
    static final int CANCELLED = 4;
    static final int SLIDESHOW = 5;
    static final int DISCONNECTED = NONE;
    static final int CLOSED = 6;

    private ConnectionState() {
    }
}
