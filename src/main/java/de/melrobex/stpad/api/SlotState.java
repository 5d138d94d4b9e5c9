package de.melrobex.STPad.api;

/**
 * States of the pad's image memories, kept per slot in SigPadApi. Names that stand for the same
 * state share its value.
 */
final class SlotState {
    /** a display buffer, not usable as permanent store */
    static final int OCCUPIED_BUFFER = 0;
    static final int FREE = 1;
    static final int FREE_SLOT = FREE;
    /** requested as permanent store; holds the images set into it */
    static final int ALLOCATED = 2;
    static final int EMPTY = ALLOCATED;
    static final int RESERVED = ALLOCATED;
    static final int PERMANENT = ALLOCATED;
    static final int STORED = ALLOCATED;
    static final int USED = ALLOCATED;
    /** used by another process */
    static final int RELEASED = 3;
    static final int STANDBY = 4;
    static final int RESERVED_STANDBY = 5;
    static final int PROTECTED = 6;
    static final int USED_PROTECTED = PROTECTED;
    static final int FREE_PROTECTED = 7;

    private SlotState() {
    }
}
