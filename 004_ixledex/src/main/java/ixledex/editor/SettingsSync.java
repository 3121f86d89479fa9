/*
 * Keeps EditorSettings and the editor screen in step and reacts to settings events. captureState
 * copies a camera look-at matrix, selected node names, the spline path and control-point indices,
 * clip plane values and browser state from the screen into the settings; refreshUi reads them back
 * when the pending flag is set and the project is not loading. Both lock the settings object, so a
 * capture and a restore on the same settings never interleave. On a ShaderGenerator event it
 * clears, then regenerates, model shaders on the GL thread.
 */
package ixledex.editor;

import app.AppContext;
import app.AssetRepository;
import app.ClearModelShadersTask;
import app.FbxImportPlugin;
import app.PostConstruct;
import app.SceneNode;

import ixledex.editor.gl.level.LevelModeController;
import ixledex.editor.ui.screen.editor.EditorCameraController;
import ixledex.editor.ui.screen.editor.EditorScreen;
import ixledex.editor.ui.screen.editor.EditorSelection;
import ixledex.editor.ui.screen.editor.options.clip.ClipPlaneEditor;

import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;
import com.ixledex.util.Array;
import com.ixledex.util.Trees;

import java.util.Iterator;
import java.util.function.Predicate;

/**
 * Moves editor settings between the settings object and the editor screen, and regenerates model shaders when the
 * shader generator settings change.
 */
public final class SettingsSync implements EditorEventDispatcher.SettingsListener {
	private final AppContext engine;
	private final BonzaiEditor project;
	private final EditorScreen editorScreen;
	private final FbxImportPlugin sceneManager;
	/**
	 * Starts true so the first refreshUi restores state; volatile so a markDirty from another
	 * thread is seen by refreshUi.
	 */
	private volatile boolean pending = true;

	/**
	 * Runs after construction, once the fields are assigned, to subscribe this object to settings
	 * events through the project's manipulators.
	 */
	@PostConstruct
	private void register() {
		project.getManipulators().addListener(this);
	}

	@Override
	public final void onSettingsStateChanged(EditorEventDispatcher.SettingsState state) {
		switch (state) {
			case ShaderGenerator:
				Project project = this.project.getActiveWorld();
				if (project != null) {
					// The asset manager is taken before the task is queued, so the task works on
					// the world that was active when the event fired.
					AssetManager assets = project.getAssetRepository().getAssetManager();
					// Shader work is deferred to the GL thread; the level is read again inside the
					// task, so it may differ from the one open when the event fired.
					this.engine.runOnGlThread(api -> {
						BonzaiEditor project1 = this.project;
						LevelModeController levelScene;
						if ((levelScene = project1.getLevel()) != null) {
							// Only models already loaded have their shaders cleared; instances
							// without a loaded model are skipped.
							for (SceneNode sceneNode : levelScene.getLevel().getNodes(null)) {
								ModelInstance instance;
								if ((instance = sceneNode.getModelInstance()) != null) {
									Model model;
									if ((model = instance.getModelIfLoaded()) != null) {
										ClearModelShadersTask.clearShaders(model);
									}
								}
							}
						}

						{
							// All loaded asset models are cleared in one pass and regenerated in a
							// second, so no model is regenerated before every clear has run.
							for (AsyncModel assets2 : assets.models.assets()) {
								Model model2;
								if ((model2 = assets2.getIfLoaded()) != null) {
									ClearModelShadersTask.clearShaders(model2);
								}
							}

							for (AsyncModel assets3 : assets.models.assets()) {
								Model model3;
								if ((model3 = assets3.getIfLoaded()) != null) {
									assets.generateShadersAsync(model3);
								}
							}

						}
					});
					return;
				}
				break;
			default:
		}
		return;
	}

	public final void markDirty() {
		// The next refreshUi call then restores the screen from the settings.
		this.pending = true;
	}

