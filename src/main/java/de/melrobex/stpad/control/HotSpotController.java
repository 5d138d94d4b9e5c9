/*
 * Turns mouse input on an SWT composite into hot-spot status changes and into pen-scroll dragging
 * of the pad display. Hot spots live in two insertion-ordered maps, normal and persistent, and the
 * bounds of persistent spots are shifted by the stored pointer position. setListening registers
 * one inner listener on the composite, and the listener and controller share activeHotSpot,
 * stepping it through CLICKED, LEFT, REENTER, RELEASED and INACTIVE via applyHotSpotStatus, which
 * reports each change to the pad API. The cursor is an arrow, an open hand, or a grabbing hand
 * while a drag runs.
 */
package de.melrobex.stpad.control;

import de.melrobex.stpad.api.SigPadApi;
import de.melrobex.stpad.api.SignatureGraphicsSWT;
import de.melrobex.stpad.api.exceptions.SigPadException;
import de.melrobex.stpad.enums.HotSpotStatus;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

final class HotSpotController
{
	final class PenScrollListener
	extends
		MouseAdapter
	implements
		KeyListener,
		MouseMoveListener,
		MouseWheelListener
	{
		/**
		 * -1 in both drag fields means no drag is running; mouseDown sets them together and
		 * mouseUp clears them together.
		 */
		private int dragStartY = -1;
		private int scrollStartPosition = -1;

		private boolean isDragging()
		{
			return this.dragStartY != -1;
		}

		/**
		 * Only the left button counts. A press over the active hot spot marks it CLICKED and
		 * starts no drag. Otherwise a drag starts only when pen scroll is enabled and the press is
		 * outside the overlay area, recording the press y and the pad's current scroll y.
		 */
		@Override
		public final void mouseDown(MouseEvent event)
		{
			try
			{
				if (event.button != 1)
				{
					return;
				}

				if (HotSpotController.this.activeHotSpot != null)
				{
					HotSpotController.this.applyHotSpotStatus(
						HotSpotController.this.activeHotSpot,
						HotSpotStatus.CLICKED);
					return;
				}

				if (!HotSpotController.this.padApi.isPenScrollEnabled()
					|| HotSpotController.this.isInOverlayArea(
						event.x,
						event.y))
				{
					this.dragStartY = -1;
					this.scrollStartPosition = -1;
					return;
				}

				this.dragStartY = event.y;
				this.scrollStartPosition = HotSpotController.this.padApi
					.getScrollPosition()
					.y;
				if (!HotSpotController.this.composite.isDisposed())
				{
					HotSpotController.this.composite.setCursor(
						HotSpotController.this.grabbingCursor);
				}
			}
			catch (Exception e)
			{
				Logger.getLogger(HotSpotController.class.getName()).log(
					Level.WARNING,
					e.getMessage(),
					e);
			}
		}

		/**
		 * From CLICKED or REENTER the spot becomes RELEASED and stays active. From LEFT or
		 * RELEASED it goes INACTIVE and selectAt picks the spot now under the pointer. Any other
		 * status is ignored. With no active spot, a running drag ends and the cursor is chosen
		 * again for the release point.
		 */
		@Override
		public final void mouseUp(MouseEvent event)
		{
			try
			{
				if (event.button != 1)
				{
					return;
				}

				if (HotSpotController.this.activeHotSpot != null)
				{
					switch (HotSpotController.this.activeHotSpot.getStatus())
					{
						default :
							return;

						case CLICKED :
						case REENTER :
							HotSpotController.this.applyHotSpotStatus(
								HotSpotController.this.activeHotSpot,
								HotSpotStatus.RELEASED);
							break;

						case LEFT :
						case RELEASED :
							HotSpotController.this.applyHotSpotStatus(
								HotSpotController.this.activeHotSpot,
								HotSpotStatus.INACTIVE);
							this.selectAt(event.x, event.y);
							return;
					}
				}
				else if (this.isDragging())
				{
					this.dragStartY = -1;
					this.scrollStartPosition = -1;
					HotSpotController.this.updateCursorAt(event.x, event.y);
				}
			}
			catch (Exception e)
			{
				Logger.getLogger(HotSpotController.class.getName()).log(
					Level.WARNING,
					e.getMessage(),
					e);
			}
		}

		@Override
		public final void mouseMove(MouseEvent event)
		{
			try
			{
				// A held left button means either hot-spot tracking or dragging; an exception here
				// is logged and the stateMask check below then returns.
				if ((event.stateMask & SWT.BUTTON1)
					== SWT.BUTTON1)
				{
					try
					{
						int eventX = event.x;
						int eventY = event.y;

						if (HotSpotController.this.activeHotSpot != null)
						{
							switch (
								HotSpotController.this.activeHotSpot.getStatus())
							{
								default :
									return;

								case CLICKED :
								case REENTER :
									if (!this.isInsideActiveHotSpot(eventX, eventY))
									{
										HotSpotController.this.applyHotSpotStatus(
											HotSpotController.this.activeHotSpot,
											HotSpotStatus.LEFT);
									}
									return;

								case LEFT :
									if (this.isInsideActiveHotSpot(eventX, eventY))
									{
										HotSpotController.this.applyHotSpotStatus(
											HotSpotController.this.activeHotSpot,
											HotSpotStatus.REENTER);
									}
									return;
							}
						}
						else if (this.isDragging())
						{
							// The scroll target is computed from the drag start rather than the
							// last move, so steps never accumulate. Example: start y 200 with
							// scroll 100, pointer at y 150 gives yDelta 50, converted by
							// toPadDisplay and added to 100, so moving up raises the scroll
							// position.
							int yDelta = this.dragStartY - eventY;
							if (yDelta != 0)
							{
								this.scrollTo(
									this.scrollStartPosition
										+ HotSpotController.this.graphics
											.toPadDisplay(
												0,
												yDelta)
											.y);
							}
						}
						return;
					}
					catch (Exception e)
					{
						Logger.getLogger(HotSpotController.class.getName()).log(
							Level.WARNING,
							e.getMessage(),
							e);
					}
				}

				// Hover tracking runs only with no buttons or modifiers held; while the pointer
				// stays inside the active spot it keeps it, otherwise the spot under the pointer
				// is looked up again.
				if (event.stateMask != 0)
				{
					return;
				}

				int eventX = event.x;
				int eventY = event.y;

				if (HotSpotController.this.activeHotSpot != null
					&& this.isInsideActiveHotSpot(eventX, eventY))
				{
					return;
				}
				this.selectAt(eventX, eventY);
			}
			catch (Exception e)
			{
				Logger.getLogger(HotSpotController.class.getName()).log(
					Level.WARNING,
					e.getMessage(),
					e);
			}
		}

		/**
		 * Clamps y to the range from 0 to scroll area maxY minus display height, keeping x.
		 * Example: maxY 1000, height 300, request 800 gives 700; request -20 gives 0; if maxY is
		 * below the height the result is 0.
		 */
		private void scrollTo(int newYPosition) throws SigPadException
		{
			int displayHeight = HotSpotController.this.padApi
				.getPad()
				.getDisplayHeight();
			int xPosition =
				HotSpotController.this.padApi.getScrollPosition().x;
			int yPosition = Math.max(
				0,
				Math.min(
					(int) HotSpotController.this.padApi
						.getScrollArea()
						.getMaxY()
						- displayHeight,
					newYPosition));
			HotSpotController.this.padApi.setScrollPosition(
				xPosition,
				yPosition);
		}

		/**
		 * Replaces the active spot without changing the status of the previous one; a found spot
		 * gets the hand cursor.
		 */
		private void selectAt(int x, int y)
		{
			HotSpotController.this.activeHotSpot = this.findHotSpotAt(x, y);
			if (HotSpotController.this.activeHotSpot == null)
			{
				HotSpotController.this.updateCursorAt(x, y);
				return;
			}

			this.showPointerCursor();
		}

		/**
		 * A persistent spot counts as left whenever the pointer is in the overlay area, even if
		 * its shifted bounds contain the point.
		 */
		private boolean isInsideActiveHotSpot(int x, int y)
		{
			return
				(!HotSpotController.this.activeHotSpot.isPersistent()
					|| !HotSpotController.this.isInOverlayArea(x, y))
					&& this.getHotSpotBounds(HotSpotController.this.activeHotSpot).contains(x, y);
		}

		private void showPointerCursor()
		{
			if (!HotSpotController.this.composite.isDisposed())
			{
				Cursor c = HotSpotController.this.composite.getDisplay()
					.getSystemCursor(
						SWT.CURSOR_HAND);
				HotSpotController.this.composite.setCursor(c);
			}
		}

		@Override
		public final void mouseScrolled(MouseEvent event)
		{
			try
			{
				if (event.count == 0 ||
					!HotSpotController.this.padApi.isPenScrollEnabled()
					|| HotSpotController.this.isInOverlayArea(event.x, event.y))
				{
					return;
				}

				// Every three wheel counts scroll 50 units against the wheel direction; integer
				// division truncates, so a count of 7 gives -2 (-100), and a count of -1 gives 0,
				// replaced by 1 (+50).
				int amount = -event.count / 3;
				if (amount == 0)
				{
					amount = event.count > 0 ? -1 : 1;
				}

				this.scrollTo(
					HotSpotController.this.padApi.getScrollPosition().y
						+ amount * 50);
			}
			catch (Exception e)
			{
				Logger.getLogger(HotSpotController.class.getName()).log(
					Level.SEVERE,
					e.getMessage(),
					e);
			}
		}

		@Override
		public final void keyPressed(KeyEvent event)
		{
			//nothing to do
		}

		@Override
		public final void keyReleased(KeyEvent event)
		{
			//nothing to do
		}

		/**
		 * Normal spots are tested first, in insertion order, against their overlay bounds; the
		 * overlay area then blocks persistent spots, which are tested with pointer-shifted bounds.
		 * The first selectable match wins.
		 */
		private HotSpot findHotSpotAt(int x, int y)
		{
			HotSpot hotSpot;
			if (HotSpotController.this.normalHotSpots != null)
			{
				Iterator<HotSpot> iterator =
					HotSpotController.this.normalHotSpots.values().iterator();
				while (iterator.hasNext())
				{
					hotSpot = iterator.next();
					if (hotSpot.isSelectable() && hotSpot.getOverlayBounds().contains(x, y))
					{
						return hotSpot;
					}
				}
			}

			if (HotSpotController.this.isInOverlayArea(x, y))
			{
				return null;
			}

			if (HotSpotController.this.persistentHotSpots != null)
			{
				Iterator<HotSpot> iterator =
					HotSpotController.this.persistentHotSpots.values().iterator();
				while (iterator.hasNext())
				{
					hotSpot = iterator.next();
					if (hotSpot.isSelectable() &&
						this.getHotSpotBounds(hotSpot).contains(x, y))
					{
						return hotSpot;
					}
				}
			}

			return null;
		}

		/**
		 * Persistent bounds are copied before translating, so the spot's own rectangle is not
		 * moved. Example: bounds at (10,10) with pointer (4,6) become (6,4).
		 */
		private java.awt.Rectangle getHotSpotBounds(HotSpot hotSpot)
		{
			java.awt.Rectangle bounds = hotSpot.getOverlayBounds();
			if (hotSpot.isPersistent())
			{
				bounds = new java.awt.Rectangle(bounds);
				bounds.translate(
					-HotSpotController.this.getPointerPosition().x,
					-HotSpotController.this.getPointerPosition().y);
			}
			return bounds;
		}
	}

