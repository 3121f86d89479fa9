package app;

/**
 * Adds nothing to AssetBuildInfo; the package-private constructor limits creation to this package.
 */
public final class DefaultAsset extends AssetBuildInfo {
	DefaultAsset() {
	}

	/**
	 * The build is queued when it is made; this gives its task (the name the level export uses).
	 */
	public final com.ixledex.threading.Task<?> start() {
		return getTask();
	}
}
