/* Stand-in for JPen's jpen.PenManager: owns the shared pen and lists the pen providers. */
package jpen;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import jpen.event.PenListener;

public final class PenManager {
	public final Pen pen = new Pen();

	private static final PenProvider.Constructor SYSTEM = new PenProvider.Constructor() {
		public String getName() {
			return "System";
		}

		public PenProvider.ConstructionException getConstructionException() {
			return null;
		}
	};

	public Set<PenProvider.Constructor> getProviderConstructors() {
		return Collections.singleton(SYSTEM);
	}

	/**
	 * Turns the mouse events of one component into pen events for that component's listeners.
	 * Not part of JPen: the AWT owner in another package attaches it to each component.
	 */
	public MouseAdapter createMouseSource(Component component, CopyOnWriteArrayList<PenListener> listeners) {
		return new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				level(e);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				level(e);
			}

			@Override
			public void mousePressed(MouseEvent e) {
				button(e, true);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				button(e, false);
			}

			private void level(MouseEvent e) {
				pen.move(e.getX(), e.getY());
				PLevelEvent event = new PLevelEvent(pen);
				for (PenListener listener : listeners) {
					listener.penLevelEvent(event);
				}
			}

			private void button(MouseEvent e, boolean down) {
				PButton.Type type = e.getButton() == MouseEvent.BUTTON2 ? PButton.Type.CENTER
						: e.getButton() == MouseEvent.BUTTON3 ? PButton.Type.RIGHT : PButton.Type.LEFT;
				pen.move(e.getX(), e.getY());
				pen.setButton(type, down);
				PButtonEvent event = new PButtonEvent(pen);
				for (PenListener listener : listeners) {
					listener.penButtonEvent(event);
				}
				// the press point is the first sample of a stroke, the release point its pen-up
				level(e);
			}
		};
	}
}
