package de.melrobex.STPad;

import de.melrobex.STPad.driver.PadInfo;

/**
 * Extends PadInfo with which pen kinds get listeners. openPad casts every PadInfo to this
 * type.
 */
final class PadSettings extends PadInfo {
    
    private boolean cursorEnabled;
    private boolean stylusEnabled;
    
    final void setCursorEnabled(boolean cursorEnabled) {
        this.cursorEnabled = cursorEnabled;
    }
    
    final boolean isCursorEnabled() {
        return cursorEnabled;
    }
    
    final void setStylusEnabled(boolean stylusEnabled) {
        this.stylusEnabled = stylusEnabled;
    }
    
    final boolean isStylusEnabled() {
        return stylusEnabled;
    }
    
}
