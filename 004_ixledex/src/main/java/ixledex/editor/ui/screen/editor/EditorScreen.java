/*
 * Drives two EditorLayer instances: a default layer for the loaded level and an overlay layer that
 * edits one object inside its own scene graph. activeLayer picks the overlay whenever it holds a
 * level, so picking, input, rendering, the tool and canClose all follow that layer. update feeds
 * UI and input, refreshes the active layer's grid and installs its picker, while render decides
 * what to draw from the level's mode. initLayers must run before createPanel, which builds the
 * panel and registers its view with both camera controllers; most accessors dereference
 * editorPanel and so need createPanel to have run.
 */
package ixledex.editor.ui.screen.editor;

import app.AppContext;
import app.DefaultLoadable;
import app.EmptySceneRenderer;
import app.LightsUpdater;
import app.ModeChangeAction;
import app.PanelVisibilityAction;
import app.PostConstruct;
import app.ProjectPanels;
import app.SceneGraph;
import app.SceneNode;
import app.SceneUtils;
import app.Screen;
import app.ScreenPhase;
import app.Subscribes;
import app.TextureAsset;
import app.CameraController;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorSettings;
import ixledex.editor.Project;
import ixledex.editor.gl.level.ExceptionPanel;
import ixledex.editor.gl.level.LevelModeController;
import ixledex.editor.gl.level.LevelsPanel;
import ixledex.editor.gl.level.gameobject.GameObjectEditor;
import ixledex.editor.gl.versioning.history.HistoryPanel;
import ixledex.editor.gl.versioning.user.UserPanel;
import ixledex.editor.ui.screen.asset.AssetsPanel;
import ixledex.editor.ui.screen.asset.spline.SplineEditor;
import ixledex.editor.ui.screen.editor.options.clip.ClipPlaneEditor;
import ixledex.editor.ui.screen.editor.options.script.ScriptPanel;
import ixledex.tool.plugin.ui.WidgetLoader;
import ixledex.tool.plugin.ui.loading.LoadingDots;
import ixledex.tool.plugin.ui.widget.PanelToogle;

import com.ixledex.io.input.IInput;
import com.ixledex.io.input.IInputListener;
import com.ixledex.light.Lights;
import com.ixledex.math.Area;
import com.ixledex.math.Color4b;
import com.ixledex.math.Point;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.ViewHelper;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.SceneView;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Axis;
import com.ixledex.shape.geometry.Quad;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;
import com.ixledex.util.TimerSystem;

/**
 * The 3D level editor screen.
 */
public final class EditorScreen implements Screen, IInputListener, ISceneViewRenderable {

    /**
     * The layer editing the loaded level.
     */
    private EditorLayer defaultLayer;
    /**
     * The layer editing a single selected object.
     */
    private EditorLayer overlayLayer;

    /**
     * Updates the scene lights in edit mode.
     */
    private final LightsUpdater lightingRenderer = new LightsUpdater();
    /**
     * Draws the ground plane in edit mode.
     */
    public final GroundPlane gizmoRenderer = new GroundPlane();
    /**
     * Origin point.
     */
    final Point origin = new Point(0, 0);
    /**
     * The loading icon.
     */
    final LoadingDots loadingCheck = new LoadingDots();
    /**
     * The application context.
     */
    private final AppContext context;

    /**
     * The controlling {@link BonzaiEditor}.
     */
    private final BonzaiEditor editorHost;

    /**
     * Provides the spline editor.
     */
    private final ProjectPanels previewHolder;

    /**
     * The scene editor panel.
     */
    private EditorPanel editorPanel;

    /**
     * Creates the layers and the loading condition.
     */
    @PostConstruct
    private void initLayers() {
        // The default layer passes false and gets an infinite grid; the overlay passes true and
        // gets a grid fitted to its level's bounds.
        defaultLayer = new EditorLayer(this, false);
        overlayLayer = new EditorLayer(this, true);

        // The condition holds only when there is an active project that is not loading and whose
        // scene is ready; the short-circuiting && means getScene is never called on a null
        // project.
        loadingCheck.setCondition(() -> {
            final Project project;
            return (project = editorHost.getActiveWorld()) != null
                    && !project.isLoading()
                    && project.getScene().isReady();
        });
    }

