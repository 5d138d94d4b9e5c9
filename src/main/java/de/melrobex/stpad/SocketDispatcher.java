/*
 * Runs as a background thread that takes queued pen samples and turns each one into button events
 * or buffered signature points. A pen-down sample on a button sends a click once, and the release
 * is sent when the pen lifts or moves off all buttons. Other signing samples that fall inside
 * their window's region are buffered until takeData drains them. notifyClose is sent when no
 * further point is waiting. setPad must be called before buttons are set, because button matching
 * reads the pad's scroll position and clip bounds. Interrupting the thread ends the loop.
 */
package de.melrobex.STPad;

import de.melrobex.STPad.api.SigPadUtils;
import de.melrobex.STPad.driver.Constants;
import de.melrobex.STPad.driver.SigData;
import de.melrobex.STPad.driver.SignatureCoordinate;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

final class SocketDispatcher extends Thread
{
	/**
	 * One rectangle per window id, where null means that window is not set. The constructor's
	 * count fixes the length.
	 */
	private final Rectangle[] regions;
	private final BlockingQueue<SignatureCoordinate> inputQueue;
	private final List<SigData> pendingData;
	/**
	 * Null when no buttons are set, so matching can skip the check; read and written under this
	 * object's monitor.
	 */
	private PadButton[] buttons = null;
	/**
	 * The button last matched by matchButton, which is used when sending the release event.
	 */
	private PadButton activeButton = null;
	private EventSource listener = null;
	private SocketPadDevice pad = null;

	SocketDispatcher(int windowCt)
	{
		super("STPL-SocketDispatcher");
		// Bounded to 5000 samples, so enqueue blocks the producer while the dispatcher is that far
		// behind.
		inputQueue = new ArrayBlockingQueue<>(5000);
		pendingData = new ArrayList<>();
		regions = new Rectangle[windowCt];
	}

	final void setListener(EventSource newListener) { listener = newListener; }

	final synchronized void setButtons(PadButton[] buttons)
	{
		if (SigPadUtils.isArrayEmpty(buttons)) this.buttons = null;
		else this.buttons = buttons;
	}

	private synchronized PadButton[] getButtons()
	{ return buttons; }

	final void setPad(SocketPadDevice apiPad)
	{ pad = apiPad; }

	/**
	 * Returns null rather than an empty array when nothing is pending, and clears the buffer so
	 * each point is handed out only once.
	 */
	final synchronized SigData[] takeData()
	{
		if (pendingData.isEmpty()) return null;

		SigData[] sigData = new SigData[pendingData.size()];
		pendingData.toArray(sigData);
		pendingData.clear();

		return sigData;
	}
	
	private synchronized void addData(SigData data) { pendingData.add(data); }

	final Rectangle getRegion(int idx)
	{ return regions[idx]; }

	final void setRegion(int idx, Rectangle bounds)
	{ regions[idx] = bounds; }

	final boolean hasRegion()
	{
		for (Rectangle region : regions)
		{
			if (region != null) return true;
		}

		return false;
	}

	/**
	 * Fixed buttons are tested in display coordinates. Scrolling buttons are tested with the
	 * pen-scroll offset added, and only when the point lies outside the clip bounds of
	 * pad.getButtons() or there are none. Example: offset (0,100) and point (10,20) are tested as
	 * (10,120). The first match in array order wins and becomes activeButton.
	 */
	private synchronized boolean matchButton(SignatureCoordinate sigTrace)
	{
		PadButton[] padButtons;
		if ((padButtons = getButtons()) != null)
		{
			Point offset = pad.getPenScrollPosition();
			Rectangle dispBounds;
			// scrolling buttons are only checked outside of this area
			boolean displayOnly = ((dispBounds = pad.getButtons().getClipBounds()) == null) || (!dispBounds.contains(sigTrace.getXValueDisplay(), sigTrace.getYValueDisplay()));
			
			for (PadButton button : padButtons)
			{
				if (button.isFixed())
				{
					if (button.getBounds().contains(sigTrace.getXValueDisplay(), sigTrace.getYValueDisplay()))
					{
						activeButton = button;
						return true;
					}
				} else if ((displayOnly) && (button.getBounds().contains(sigTrace.getXValueDisplay() + offset.x, sigTrace.getYValueDisplay() + offset.y)))
				{
					activeButton = button;
					return true;
				}
			}
		}

		return false;
	}

	private void notifyButton(PadButton button, boolean pressed)
	{
		if (listener != null)
			listener.notifyButton(button.getId(),
					pressed ? Constants.SIGPAD_ACTIVE_CLICKED : Constants.SIGPAD_ACTIVE_RELEASE);
	}

	@Override
	public final void run()
	{
		try {
			boolean isPressed = false;

			while (!isInterrupted())
			{
				SignatureCoordinate sigTrace = inputQueue.take();

				// A pen-up never carries signature data; it only ends a pending press.
				if (sigTrace.getPenUp())
				{
					if (isPressed)
					{
						isPressed = false;
						notifyButton(activeButton, false);
					}
				} else if (matchButton(sigTrace)) {
					if (!isPressed)
					{
						isPressed = true;
						notifyButton(activeButton, true);
					}
				} else {
					if (isPressed)
					{
						isPressed = false;
						notifyButton(activeButton, false);
					}
					
					if (sigTrace.getSignData())
					{
						int windowId;
						// The window id must index an existing, set region, and the check uses
						// signature coordinates, while button matching uses display coordinates.
						if (((windowId = sigTrace.getWindowId()) < regions.length) && (regions[windowId] != null) && (regions[windowId].contains(sigTrace.getXValue(), sigTrace.getYValue())))
						{
							addData(sigTrace.toSigData());
							// Close is signalled only once no further point is queued, so a burst
							// of points causes one notification; a queued pen-up holds no point.
							SignatureCoordinate next = inputQueue.peek();
							if ((listener != null) && ((next == null) || next.getPenUp())) listener.notifyClose();
						}
					}
				}
			}
		} catch (InterruptedException ex) {}
	}

	final void enqueue(SignatureCoordinate sigTrace) throws InterruptedException
	{ inputQueue.put(sigTrace); }
	
	final boolean overlapsSignatureWindow(PadButton button)
	{
		for (Rectangle region : regions)
		{
			if ((region != null) && (button.getBounds().intersects(region))) return true;
		}

		return false;
	}
}
