package de.melrobex.STPad;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Ein Bereich auf der Elektronischen Signaturtafel. Dies kann ein Screen, eine
 * Windows-Dialogbox oder etwas Aehnliches sein.
 */
public final class ScreenRegion extends PadButtonSet {

	/**
	 * Never reassigned. setPosition changes this Point in place, and getPosition returns the same
	 * instance, so changing the returned Point moves the region.
	 */
	private final Point position;

	/** Flag, ob der Bereich markiert ist. */
	private boolean selected;

	/** Bereich in der Signfiled-Darstellung. */
	private Rectangle bounds = null;

	/** Flag, ob der Bereich auf dem Tablet hervorgehoben ist. */
	private boolean highlighted;

	/** Clipping-Bounds in der Signfiled-Darstellung. */
	private Rectangle clipBounds = null;

	public ScreenRegion() {
		position = new Point();
	}

	public final boolean getSelected() {
		return selected;
	}

	public final void setSelected(final boolean selected) {
		this.selected = selected;
	}

	public final Rectangle getBounds() {
		return bounds;
	}

	public final void setBounds(final Rectangle bounds) {
		this.bounds = bounds;
	}

	public final Point getPosition() {
		return position;
	}

	public final int getX() {
		return position.x;
	}

	public final int getY() {
		return position.y;
	}

	public final void setPosition(final int axisValueX, final int axisValueY) {
		position.x = axisValueX;
		position.y = axisValueY;
	}

	/**
	 * liegt der Screen-Bereich exakt an der angegebenen Stelle?
	 * 
	 * @return <code>true</code>, wenn der Screenbereich an angegebener Stelle
	 *         definiert ist, ansonsten <code>false</code>
	 */
	public final boolean isPositionAt(final int x, final int y) {
		return position.x == x && position.y == y;
	}

	public final boolean getHighlighted() {
		return highlighted;
	}

	public final void setHighlighted(final boolean highlighted) {
		this.highlighted = highlighted;
	}

	/**
	 * Returns the first button in values() order whose bounds intersect the rectangle, or null
	 * when none does. AWT treats empty rectangles as never intersecting, so a zero-sized query
	 * always gives null.
	 */
	public final PadButton findItemAt(final Rectangle rectangle) {
		for (final PadButton button : values()) {
			// Example: a movable button at (100, 50) in a region at (20, 10) is tested at (80,
			// 40). Fixed buttons are tested at their own bounds.
			final Rectangle buttonBounds = button.getBounds();

			// movable buttons are shifted by the position of this region
			final Rectangle bounds = button.isMovable() ? new Rectangle(
					buttonBounds.x - position.x,
					buttonBounds.y - position.y, buttonBounds.width,
					buttonBounds.height) : buttonBounds;

			if (rectangle.intersects(bounds)) {
				return button;
			}
		}
		return null;
	}

	public final Rectangle getClipBounds() {
		return clipBounds;
	}

	public final void setClipBounds(final Rectangle clipBounds) {
		this.clipBounds = clipBounds;
	}

}
