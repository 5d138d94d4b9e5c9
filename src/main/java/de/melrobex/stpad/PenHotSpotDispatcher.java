/*
 * Turns JPen level and button events from one pen kind into hot spot status changes sent to a
 * listener. Both event methods reduce the pen to a rounded position and a down flag and pass them
 * to processSample. A press hit tests the hot spots, and the one caught then moves between
 * CLICKED, LEFT and REENTER as the pen crosses its bounds. A lift from CLICKED or REENTER reports
 * RELEASED, a lift while LEFT sends nothing, and every status change is stored on the hot spot
 * before the listener hears of it.
 */
package de.melrobex.stpad;

import de.melrobex.stpad.enums.HotSpotStatus;

import jpen.PButton;
import jpen.PButtonEvent;
import jpen.PKind;
import jpen.PLevel;
import jpen.PLevelEvent;
import jpen.Pen;
import jpen.event.PenAdapter;

/**
 * The PenHotSpotDispatcher class tracks hot spot clicks from JPen level and
 * button events.
 * 
 */
final class PenHotSpotDispatcher extends PenAdapter {

    private PKind.Type penKind = null;
    private HotSpotListener listener = null;
    /**
     * Read and replaced only through synchronized accessors, so an array set from another thread
     * is seen by the next hit test; an active hot spot stays tracked even if the array is
     * replaced.
     */
    private HotSpot[] hotSpots = null;
    private HotSpot activeHotSpot = null;

    /**
     * Down state of the previous sample, used to find the press edge.
     */
    private boolean wasPenDown;

    final void setPenKind(PKind.Type penKind) {
        this.penKind = penKind;
    }

    final void setListener(HotSpotListener listener) {
        this.listener = listener;
    }

    final synchronized void setHotSpots(HotSpot[] hotSpots) {
        this.hotSpots = hotSpots;
    }

    private synchronized HotSpot[] getHotSpots() {
        return hotSpots;
    }

    public final void penLevelEvent(PLevelEvent ev) {
        if (ev.pen.getKind().getType() != penKind) {
            return;
        }

        int x = getPenX(ev.pen);
        int y = getPenY(ev.pen);

        boolean isPenDown = isPenDown(ev.pen);

        processSample(x, y, isPenDown);
    }

    public final void penButtonEvent(PButtonEvent ev) {
        if (ev.pen.getKind().getType() != penKind) {
            return;
        }

        int x = getPenX(ev.pen);
        int y = getPenY(ev.pen);

        boolean isPenDown = isPenDown(ev.pen);

        processSample(x, y, isPenDown);
    }

    private void processSample(int x, int y, boolean isPenDown) {
        // While a hot spot is active every sample goes to it; otherwise only the up-to-down edge
        // hit tests, so sliding onto a hot spot with the pen already down never clicks it.
        if (activeHotSpot != null) {
            updateActiveHotSpot(x, y, isPenDown);
        } else if (isPenDown && !wasPenDown) {
            hitTestHotSpots(x, y);
        }

        wasPenDown = isPenDown;
    }

    private void updateActiveHotSpot(int x, int y, boolean isPenDown) {
        boolean isInsideHotSpot;
        isInsideHotSpot = activeHotSpot.getBounds().contains(x, y);

        if (isPenDown) {
            switch (activeHotSpot.getStatus()) {
            case LEFT:
                if (isInsideHotSpot) {
                    updateHotSpot(activeHotSpot, HotSpotStatus.REENTER);
                }
                break;
            case CLICKED:
            case REENTER:
                if (!isInsideHotSpot) {
                    updateHotSpot(activeHotSpot, HotSpotStatus.LEFT);
                }
                break;
            case RELEASED:
            case INACTIVE:
            default:
                break;
            }
        } else {
            switch (activeHotSpot.getStatus()) {
            case LEFT:
            case INACTIVE:
            case RELEASED:
                // no handling on pen up
                break;
            case CLICKED:
            case REENTER:
                updateHotSpot(activeHotSpot, HotSpotStatus.RELEASED);
                break;
            default:
                updateHotSpot(activeHotSpot, HotSpotStatus.INACTIVE);
                break;
            }

            // Cleared on every pen up, whatever the status, so the next press hit tests again.
            activeHotSpot = null;
        }
    }

    private void hitTestHotSpots(int x, int y) {
        HotSpot[] hotSpots = getHotSpots();

        if (hotSpots != null) {
            // The first hot spot in array order whose bounds contain the point wins where bounds
            // overlap.
            for (HotSpot hotSpot : hotSpots) {
                if (hotSpot.getBounds().contains(x, y)) {
                    activeHotSpot = hotSpot;
                    updateHotSpot(activeHotSpot, HotSpotStatus.CLICKED);
                    break;
                }
            }
        }
    }

    private void updateHotSpot(HotSpot hotSpot, HotSpotStatus state) {
        hotSpot.setStatus(state);
        listener.hotSpotStatusChanged(hotSpot.getId(), state);
    }

    private static boolean isPenDown(Pen pen) {
        // Kinds other than a stylus count as down while the left button is pressed; a stylus
        // counts as down at any positive pressure.
        if (pen.getKind().getType() != PKind.Type.STYLUS) {
            return pen.getButtonValue(PButton.Type.LEFT);
        }
        float pressureLevel = pen.getLevelValue(PLevel.Type.PRESSURE);
        return (pressureLevel > 0.0f);
    }

    private static int getPenX(Pen pen) {
        return Math.round(pen.getLevelValue(PLevel.Type.X));
    }

    private static int getPenY(Pen pen) {
        return Math.round(pen.getLevelValue(PLevel.Type.Y));
    }
}
