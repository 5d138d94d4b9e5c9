/* Stand-in for JPen's jpen.PButtonEvent: a pen button was pressed or released. */
package jpen;

public final class PButtonEvent extends PenEvent {
	PButtonEvent(Pen pen) {
		super(pen);
	}
}
