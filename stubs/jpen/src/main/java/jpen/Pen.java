/* Stand-in for JPen's jpen.Pen: the current state of the one pen, here the system mouse. */
package jpen;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public final class Pen {
	/**
	 * In this stub the kind is always CURSOR, while in JPen it follows the input device currently
	 * in use, such as a stylus.
	 */
	private final PKind kind = new PKind(PKind.Type.CURSOR);
	private final Map<PLevel.Type, Float> levels = new EnumMap<>(PLevel.Type.class);
	private final Set<PButton.Type> pressed = EnumSet.noneOf(PButton.Type.class);
	private volatile int frequency = 60;

	public PKind getKind() {
		return kind;
	}

	public synchronized float getLevelValue(PLevel.Type type) {
		return levels.getOrDefault(type, 0f);
	}

	public synchronized boolean getButtonValue(PButton.Type type) {
		return pressed.contains(type);
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequencyLater(int frequency) {
		if (frequency <= 0) {
			throw new IllegalArgumentException("frequency must be positive");
		}
		this.frequency = frequency;
	}

	synchronized void move(float x, float y) {
		levels.put(PLevel.Type.X, x);
		levels.put(PLevel.Type.Y, y);
	}

	synchronized void setButton(PButton.Type type, boolean down) {
		if (down) {
			pressed.add(type);
		} else {
			pressed.remove(type);
		}
	}
}
