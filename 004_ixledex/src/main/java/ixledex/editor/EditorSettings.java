/*
 * Holds one project's editor state: render options with a single light set, per-draw flags, view
 * toggles, camera and rotation modes, two view matrices, selection lists kept as names or indices,
 * a spline path, named node and edge graphs, and classpath and script strings. The constructor
 * injects its dependencies first, fills every default, then resets the matrices and applies the
 * shader configuration through setUnlit(false), which reads the injected engine. Setters for the
 * classpaths, script, rotation mode, spline visibility, camera mode and lighting compare old and
 * new values and fire a settings-state event on the project's dispatcher only on a change, while
 * the other setters assign silently. SettingsSync copies the selection, matrix and clip fields to
 * and from the editor screen under a lock on this object.
 */
package ixledex.editor;

import app.AppContext;
import app.CameraController;
import app.Bound;
import app.SceneGraph;

import ixledex.editor.gl.level.LevelModeController;
import ixledex.editor.ui.screen.editor.PivotMode;
import ixledex.tool.ui.grapheditor.NodeGraph;
import ixledex.tool.ui.widget.QuatField;
import ixledex.viewer.ViewerSettings;

import com.ixledex.light.Light;
import com.ixledex.light.LightAttenuationFunction;
import com.ixledex.light.Lights;
import com.ixledex.math.Mat4x4;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.shader.ShaderGeneratorConfig;
import com.ixledex.util.Array;

import java.util.Objects;
import java.util.TreeMap;

/**
 * Editor settings for a project. Combines renderer options, view state, and per-scene selections.
 */
public final class EditorSettings {
	/**
	 * Filled by the project's injector at the start of the constructor; applyShaderConfig and the
	 * low-spec branch reach the renderer through it.
	 */
	@Bound
	private AppContext engine;
	/**
	 * Injected; selectEntryByName searches its entries and hands the result to its setLevel.
	 */
	@Bound
	private BonzaiEditor project;

	/**
	 * The project passed to the constructor; every change event in this class goes to its event
	 * dispatcher.
	 */
	private final Project context;
	/**
	 * Created by Lights.create(1) and handed to renderOptions, so getLights and the render options
	 * refer to the same light set.
	 */
	private final Lights<Light> lights;

	protected LevelModeController levelScene;
	/**
	 * Starts false and is changed only through setDirty; no setter in this class sets it on a
	 * change.
	 */
	private boolean dirty;
	private final DrawSettings drawSettings;
	private boolean unlit;

	private boolean splineVisible;
	private boolean gridVisible;
	private boolean axesVisible;
	private boolean pivotVisible;
	private CameraController.CameraMode cameraMode;

	/**
	 * Filled by resetMatrices and overwritten in place by SettingsSync.captureState from the base
	 * camera's look-at; the field is final, so callers holding the reference see those writes.
	 */
	private final Mat4x4 baseMatrix;
	/**
	 * Overwritten in place by captureState from the overlay camera when the current level differs
	 * from the open level.
	 */
	private final Mat4x4 displayMatrix;
	/**
	 * Cleared by resetMatrices; only setMatrixDirty sets it.
	 */
	private boolean matrixDirty;

	private QuatField.Mode rotationMode;
	private PivotMode volumeOrigin;
	private boolean clipEnabled;

	/**
	 * Created at declaration so the constructor can configure it; the bounding-volume and light
	 * setup in the constructor applies only to this first instance, not to one set later through
	 * setRenderOptions.
	 */
	private RenderOptions renderOptions = new RenderOptions();
	private String resourcePath;
	private String filter;
	private boolean autoSave;
	/**
	 * Float default 0; SettingsSync copies it to and from the clip plane editor.
	 */
	private float clipPlanePercent;

	/**
	 * Names of selected base scene nodes; captureState clears and refills it, and refreshUi looks
	 * each name up in the open level.
	 */
	private final Array<String> selectedNames;
	/**
	 * Holds scene node names: element 0 is a root node name, the rest are selected nodes under
	 * that root, as written by captureState and read back by refreshUi.
	 */
	private final Array<String> splineNames;
	/**
	 * Control-point indices into the spline at splinePath; captureState stores only indices of
	 * zero or more.
	 */
	private final Array<Integer> selectedPoints;

	/**
	 * Null when no spline is current; otherwise the repository path that refreshUi uses to find
	 * the spline again.
	 */
	private String splinePath;
	/**
	 * Kept sorted by name; putNode with a null graph removes the entry instead of storing null.
	 */
	private final TreeMap<String, NodeGraph> nodes;
	private final TreeMap<String, NodeGraph> edges;

