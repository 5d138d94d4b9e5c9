package de.melrobex.STPad;

/**
 * Driver listener interface to provide new data, reset complete pad or is
 * indicated that pad is closed.
 * <p>
 * If this conditions occur the pad calls one of the four methods.
 * <p>
 * Note that each event listener will be executed sequentially, longer running
 * task may block the internal thread. Better pass data to event queue of
 * your own event handler.
 */
public interface DriverListener {
	/**
	 * Will be called if the pad is reset.
	 */
	void onReset();

	/**
	 * Event posted on a button event.
	 * 
	 * @param buttonEvent driver's button event
	 * 
	 * @see ButtonEvent
	 */
	void onButton(ButtonEvent buttonEvent);

	/**
	 * Event posted on capturing the pen position.
	 * 
	 * @param captureEvent data from the driver
	 * 
	 * @see CapturePoint
	 */
	void onCapture(CapturePoint captureEvent);

	/**
	 * Will be called if the pad is closed.
	 */
	void onClose();
}