    /**
     * Can run more than once: any earlier panel is handed to destroyLater before it is replaced.
     */
    @Subscribes(eventType = DefaultLoadable.class)
    public final void createPanel() {
        if (this.editorPanel != null) {
            this.editorHost.destroyLater(editorPanel);
        }
        this.editorPanel = WidgetLoader.loadWidget(editorHost, EditorPanel.class, false);
        this.editorPanel.init();
        // Both layers listen to the same view, so whichever layer becomes active already reacts to
        // it without being registered again.
        this.defaultLayer.getCameraController().addWidget(this.editorPanel.editorView);
        this.overlayLayer.getCameraController().addWidget(this.editorPanel.editorView);
    }

    @Override
    public final void onPhase(final ScreenPhase phase) {
        // Only ENTER and FOREGROUND re-enable the camera, and only the active layer's camera;
        // other phases leave both cameras as they are.
        if ((phase == ScreenPhase.ENTER) || (phase == ScreenPhase.FOREGROUND)) {
            activeLayer().getCameraController().setActive(true);
        }
    }

    /**
     * Both cameras get the aspect ratio, so switching between layers needs no extra update.
     */
    public final void attachView(final SceneView view) {
        defaultLayer.getCameraController().updateAspectRatio(view);
        overlayLayer.getCameraController().updateAspectRatio(view);
    }

    @Override
    public final void destroy(final IGLApi api) {
        lightingRenderer.destroy(api);
        defaultLayer.destroy(api);
        overlayLayer.destroy(api);
        // editorPanel is set only by createPanel, so this call needs createPanel to have run
        // first.
        editorPanel.destroy(api);
    }

    /**
     * Clears the selection of both layers.
     */
    public final void resetLayers() {
        // Only the selections are cleared; the levels, tools and cameras stay as they are.
        defaultLayer.reset();
        overlayLayer.reset();
    }

    @Override
    public final void update() {
        final UI ui = context.getUI();
        final IInput input = context.getInput();
        final SceneView view = getSceneView();

        // mouseOverview is true while the mouse is over or pressed on the editor view, so picking
        // is reset only when the mouse is elsewhere.
        final boolean mouseOverview = !isMouseFree();
        if (!mouseOverview) {
            view.resetPicking();
        }
        editorPanel.updateUi(ui, view);
        // Give the scene view the focus while the mouse is over it.
        if (!isMouseFree()) {
            ui.setFocus(editorPanel.editorView);
        }
        if (!isMouseFree()) {
            // Keyboard shortcuts and tool input are handled only while the mouse is over or
            // pressed on the view.
            processInput(view, input);
        }

        final EditorLayer layer = activeLayer();
        // Refitting the grid to the active layer's level happens only when that layer has a level.
        layer.refresh();

        final SceneView sceneView = editorPanel.editorView.getSceneView();
        // The pickers are replaced on every frame, so only the active layer's picker receives
        // picks, and a layer switch takes effect on the next update.
        sceneView.removePickers();
        sceneView.addPicker(layer.getPicker());
    }