	private String resourceClasspath;
	private String scriptClasspath;
	private String scriptSource;

	EditorSettings(Project project) {
		// Injection must run first, because resetMatrices and setUnlit below read the engine
		// field.
		project.getApp().getInjector().inject(this);
		context = project;
		dirty = false;
		renderOptions.setBoundingVolumeOptions(ViewerSettings.boxVolume);
		lights = Lights.create(1);
		renderOptions.setLights(this.lights);
		splineVisible = true;
		gridVisible = true;
		axesVisible = true;
		pivotVisible = false;
		cameraMode = CameraController.CameraMode.VolumeManipulator;
		baseMatrix = new Mat4x4();
		displayMatrix = new Mat4x4();
		matrixDirty = false;
		rotationMode = QuatField.Mode.AxisAnglesDegree;
		volumeOrigin = PivotMode.VolumeOrigin;
		clipEnabled = false;
		resourcePath = "";
		filter = "*";
		selectedNames = new Array();
		splineNames = new Array();
		selectedPoints = new Array();
		drawSettings = new DrawSettings();

		// These defaults match DrawSettings.resetDefaults value for value; a change to one should
		// be made in the other.
		drawSettings.lightIndex = -1;
		drawSettings.depthTest = true;
		drawSettings.shadowLightIndex = -1;
		drawSettings.cullBackFaces = true;
		drawSettings.alphaCutoff = 0.5F;
		drawSettings.blendEnabled = false;
		drawSettings.wireframe = false;
		drawSettings.ambientStrength = 0.5F;
		drawSettings.specularEnabled = false;
		drawSettings.fogEnabled = false;
		drawSettings.pointSize = 1.0F;
		drawSettings.stencilTest = false;
		drawSettings.lineSmooth = false;
		drawSettings.bias = 0.0F;
		drawSettings.colorWrite = true;
		drawSettings.depthMask = true;
		drawSettings.offset = 0.0F;
		drawSettings.textureFiltering = true;
		drawSettings.mipmaps = true;
		drawSettings.antialias = true;
		nodes = new TreeMap();
		edges = new TreeMap();
		// Both matrices get the fixed start matrix and matrixDirty ends false.
		this.resetMatrices();
		// unlit is still false here, so this call only runs applyShaderConfig and fires no
		// ShaderGenerator event.
		this.setUnlit(false);
		// Runs after applyShaderConfig, so in low-spec mode the fast flag is set on the same
		// config the lighting values were just written to.
		if (AppContext.lowSpec) {
			engine.getRenderer().getShaderGenerator().config.fast = true;
		}

	}

	public final Lights<Light> getLights() {
		return this.lights;
	}

	/**
	 * Builds one fixed matrix from the sixteen values in the order written, copies it into
	 * baseMatrix, then copies baseMatrix into displayMatrix so both views start equal.
	 */
	final void resetMatrices() {
		this.baseMatrix.set(new Mat4x4(new float[]{0.7071F, -0.4082F, 0.5774F, 0.0F, 0.0F, 0.8165F, 0.5774F, 0.0F, -0.7071F, -0.4082F, 0.5774F, 0.0F, 0.0F, 0.0F, -9.0F, 1.0F}));
		this.displayMatrix.set(this.baseMatrix);
		this.matrixDirty = false;
	}

	/**
	 * Linear search by exact name where the first match wins; with no match, found stays null and
	 * setLevel receives null.
	 */
	final void selectEntryByName(String name) {
		SceneGraph found = null;

		for (SceneGraph entry : project.getEntries()) {
			if (entry.getName().equals(name)) {
				found = entry;
				break;
			}
		}
		project.setLevel(found);
	}

	public final void setResourceClasspath(String classpath) {
		// Objects.equals handles null on either side, so setting null over null fires nothing.
		if (!Objects.equals(this.resourceClasspath, classpath)) {
			this.resourceClasspath = classpath;
			this.context.getEventDispatcher().fireSettingsStateChanged(EditorEventDispatcher.SettingsState.ResourceClasspath);
		}

	}

	public final void setScriptClasspath(String classpath) {
		if (!Objects.equals(this.scriptClasspath, classpath)) {
			this.scriptClasspath = classpath;
			this.context.getEventDispatcher().fireSettingsStateChanged(EditorEventDispatcher.SettingsState.ScriptClasspath);
		}

	}

