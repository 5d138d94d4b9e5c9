/*
 * Holds per-component state for a pad: the component, a hot spot store and two listener lists
 * fixed at construction, plus the pad state, clip area, hot spot region, hot spot slots and lookup
 * callback, which stay null until their setters run.
 */
package de.melrobex.stpad;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * The PadContext class holds the configuration and state of a pad component.
 *
 */
final class PadContext {

    private final Component component;
    private final HotSpotStore store;
    /**
     * Created once and handed out as this same instance by its getter, so callers add and remove
     * handlers on it directly.
     */
    private final List<PenStrokeHandler> penListeners;
    private final List<PenHotSpotDispatcher> pointerListeners;

    private PadState config;
    private Rectangle clipArea = null;
    private HotSpotArea region = null;

    private HotSpotSlot[] hotSpots = null;
    private HotSpotListener lookup = null;

    PadContext(Component component) {
        this.component = component;
        this.store = new HotSpotStore();
        this.penListeners = new ArrayList<PenStrokeHandler>();
        this.pointerListeners = new ArrayList<PenHotSpotDispatcher>();
    }

    final Component getComponent() {
        return component;
    }

    final PadState getConfig() {
        return config;
    }

    final void setConfig(PadState config) {
        this.config = config;
    }

    final Rectangle getClipArea() {
        return clipArea;
    }

    final void setClipArea(Rectangle clipArea) {
        this.clipArea = clipArea;
    }

    final HotSpotArea getRegion() {
        return region;
    }

    final void setRegion(HotSpotArea area) {
        this.region = area;
    }

    final List<PenStrokeHandler> getPenListeners() {
        return penListeners;
    }

    final List<PenHotSpotDispatcher> getPointerListeners() {
        return pointerListeners;
    }

    final HotSpotSlot[] getHotSpots() {
        return hotSpots;
    }

    /**
     * Indexes the array directly, so setHotSpots must have run and id must be a valid index.
     */
    final HotSpotSlot getHotSpot(int id) {
        return hotSpots[id];
    }

    final void setHotSpots(HotSpotSlot[] hotSpots) {
        this.hotSpots = hotSpots;
    }

    final HotSpotListener getLookup() {
        return lookup;
    }

    final void setLookup(HotSpotListener callback) {
        this.lookup = callback;
    }

    final HotSpotStore getStore() {
        return store;
    }

}
