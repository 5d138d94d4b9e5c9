/* Stand-in for JPen's jpen.event.PenAdapter: a PenListener that ignores every event. */
package jpen.event;

import jpen.PButtonEvent;
import jpen.PLevelEvent;

public class PenAdapter implements PenListener {
	public void penLevelEvent(PLevelEvent ev) {
	}

	public void penButtonEvent(PButtonEvent ev) {
	}
}