	private final SigPadApi padApi;
	private final Composite composite;
	private final SignatureGraphicsSWT graphics;
	private final Cursor openHandCursor;
	private final Cursor grabbingCursor;
	/**
	 * Held in overlay coordinates; null means no overlay area, so nothing is excluded.
	 */
	private Rectangle overlayArea = null;
	/**
	 * Both maps stay null until the first addHotSpot of their kind, and clearHotSpots sets them
	 * back to null.
	 */
	private Map<Integer, HotSpot> normalHotSpots = null;
	private Map<Integer, HotSpot> persistentHotSpots = null;
	/**
	 * The spot currently under the pointer or being pressed, shared with the listener; null when
	 * none.
	 */
	private HotSpot activeHotSpot = null;
	/**
	 * Overlay coordinates, starting at (0,0); used to shift persistent spot bounds.
	 */
	private Point pointerPosition = null;
	/**
	 * Non-null exactly while the listener is registered on the composite.
	 */
	private PenScrollListener listener = null;

	/**
	 * Both cursors are loaded from resources with the hotspot from SignatureJPanel.CURSOR_HOTSPOT;
	 * on an IOException both fall back to the display's arrow cursor.
	 */
	HotSpotController(
		SigPadApi padApi,
		Composite composite,
		SignatureGraphicsSWT graphics)
	{
		this.padApi = padApi;
		this.composite = composite;
		this.graphics = graphics;
		this.pointerPosition = new Point(0, 0);

		Cursor openHand;
		Cursor grabbingHand;
		Display display = composite.getDisplay();
		try
		{
			Point point =
				new Point(
					SignatureJPanel.CURSOR_HOTSPOT.x,
					SignatureJPanel.CURSOR_HOTSPOT.y);
			openHand =
				SWTUtil.getCursor(
					this.getClass().getResource("OpenHand.png"),
					point,
					display);
			grabbingHand =
				SWTUtil.getCursor(
					this.getClass().getResource("GrabbingHand.png"),
					point,
					display);
		}
		catch (IOException exception)
		{
			Logger.getLogger(this.getClass().getName()).log(
				Level.WARNING,
				"error loading cursors",
				exception);
			//in case of a failed cursor load use the default cursor
			grabbingHand = openHand = display.getSystemCursor(SWT.CURSOR_ARROW);
		}

		this.openHandCursor = openHand;
		this.grabbingCursor = grabbingHand;

		// the system cursor of a failed load belongs to the display and is not disposed here
		composite.addDisposeListener((DisposeEvent e) ->
		{
			if (this.openHandCursor != display.getSystemCursor(SWT.CURSOR_ARROW))
				this.openHandCursor.dispose();
			if (this.grabbingCursor != display.getSystemCursor(SWT.CURSOR_ARROW))
				this.grabbingCursor.dispose();
		});
	}