	public final void setScriptSource(String script) {
		// Fires the same ScriptClasspath state as setScriptClasspath, so a listener sees both
		// changes as one kind of event.
		if (!Objects.equals(this.scriptSource, script)) {
			this.scriptSource = script;
			this.context.getEventDispatcher().fireSettingsStateChanged(EditorEventDispatcher.SettingsState.ScriptClasspath);
		}

	}

	/**
	 * Reapplies the shader configuration even when the value is unchanged, but fires
	 * ShaderGenerator only on a change; SettingsSync answers that event by clearing and
	 * regenerating model shaders.
	 */
	public final void setUnlit(boolean value) {
		if (this.unlit == value) {
			this.applyShaderConfig();
		} else {
			this.unlit = value;
			this.applyShaderConfig();
			this.context.getEventDispatcher().fireSettingsStateChanged(EditorEventDispatcher.SettingsState.ShaderGenerator);
		}
	}

	/**
	 * Writes straight into the renderer's shader generator config. Example: unlit true on low spec
	 * gives 1 light, lighting None, no normal or specular mapping; unlit false otherwise gives 4
	 * lights, PerPixel, and normal and specular mapping on. Attenuation is linear in both
	 * branches.
	 */
	private void applyShaderConfig() {
		ShaderGeneratorConfig config = this.engine.getRenderer().getShaderGenerator().config;
		if (AppContext.lowSpec) {
			config.maxNumLights = 1;
			config.lightingAlgo = this.unlit ? ShaderGeneratorConfig.LightingAlgo.None : ShaderGeneratorConfig.LightingAlgo.PerVertex;
			config.normalMapping = false;
			config.specularMapping = false;
			config.lightAttenuationFunction = LightAttenuationFunction.linear;
			return;
		}

		config.maxNumLights = 4;
		config.lightingAlgo = this.unlit ? ShaderGeneratorConfig.LightingAlgo.None : ShaderGeneratorConfig.LightingAlgo.PerPixel;
		config.normalMapping = !this.unlit;
		config.specularMapping = !this.unlit;
		config.lightAttenuationFunction = LightAttenuationFunction.linear;
	}

	/**
	 * Returns null when no graph is stored under the name.
	 */
	public final NodeGraph findNode(String nodeName) {
		return this.nodes.get(nodeName);
	}

	public final NodeGraph findEdge(String name) {
		return this.edges.get(name);
	}

	public final void setRotationMode(QuatField.Mode value) {
		if (this.rotationMode != value) {
			this.rotationMode = value;
			this.context.getEventDispatcher().fireSettingsStateChanged(EditorEventDispatcher.SettingsState.RotationMode);
		}

	}

	public final void setSplineVisible(boolean value) {
		if (this.splineVisible != value) {
			this.splineVisible = value;
			this.context.getEventDispatcher().fireSettingsStateChanged(EditorEventDispatcher.SettingsState.SplineShow);
		}

	}

	public final void setCameraMode(CameraController.CameraMode value) {
		if (this.cameraMode != value) {
			this.cameraMode = value;
			this.context.getEventDispatcher().fireSettingsStateChanged(EditorEventDispatcher.SettingsState.CameraChanged);
		}

	}

	/**
	 * A null value deletes the entry, so the map never holds a null graph.
	 */
	final void putNode(String name, NodeGraph value) {
		if (value == null) {
			this.nodes.remove(name);
		} else {
			this.nodes.put(name, value);
		}

	}

	final void putEdge(String name, NodeGraph value) {
		if (value == null) {
			this.edges.remove(name);
		} else {
			this.edges.put(name, value);
		}

	}

	public final boolean isDirty() {
		return this.dirty;
	}

	public final DrawSettings getDrawSettings() {
		return this.drawSettings;
	}

	public final boolean isUnlit() {
		return this.unlit;
	}

	public final boolean isSplineVisible() {
		return this.splineVisible;
	}

	public final boolean isGridVisible() {
		return this.gridVisible;
	}

	public final boolean isAxesVisible() {
		return this.axesVisible;
	}

	public final boolean isPivotVisible() {
		return this.pivotVisible;
	}

	public final CameraController.CameraMode getCameraMode() {
		return this.cameraMode;
	}

	public final Mat4x4 getBaseMatrix() {
		return this.baseMatrix;
	}

	public final Mat4x4 getDisplayMatrix() {
		return this.displayMatrix;
	}

