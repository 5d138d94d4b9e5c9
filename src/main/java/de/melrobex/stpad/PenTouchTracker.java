package de.melrobex.STPad;

import de.melrobex.STPad.driver.Constants;

import jpen.PButton;
import jpen.PButtonEvent;
import jpen.PKind;
import jpen.PLevel;
import jpen.PLevelEvent;
import jpen.Pen;
import jpen.event.PenAdapter;

/**
 * Simulates touch action with input pens.
 * <p>
 * After calling the constructor some properties can be set. Only one area
 * is marked as active at a time.
 * <p>
 * Touch down or Touch up or the change from “in-area touch” to “outside touch”
 * is rewritten to button events.
 */
final class PenTouchTracker extends PenAdapter {

	// observing properties

	private EventSource source = null;
	private PadButton[] areas = null;

	// internal state

	/**
	 * the only area marked as active at a time
	 */
	private PadButton activeArea = null;
	/**
	 * type of tracked pen
	 */
	private PKind.Type penType = null;
	/**
	 * was the pen down at the last event?
	 */
	private boolean wasInside;

	
	/**
	 * Property setter for pen type. Only events of this pen type are 
	 * recognized.
	 * 
	 * @param type the tracked pen type
	 */
	final void setPenType(final PKind.Type type) {
		penType = type;
	}

	/**
	 * Property setter for driver's event source.
	 * 
	 * @param source driver's event source
	 */
	final void setSource(EventSource source) {
		this.source = source;
	}

	/**
	 * Property setter for buttons of the pad. If the area buttons are 
	 * overlapping the first active area in the touched area is used as active.
	 * 
	 * @param areas the new touched areas
	 */
	synchronized final void setAreas(PadButton[] areas) {
		this.areas = areas;
	}

	/**
	 * Buttons that are clicked with a regular stylus.
	 * 
	 * @return buttons tracked by pen device
	 */
	private synchronized PadButton[] getAreas() {
		return areas;
	}
	
	@Override
	public final void penLevelEvent(PLevelEvent ev) {
		if (ev.pen.getKind().getType() == penType) {
			handlePenState(getPenX(ev.pen), getPenY(ev.pen), isPenDown(ev.pen));
		}
	}

	@Override public final void penButtonEvent(PButtonEvent ev) {
		if (ev.pen.getKind().getType() == penType) {
			handlePenState(getPenX(ev.pen), getPenY(ev.pen), isPenDown(ev.pen));
		}
	}

	/**
	 * Handles pen events and checks for button touch events.
	 * 
	 * @param x actual x-coordinate of pen
	 * @param y actual y-coordinate of pen
	 * @param down true if pen is pressed otherwise false
	 */
	private void handlePenState(final int x, final int y, final boolean down) {
		if (activeArea != null) {
			final boolean in = activeArea.getBounds().contains(x, y);
			if (down) {
				switch (activeArea.getStatus()) {
				case Constants.SIGPAD_ACTIVE_CLICKED:
				case Constants.SIGPAD_ACTIVE_REENTER:
					// pen left the area
					if (!in) {
						changeState(activeArea, Constants.SIGPAD_ACTIVE_LEFT);
					}
					break;
				case Constants.SIGPAD_ACTIVE_LEFT:
					// pen came back into the area
					if (in) {
						changeState(activeArea, Constants.SIGPAD_ACTIVE_REENTER);
					}
					break;
				default:
					break;
				}
			} else {
				switch (activeArea.getStatus()) {
				case Constants.SIGPAD_ACTIVE_INACTIVE:
					break;
				case Constants.SIGPAD_ACTIVE_CLICKED:
				case Constants.SIGPAD_ACTIVE_REENTER:
					changeState(activeArea, Constants.SIGPAD_ACTIVE_RELEASE);
					break;
				default:
					changeState(activeArea, Constants.SIGPAD_ACTIVE_INACTIVE);
					break;
				}
				activeArea = null;
			}
		} else if (down && !wasInside) {
			final PadButton[] padButtons = getAreas();
			if (padButtons != null) {
				for (final PadButton b : padButtons) {
					if (b.getBounds().contains(x, y)) {
						activeArea = b;
						changeState(b, Constants.SIGPAD_ACTIVE_CLICKED);
						break;
					}
				}
			}
		}

		wasInside = down;
	}

	/**
	 * Post new button state to event source.
	 * 
	 * @param b the button to inform the environment with an button event
	 * @param state new state of changed button
	 */
	private void changeState(final PadButton b, int state) {
		b.setStatus(state);
		source.notifyButton(b.getId(), state);
	}

	/**
	 * Checks in pen state is pressed.
	 * 
	 * @param pen the pen device to check the state
	 * @return true if pen is down otherwise false
	 */
	private static boolean isPenDown(final Pen pen) {
		if (pen.getKind().getType() != PKind.Type.STYLUS) {
			return pen.getButtonValue(PButton.Type.LEFT);
		} else {
			if (pen.getLevelValue(PLevel.Type.PRESSURE) > 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Retrieves the x screen coordinate of the pen.
	 * 
	 * @param pen the pen device to get the x coordinate
	 * @return x the pen position on the screen
	 */
	private static int getPenX(final Pen pen) {
		return Math.round(pen.getLevelValue(PLevel.Type.X));
	}

	/**
	 * Retrieves the y screen coordinate of the pen.
	 * 
	 * @param pen the pen device to get the y coordinate
	 * @return y the pen position on the screen
	 */
	private static int getPenY(final Pen pen) {
		return Math.round(pen.getLevelValue(PLevel.Type.Y));
	}

}
