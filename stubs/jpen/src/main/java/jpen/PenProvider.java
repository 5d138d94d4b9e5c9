/* Stand-in for JPen's jpen.PenProvider: the source of pen input; here only the system mouse. */
package jpen;

public interface PenProvider {
	interface Constructor {
		String getName();

		ConstructionException getConstructionException();
	}

	class ConstructionException extends Exception {
		private static final long serialVersionUID = 1L;
	}
}
