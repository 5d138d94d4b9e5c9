package de.melrobex.STPad;

import java.util.ArrayList;
import java.util.List;

/**
 * Provide methods to register and signal
 * {@link DriverListener}s to notify them in case of
 * button or capture event.
 * <p>
 * Note that each event listener will be executed sequentially, longer running
 * task may block the calling thread.
 */
public class EventSource {

	private final List<DriverListener> listeners;
	private final CaptureEvent captureEvent;
	private DriverListener[] listenerArray = null;

	/**
	 * Constructor
	 */
	public EventSource() {
		this.listeners = new ArrayList<>();
		this.captureEvent = new CaptureEvent();
	}

	private DriverListener[] getListeners() {
		if (listenerArray == null) {
			final DriverListener[] array = new DriverListener[listeners.size()];
			listeners.toArray(array);
			listenerArray = array;
		}
		return listenerArray;
	}

	/**
	 * Registers a new listener into event source.
	 * @param listener a listener
	 */
	public final void addListener(final DriverListener listener) {
		listeners.add(listener);
		listenerArray = null;
	}

	/**
	 * Calls each once registered {@link DriverListener}.
	 */
	public void notifyReset() {
		for (final DriverListener listener : getListeners()) {
			try {
				listener.onReset();
			} catch (Exception ignored) {}
		}
	}

	/**
	 * Trigger a notifyButton event to all registered {@link DriverListener}s.
	 * 
	 * @param id identifier of the button stored in exchange structure
	 * @param status state of the button stored in exchange structure
	 */
	public void notifyButton(final int id, final int status) {
		final ButtonEvent event = new ButtonEvent(id, status);
		for (final DriverListener listener : getListeners()) {
			try {
				listener.onButton(event);
			} catch (Exception ignored) {}
		}
	}

	/**
	 * Trigger a notifyCapture event to all registered {@link DriverListener}s.
	 *
	 * @param x   x-coordinate of the position
	 * @param y   y-coordinate of the position
	 */
	public void notifyCapture(final int x, final int y) {
		final CapturePoint event = new CapturePoint(x, y);
		for (final DriverListener listener : getListeners()) {
			try {
				listener.onCapture(event);
			} catch (Exception ignored) {}
		}
	}

	/**
	 * Calls each one registered {@link DriverListener}.
	 */
	public final void notifyClose() {
		for (final DriverListener listener : getListeners()) {
			try {
				listener.onClose();
			} catch (Exception ignored) {}
		}
	}
	
}
