/* Stand-in for JPen's jpen.PButton: the button types a pen reports. */
package jpen;

public final class PButton {
	public enum Type { LEFT, CENTER, RIGHT }

	private PButton() {
	}
}
