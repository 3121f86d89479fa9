package app;

/**
 * The keys of keyed attributes (KeyedAttribute).
 */
public final class Keys {
	/** A key type. */
	public interface Key {
	}

	/**
	 * Holds only the nested Key type; the private constructor keeps it from being instantiated.
	 */
	private Keys() {
	}
}
