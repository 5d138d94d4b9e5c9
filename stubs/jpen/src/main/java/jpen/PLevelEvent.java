/* Stand-in for JPen's jpen.PLevelEvent: the pen's levels (position, pressure) changed. */
package jpen;

public final class PLevelEvent extends PenEvent {
	PLevelEvent(Pen pen) {
		super(pen);
	}
}
