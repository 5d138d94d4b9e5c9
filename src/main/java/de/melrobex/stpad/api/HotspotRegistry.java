/*
 * Keeps the hotspots of one PadController keyed by id and mirrors each addition, activation change
 * and clear onto the device. Each add first checks for overlap, picks the lowest free id and tells
 * the device unless suspended. It records the hotspot only after that device call returns, so a
 * failing device call leaves the map unchanged. While suspended, hotspots are recorded locally
 * only. Tracking and untracked hotspots are checked for overlap only within their own group, so a
 * tracking hotspot may overlap an untracked one.
 */
package de.melrobex.STPad.api;

import de.melrobex.STPad.api.exceptions.Error;
import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.enums.ScrollDirection;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class HotspotRegistry {

  private final PadController     device;
  private final Map<Integer, Hotspot> hotspots;
  private boolean suspended;

  HotspotRegistry(PadController device) {
    this.device = device;
    // Insertion order is kept, so getHotspots and the filtered lists return hotspots in the order
    // they were added.
    this.hotspots = new LinkedHashMap<Integer, Hotspot>();
    this.suspended = false;
  }

  final Collection<Hotspot> getHotspots() {
    return Collections.unmodifiableCollection(this.hotspots.values());
  }

  final Hotspot getHotspot(int id) {
    return this.hotspots.get(id);
  }

  /**
   * Filters by status through isActionable, not by the enabled flag.
   */
  final List<Hotspot> getEnabledHotspots() {
    List<Hotspot> result = new ArrayList<Hotspot>();
    for (Hotspot hotspot : this.hotspots.values()) {
      if (hotspot.isActionable())
        result.add(hotspot);
    }
    return result;
  }

  final List<Hotspot> getEnabledTrackingHotspots() {
    List<Hotspot> result = new ArrayList<Hotspot>();
    for (Hotspot hotspot : this.hotspots.values()) {
      if ((hotspot.isActionable()) && (hotspot.isTracking()))
        result.add(hotspot);
    }
    return result;
  }

  final void setSuspended(boolean value) {
    this.suspended = value;
  }

  /**
   * Does nothing when the state already matches. Otherwise the device is updated first, and the
   * flag changes only if that call succeeds. This path calls the device even while suspended.
   */
  final void setHotspotActive(Hotspot hotspot, boolean active) throws SigPadApiException {
    if (hotspot.isActive() == active)
      return;
    if (active) {
      this.device.setPadButton(hotspot.getId(), hotspot.getBounds(), hotspot.isTracking());
    }
    else {
      this.device.removePadButton(hotspot.getId());
    }
    hotspot.setActive(active);
  }

  /**
   * Only active tracking hotspots count. Rectangle.intersects is false for mere edge contact, so
   * (0,0,10,10) and (10,0,10,10) do not overlap.
   */
  private boolean overlapsActive(Rectangle bounds) {
    for (Hotspot hotspot : this.hotspots.values()) {
      if ((hotspot.isActive()) && (hotspot.isTracking()) && (hotspot.getBounds().intersects(bounds)))
        return true;
    }
    return false;
  }

  final Hotspot addHotspot(Rectangle bounds) throws SigPadApiException {
    if (overlapsActive(bounds)) {
      String text = "unable to add hotspot " + bounds + "; it must not overlap the previously added hotspots";
      throw new SigPadApiException(Error.HOTSPOT, text);
    }

    int id = nextHotspotId();
    if (!this.suspended) {
      this.device.setPadButton(id, bounds, true);
    }

    Hotspot hotspot = new Hotspot(id, bounds, true);
    this.hotspots.put(Integer.valueOf(id), hotspot);
    return hotspot;
  }

  final Hotspot addUntrackedHotspot(Rectangle bounds) throws SigPadApiException {
    boolean overlaps = false;
    for (Hotspot hotspot : this.hotspots.values()) {
      if ((hotspot.isActive()) && (hotspot.isNotTracking()) && (hotspot.getBounds().intersects(bounds))) {
        overlaps = true;
        break;
      }
    }

    if (overlaps) {
      String text = "unable to add hotspot " + bounds + "; it must not overlap the previously added hotspots";
      throw new SigPadApiException(Error.HOTSPOT, text);
    }

    int id = nextHotspotId();
    if (!this.suspended) {
      this.device.setPadButton(id, bounds, false);
    }

    Hotspot hotspot = new Hotspot(id, bounds, false);
    this.hotspots.put(Integer.valueOf(id), hotspot);
    return hotspot;
  }

  final Hotspot addScrollHotspot(Rectangle bounds, ScrollDirection scrollDirection) throws SigPadApiException {
    if (overlapsActive(bounds)) {
      String text = "unable to add scroll hotspot; it must not overlap the previously added hotspots";
      throw new SigPadApiException(Error.HOTSPOT, text);
    }

    int id = nextHotspotId();
    if (!this.suspended) {
      this.device.setPadButton(id, bounds, true);
    }

    Hotspot hotspot = new Hotspot(id, bounds, scrollDirection);
    this.hotspots.put(Integer.valueOf(id), hotspot);
    return hotspot;
  }

  final void clearHotspots() throws SigPadApiException {
    if (!this.suspended) {
      // If clearing fails, the registry keeps its hotspots.
      this.device.clearPadButtons();
    }

    this.hotspots.clear();
  }

  /**
   * Returns the smallest non-negative id not in use: with ids 0, 1 and 3 present it returns 2, and
   * on an empty map it returns 0.
   */
  private int nextHotspotId() {
    int i = 0;
    Set<Integer> keys = this.hotspots.keySet();
    while (keys.contains(Integer.valueOf(i)))
      i++;

    return i;
  }
}