    @Override
    public final void render(final IGLApi api, final SceneView view) {
        final Project project = editorHost.getActiveWorld();

        // With no active project a placeholder scene is drawn, animated by the elapsed
        // milliseconds; while a project is loading, nothing is drawn at all.
        if (project == null) {
            EmptySceneRenderer.render(api, view, context.getTimer().getTimePassedMillis());
            return;
        }

        if (!project.isLoading()) {
            final EditorLayer layer =  activeLayer();
            final SceneView sceneView = view;
            final IGLApi renderApi = api;

            final EditorScreen screen = this;
            final EditorSettings settings = editorHost.getWorldModel();
            final IInput input = screen.context.getInput();
            final TimerSystem timer = screen.context.getTimer();
            final EditorSelection selection = layer.getState();
            final IGL gl = renderApi.getGL();

            final LevelModeController levelController = layer.getLevel();
            final EditorCameraController cameraController = layer.getCameraController();

            // A non-empty level is loaded.
            final boolean playModeAvailable = levelController != null && !levelController.isLevelEmpty();
            // A non-empty level is loaded and in edit mode.
            final boolean hasEditMode =
                    playModeAvailable && levelController.getMode() == LevelModeController.Mode.edit;

            // Example: a non-empty level in simulate mode sets playModeAvailable and
            // inEditOrSimulation but not hasEditMode, so the camera, level and tool are drawn, but
            // not the lights, ground plane, grid or selection area. In run mode only the level
            // itself is drawn.
            final boolean inEditOrSimulation =
                    playModeAvailable && (levelController.getMode() == LevelModeController.Mode.edit
                            || levelController.getMode() == LevelModeController.Mode.simulate);

            if (inEditOrSimulation) {
                // The camera is updated with the elapsed time and applied to GL before anything is
                // drawn, so all geometry after this point uses it.
                cameraController.update(sceneView, screen.context.getTimer().getTimePassedMillis());
                SceneUtils.applyCamera(gl, sceneView, cameraController);
            }

            if (hasEditMode) {
                final Lights lights = settings.getLights();
                // The lights from the settings are placed relative to the active layer's camera.
                screen.lightingRenderer.setRelativeToCamera(true);
                screen.lightingRenderer.updateLights(sceneView, cameraController, lights);
            }

            // Prepare the ground plane in edit mode.
            if (hasEditMode) {
                // The clip plane set here is undone by restoreProjection in the finally block.
                // Both steps test the same hasEditMode value, which is computed once, so they
                // always come as a pair, even if drawing throws.
                screen.gizmoRenderer.applyClipPlane(renderApi);
            }

            // Previews the scene when editable.
            try {
                if (hasEditMode) {
                    renderAxis(renderApi);
                    screen.gizmoRenderer.drawPlane(renderApi);
                    // In the overlay layer the grid is drawn even when the grid setting is off.
                    if (settings.isGridVisible() || !screen.isBaseActive()) {
                        layer.getGridRenderer().render(renderApi, sceneView);
                    }
                }

                // Forward input to the selection while the mouse is over the view.
                if (inEditOrSimulation && !screen.isMouseFree()) {
                    // Selection input is also forwarded here during render, in addition to the
                    // tool-state input handled in processInput.
                    selection.processInput(sceneView, input);
                }

                // Render the level, or a small axis without one.
                if (!playModeAvailable) {
                    if (hasEditMode) {
                        ShapeRenderer.renderShape(
                                renderApi,
                                true,
                                null,
                                new Axis(1f));
                    }
                } else {
                    // The level is drawn in every mode as long as it is non-empty, including run
                    // mode.
                    levelController.renderScene(renderApi, sceneView);
                }

                // Toggle the property panels with respect to the mode.
                screen.editorPanel.transparentContainer.setVisible(!playModeAvailable || hasEditMode);

                // Adds the custom scene overlay rendering behavior.
                if (inEditOrSimulation) {
                    final Renderer renderer = Renderer.get();

                    // Every overlay drawn through the shared Renderer has to happen between start
                    // and end.
                    renderer.start(renderApi);
                    // The spline preview is drawn only in the default layer, only in edit mode and
                    // only when the spline setting is on.
                    if (hasEditMode && screen.isBaseActive()) {
                        if (settings.isSplineVisible()) {
                            screen.previewHolder.getSplineEditor2().render(renderer, timer.getTimePassedMillis());
                        }
                    }

                    // Render the active tool on the screen.
                    if (inEditOrSimulation) {
                        layer.getTool();
                        timer.getTimePassedMillis();
                        // The active layer's tool is drawn inside the same renderer batch as the
                        // spline.
                        layer.getTool().render(renderer);
                    }
                    renderer.end();
                }
            } finally {
                // Restore the scene when manipulation of the scene ended.
                if (hasEditMode) {
                    screen.gizmoRenderer.restoreProjection(renderApi);
                }
            }

            // Draw the selection area in edit mode.
            if (hasEditMode) {
                // The selection area is drawn after the projection has been restored, in the
                // screen-space pass set up by renderSelectionArea.
                renderSelectionArea(renderApi, sceneView, layer);
            }
        }
    }

