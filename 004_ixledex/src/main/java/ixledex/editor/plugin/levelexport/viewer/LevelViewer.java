/*
 * Parses command-line options, creates an application that uses this class as its scene, and loads
 * models through a class loader rooted at the asset folder and a sibling src folder before
 * starting the render loop. Each frame, render uploads pending textures and shaders, then handles
 * Escape and F11. It then advances model animation and the volume-manipulator camera, reruns
 * frustum culling and sorting only when the view changed, and draws every model. updateScene and
 * renderScene read models and volumeManipulator, which loadScene assigns; startApplication calls
 * loadScene before app.run. The static fullscreen mode is shared between the startup settings and
 * the F11 toggle.
 */
package ixledex.editor.plugin.levelexport.viewer;

import app.ResourceClassLoader;
import app.ResourceRoots;

import com.ixledex.IxleDex;
import com.ixledex.app.ApplicationSettings;
import com.ixledex.app.FullscreenMode;
import com.ixledex.app.IApplication;
import com.ixledex.camera.Projection;
import com.ixledex.camera.View;
import com.ixledex.camera.Viewport;
import com.ixledex.camera.VolumeManipulator;
import com.ixledex.io.input.IInput;
import com.ixledex.io.log.Log;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Size;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.GLApiName;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.Scene;
import com.ixledex.scene.SceneView;
import com.ixledex.scene.visibility.Visibility;
import com.ixledex.threading.WorkerDispatcher;
import com.ixledex.util.Reflection;
import com.ixledex.visibility.Volumes;

import java.io.File;
import java.lang.reflect.Method;

import javax.swing.JOptionPane;

/**
 * Scene viewer of the level exporter plugin.
 */
public class LevelViewer extends Scene implements ISceneViewRenderable {
	/**
	 * Initial scene size in pixels for the application settings; reshape later recomputes the
	 * aspect ratio from the real viewport.
	 */
	private static final int WIDTH = 1248;
	private static final int HEIGHT = 720;
	
	/**
	 * A single static instance: handed to the settings at startup, then flipped and handed back to
	 * the application by the F11 handler.
	 */
	private static final FullscreenMode fullscreenMode = new FullscreenMode();

	
	/**
	 * Options may come in any order; unknown arguments are ignored and a repeated option
	 * overwrites the earlier value. Both -assetDir and -scene are required, otherwise usage is
	 * printed and the process exits with status 1.
	 */
	public static void main(String[] args) {
		String assetDir = null;
		String sceneLoader = null;
		String clientClass = null;
		boolean vsync = false;
		// -1 means no version was requested; startApplication only applies values above 11.
		int glContext = -1;
		for (String arg : args) {
			if (arg.equals("-noVSync")) {
				vsync = true;
			} else if (arg.startsWith("-glContext=")) {
				try {
					// Drops the 11-character "-glContext=" prefix, so "-glContext=33" yields 33; a
					// non-numeric value is swallowed and glContext stays -1.
					glContext = Integer.parseInt(arg.substring(11));
				} catch (Throwable e) {}
			} else if (arg.startsWith("-assetDir=")) {
				try {
					// Each substring length matches its prefix: 10 for "-assetDir=", 7 for
					// "-scene=" and 5 for "-key=". For example, "-scene=my.Loader" gives
					// "my.Loader".
					assetDir = arg.substring(10);
				} catch (Throwable e) {}
			} else if (arg.startsWith("-scene=")) {
				try {
					sceneLoader = arg.substring(7);
				} catch (Throwable e) {}
			} else if (arg.startsWith("-key=")) {
				try {
					clientClass = arg.substring(5);
				} catch (Throwable e) {}
			}
		}
		String classname = LevelViewer.class.getSimpleName();
		// -help is only recognised as the first argument; a missing required option also ends
		// here.
		if (assetDir == null  ||  sceneLoader == null  ||  (args.length > 0 && args[0].equals("-help"))) {
			Log.println("Scene viewer of Bonzai Engine Editor's level exporter plugin.");
			Log.println("Usage: " + classname + " -assetDir=<asset_dir> -scene=<scene_loader_class>");
			System.exit(1);
		}
		// The -key value travels on as initKey to loadScene.
		startApplication(new File(assetDir), sceneLoader, clientClass, vsync, glContext);
	}

