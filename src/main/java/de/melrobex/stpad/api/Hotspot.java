/*
 * Holds one touch region of the pad. The id, bounds, optional scroll direction and tracking flag
 * are fixed at construction, while the enabled, active, inverted and status values are set by
 * other code. A hotspot starts enabled and active with status 0, which isActionable treats as not
 * actionable until a different status is set.
 */
package de.melrobex.STPad.api;

import de.melrobex.STPad.enums.ScrollDirection;

import java.awt.Rectangle;

final class Hotspot {

  private final int              id;
  private final Rectangle        bounds;
  private final ScrollDirection  scrollDirection;
  private final boolean          tracking;

  private boolean                enabled;
  private boolean                active;
  private boolean                inverted;
  private int                    status;

  /**
   * Both package constructors go through here, so null bounds are rejected before either of them
   * checks anything else.
   */
  private Hotspot(int id, Rectangle bounds, boolean tracking, ScrollDirection scrollDirection) {
    if (bounds == null)
      throw new IllegalArgumentException("bounds must not be null");

    this.id = id;
    this.bounds = bounds;
    this.scrollDirection = scrollDirection;
    this.enabled = true;
    this.active = true;
    this.inverted = false;
    this.status = 0;
    this.tracking = tracking;
  }

  /**
   * Scroll hotspots are always tracking. Because the delegating call runs first, null bounds are
   * reported before a null direction.
   */
  Hotspot(int id, Rectangle bounds, ScrollDirection scrollDirection) {
    this(id, bounds, true, scrollDirection);
    if (scrollDirection == null)
      throw new IllegalArgumentException("scrollDirection must not be null");
  }

  Hotspot(int id, Rectangle bounds, boolean tracking) {
    this(id, bounds, tracking, null);
  }

  public final int getId() {
    return this.id;
  }

  final Rectangle getBounds() {
    return this.bounds;
  }

  final boolean isEnabled() {
    return this.enabled;
  }

  final void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  final boolean isInverted() {
    return this.inverted;
  }

  final void setInverted(boolean inverted) {
    this.inverted = inverted;
  }

  /**
   * Only the status decides: 0 and 4 give false and every other value gives true, so status 1 is
   * actionable. The enabled and active flags are not consulted.
   */
  final boolean isActionable() {
    switch (this.status) {
    case 0:
    case 4:
      return false;
    }
    return true;
  }

  public final int getStatus() {
    return this.status;
  }

  public final void setStatus(int status) {
    this.status = status;
  }

  final boolean isActive() {
    return this.active;
  }

  final void setActive(boolean active) {
    this.active = active;
  }

  /**
   * True only for hotspots built with the scroll constructor, since the other constructor passes
   * null.
   */
  final boolean hasScrollDirection() {
    return this.scrollDirection != null;
  }

  final boolean isTracking() {
    return this.tracking;
  }

  final boolean isNotTracking() {
    return !this.tracking;
  }

  final ScrollDirection getScrollDirection() {
    return this.scrollDirection;
  }

  @Override
  public final String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Hotspot [active=");
    builder.append(this.active);
    builder.append(", invert=");
    builder.append(this.enabled);
    builder.append(", status=");
    builder.append(this.status);
    builder.append(", scrollDirection=");
    builder.append(this.scrollDirection);
    builder.append(", bounds=");
    builder.append(this.bounds);
    builder.append("]");
    return builder.toString();
  }
}
