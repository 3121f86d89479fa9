/*
 * Keeps one Material per platform and fills each one on its own compile task, built in the
 * constructor. The task resolves the platform's MaterialMap through copyOfPlatform links, sets the
 * main surface's maps, alpha mode and graph shader, then adds a generated noMaterial surface and
 * records the platform in loadedNames. getMaterial and startTask submit waiting tasks through the
 * owner. The reload and rename methods reset tasks and unload affected platforms from the models
 * using this asset. postLoad waits for running tasks, sets stopped, unloads every platform and
 * then drops asset references.
 */
package app;

import com.ixledex.IxleDex;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.material.Map;
import com.ixledex.material.Material;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.Surface;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderGeneratorConfig;
import com.ixledex.shader.ShaderParam;
import com.ixledex.threading.Task;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Material asset that keeps and compiles one material per render platform.
 */
public class MaterialPlatformAsset extends AssetEntry
{
	private static final ShaderGenerator shaderGenerator = new ShaderGenerator(new ShaderGeneratorConfig());

	private final HashSet<String> loadedNames;
	/**
	 * One compile task per platform name, created once in the constructor and reset, never
	 * replaced, when a platform is unloaded.
	 */
	private final HashMap<String, Task<Material>> tasks;
	/**
	 * The compile task writes into these instances rather than creating new ones, so getMaterial
	 * returns the same object before and after a recompile.
	 */
	private final HashMap<String, Material> materials;

	private PlatformMaterials platform;
	private final Task<Boolean> loadTask2;

	protected MaterialPlatformAsset(
			AssetRepository repository,
			String name,
			PlatformMaterials materialPlatformParams)
	{
		super(repository, name, false);

		if (materialPlatformParams == null)
			throw new IllegalArgumentException();

		loadTask2 = new Task<>(task -> Boolean.TRUE);

		AssetManager assets = repository.assetManager;

		// Compile task
		loadedNames = new HashSet<>();
		tasks = new HashMap<>();
		for (String platform : repository.getPlatforms())
		{
			final String materialName = platform;
			// The body reads the materials map and the platform entries only when it runs, so it
			// uses materials filled in later in this constructor and entries changed by
			// renamePlatformReference.
			Task task = new Task<>(task1 -> {
				String name2 = materialName;
				checkNotStopped();

				MaterialPlatformAsset self = MaterialPlatformAsset.this;
				// Resolved through copyOfPlatform links, so a platform that copies another
				// compiles with the source platform's graph, maps and alpha mode.
				MaterialMap entry = self.resolvePlatformEntry(name2);
				String shaderName = entry.materialGraph;
				MaterialShader shader = shaderName != null ?
						self.owner.getMaterialAsset(shaderName).getShader() :
						null;
				Material mat = self.materials.get(name2);
				Surface surface = (Surface) mat.getSurface(null);
				surface.getMapList().set(entry.maps);
				surface.setAlphaMode(entry.alphaMode);
				surface.setShader(shader);

				// Derive the noMaterial surface and generate its shader
				com.ixledex.material.Surface surface2 = IxleDex.get()
						.getSurfaceType("noMaterial")
						.createSurface(surface);
				mat.addSurface("noMaterial", surface2);

				MaterialShader shader2 = MaterialPlatformAsset.shaderGenerator
						.generate(self.owner.assetManager, ShaderParam.noMaterial(surface2));
				surface2.setShader(shader2);

				shader2.release();

				self.loadedNames.add(name2);
				self.owner.onMaterialCompiled(self, name2);
				return mat;
			});
			addDependency(task);
			tasks.put(platform, task);
		}

		platform = materialPlatformParams;
		for (MaterialMap entry : materialPlatformParams.entries.values()) {
			for (Map map : entry.maps) {
				map.restoreAssetReferences(assets);
			}
		}

		unloadIfMissing();

		// One material instance per platform
		materials = new HashMap<>();
		for (String platform : repository.getPlatforms())
		{
			Material materialInstance;
			// Where isPlatform holds, the material comes from the asset manager's getOrCreate
			// under this asset's name, so an instance already registered there is reused. Other
			// platforms get an unregistered instance of their own.
			if (repository.isPlatform(platform)) {
				materialInstance = assets.materials.getOrCreate(getName4(), () -> new Material(getName4(), true));
			} else {
				materialInstance = new Material(getName4(), true);
			}
			materials.put(platform, materialInstance);
		}
	}