    private void renderAxis(final IGLApi api) {
        IGL gl = api.getGL();
        // The thicker line width applies only to the 15-unit axis and is set back to 1 straight
        // afterwards, so later lines are drawn thin.
        gl.glLineWidth(5f);
        ShapeRenderer.renderShape(
                api,
                true,
                null,
                new Axis(15f));
        gl.glLineWidth(1f);
    }

    /**
     * Draws the drag rectangle held by the layer's SelectionHandler, or nothing when its area is
     * null.
     */
    private void renderSelectionArea(final IGLApi api, final SceneView view, final EditorLayer layer) {
        // Prepare the selection area to draw on the screen.
        IGL gl = api.getGL();
        GLc glc = gl.getGLc();
        final Area area = layer.getToolState().getArea();
        if (area != null) {
            ViewHelper.beginOrtho(api, view.getViewport());
            // The area is shifted by the viewport origin. Example: an area at x=300, y=200 in a
            // viewport starting at x=100, y=50 is drawn at (200, 150), with edges width and height
            // long.
            final Vec3 offset = new Vec3(area.x - view.getViewport().x, area.y - view.getViewport().y, 0);

            // GL_BLEND with GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA
            gl.glEnable(3042);
            gl.glBlendFunc(770, 771);
            // Draw an area on the current scene as selecting.
            ShapeRenderer.renderShape(
                    api,
                    true,
                    null,
                    new Quad(new Vec3(area.width, 0f, 0f), new Vec3(0f, area.height, 0f), null)
                            .withColor(new Color4b().set(0, 0, 1f, 0.25f)).at(offset)
            );
            // Draw edges around the current scene as selecting.
            gl.glDisable(3042);

            // The outline is drawn after blending is switched off, as a wired quad over the filled
            // quad at the same offset.
            ShapeRenderer.renderShape(
                    api,
                    false,
                    null,
                    new Quad(new Vec3(area.width, 0f, 0f), new Vec3(0f, area.height, 0f), null)
                            .wired().at(offset)
            );

            // The colour is set back to opaque white before the ortho pass ends, so later draws
            // are not tinted blue.
            glc.setColor(1f, 1f, 1f, 1f);
            ViewHelper.endOrtho(api);
        }
    }


