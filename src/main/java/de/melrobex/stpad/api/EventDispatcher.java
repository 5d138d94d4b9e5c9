/*
 * Delivers pad events to two kinds of receivers. SigPadListener objects are held strongly and get
 * typed event objects; SignDataHandler objects are held through SoftReference and get raw SigData
 * arrays, only via dispatchSignData. Each fire method builds a single event only when listeners
 * exist and passes it to every listener from a snapshot array. An exception thrown by a listener
 * or handler is turned into an errorOccurred notification, and the remaining receivers are still
 * called. Cleared handler references are pruned during removeHandler and dispatchSignData.
 */
package de.melrobex.STPad.api;

import de.melrobex.STPad.api.events.ErrorOccurredEvent;
import de.melrobex.STPad.api.events.HotSpotTriggeredEvent;
import de.melrobex.STPad.api.events.ImageAddedEvent;
import de.melrobex.STPad.api.events.ImagesRemovedEvent;
import de.melrobex.STPad.api.events.OverlayAreaChangedEvent;
import de.melrobex.STPad.api.events.ScrollPositionChangedEvent;
import de.melrobex.STPad.api.events.SigPadListener;
import de.melrobex.STPad.api.events.SignDataAddedEvent;
import de.melrobex.STPad.api.events.SignDataRemovedEvent;
import de.melrobex.STPad.api.events.SignPoint;
import de.melrobex.STPad.api.events.StandbyImageChangedEvent;
import de.melrobex.STPad.api.events.StandbyImageDisplayedEvent;
import de.melrobex.STPad.api.exceptions.Error;
import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.driver.SigData;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class EventDispatcher {

  private final List<SigPadListener> listeners;
  /**
   * Soft references let the garbage collector clear a handler that nothing else references
   * strongly; such cleared entries are removed later instead of being called.
   */
  private final List<SoftReference<SignDataHandler>> handlers;
  /**
   * When true, listeners are still told that sign data arrived but receive an empty point array;
   * handlers always get the full data.
   */
  private final boolean suppressData;
  private final SigPadApi api;

  EventDispatcher(final SigPadApi api, final boolean suppressData) {
    this.api = api;
    this.suppressData = suppressData;
    this.listeners = new ArrayList<>();
    this.handlers = new ArrayList<>();
  }

  /**
   * Dispatch iterates this copy, so a listener that adds or removes listeners during a callback
   * does not disturb the loop over the live list.
   */
  private SigPadListener[] snapshotListeners() {
    return this.listeners.toArray(new SigPadListener[this.listeners.size()]);
  }

  final void addHandler(final SignDataHandler handler) {
    // Duplicates are not checked, so a handler added twice receives each batch twice.
    final SoftReference<SignDataHandler> ref = new SoftReference<>(handler);
    this.handlers.add(ref);
  }

  final void removeHandler(final SignDataHandler handler) {
    final Iterator<SoftReference<SignDataHandler>> it = this.handlers.iterator();
    while (it.hasNext()) {
      final SignDataHandler h;
      // One pass removes every entry equal to the handler and also every reference that has
      // already been cleared.
      if (((h = it.next().get()) == null || h.equals(handler))) {
        it.remove();
      }
    }
  }

  final void addListener(final SigPadListener listener) {
    // Duplicates are allowed; removeListener uses ArrayList.remove, which drops only the first
    // matching registration.
    this.listeners.add(listener);
  }

  final void removeListener(final SigPadListener listener) {
    this.listeners.remove(listener);
  }

  final List<SigPadListener> getListeners() {
    // Returns the live list, not a copy, so changes made through it affect later dispatches.
    return listeners;
  }

  final boolean hasListeners() {
    return !this.listeners.isEmpty();
  }

  final void clear() {
    this.listeners.clear();
    this.handlers.clear();
  }

  /**
   * An empty batch is not delivered to handlers or listeners at all.
   */
  final void dispatchSignData(final int id, final SigData... data) {
    if (data.length > 0) {
      if (!this.handlers.isEmpty()) {
        // The anonymous ArrayList's initializer walks the live handler list. It drops cleared
        // references from that list and adds the surviving handlers to the new list, and the for
        // loop then iterates this snapshot.
        for (final SignDataHandler handler : new ArrayList<SignDataHandler>(this.handlers.size()) {
          {
            for (final Iterator<SoftReference<SignDataHandler>> it = handlers.iterator(); it.hasNext();) {
              final SignDataHandler h;
              if ((h = it.next().get()) == null) {
                it.remove();
              } else {
                add(h);
              }
            }
          }
        }) {
          try {
            // A failing handler is reported as an INTERNAL SigPadApiException and does not stop
            // the other handlers or the listener notification below.
            handler.onSignData(data, id);
          } catch (final Exception ex) {
            this.fireErrorOccurred(new SigPadApiException(Error.INTERNAL, ex.getMessage(), ex));
          }
        }
      }
      if (this.suppressData) {
        this.notifySignDataAdded(id, new SigData[0]);
      } else {
        this.notifySignDataAdded(id, data);
      }
    }
  }

  private void notifySignDataAdded(final int id, final SigData... data) {
    if (this.hasListeners()) {
      // Each SigData is copied into a SignPoint, and the one event built here is shared by all
      // listeners.
      final List<SignPoint> points = new ArrayList<>(data.length);
      for (final SigData d : data) {
        points.add(new SignPoint(d.positionX, d.positionY, d.pressure, d.timestamp));
      }
      final SignDataAddedEvent evt = new SignDataAddedEvent(this.api, id, points.toArray(new SignPoint[points.size()]));
      for (final SigPadListener listener : this.snapshotListeners()) {
        try {
          listener.signDataAdded(evt);
        } catch (final Exception ex) {
          this.fireErrorOccurred(new SigPadApiException(Error.INTERNAL, ex.getMessage(), ex));
        }
      }
    }
  }

  final void fireSignDataRemoved(final int client) {
    if (this.hasListeners()) {
      final SignDataRemovedEvent evt = new SignDataRemovedEvent(this.api, client);
      for (final SigPadListener listener : this.snapshotListeners()) {
        try {
          listener.signDataRemoved(evt);
        } catch (final Exception ex) {
          this.fireErrorOccurred(new SigPadApiException(Error.INTERNAL, ex.getMessage(), ex));
        }
      }
    }
  }

  final void fireImagesRemoved(final boolean overlay) {
    if (this.hasListeners()) {
      final ImagesRemovedEvent evt = new ImagesRemovedEvent(this.api);
      evt.overlay = overlay;
      for (final SigPadListener listener : this.snapshotListeners()) {
        try {
          listener.imagesRemoved(evt);
        } catch (final Exception ex) {
          this.fireErrorOccurred(new SigPadApiException(Error.INTERNAL, ex.getMessage(), ex));
        }
      }
    }
  }

  final void fireImageAdded(final PositionedImage positionedImage, final boolean overlay) {
    if (this.hasListeners()) {
      final ImageAddedEvent evt = new ImageAddedEvent(this.api);
      evt.x = positionedImage.getLeft();
      evt.y = positionedImage.getTop();
      evt.image = positionedImage.getImage();
      evt.overlay = overlay;
      for (final SigPadListener listener : this.snapshotListeners()) {
        try {
          listener.imageAdded(evt);
        } catch (final Exception ex) {
          this.fireErrorOccurred(new SigPadApiException(Error.INTERNAL, ex.getMessage(), ex));
        }
      }
    }
  }

  final void fireStandbyImageChanged(final BufferedImage image) {
    if (this.hasListeners()) {
      final StandbyImageChangedEvent evt = new StandbyImageChangedEvent(api, image);
      for (final SigPadListener listener : this.snapshotListeners()) {
        try {
          listener.standbyImageChanged(evt);
        } catch (final Exception ex) {
          this.fireErrorOccurred(new SigPadApiException(Error.INTERNAL, ex.getMessage(), ex));
        }
      }
    }
  }

  final void fireStandbyImageDisplayed() {
    if (this.hasListeners()) {
      final StandbyImageDisplayedEvent evt = new StandbyImageDisplayedEvent(api);
      for (final SigPadListener listener : this.snapshotListeners()) {
        try {
          listener.standbyImageDisplayed(evt);
        } catch (final Exception ex) {
          this.fireErrorOccurred(new SigPadApiException(Error.INTERNAL, ex.getMessage(), ex));
        }
      }
    }
  }

  final void fireHotSpotTriggered(final Hotspot hotspot) {
    if (this.hasListeners()) {
      // The event copies the hotspot's bounds and state at dispatch time as plain fields, so later
      // changes to the hotspot do not alter it.
      final Rectangle bounds = hotspot.getBounds();
      final HotSpotTriggeredEvent evt = new HotSpotTriggeredEvent(this.api);
      evt.id = hotspot.getId();
      evt.x = bounds.x;
      evt.y = bounds.y;
      evt.width = bounds.width;
      evt.height = bounds.height;
      evt.moving = hotspot.isNotTracking();
      evt.pressed = hotspot.isInverted();
      for (final SigPadListener listener : this.snapshotListeners()) {
        try {
          listener.hotSpotTriggered(evt);
        } catch (final Exception ex) {
          // Unlike the earlier fire methods, the listener's exception is passed on unwrapped
          // rather than wrapped in an INTERNAL SigPadApiException.
          this.fireErrorOccurred(ex);
        }
      }
    }
  }

  final void fireScrollPositionChanged(final int utiLocationY, final int screenLocationY, final int pixelDpi, final int zoom) {
    if (this.hasListeners()) {
      final ScrollPositionChangedEvent evt = new ScrollPositionChangedEvent(api, utiLocationY, screenLocationY, pixelDpi, zoom);
      for (final SigPadListener listener : this.snapshotListeners()) {
        try {
          listener.scrollPositionChanged(evt);
        } catch (final Exception ex) {
          this.fireErrorOccurred(ex);
        }
      }
    }
  }

  final void fireOverlayAreaChanged(final java.awt.Rectangle overlayArea) {
    if (this.hasListeners()) {
      // A null area is reported to listeners as -1 for all four values.
      int x = -1;
      int y = -1;
      int width = -1;
      int height = -1;
      if (overlayArea != null) {
        x = overlayArea.x;
        y = overlayArea.y;
        width = overlayArea.width;
        height = overlayArea.height;
      }
      final OverlayAreaChangedEvent evt = new OverlayAreaChangedEvent(this.api, x, y, width, height);
      for (final SigPadListener listener : this.snapshotListeners()) {
        try {
          listener.overlayAreaChanged(evt);
        } catch (final Exception ex) {
          this.fireErrorOccurred(ex);
        }
      }
    }
  }

  final void fireErrorOccurred(final Exception error) {
    // With no listeners registered, the error is dropped.
    if (this.hasListeners()) {
      final ErrorOccurredEvent evt = new ErrorOccurredEvent(this.api, error);
      for (final SigPadListener listener : this.snapshotListeners()) {
        try {
          listener.errorOccurred(evt);
        } catch (final Exception ignored) {
        }
      }
    }
  }
}
