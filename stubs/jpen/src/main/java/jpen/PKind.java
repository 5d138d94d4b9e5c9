/* Stand-in for JPen's jpen.PKind: the kind of input device the pen currently is. */
package jpen;

public final class PKind {
	public enum Type { CURSOR, STYLUS }

	private final Type type;

	PKind(Type type) {
		this.type = type;
	}

	public Type getType() {
		return type;
	}
}