    public final void processInput(final SceneView view, final IInput input) {
        final EditorSettings settings = editorHost.getWorldModel();
        // Each modifier counts as held when isKeyPressed returns more than zero.
        final boolean ctrl = input.isKeyPressed(17) > 0f;
        final boolean alt = input.isKeyPressed(18) > 0f;
        final boolean shift = input.isKeyPressed(16) > 0f;

        final EditorLayer layer = activeLayer();
        final LevelModeController levelController = layer.getLevel();
        final EditorCameraController cameraController = layer.getCameraController();

        // Ignore editor input while the level runs.
        if (levelController != null
                && levelController.getMode() == LevelModeController.Mode.run) {
            // In run mode the method returns before any shortcut, and before the tool-state input
            // at the end, is handled.
            return;
        }


        // Shortcuts apply only without modifier keys.
        if (!ctrl && !alt && !shift) {
            // P cycles the pivot mode.
            if (input.isKeyReleased(80)) {
                // Each release of the key moves one step around the cycle VolumeOrigin,
                // VolumeCenter, ModelOrigin and back to VolumeOrigin.
                switch (settings.getVolumeOrigin()) {
                    case VolumeOrigin:
                        settings.setVolumeOrigin(PivotMode.VolumeCenter);
                        break;
                    case VolumeCenter:
                        settings.setVolumeOrigin(PivotMode.ModelOrigin);
                        break;
                    case ModelOrigin:
                        settings.setVolumeOrigin(PivotMode.VolumeOrigin);
                        break;
                }
            }
            // S toggles the spline.
            if (input.isKeyReleased(83)) {
                final EditorSelection selection = layer.getState();
                // The spline toggle is ignored while the camera is overridden, while anything in
                // the selection is active, or while something is selected.
                if (!cameraController.isOverridden()
                        && !selection.isAnyActive()
                        && !selection.hasSelection()) {
                    settings.setSplineVisible(!settings.isSplineVisible());
                }
            }
            // Toggle the panels with H.
            if (input.isKeyReleased(72)) {
                // The new visibility is the opposite of the panel's current state, and it is
                // applied through an action on the editor host.
                new PanelVisibilityAction(!editorPanel.arePanelsVisible()).apply(this.editorHost);
            }

            // C switches the camera mode.
            if (input.isKeyReleased(67) && !activeLayer().getCameraController().hasCameraControl()
                    && !cameraController.isOverridden()) {
                // canZoom is checked first, so when zoom and move are both possible the mode
                // becomes VolumeManipulator; when neither is possible the mode stays as it is.
                if (cameraController.canZoom()) {
                    settings.setCameraMode(CameraController.CameraMode.VolumeManipulator);
                } else if (cameraController.canMove()) {
                    settings.setCameraMode(CameraController.CameraMode.FreeCamera);
                }
            }

            // F2 toggles the pivot.
            if (input.isKeyClicked(113) > 0 && !activeLayer().getCameraController().hasCameraControl()
                    && !cameraController.isOverridden()) {
                settings.setPivotVisible(!settings.isPivotVisible());
            }

            // Switch to run mode with F5
            if (input.isKeyClicked(116) > 0) {
                // The run and simulate keys are checked independently, so if both are clicked in
                // one frame both actions run, run first and then simulate.
                new ModeChangeAction(LevelModeController.Mode.run).run(editorHost);
            }

            // Switch to simulate mode with F7
            if (input.isKeyClicked(118) > 0) {
                new ModeChangeAction(LevelModeController.Mode.simulate).run(editorHost);
            }

            // Pause Preview with space
            if (input.isKeyClicked(32) > 0) {
                // Space does something only while the camera is overridden, where it flips the
                // pause state of the spline editor's preview camera.
                if (cameraController.isOverridden()) {
                    SplineEditor editor = previewHolder.getSplineEditor2();
                    editor.setPreviewCameraPaused(!editor.isPreviewCameraPaused());
                }
            }

            // Remove objects or points with the del key.
            if (input.isKeyClicked(127) > 0) {
                final EditorSelection selection = layer.getState();
                if (selection.hasObjects()) {
                    // The loop walks a copy of the selected nodes, which keeps it independent of
                    // the selection's own collection while the history calls run.
                    final Array<SceneNode> nodes = new Array<>();
                    nodes.addElements(selection.objectHandles.getSelection());
                    for (final SceneNode node : nodes) {
                        editorHost.getHistory().moveToScene(levelController.getLevel(), node);
                    }
                }
                if (selection.hasSplinePoints()) {
                    final Spline spline = previewHolder.getSplineEditor2().getSpline();
                    final Array<ControlPoint> points = new Array<>();
                    for (final ControlPoint point : selection.pointHandles.getSelection()) {
                        points.add(point);
                    }
                    // All selected control points are removed in one history call on the spline
                    // editor's spline.
                    editorHost.getHistory().deletePoints(spline, points);
                }
            }
        }

        // Tool-state input is handled with or without modifier keys, and in every mode except run.
        layer.getToolState().processInput(view, input);
    }

    /**
     * Returning true means the close request was consumed by a step inside the editor. Each call
     * undoes at most one step, in this order: hover, the pivot in edit mode, an active tool,
     * leaving simulate mode, and leaving the overlay. false is returned only when none of these
     * apply or no level is loaded.
     */
    @Override
    public final boolean canClose() {
        final EditorLayer layer = activeLayer();
        if (layer.getState().hasHoverable()) {
            return true;
        }

        final LevelModeController levelController = layer.getLevel();
        if (levelController != null) {
            switch (levelController.getMode()) {
                case edit:
                    final EditorSettings settings = editorHost.getWorldModel();
                    if (settings.isPivotVisible()) {
                        settings.setPivotVisible(false);
                        // Example: in the overlay layer in edit mode with the pivot showing, the
                        // first call hides the pivot, the second leaves the overlay, and a third
                        // returns false if nothing else is pending in the default layer.
                        return true;
                    }
                    if (layer.getTool().isActive()) {
                        // Signal using a tool forbids application
                        // exit.
                        return true;
                    }
                    break;
                case simulate:
                    if (layer.getTool().isActive()) {
                        // Signal using a tool forbids application
                        // exit.
                        return true;
                    }
                    // Simulate mode without an active tool switches back to edit mode and consumes
                    // the request, so the overlay check below is reached only in edit mode.
                    new ModeChangeAction(LevelModeController.Mode.edit).run(editorHost);
                    return true;
                case run:
                    // play mode forbids application
                    // exit.
                    return true;
            }
            if (!isBaseActive()) {
                // Clearing the overlay's level makes activeLayer fall back to the default layer,
                // whose camera is then switched on again.
                selectObject(null, false);
                defaultLayer.getCameraController().setActive(true);
                return true;
            }
        }
        return false;
    }

