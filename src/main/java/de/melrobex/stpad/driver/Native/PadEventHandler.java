package de.melrobex.STPad.driver.Native;

import de.melrobex.STPad.EventSource;
import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.driver.Constants;
import de.melrobex.STPad.driver.PadInfo;

import java.awt.Color;
import java.awt.Point;

/**
 * Processes device events.
 */
class PadEventHandler {

    private STPadNativeDriver controller;

    private EventSource listener;

    private PadInfo device;

    /**
     * Set the notify listener
     */
    final void setListener(EventSource listener) {
        this.listener = listener;
    }

    /**
     * Set the notify sigPad controller
     */
    final void setController(STPadNativeDriver controller) {
        this.controller = controller;
    }

    /**
     * Set the PadInfo that holds the connected device.
     */
    final void setDevice(PadInfo device) {
        this.device = device;
    }

    /**
     * Process each device (native) event for the device held in <code>device</code>.
     * @param eventId the event type
     */
    final void handleEvent(final int eventId) {
        // Ids 1 close, 2 buttons, 3 reset and 4 position are handled; any other id does nothing.
        // setListener and setController must be called first, because both are dereferenced
        // without a null check.
        switch (eventId) {
            case Constants.SIGPAD_EVENT_SIGN: {
                listener.notifyClose();
                break;
            }
            case Constants.SIGPAD_EVENT_DISCONNECT: {
                listener.notifyReset();
                break;
            }
            case Constants.SIGPAD_EVENT_SCROLL: {
                // If the position cannot be read, no capture notification is sent for this event.
                try {
                    Point point = controller.getPenScrollPosition(this.device);
                    listener.notifyCapture(point.x, point.y);
                } catch (SigPadApiException ex) {
                    // ignored
                }
                break;
            }
            case Constants.SIGPAD_EVENT_BUTTON: {
                try {
                    int[] buttonStates = controller.getButtonState(this.device);
                    int idx = 0;
                    // One notification per array entry, numbered by array index from 0.
                    for (final int button : buttonStates) {
                        listener.notifyButton(idx++, button);
                    }
                } catch (SigPadApiException ex) {
                    // ignored
                }
                break;
            }
            default: {
                break;
            }
        }
    }

	/**
	 * Converts an AWT color into a padColor: opaque alpha in the highest byte,
	 * then blue, green and red in the lowest byte.
	 *
	 * @param color
	 *        color to be converted
	 * @return int color with 8 bits for each component
	 */
	static int toPadColor(Color color) {
		// Example: Color(255, 0, 0) gives 0xFF0000FF and Color(0, 0, 255) gives 0xFFFF0000. The
		// alpha of the input color is ignored.
		return ((255 << 24) | (color.getBlue() << 16) | (color.getGreen() << 8) | color.getRed());
	}
}
