package app;

/**
 * Holds a single value.
 */
public final class ValueHolder implements Resource {
	/** The value inside the holder. */
	private final Object value;
	
	/**
	 * Constructor.
	 * @param value The value to keep inside the holder.
     */
	public ValueHolder(Object value) {
		this.value = value;
	}
	
	/**
	 * @return The value contained in the holder.
	 */
	private Object getValue() {
		return value;
	}
}
