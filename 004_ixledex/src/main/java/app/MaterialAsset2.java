package app;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.threading.Task;

/**
 * Holds a {@link MaterialGraph} and compiles it into a {@link MaterialShader} in a task.
 */
public class MaterialAsset2 implements NamedPath, Comparable
{
	@Override
	public final String toString()
	{
		return path;
	}

	/**
	 * Orders by directory path, then by file name.
	 */
	private int compareWith(MaterialAsset2 other) {
		int r = getFilePath().compareTo(other.getFilePath());
		if (r == 0)
			r = getFileName().compareTo(other.getFileName());
		return r;
	}

	@Override
	public final String getFilePath()
	{
		return AssetRepository.toDirectoryPath(new Stream(path).getLocation());
	}

	private String getFileName() {
		return new Stream(path).getName();
	}

	@Override
	public final String getName4() { return path; }

	private boolean isInLocation(String path)
	{
		return getFilePath().equals(AssetRepository.toDirectoryPath(path));
	}

	private void checkNotDisposed()
	{
		// Compile and reset paths call this; a disposed asset must not compile again.
		if (disposed) throw new IllegalStateException();
	}

	private final AssetRepository owner;
	private final String path;
	private MaterialGraph graph;
	private final MaterialShader shader;
	private final Task<MaterialShader> compileTask;
	private volatile boolean disposed;

	MaterialAsset2(AssetRepository owner, String path, MaterialGraph graph)
	{
		this.owner = owner;
		this.path = AssetRepository.normalizePath(path);
		// Compiles the graph into the single shader object owned by this asset; old asset
		// references are dropped first so recompiling reuses it.
		this.compileTask = new Task<>(task -> {
			MaterialAsset2 self = this;
			if (disposed)
				throw new IllegalStateException();

			self.shader.unreferenceAssets();
			new com.ixledex.material.graph.compiler.Compiler(self.graph).compile(self.shader);
			return self.shader;
		});
		this.graph = graph;
		// The shader is registered under the normalized path, which is also this asset's name.
		shader = owner.assetManager.materials.useShader(owner.assetManager, getName4(), r -> {});
	}

	private Task<MaterialShader> getCompileTask()
	{
		return compileTask;
	}

	public final MaterialGraph getGraph()
	{
		return graph;
	}

	final void setGraph(MaterialGraph graph)
	{
		this.graph = graph;
		// Reset before restarting, otherwise a finished task would never leave its done state and
		// the new graph would not compile.
		resetShader();
		startCompile();
	}

	final MaterialShader getShader()
	{
		// Returns the shader right away; it may still be compiling.
		startCompile();
		return shader;
	}

	private void startCompile()
	{
		Task<MaterialShader> state = compileTask;
		// Only a waiting task is queued, so repeated calls never start a second compile.
		if (state.getState() == Task.TaskState.Waiting) {
			owner.runTask(state, true, false);
		}
	}

	private MaterialShader compileShader()
	{
		checkNotDisposed();

		shader.unreferenceAssets();
		new com.ixledex.material.graph.compiler.Compiler(graph).compile(shader);

		return shader;
	}

	private void resetShader()
	{
		boolean wasDisposed = disposed;

		compileTask.reset();

		shader.unreferenceAssets();

		// Listeners are told to refresh even during disposal.
		owner.onMaterialChanged(this, null, AssetChangeListener.ChangeType.refresh);

		// Disposal releases the shader from the material library; a plain reset keeps it.
		if (wasDisposed)
			owner.assetManager.materials.release(shader);
	}

	final void dispose()
	{
		// Set before the wait: a running compile is past its check, and one started meanwhile stops
		// at it instead of compiling into the shader that is released below.
		disposed = true;
		// wait for a running compile to finish
		while (compileTask.isComputing()) {
			ParserUtils.yield();
		}

		resetShader();
	}

	final void release()
	{
		shader.unreferenceAssets();
		shader.release();
	}

	/**
	 * Waits for a running compile to finish and then marks this asset as disposed.
	 */
	private void disposeWhenIdle()
	{
		// wait for a running compile to finish
		while (compileTask.isComputing()) {
			ParserUtils.yield();
		}

		disposed = true;
	}

	private void waitForCompute()
	{
		// wait for a running compile to finish
		while (compileTask.isComputing()) {
			ParserUtils.yield();
		}
	}

	@Override
	public int compareTo(Object o) {
		return compareWith((MaterialAsset2) o);
	}
}
