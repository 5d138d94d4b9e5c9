package de.melrobex.STPad.enums;

/** Specifies the scroll direction a sigPad UI element. */
public enum ScrollDirection {
	DOWN, UP;

	/**
	 * UP negates the rate, so rate 5 gives -5. The final return 0 is unreachable with these two
	 * constants.
	 */
	public final int getScrollSpeed(int rate) {
		switch (this) {
		case DOWN:
			return rate;
		case UP:
			return -rate;
		}
		return 0;
	}
}