	/**
	 * Starts the viewer with default display settings.
	 */
	private static void startViewer(File assetDir, String sceneLoader) {
		startApplication(assetDir, sceneLoader, null, true, -1);
	}

	/**
	 * Starts the viewer with default display settings.
	 */
	private static void startViewerWithDefaults(File assetDir, String sceneLoader) {
		startApplication(assetDir, sceneLoader, null, true, -1);
	}

	private static void startApplication(File assetDir, String sceneLoader, String initKey, boolean vsync, int glContext) {
		DisplayCapabilities displayCapabilities = new DisplayCapabilities();
		// Values of 11 or less, including the default -1, keep the capabilities' default API
		// version.
		if (glContext > 11) {
			displayCapabilities.setGLApiVersion(glContext);
		}
		if (vsync) {
			displayCapabilities.setVSyncMode(true, false);
		}
		
		final GLApiName apiFactory = GLApiName.LWJGL3;
		
		ApplicationSettings settings = new ApplicationSettings(apiFactory, displayCapabilities, null);
		settings.setScene(LevelViewer.class);
		settings.setSceneSize(new Size(WIDTH, HEIGHT));
		settings.setFullscreenMode(fullscreenMode);
		// The scene instance is created through the settings, not here; it is fetched back and
		// cast below so assets can be loaded before run starts the loop.
		IApplication app = settings.createApp();
		if (app == null) {
			// A null app shows a dialog and exits with status 1.
			showErrorAndExit("Demo not initialized");
		} else {
			app.setTitle("Scene Viewer - viewer-site.example - Alex Morgan");
			LevelViewer scene = (LevelViewer) app.getSceneTarget().getScene();
			scene.loadScene(assetDir, sceneLoader, initKey);
			app.run();
		}
	}

	private static void showErrorAndExit(String err) {
		JOptionPane.showMessageDialog(null, "Error during initialization ["+ err +"]");
		System.exit(1);
	}

	
	
	/** Manager to load assets. */
	private final AssetManager assetManager;
	/**
	 * Models returned by the scene loader's static load method; each frame they are updated,
	 * culled, sorted and rendered.
	 */
	private ModelInstance[] models;
	
	/** Interactive 3D manipulation. */
	private VolumeManipulator volumeManipulator;
	
	/** Visibility rules. */
	private final Visibility visibility = new Visibility();
	/**
	 * Set by reshape and by manipulator changes, and cleared in updateScene, so culling and
	 * sorting only rerun after the window resizes or the camera moves.
	 */
	private boolean viewDirty;
	
	
	private LevelViewer(ISceneTarget sceneTarget) {
		super(sceneTarget);
		
		// Installs a two-thread worker dispatcher on the global engine object before the asset
		// manager is created.
		IxleDex.get().setWorker(new WorkerDispatcher(2));
		
		assetManager = AssetManager.create(true);
	}
	