	/**
	 * Turning on twice registers nothing new. Turning off removes all four registrations, then
	 * updateCursor sees isListening false and sets the arrow, and every hot spot is set INACTIVE
	 * through setHotSpotStatus, which clears highlights but does not report to the pad.
	 */
	final void setListening(boolean isListening)
	{
		if (isListening)
		{
			//Aktivieren, indem der Listener registriert wird
			if (this.listener == null)
			{
				this.listener = new PenScrollListener();
				this.composite.addMouseListener(this.listener);
				this.composite.addMouseMoveListener(this.listener);
				this.composite.addMouseWheelListener(this.listener);
				this.composite.addKeyListener(this.listener);
			}
		}
		else if (this.listener != null)
		{
			//Deaktivieren
			this.composite.removeMouseListener(this.listener);
			this.composite.removeMouseMoveListener(this.listener);
			this.composite.removeMouseWheelListener(this.listener);
			this.composite.removeKeyListener(this.listener);
			this.listener = null;
			this.updateCursor();

			if (this.persistentHotSpots != null)
			{
				for (Integer hotSpotId : this.persistentHotSpots.keySet())
				{
					this.setHotSpotStatus(hotSpotId, HotSpotStatus.INACTIVE);
				}
			}

			if (this.normalHotSpots != null)
			{
				for (Integer hotSpotId : this.normalHotSpots.keySet())
				{
					this.setHotSpotStatus(hotSpotId, HotSpotStatus.INACTIVE);
				}
			}
		}
	}

