/*
 * Loads a model from reader settings into a new asset manager and hands the result to the viewer
 * through setModel. The manager gets a new texture library, the viewer's default texture
 * parameter, a stream event logger and the renderer's shader generator. createSettings builds file
 * settings with animation on, smooth-angle lighting and heightmap dimensions of 1.
 */
package app;

import ixledex.viewer.ModelViewer;
import ixledex.viewer.ViewerSettings;
import com.ixledex.io.Stream;
import com.ixledex.math.MathFunc;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.TextureLibrary;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.shader.ShaderGenerator;

import java.io.File;

/** Loads a model file and passes it to the viewer. */
public final class ModelLoadCommand implements Action
{
	private final ModelReaderSettings settings;

	public static ModelReaderSettings createSettings(File file) {
		ModelReaderSettings settings = new ModelReaderSettings();
		// The absolute path pins the location against the working directory at the time of this
		// call.
		settings.stream = new Stream(file.getAbsolutePath());
		settings.animated = true;
		settings.lighting = LightingMode.SmoothAngle;
		// Stored in radians, so 45 degrees becomes about 0.785.
		settings.lightingSmoothAngle = MathFunc.toRadians(45f);
		settings.heightmapGridDepth = 1f;
		settings.heightmapGridWidth = 1f;
		settings.heightmapHeight = 1f;
		return settings;
	}

	/**
	 * Uses this.settings exactly as given; callers that want the file defaults build them with
	 * createSettings.
	 */
	public final void loadModel(ModelViewer app) {
		ModelReaderSettings settings = this.settings;
		ViewerSettings viewerSettings = app.getOptions();
		ShaderGenerator shaderGenerator = app.getApplication().getRenderer().getShaderGenerator();
		// A new manager is created on every call, so separate loads never share it.
		AssetManager assets = AssetManager.create(true);
		assets.textures.setTextureLibrary(new TextureLibrary());
		assets.textures.setDefaultTextureParam(viewerSettings.getTextureParam());
		assets.getTextureFinder().setStreamCallback(new StreamEventLogger(app.getApplication().getLogger()));
		assets.setShaderGenerator(shaderGenerator);

		new LoadModelTask(settings, assets, model -> app.setModel(model)).run(app);
	}

	private static AssetManager createAssetManager(ModelViewer app) {
		ViewerSettings viewerSettings = app.getOptions();
		ShaderGenerator shaderGenerator = app.getApplication().getRenderer().getShaderGenerator();
		AssetManager assets = AssetManager.create(true);
		assets.textures.setTextureLibrary(new TextureLibrary());
		assets.textures.setDefaultTextureParam(viewerSettings.getTextureParam());
		assets.getTextureFinder().setStreamCallback(new StreamEventLogger(app.getApplication().getLogger()));
		assets.setShaderGenerator(shaderGenerator);
		return assets;
	}

	public ModelLoadCommand(ModelReaderSettings settings) {
		this.settings = settings;
	}

	@Override
	public final void run(ContextAware app) {
		loadModel((ModelViewer) app);
	}
}
