package app;

/**
 * Adds nothing to AssetBuildInfo; the package-private constructor limits creation to this package.
 */
public final class DefaultAsset extends AssetBuildInfo {
	DefaultAsset() {
	}
}