	final boolean isListening()
	{
		return this.listener != null;
	}

	final void setOverlayArea(Rectangle overlayArea)
	{
		if (overlayArea == null)
		{
			this.overlayArea = null;
		}
		else
		{
			// Converted with graphics.toOverlay so containment tests compare against mouse
			// coordinates.
			this.overlayArea = this.graphics.toOverlay(
				overlayArea.x,
				overlayArea.y,
				overlayArea.width,
				overlayArea.height);
		}

		// The pointer may now be inside or outside the area, so the cursor is chosen again.
		this.updateCursor();
	}

	private boolean isInOverlayArea(int x, int y)
	{
		return this.overlayArea != null
			&& this.overlayArea.contains(x, y);
	}

	final Point getPointerPosition()
	{
		return this.pointerPosition;
	}

	final void setPointerPosition(int x, int y)
	{
		this.pointerPosition = this.graphics.toOverlay(x, y);
	}

	/**
	 * A spot with an id already in the same map replaces the old entry and keeps its earlier
	 * position, which is also its hit-test priority; an entry with that id in the other map
	 * remains.
	 */
	final void addHotSpot(HotSpot hotSpot)
	{
		if (hotSpot.isPersistent())
		{
			if (this.persistentHotSpots == null)
			{
				this.persistentHotSpots = new LinkedHashMap<Integer, HotSpot>();
			}
			this.persistentHotSpots.put(hotSpot.getId(), hotSpot);
		}
		else
		{
			if (this.normalHotSpots == null)
			{
				this.normalHotSpots = new LinkedHashMap<Integer, HotSpot>();
			}
			this.normalHotSpots.put(hotSpot.getId(), hotSpot);
		}
	}

	/**
	 * When both maps hold the id, the normal spot is returned.
	 */
	private HotSpot findHotSpot(int hotSpotId)
	{
		HotSpot hotSpot = null;

		if (this.normalHotSpots != null)
		{
			hotSpot = this.normalHotSpots.get(hotSpotId);
		}
		if (hotSpot == null && this.persistentHotSpots != null)
		{
			hotSpot = this.persistentHotSpots.get(hotSpotId);
		}

		return hotSpot;
	}

	final void clearHotSpots()
	{
		this.normalHotSpots = null;
		this.persistentHotSpots = null;
		this.activeHotSpot = null;
		this.updateCursor();
	}

