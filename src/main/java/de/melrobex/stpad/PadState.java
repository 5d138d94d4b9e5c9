/*
 * Adds enabled and mirrored flags to the driver's pad info and folds both into equality and
 * hashing on top of the inherited fields.
 */
package de.melrobex.stpad;

import de.melrobex.STPad.driver.PadInfo;

/**
 * The PadState class extends the pad info by two flags.
 */

final class PadState extends PadInfo {

    private boolean enabled;
    private boolean mirrored;

    final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    final boolean isEnabled() {
        return enabled;
    }

    final void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    final boolean isMirrored() {
        return mirrored;
    }

    @Override
    public final int hashCode() {
        final int prime = 31;

        int result = super.hashCode();
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false, so each flag
        // shifts the hash.
        result = prime * result + (enabled ? 1231 : 1237);
        result = prime * result + (mirrored ? 1231 : 1237);

        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // The inherited fields are compared first; the class check after it stops a plain pad info
        // from equalling a pad state.
        if (!super.equals(obj)) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        final PadState other = (PadState) obj;
        if (enabled != other.enabled) {
            return false;
        }
        if (mirrored != other.mirrored) {
            return false;
        }

        return true;
    }

}
