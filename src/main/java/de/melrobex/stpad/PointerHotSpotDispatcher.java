/*
 * Runs the same hot spot state machine as the JPen dispatcher, but from native pointer events of
 * one kind. Contact comes from pressure rather than the inContact argument, and a position is
 * converted from the source to the target component only when a hot spot is active or contact
 * starts. A contact edge hit tests the hot spots; later samples move the caught one between
 * CLICKED, LEFT and REENTER, and lifting ends it. The kind must be set before events arrive, as it
 * is read without a null check.
 */
package de.melrobex.stpad;

import de.melrobex.jwinpointer.PointerEventAdapter;
import de.melrobex.stpad.enums.HotSpotStatus;

import java.awt.Component;
import java.awt.Point;

import javax.swing.SwingUtilities;

/**
 * The PointerHotSpotDispatcher class tracks hot spot clicks from pointer
 * events between pen down and pen up.
 * 
 */
final class PointerHotSpotDispatcher extends PointerEventAdapter {

    private HotSpotListener listener = null;
    /**
     * Read and replaced only through synchronized accessors, so an array set from another thread
     * is seen by the next hit test.
     */
    private HotSpot[] hotSpots = null;
    private HotSpot activeHotSpot = null;
    private PointerKind kind = null;
    private Component sourceComponent = null;
    private Component targetComponent = null;

    /**
     * Contact state of the previous matching sample, used to find where contact starts.
     */
    private boolean wasInContact;

    final void setKind(PointerKind kind) {
        this.kind = kind;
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

    final void setSourceComponent(Component sourceComponent) {
        this.sourceComponent = sourceComponent;
    }

    final void setTargetComponent(Component targetComponent) {
        this.targetComponent = targetComponent;
    }

    public final void pointerXYEvent(final int type, final int cursorId,
            final int time, final boolean inContact, final int screenX,
            final int screenY, final int pressure) {

        if (kind.matches(type) == false) {
            return;
        }

        // Any positive pressure counts as contact and 0 as lifted, whatever inContact says.
        boolean isInContact = pressure > 0;

        if (activeHotSpot != null) {
            // Hot spot bounds are compared in the target component's coordinates.
            Point p = SwingUtilities.convertPoint(sourceComponent, screenX,
                    screenY, targetComponent);
            int x = p.x;
            int y = p.y;

            boolean isInsideHotSpot;
            isInsideHotSpot = activeHotSpot.getBounds()
                    .contains(x, y);

            if (isInContact) {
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
                    // no handling on pen down
                    break;
                }
            } else {
                // Lifting while LEFT sends nothing and lifting from CLICKED or REENTER reports
                // RELEASED; every lift then drops the active hot spot.
                switch (activeHotSpot.getStatus()) {
                case LEFT:
                case INACTIVE:
                case RELEASED:
                    // no handling on pen up
                    break;
                case REENTER:
                case CLICKED:
                    updateHotSpot(activeHotSpot, HotSpotStatus.RELEASED);
                    break;
                default:
                    updateHotSpot(activeHotSpot, HotSpotStatus.INACTIVE);
                    break;
                }

                activeHotSpot = null;
            }
        } else if (isInContact && !wasInContact) {
            Point p = SwingUtilities.convertPoint(sourceComponent, screenX,
                    screenY, targetComponent);
            int x = p.x;
            int y = p.y;

            HotSpot[] hotSpots = getHotSpots();

            if (hotSpots != null) {
                // The first hot spot in array order whose bounds contain the point is taken.
                for (HotSpot hotSpot : hotSpots) {
                    if (hotSpot.getBounds().contains(x, y)) {
                        activeHotSpot = hotSpot;
                        updateHotSpot(activeHotSpot, HotSpotStatus.CLICKED);
                        break;
                    }
                }
            }
        }

        wasInContact = isInContact;
    }

    private void updateHotSpot(HotSpot hotSpot, HotSpotStatus state) {
        hotSpot.setStatus(state);
        listener.hotSpotStatusChanged(hotSpot.getId(), state);
    }
}
