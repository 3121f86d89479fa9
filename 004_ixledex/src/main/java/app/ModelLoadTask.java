/*
 * Holds the reader settings of one model load plus its outcome: a loaded asset and a finished
 * flag, which start as null and false.
 */
package app;

import com.ixledex.model.reader.ModelReaderSettings;

public final class ModelLoadTask extends AssetBuildInfo {

	final ModelReaderSettings readerSettings;
	ModelAsset2 loadedAsset;
	boolean finished = false;

	ModelLoadTask(ModelReaderSettings in) {
		readerSettings = in;
	}

	public final boolean isFinished() {
		return finished;
	}

	public final ModelAsset2 getLoadedAsset() {
		return loadedAsset;
	}
}