    public final EditorLayer activeLayer() {
        // The overlay takes precedence whenever it holds a level; selectObject(null, ...) clears
        // that level and so makes the default layer active again.
        return overlayLayer.getLevel() != null
                ? overlayLayer
                : defaultLayer;
    }

    private boolean isBaseActive() {
        return activeLayer() == defaultLayer;
    }

    public final void setLevel(final LevelModeController level) {
        defaultLayer.setLevel(level);
    }

    /**
     * Replaces the overlay level controller with an editable one when a non-null node is assigned.
     *
     * @param node the scene node to edit.
     * @param update whether the camera is fitted to the node.
     */
    public final void selectObject(final SceneNode node, final boolean update) {
        final LevelModeController current = overlayLayer.getLevel();
        LevelModeController next = null;
        if (node != null) {
            // The history check runs before the node is placed in any overlay level.
            this.editorHost.getHistory().checkGameObject(node);
            final SceneNode root = SceneNode.getRoot(node);
            // The current overlay controller is reused when its scene graph already contains the
            // node's root; otherwise the root goes into a new SceneGraph under a new controller.
            if (current != null && current.getLevel().contains(root)) {
                next = current;
            } else {
                final SceneGraph level = new SceneGraph(null);
                level.addChild(null, root);
                next = new LevelModeController(this.editorHost, level);
            }
        }
        // When the controller changes, setLevel clears the overlay selection and resets its tool;
        // a null controller also switches off the overlay camera.
        this.overlayLayer.setLevel(next);
        if (current != next) {
            if (next != null) {
                next.switchToEdit();
                if (update) {
                    // Setup the camera and fit to target entity.
                    EditorCameraController camera = this.overlayLayer.getCameraController();
                    // When the overlay camera has no active camera yet, it gets one update with
                    // the current time before being fitted to the level's bounds.
                    if (camera.getActiveCamera() == null) {
                        final SceneView view = getSceneView();
                        final TimerSystem time = this.context.getTimer();
                        camera.update(view, time.getTimePassedMillis());
                    }
                    this.overlayLayer.getCameraController().fitToBounds(next.getLevel());
                }
                // Select the node in the overlay layer.
                this.overlayLayer.getState().selectObject(node);
            }
            if (current != null) {
                // The old controller is destroyed through runInGl only after the overlay already
                // points at next, so the old one is no longer the active level.
                this.context.runInGl(current::destroy);
            }
        } else if (next != null && !Array.of(node).equals(this.overlayLayer.getState().getAssetGroups().gameObjects)) {
            // Select the node in the reused overlay controller, unless it is already its selection.
            this.overlayLayer.getState().selectObject(node);
        }
    }

    /**
     * Returns null when no single object is being edited.
     */
    public final LevelModeController getOverlayLevel() {
        return overlayLayer.getLevel();
    }

    private void setTool(final EditorTool tool) {
        // Only the active layer's tool changes; null selects the selection's objectTools, as in
        // EditorLayer.setTool.
        activeLayer().setTool(tool);
    }

    public final EditorCameraController getActiveController() {
        return activeLayer().getCameraController();
    }

    public final EditorCameraController getOverlayController() {
        return overlayLayer.getCameraController();
    }

