/* Stand-in for JPen's jpen.PenEvent: an event of the shared pen, stamped when it is fired. */
package jpen;

public abstract class PenEvent {
	public final Pen pen;
	private final long time = System.currentTimeMillis();

	PenEvent(Pen pen) {
		this.pen = pen;
	}

	public long getTime() {
		return time;
	}
}