	/**
	 * The pad-area image is inverted only when the highlight flag changes, since inverting twice
	 * would undo it. For a normal spot, with no overlay area set on the graphics, the area is
	 * shifted by the scroll position. The status is stored locally only, not reported to the pad.
	 */
	final void setHotSpotStatus(int hotSpotId, HotSpotStatus hotSpotStatus)
	{
		HotSpot hotSpot = this.findHotSpot(hotSpotId);
		if (hotSpot == null)
		{
			return;
		}

		if (hotSpotStatus.isHighlighted() != hotSpot.isHighlighted())
		{
			int x = hotSpot.getPadArea().x;
			int y = hotSpot.getPadArea().y;
			int width = hotSpot.getPadArea().width;
			int height = hotSpot.getPadArea().height;

			if (!hotSpot.isPersistent())
			{
				if (this.graphics.getOverlayArea() == null)
				{
					x += this.graphics.getScrollPosition().x;
					y += this.graphics.getScrollPosition().y;
				}
			}

			this.graphics.invertImage(x, y, width, height);
			hotSpot.setHighlighted(hotSpotStatus.isHighlighted());
		}

		hotSpot.setStatus(hotSpotStatus);
	}

	/**
	 * If the active spot loses hover, it goes INACTIVE, reported to the pad, and the controller
	 * drops it; an unchanged flag does nothing.
	 */
	final void setHotSpotHovered(int hotSpotId, boolean isHovered)
	{
		HotSpot hotSpot = this.findHotSpot(hotSpotId);
		if (hotSpot == null || hotSpot.isHovered() == isHovered)
		{
			return;
		}

		if (hotSpot.equals(this.activeHotSpot) && !isHovered)
		{
			this.applyHotSpotStatus(this.activeHotSpot, HotSpotStatus.INACTIVE);
			this.activeHotSpot = null;
		}

		hotSpot.setHovered(isHovered);
	}

	final void setHotSpotPressed(int hotSpotId, boolean isPressed)
	{
		HotSpot hotSpot = this.findHotSpot(hotSpotId);
		if (hotSpot == null || hotSpot.isPressed() == isPressed)
		{
			return;
		}

		if (hotSpot.equals(this.activeHotSpot) && !isPressed)
		{
			this.applyHotSpotStatus(this.activeHotSpot, HotSpotStatus.INACTIVE);
			this.activeHotSpot = null;
		}
		hotSpot.setPressed(isPressed);
	}

	/**
	 * Status is set and reported only when it differs; if the pad call fails the local status
	 * stays changed and the error is logged.
	 */
	private void applyHotSpotStatus(
		HotSpot hotSpot,
		HotSpotStatus hotSpotStatus)
	{
		try
		{
			if (hotSpot.getStatus() != hotSpotStatus)
			{
				hotSpot.setStatus(hotSpotStatus);
				this.padApi.setHotSpotStatus(hotSpot.getId(), hotSpotStatus);
			}
		}
		catch (SigPadException e)
		{
			Logger.getLogger(this.getClass().getName()).log(
				Level.SEVERE,
				e.getMessage(),
				e);
		}
	}

	/**
	 * Used where no mouse event is at hand: reads the display's pointer location and converts it
	 * to composite coordinates.
	 */
	private void updateCursor()
	{
		if (this.composite.isDisposed())
		{
			return;
		}
		// Bestimme die Position des Maus-Cursors
		Display display = this.composite.getDisplay();
		Point pointerPosition = display.getCursorLocation();
		pointerPosition = this.composite.toControl(pointerPosition);
		this.updateCursorAt(pointerPosition.x, pointerPosition.y);
	}

	/**
	 * Only chooses between the arrow and the open hand; the grabbing cursor is set by mouseDown
	 * when a drag starts.
	 */
	private void updateCursorAt(int x, int y)
	{
		try
		{
			if (this.composite.isDisposed())
			{
				return;
			}

			//PenScroll ist deaktiviert, verwende Standard-Mauszeiger
			//oder Standard-Mauszeiger, solange der Mauszeiger innerhalb
			//des Overlay-Bereichs des Signatur-Panels ist
			if (!this.isListening() || !this.padApi.isPenScrollEnabled()
				|| this.isInOverlayArea(x, y))
			{
				Display display = this.composite.getDisplay();
				Cursor c = display.getSystemCursor(SWT.CURSOR_ARROW);
				this.composite.setCursor(c);
				return;
			}

			//PenScroll ist aktiviert, setze Cursor auf "Open Hand"
			this.composite.setCursor(this.openHandCursor);
		}
		catch (Exception exception)
		{
			Logger.getLogger(this.getClass().getName()).log(
				Level.WARNING,
				exception.getMessage(),
				exception);
		}
	}
}
