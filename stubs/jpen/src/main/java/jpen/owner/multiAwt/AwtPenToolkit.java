/* Stand-in for JPen's jpen.owner.multiAwt.AwtPenToolkit: pen listeners per AWT component. */
package jpen.owner.multiAwt;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import jpen.PenManager;
import jpen.event.PenListener;

public final class AwtPenToolkit {
	private static final PenManager PEN_MANAGER = new PenManager();
	private static final Map<Component, CopyOnWriteArrayList<PenListener>> LISTENERS = new HashMap<>();
	private static final Map<Component, MouseAdapter> SOURCES = new HashMap<>();

	private AwtPenToolkit() {
	}

	public static PenManager getPenManager() {
		return PEN_MANAGER;
	}

	/**
	 * In this stub, pen events come only from the component's AWT mouse and mouse-motion events,
	 * while JPen can also take input from tablet providers.
	 */
	public static synchronized void addPenListener(Component component, PenListener listener) {
		CopyOnWriteArrayList<PenListener> listeners = LISTENERS.get(component);
		if (listeners == null) {
			listeners = new CopyOnWriteArrayList<>();
			LISTENERS.put(component, listeners);
			MouseAdapter source = PEN_MANAGER.createMouseSource(component, listeners);
			SOURCES.put(component, source);
			component.addMouseListener(source);
			component.addMouseMotionListener(source);
		}
		listeners.add(listener);
	}

	public static synchronized void removePenListener(Component component, PenListener listener) {
		CopyOnWriteArrayList<PenListener> listeners = LISTENERS.get(component);
		if (listeners == null || !listeners.remove(listener) || !listeners.isEmpty()) {
			return;
		}
		LISTENERS.remove(component);
		MouseAdapter source = SOURCES.remove(component);
		component.removeMouseListener(source);
		component.removeMouseMotionListener(source);
	}
}