	public final void reloadMaterials(Array<String> materialNames)
	{
		// unload() runs first. Then each listed platform still marked loaded is reset, restarted
		// and reloaded in the models that use this asset, and listed names not marked loaded are
		// skipped.
		unload();

		for (String name : materialNames)
		{
			if (isLoaded(name)) {
				unloadMaterial(name);
				startTask(name);
				updateParams(name);
			}
		}
	}

	/**
	 * Recompiles each loaded platform whose resolved entry names the given graph. Because
	 * resolution follows copy links, a platform copying one that uses the graph is included.
	 * Example: A copies B and B uses graph G, so reloadMaterialFor("G") restarts both A and B.
	 */
	final void reloadMaterialFor(String materialName)
	{
		for (String info : owner.getPlatforms())
		{
			if (isLoaded(info))
			{
				MaterialMap entry = resolvePlatformEntry(info);
				if (materialName.equals(entry.materialGraph)) {
					// Recompile
					unloadMaterial(info);
					startTask(info);
					updateParams(info);
				}
			}
		}
	}

	/**
	 * Unloads the platform from the models using this material and reloads those that were loaded.
	 */
	private void updateParams(String platform)
	{
		for (ModelAsset2 scene : owner.getModelsUsing(this))
		{
			// Read before unload, so the flag reflects the scene's state beforehand. getModel then
			// reloads the scene only if it was loaded and isPlatform accepts this platform.
			boolean currentPlatform = owner.isPlatform(platform) && scene.isLoaded();

			scene.unload(platform);

			if (currentPlatform) {
				scene.getModel();
			}
		}
	}

	/**
	 * Points every non-copy entry that used graph material at newMaterial. Copy entries are left
	 * alone because they resolve through their source. Any change unloads the asset.
	 */
	final void renamePlatformReference(String newMaterial, String material)
	{
		boolean changed = false;

		for (MaterialMap entry : platform.entries.values()) {
			MaterialMap e = entry;
			if (e.copyOfPlatform == null) {
				if (material.equals(e.materialGraph)) {
					e.materialGraph = newMaterial;
					changed = true;
				}
			}
		}

		if (changed) {
			unload();
		}
	}

	/**
	 * Graph names used directly by non-copy entries, without duplicates. An entry with no graph
	 * adds null to the set.
	 */
	final HashSet<String> collectRootNames()
	{
		HashSet<String> platformMaterials = new HashSet<>();
		for (MaterialMap entry : platform.entries.values()) {
			MaterialMap e = entry;
			if (e.copyOfPlatform == null) platformMaterials.add(e.materialGraph);
		}
		return platformMaterials;
	}

	/**
	 * Follows copyOfPlatform until it reaches an entry with none, keeping visited names to catch
	 * cycles. Example: A copies B, B copies C and C copies nothing, so A resolves to C's entry. If
	 * B copied A instead, reaching A a second time throws.
	 */
	private MaterialMap resolvePlatformEntry(String platform)
	{
		HashSet<String> visited = new HashSet<>();
		PlatformMaterials def = this.platform;
		MaterialMap entry = def.getEntry(platform);
		visited.add(platform);

		while (entry.copyOfPlatform != null)
		{
			String override = entry.copyOfPlatform;
			if (visited.contains(override)) {
				throw new IllegalStateException("Cyclic platform reference");
			}

			entry = def.getEntry(override);
			visited.add(override);
		}

		return entry;
	}

	private boolean isReady()
	{
		return true;
	}

	@Override
	protected final Task<Boolean> createLoadTask(String assetPath)
	{
		return loadTask2;
	}

	public final Task<Material> getTask(String platformName)
	{
		return tasks.get(platformName);
	}

	/**
	 * Starts the compile if it is waiting but returns at once, so the material may not be filled
	 * yet; isLoaded tells whether it is.
	 */
	public final Material getMaterial(String platformName)
	{
		startTask(platformName);
		return materials.get(platformName);
	}

	/** Whether the material for the platform has been compiled. */
	public final boolean isLoaded(String platformName)
	{
		return loadedNames.contains(platformName);
	}

	final void startTask(String platformName)
	{
		Task<Material> state = getTask(platformName);
		// Only a task in the Waiting state is handed to the owner, so a call in any other state
		// does nothing.
		if (state.getState() == Task.TaskState.Waiting) {
			owner.runTask(state, true, false);
		}
	}