	/**
	 * Any failure while loading or invoking the classes is logged, not rethrown, and the
	 * manipulator is still set up afterwards.
	 */
	private void loadScene(File assetDir, String sceneLoader, String initKey) {
		ResourceRoots roots = new ResourceRoots();
		roots.addRoot(assetDir);
		// The exporter writes the key-store class beside the assets, into <out>/src.
		roots.addRoot(new File(assetDir.getAbsoluteFile().getParentFile(), "src"));
		ResourceClassLoader cl = new ResourceClassLoader(roots);
		assetManager.context = cl;
		
		try {
			// init
			if (initKey != null) {
				Class<?> clazz = cl.loadClass(initKey);
				// The instance is discarded; only the class's construction side effects matter.
				Object obj = clazz.newInstance();
			}
			
			// load
			Class<?> clazz = cl.loadClass(sceneLoader);
			Method method = Reflection.getMethod(clazz, "load", new Class[] {AssetManager.class});
			// The null receiver requires load to be static; its result is cast to ModelInstance[].
			models = (ModelInstance[]) Reflection.invoke(null, method, new Object[] {assetManager});
		} catch (Throwable e) {
			Log.printStack(e);
		}

		volumeManipulator = new VolumeManipulator();
		volumeManipulator.setSceneView(getSceneView());
		// Wraps the models as the volume the manipulator frames and rotates around.
		Volumes cubes  = new Volumes(models);
		volumeManipulator.setVolume(cubes);
		volumeManipulator.registerGesture(getInput());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init(IGLApi api) {
		super.init(api);
		
		IGL gl = api.getGL();
		// Clears to transparent black with depth 1; the LEQUAL test lets fragments at equal depth
		// pass.
		gl.glClearColor(0f, 0f, 0f, 0f);
		gl.glClearDepth(1f);
		gl.glDepthFunc(515); // GL_LEQUAL
		gl.glEnable(2929); // GL_DEPTH_TEST
		
		// Registers this scene as the view's ISceneViewRenderable.
		getSceneView().setRenderable(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void reshape(IGLApi api, Viewport viewportInPixel) {
		super.reshape(api, viewportInPixel);
		
		Projection projection = getSceneView().getProjection();
		Viewport viewport = getSceneView().getViewport();
		// For example, 1248x720 gives a ratio of about 1.733; viewDirty then forces culling
		// against the new projection.
		float ratio = viewport.width / (float) viewport.height;
		projection.getPerspective().setRatio(ratio);
		viewDirty = true;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void render(IGLApi api, SceneView view) {
		// Load resources pending loading for OpenGL context
		if (assetManager.textures.hasPendingLoading()) {
			assetManager.textures.load(api);
		}
		if (assetManager.shaders.hasPendingLoading()) {
			assetManager.shaders.load(api);
		}

		IInput input = getInput();
		// Input runs before the update, and the update before drawing, so a frame draws the camera
		// state of the same frame.
		handleInput(api, input);
		
		updateScene(view);
		
		// Render scene
		renderScene(api, view);
	}
	
	private void handleInput(IGLApi api, IInput input) {
		// Escape: release resources and quit
		if (input.isKeyClicked(27) > 0) {
			destroyResources(api);
			api.getSceneTarget().getApplication().exit();
		}
		// F11: toggle fullscreen
		if (input.isKeyClicked(122) > 0) {
			fullscreenMode.setFullscreen(! fullscreenMode.isFullscreen());
			api.getSceneTarget().getApplication().setFullscreenMode(fullscreenMode);
		}
	}
	
	private void updateScene(SceneView view) {
		// The manipulator writes its look-at into this matrix in place.
		Mat4x4 modelview = view.getModelview().getMatrix();

		// Update models
		long timePassedInMs = getSceneTarget().getRenderLoop().getTimer().getTimePassedMillis();
		for (ModelInstance model : models) {
			model.update(timePassedInMs);
		}

		// Adjust view
		if (assetManager.hasAsyncModelLoaded()) {
			volumeManipulator.fitToFrustum();
			volumeManipulator.adjustProjection();
		}
		volumeManipulator.update(view, timePassedInMs);
		volumeManipulator.getLookAt(modelview);
		// OR-assignment keeps a flag already set by reshape.
		viewDirty |= volumeManipulator.hasChanged();

		// Do visibility test and sorting
		if (viewDirty) {
			viewDirty = false;
			// The frustum is rebuilt from the current view before any model is culled, and sorting
			// follows culling.
			visibility.getFrustum().update(view.getView());
			for (ModelInstance model : models) {
				visibility.cull(model);
			}
			visibility.sort(models, true);
		}
	}

	private void renderScene(IGLApi api, SceneView view) {
		IGL gl = api.getGL();

		GLc glc = gl.getGLc();
		Renderer renderer = Renderer.get();
		View v = view.getView();
		MatrixStack projectionMatrix = glc.getProjection(); 
		MatrixStack modelviewMatrix = glc.getModelview();
		// The GL matrix stacks are loaded from the view before the viewport is set and the buffers
		// are cleared.
		projectionMatrix.set(v.projection.getPerspectiveMatrix());
		modelviewMatrix.set(v.modelview.getMatrix());
		v.setViewport(gl);
		gl.glClear(16640); // GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT

		// Models are drawn only between renderer.start and renderer.end.
		renderer.start(api);
		for (ModelInstance model : models) {
			model.render(renderer);
		}
		renderer.end();
	}
	
	private void loadPendingResources(IGLApi api) {
		if (assetManager.textures.hasPendingLoading()) {
			assetManager.textures.load(api);
		}
		if (assetManager.shaders.hasPendingLoading()) {
			assetManager.shaders.load(api);
		}
	}
	
	/**
	 * Model resources are released first, then those of the asset manager.
	 */
	private void destroyResources(IGLApi api) {
		for (ModelInstance model : models) {
			model.destroy(api);
		}
		assetManager.destroy(api);
	}
	
}
