/*
 * Checked exception that wraps a cause; outside this class it can only be built from a Throwable.
 */
package app;

public final class AssetException extends Exception {
	private static final long serialVersionUID = 1L;
				
	public AssetException(Throwable t) {
		super(t);
	}
	
	private AssetException(String message, Throwable t) {
		super(message, t);
	}
	
	private AssetException(String message) {
		super(message);
	}
}
