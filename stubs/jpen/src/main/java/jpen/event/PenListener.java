/* Stand-in for JPen's jpen.event.PenListener: receives the events of the pen. */
package jpen.event;

import jpen.PButtonEvent;
import jpen.PLevelEvent;

public interface PenListener {
	void penLevelEvent(PLevelEvent ev);

	void penButtonEvent(PButtonEvent ev);
}