	public final boolean isMatrixDirty() {
		return this.matrixDirty;
	}

	public final QuatField.Mode getRotationMode() {
		return this.rotationMode;
	}

	public final PivotMode getVolumeOrigin() {
		return this.volumeOrigin;
	}

	public final boolean isClipEnabled() {
		return this.clipEnabled;
	}

	public final String getResourcePath() {
		return this.resourcePath;
	}

	public final String getFilter() {
		return this.filter;
	}

	public final boolean isAutoSave() {
		return this.autoSave;
	}

	public final float getClipPlanePercent() {
		return this.clipPlanePercent;
	}

	/**
	 * Returns the live list, not a copy; captureState clears and refills it in place.
	 */
	public final Array<String> getSelectedNames() {
		return this.selectedNames;
	}

	public final Array<String> getSplineNames() {
		return this.splineNames;
	}

	public final String getSplinePath() {
		return this.splinePath;
	}

	public final Array<Integer> getSelectedPoints() {
		return this.selectedPoints;
	}

	/**
	 * Returns the live map; writes made through it skip putNode's null-means-remove rule.
	 */
	public final TreeMap<String, NodeGraph> getNodes() {
		return this.nodes;
	}

	public final TreeMap<String, NodeGraph> getEdges() {
		return this.edges;
	}

	public final String getResourceClasspath() {
		return this.resourceClasspath;
	}

	public final String getScriptClasspath() {
		return this.scriptClasspath;
	}

	public final String getScriptSource() {
		return this.scriptSource;
	}

	private void setEngine(AppContext editor) {
		this.engine = editor;
	}

	private void setProject(BonzaiEditor project) {
		this.project = project;
	}

	public final void setDirty(boolean value) {
		this.dirty = value;
	}

	public final void setGridVisible(boolean value) {
		this.gridVisible = value;
	}

	public final void setAxesVisible(boolean value) {
		this.axesVisible = value;
	}

	public final void setPivotVisible(boolean value) {
		this.pivotVisible = value;
	}

	public final void setMatrixDirty(boolean value) {
		this.matrixDirty = value;
	}

	public final void setVolumeOrigin(PivotMode value) {
		this.volumeOrigin = value;
	}

	public final void setClipEnabled(boolean value) {
		this.clipEnabled = value;
	}

	private void setRenderOptions(RenderOptions options) {
		this.renderOptions = options;
	}

	public final void setResourcePath(String resPath) {
		this.resourcePath = resPath;
	}

	public final void setFilter(String value) {
		this.filter = value;
	}

	public final void setAutoSave(boolean value) {
		this.autoSave = value;
	}

	public final void setClipPlanePercent(float value) {
		this.clipPlanePercent = value;
	}

	public final void setSplinePath(String sp) {
		this.splinePath = sp;
	}

	public final RenderOptions getRenderOptions() {
		return this.renderOptions;
	}

	/**
	 * Public mutable draw flags; the outer class owns one instance and getDrawSettings hands it
	 * out, so callers change it directly.
	 */
	public static final class DrawSettings {
		public int lightIndex;
		public boolean depthTest;
		public int shadowLightIndex;
		public boolean cullBackFaces;
		public float alphaCutoff;
		public boolean blendEnabled;
		public boolean wireframe;
		public float ambientStrength;
		public boolean specularEnabled;
		public boolean fogEnabled;
		public float pointSize;
		public boolean stencilTest;
		public boolean lineSmooth;
		public float bias;
		public boolean colorWrite;
		public boolean depthMask;
		public float offset;
		public boolean textureFiltering;
		public boolean mipmaps;
		public boolean antialias;

		/**
		 * Restores the same values the EditorSettings constructor assigns.
		 */
		private void resetDefaults() {
			this.lightIndex = -1;
			this.depthTest = true;
			this.shadowLightIndex = -1;
			this.cullBackFaces = true;
			this.alphaCutoff = 0.5F;
			this.blendEnabled = false;
			this.wireframe = false;
			this.ambientStrength = 0.5F;
			this.specularEnabled = false;
			this.fogEnabled = false;
			this.pointSize = 1.0F;
			this.stencilTest = false;
			this.lineSmooth = false;
			this.bias = 0.0F;
			this.colorWrite = true;
			this.depthMask = true;
			this.offset = 0.0F;
			this.textureFiltering = true;
			this.mipmaps = true;
			this.antialias = true;
		}
	}
}
