package de.melrobex.STPad.driver.Native;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;

/**
 * Class for wait on events from the melrobex sigPad device and dispatch the event to the its handler.
 */
final class EventDispatcher extends Thread {

	/** The event handles to wait on. */
	private WinNT.HANDLE[] handles;

	/** The controller, handle the event response. */
	private PadEventHandler handler;

	/**
	 * Creates a new EventDispatcher instance for listen on the given event handles and
	 * given controller for event handle.
	 *
	 * @param handles the handles holding the sigPad notification events.
	 * @param handler handle for the event response.
   */
	EventDispatcher(final WinNT.HANDLE[] handles, final PadEventHandler handler) {
      super("STPL-EventDispatcher");
		this.handles = handles;
		this.handler = handler;
	}

	/**
	 * Wait for a sigPad event on one from the handles and call the event handler.
	 * Events 0 (close) and 3 (disconnect) end the loop.
	 */
	public final void run() {
		// The start value is above 1, so the loop runs at least once.
		int eventId = Integer.MAX_VALUE;
		try {
			int nCount = handles.length;
			while (!isInterrupted() && eventId > 0 && eventId != 3) {
				// A 100 ms timeout returns WAIT_TIMEOUT (258), which keeps the loop running, so an
				// interrupt is noticed within about 100 ms. WAIT_FAILED is -1 as an int and also
				// ends the loop.
				eventId = Kernel32.INSTANCE.WaitForMultipleObjects(nCount, handles, false, 100);
				// on event 4, first dispatch a pending event 2
				if (eventId == 4) {
					WinNT.HANDLE pxHandle = handles[2];
					// A zero-timeout poll, where 0 means handle 2 is signaled. Dispatching it
					// first delivers the button state before the position. dispatchEvent resets
					// that handle, so it is not delivered twice.
					if (Kernel32.INSTANCE.WaitForSingleObject(pxHandle, 0) == 0) {
						dispatchEvent(2);
					}
				}
				dispatchEvent(eventId);
			}
		} finally {
			// The dispatcher closes every handle when the loop ends, including on an exception.
			closeHandles();
		}
	}

	private void closeHandles() {
		for (WinNT.HANDLE handle : handles) {
			Kernel32.INSTANCE.CloseHandle(handle);
		}
	}

	private void dispatchEvent(int eventId) {
		// Timeout, failure and abandoned-wait results fall outside this range and are dropped.
		if (eventId < 0 || eventId >= handles.length) {
			return;
		}

		try {
			handler.handleEvent(eventId);
		} catch (Exception e) {
			// errors while processing an event are ignored
		} finally {
			// Reset in finally, so the event is reset even when the handler throws.
			Kernel32.INSTANCE.ResetEvent(handles[eventId]);
		}
	}
}