    /**
     * Resets the camera control.
     */
    public final void resetControllers() {
        // Both cameras are reset, not just the active one.
        defaultLayer.getCameraController().resetCamera();
        overlayLayer.getCameraController().resetCamera();
    }

    public final EditorSelection getBaseState() {
        return defaultLayer.getState();
    }

    public final EditorSelection getOverlayState() {
        return overlayLayer.getState();
    }

    public final EditorSelection getActiveState() {
        return activeLayer().getState();
    }

    private SceneView getSceneView() {
        return this.editorPanel.editorView.getSceneView();
    }

    public final void setFloatingText(final String text) {
        this.editorPanel.getFloatingL().setText(text);
    }

    /**
     * True when the mouse is neither over nor pressed on the editor view.
     */
    public final boolean isMouseFree() {
        return !this.editorPanel.editorView.isMouseOverOrDown();
    }

    public final boolean isActiveLocked() {
        return activeLayer().getCameraController()
                .hasCameraControl();
    }

    private boolean isBaseBusy() {
        // Checks the active layer, which is the overlay whenever it holds a level.
        return activeLayer().getState().hasHoverable();
    }

    public final void resetMenu() {
        editorPanel.resetSoftMenu();
    }

    /**
     * Returns the panel's softMouseTool value.
     */
    public final int getPanelIndex() {
        return editorPanel.softMouseTool;
    }

    public final void loadSettings(final EditorSettings settings) {
        editorPanel.readSettings(settings);
        // The panel reads the settings before making its selections from them.
        editorPanel.selectFromSettings(settings);
    }

    public final void saveSettings(final EditorSettings settings) {
        editorPanel.writeSettings(settings);
    }

    private ScriptPanel getScriptPanel() {
        return this.editorPanel.scriptPanel;
    }

    public final ClipPlaneEditor getClipPlaneEditor() {
        return editorPanel.clipPlaneEditor;
    }

    public final UserPanel getUserPanel() {
        return editorPanel.userPanel;
    }

    public final AssetsPanel getAssetsPanel() {
        return editorPanel.assetsPanel;
    }

    public final LevelsPanel getLevelsPanel() {
        return editorPanel.levels;
    }

    public final HistoryPanel getHistoryPanel() {
        return editorPanel.commitPanel;
    }

    public final Spline getSpline() {
        // The spline comes from the inspector panel's spline editor, while rendering and point
        // deletion use previewHolder.getSplineEditor2().
        return editorPanel.inspectorPanel.getSplineEditor().getSpline();
    }

    private TextureAsset getTexture() {
        return editorPanel.inspectorPanel.getTextureEditor().getTextureInRepo();
    }

    public final InspectorPanel getInspectorPanel() {
        return editorPanel.inspectorPanel;
    }

    public final PanelToogle getPanelToggle() {
        return editorPanel.editor;
    }

    public final ExceptionPanel getExceptionPanel() {
        return editorPanel.exception;
    }

    /**
     * Shows the first editor panel.
     */
    public final void showFirstTab() {
        // The panel is restored from its minimised state before tab 0 is selected.
        this.editorPanel.panelToogle2.setMinimized(false);
        this.editorPanel.tabPanel5.setTabSelected(0);
    }

    /**
     * Only stores the collaborators; the layers and the panel are created later by initLayers and
     * createPanel.
     */
    private EditorScreen(final AppContext context,
                         final BonzaiEditor editorHost,
                         final ProjectPanels previewHolder) {
        this.context = context;
        this.editorHost = editorHost;
        this.previewHolder = previewHolder;
    }

    public final void hideLeftPanels() {
        this.editorPanel.showLeftPanels(false);
    }

    public final void setRightPanelsVisible(final boolean visible) {
        this.editorPanel.showRightPanels(visible);
    }

    public final GameObjectEditor getGameObjectEditor() {
        return this.editorPanel.inspectorPanel.getGameObjectEditor();
    }

    @Override
    public final Widget getWidget() {
        // Returns null until createPanel has run.
        return editorPanel;
    }

    @Override
    public final AppContext getContext() { return context; }

    public final BonzaiEditor getEditorHost() { return editorHost; }

    public final EditorPanel getEditorPanel() { return editorPanel; }
}
