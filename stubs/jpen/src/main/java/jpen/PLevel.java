/* Stand-in for JPen's jpen.PLevel: the level types a pen reports. */
package jpen;

public final class PLevel {
	public enum Type { X, Y, PRESSURE }

	private PLevel() {
	}
}