	private Material compileMaterial(String platformName)
	{
		checkNotStopped();

		MaterialMap entry = resolvePlatformEntry(platformName);
		String shaderName = entry.materialGraph;
		MaterialShader shader = shaderName != null ?
				owner.getMaterialAsset(shaderName).getShader() :
				null;
		Material mat = materials.get(platformName);
		Surface surface = (Surface) mat.getSurface(null);
		surface.getMapList().set(entry.maps);
		surface.setAlphaMode(entry.alphaMode);
		surface.setShader(shader);

		// Derive the noMaterial surface and generate its shader
		com.ixledex.material.Surface surface2 = IxleDex.get()
				.getSurfaceType("noMaterial")
				.createSurface(surface);
		mat.addSurface("noMaterial", surface2);

		MaterialShader shader2 = MaterialPlatformAsset.shaderGenerator
				.generate(owner.assetManager, ShaderParam.noMaterial(surface2));
		surface2.setShader(shader2);

		shader2.release();

		loadedNames.add(platformName);
		owner.onMaterialCompiled(this, platformName);

		return mat;
	}

	/**
	 * Follows copy links and skips maps without a texture name. Names with no matching texture are
	 * logged rather than failing, so the result can be shorter than the map list.
	 */
	public final Array<TextureAsset> getTextures(String platformName)
	{
		MaterialMap entry = resolvePlatformEntry(platformName);
		Array<TextureAsset> textures = new Array<>();

		for (Map mapInfo : entry.maps) {
			String textureName = mapInfo.getTextureName();
			if (textureName == null) continue;

			String textureDirPath = AssetRepository.toDirPath(textureName);
			TextureAsset texture = owner.getTexture(textureDirPath);
			if (texture != null)
				textures.add(texture);
			else
				Log.println("Texture not found: " + textureDirPath);
		}

		return textures;
	}

	private void unloadAll()
	{
		for (String data : owner.getPlatforms())
			unloadMaterial(data);
	}

	private void unloadMaterial(String platformName)
	{
		Material material = materials.get(platformName);
		// The material is removed from the asset manager only when stopped is set and the platform
		// equals owner.getPlatform(). Otherwise the same instance stays and is only cleared, reset
		// and reported.
		if (stopped && platformName.equals(owner.getPlatform()))
		{
			owner.assetManager.materials.remove(material);
		}

		material.unreferenceAssets();

		getTask(platformName).reset();
		loadedNames.remove(platformName);

		owner.onPlatformChanged(this, null, AssetChangeListener.ChangeType.refresh);
	}

	private void waitAndMarkDone()
	{
		// wait for all compile tasks to finish
		while (loadTask2.isComputing() || hasRunningTask())
			ParserUtils.yield();

		stopped = true;
	}

	private void waitForTasks()
	{
		// wait for all compile tasks to finish
		while (loadTask2.isComputing() || hasRunningTask())
			ParserUtils.yield();
	}

	private boolean isLoadTaskRunning()
	{
		return loadTask2.isComputing();
	}

	private boolean hasRunningTask()
	{
		for (Task<Material> task : tasks.values()) {
			if (task.isComputing()) return true;

		}
		return false;
	}

	@Override
	protected final void postLoad()
	{
		// wait for all compile tasks to finish
		while (loadTask2.isComputing() || hasRunningTask())
			ParserUtils.yield();

		// Set before unloading, so unloadMaterial also removes owner.getPlatform()'s shared
		// material from the asset manager.
		stopped = true;

		for (String materialName : owner.getPlatforms())
			unloadMaterial(materialName);

		closeStream();
		unreferenceAll();
	}

	/** Remove the asset references of all materials and their maps. */
	final void unreferenceAll()
	{
		for (Material material : materials.values()) {
			material.unreferenceAssets();
		}

		for (MaterialMap entry : platform.entries.values()) {
			for (Map map : entry.maps) {
				map.unreferenceAssets();
			}
		}
	}

	@Override
	protected final Stream openStream()
	{
		// Example: an asset named brick maps to brick.materialasset.json in the repository's JSON
		// directory.
		return new Stream(owner.getJsonDir().getPath(), assetName + ".materialasset.json");
	}

	@Override
	protected final Stream createStream() throws IOException
	{
		String name = getName4();
		PlatformMaterials source = platform;
		MaterialAsset asset = new MaterialAsset(name, source);
		return asset.save(owner);
	}

	public final PlatformMaterials getPlatform()
	{
		return platform;
	}
}