	/**
	 * pending is cleared before the restore, so a markDirty that arrives during the restore causes
	 * another restore on a later call.
	 */
	public final void refreshUi() {
		Project project;
		if ((project = this.project.getActiveWorld()) != null && !project.isLoading()) {
			EditorSettings settings = project.getSettings();
			AssetRepository repository = project.getAssetRepository();

			// synchronized the settings object
			synchronized (settings) {
				if (this.pending) {
					this.pending = false;
					BonzaiEditor bonzai = this.project;
					LevelModeController level = bonzai.getLevel();
					EditorScreen screen = this.editorScreen;
					EditorCameraController baseController = screen.getActiveController();
					EditorCameraController overlayController = this.editorScreen.getOverlayController();
					EditorSelection baseSelection = screen.getBaseState();
					EditorSelection overlaySelection = screen.getOverlayState();
					ClipPlaneEditor clipPlaneEditor = screen.getClipPlaneEditor();

					// find spline by name in the repository
					String splinePath = settings.getSplinePath();
					Spline spline;
					// A null path skips the lookup; a spline that cannot be found clears the
					// spline point selection.
					if ((spline = splinePath == null ? null : repository.findSpline(splinePath)) != null) {
						baseSelection.selectSpline(spline);
						Array points = new Array();

						for (Integer index : settings.getSelectedPoints()) {
							// Any stored index whose lookup throws is dropped, and the remaining
							// points are still selected.
							try {
								points.add(spline.getControlPoint(index));
							} catch (Throwable ignored) {
							}
						}

						baseSelection.selectSplinePoints(spline, points);
					} else {
						baseSelection.selectSplinePoints(null, null);
					}

					// collect the selected nodes of the level scene
					Array sceneNodes = new Array();
					// Names not present in the level are skipped.
					if (level != null) {
						for (String nodeName : settings.getSelectedNames()) {
							SceneNode node;
							if ((node = level.getLevel().findByName(nodeName)) != null) {
								sceneNodes.add(node);
							}
						}
					}

					// get the list of nodes
					SceneNode rootNode = null;
					Array selectB = new Array();
					Array<String> splineNames = settings.getSplineNames();

					// Element 0 names a root found in the asset repository, and later names are
					// searched in Trees.list(rootNode). Example: [R, a, b] gives selectB [R, a, b]
					// when all exist; if R is not found the loop stops and selectB stays empty.
					if (splineNames.size() > 0) {
						for (int i = 0; i < splineNames.size(); i++) {
							// get the name of the next node
							String name2 = splineNames.get(i);

							// find the node by name below the root
							SceneNode found = null;
							if (i == 0) {
								// search in the asset repository for a node by name, and set as root
								project = this.project.getActiveWorld();
								if ((found = project != null
										? project.getAssetRepository().findNode(name2)
										: null) == null) {
									break;
								}

								rootNode = found;
							} else {
								for (SceneNode candidate : Trees.list(rootNode)) {
									if (candidate.getName().equals(name2)) {
										found = candidate;
										break;
									}
								}
							}

							// A later name not found under the root is skipped without stopping
							// the loop.
							if (found != null) {
								selectB.add(found);
							}
						}
					}

					// restore the overlay selection from the found nodes, else the base selection
					if (!selectB.isEmpty()) {
						// The first element is removed and its root selected as the object, so the
						// overlay selection receives only the remaining nodes.
						this.editorScreen.selectObject(SceneNode.getRoot((SceneNode) selectB.remove(0)), false);
						overlaySelection.selectObjects(selectB);
						overlayController.refreshCamera();
					} else {
						// An empty list is passed on as null.
						baseSelection.selectObjects(sceneNodes.isEmpty() ? null : sceneNodes);
					}

					// Runs in both branches, after the selections are restored.
					baseController.refreshCamera();
					this.editorScreen.loadSettings(settings);
					// The enabled flag is read from autoSave, the same field captureState writes
					// the clip plane enabled state into.
					clipPlaneEditor.setClipPlaneEnabled(settings.isAutoSave());
					clipPlaneEditor.setClipPlanePercent(settings.getClipPlanePercent());
					this.sceneManager.restoreBrowserState(settings);
				}
			}
		}
	}

	/**
	 * Clears the three selection lists first, so each capture replaces the old values. When the
	 * current level differs from the open level, the overlay path fills displayMatrix and the
	 * spline-name list and leaves curSpline null; otherwise the base path fills baseMatrix and
	 * selectedNames and takes the screen's spline.
	 */
	public final void captureState(Project project) {
		EditorSettings settings = project.getSettings();
		AssetRepository repository = project.getAssetRepository();

		// synchronized the settings object
		synchronized (settings) {
			EditorScreen screen = this.editorScreen;
			EditorCameraController baseController = screen.getActiveController();
			EditorCameraController overlayController = this.editorScreen.getActiveController();

			// base and overlay selections
			EditorSelection baseSelection = screen.getBaseState();
			EditorSelection overlaySelection = screen.getOverlayState();
			ClipPlaneEditor clipPlaneEditor = screen.getClipPlaneEditor();
			Array selectedNames;
			(selectedNames = settings.getSelectedNames()).clear();
			Array splineNames;
			(splineNames = settings.getSplineNames()).clear();
			Array selectedPoints;
			(selectedPoints = settings.getSelectedPoints()).clear();
			Spline curSpline = null;
			if (this.project.getCurrentLevel() != this.project.getLevel()) {
				overlayController.getLookAt(settings.getDisplayMatrix());
				Iterator<SceneNode> overlantObjs = overlaySelection.getObjects().iterator();

				while (overlantObjs.hasNext()) {
					SceneNode selectedObj = overlantObjs.next();
					String rootName = SceneNode.getRoot(selectedObj).getName();
					// The first object's root name becomes element 0, and later objects are
					// recorded only when they share that root. Example: objects o1 and o2 under
					// root R and o3 under root S store [R, o1, o2].
					if (splineNames.isEmpty()) {
						splineNames.add(rootName);
					}

					if (rootName.equals(splineNames.get(0))) {
						splineNames.add(selectedObj.getName());
					}
				}
			} else {
				baseController.getLookAt(settings.getBaseMatrix());
				Iterator<SceneNode> baseObjs = baseSelection.getObjects().iterator();

				while (baseObjs.hasNext()) {
					SceneNode baseObj = baseObjs.next();
					selectedNames.add(baseObj.getName());
				}

				curSpline = screen.getSpline();
			}

			// store the current spline's path for rehydration
			settings.setSplinePath(curSpline == null ? null : repository.getSplinePath(curSpline));
			if (curSpline != null) {
				Iterator<ControlPoint> splinePtsIt = baseSelection.getPoints().iterator();

				while (splinePtsIt.hasNext()) {
					int pointIndex;
					// Points not found in the spline give a negative index and are not stored.
					if ((pointIndex = curSpline.indexOf(splinePtsIt.next())) >= 0) {
						selectedPoints.add(pointIndex);
					}
				}
			}

			this.editorScreen.saveSettings(settings);
			settings.setAutoSave(clipPlaneEditor.isClipPlaneEnabled());
			settings.setClipPlanePercent(clipPlaneEditor.getClipPlanePercent());
			this.sceneManager.saveBrowserState(settings);
		}
	}

	private SettingsSync(AppContext AppContext, BonzaiEditor project, EditorScreen editorScreen,
						 FbxImportPlugin FbxImportPlugin) {
		this.engine = AppContext;
		this.project = project;
		this.editorScreen = editorScreen;
		this.sceneManager = FbxImportPlugin;
	}
}
