/*
 * Drives one frame of a scene each time render is called. The frame advances the world by the
 * frame time in seconds, reads the time-control keys and moves a free camera. It then writes the
 * camera's look-at into the view's modelview, updates lights, UI text and terrain, loads pending
 * assets and renders the pipeline. setupCamera positions the camera and scales its speeds and clip
 * planes by the unit scale constant. Its collaborators arrive through the private required-args
 * constructor.
 */
package app;

import com.ixledex.camera.PerspectiveProjection;
import com.ixledex.camera.View;
import com.ixledex.effects.soldelio.SoldeLio;
import com.ixledex.gamekit.util.FreeCamera;
import com.ixledex.io.input.IInput;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.SceneView;
import com.ixledex.util.TimerSystem;
import ixledex.hydraxskyx.ui.SoldelioSkyxPanelController;
import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Scene controller.
 */
@Getter(AccessLevel.PRIVATE)
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class SceneController {

    private final AppContext services;
    private final WorldScene world;
    private final SoldelioSkyxPanelController ui;
    private final PendingAssetLoader assetLoader;
    private final FreeCamera camera = new FreeCamera();

    private boolean paused = false;

    @PostConstruct
    private void setupCamera() {
        this.camera.setPosition(new Vec3(0.0f, 2.0f, 0.0f));
        this.camera.setSpeed(12.0f);

        // Camera speeds and clip planes are scaled by the SoldeLio unit scale.
        this.camera.setSpeed(this.camera.getSpeed() * SoldeLio.UNIT_SCALE);
        // Damping is scaled by the same factor as speed, so the two stay in proportion.
        this.camera.setSpeedDamping(this.camera.getSpeedDamping() * SoldeLio.UNIT_SCALE);

        PerspectiveProjection projection = this.services.getSceneView().getProjection().getPerspective();
        // Both planes use the same factor, so the far-to-near ratio stays 10000 to 1 at any unit
        // scale.
        projection.setZNear(0.1f * SoldeLio.UNIT_SCALE);
        projection.setZFar(1000.0f * SoldeLio.UNIT_SCALE);
    }

    public void render(IGLApi gl, SceneView sceneView) {
        final TimerSystem timer = services.getTimer();
        final View view = sceneView.getView();
        final Mat4x4 lookAt = view.modelview.getMatrix();
        final AssetManager assets = this.world.getAssets();
        // Milliseconds become seconds, so 16 ms gives 0.016. Pausing zeroes only the world update;
        // the camera below still receives the real frame time.
        float delta = this.paused ? 0.0f : timer.getTimePassedMillis() / 1000.0f;
        this.world.update(gl, delta);
        IInput inputManager = this.services.getInput();

        this.handleTimeInput(inputManager);

        // Keyboard and mouse input moves the camera only while the UI reports its camera flag as
        // false.
        if (!this.ui.isCameraEnabled()) {
            this.camera.processInput(sceneView, this.services.getInput());
        }
        this.camera.update(sceneView, timer.getTimePassedMillis());
        // The look-at is written before the lights and lighting update, so they use this frame's
        // camera.
        this.camera.getLookAt(lookAt);

        this.world.getLights().updateToView(view);
        this.world.updateLighting(gl, view);

        this.ui.updateInfoText();

        this.world.getTerrain().update(timer.getTimePassedMillis());

        // Pending assets are loaded before the pipeline renders, so this frame can draw them.
        this.assetLoader.loadPendingAssets(gl, assets);

        this.world.getPipeline().renderPipeline(gl, sceneView);
    }

    private void handleTimeInput(IInput input) {
        // Key 32 toggles the pause, keys 107 and 109 speed time up or run it backwards.
        if (input.isKeyClicked(32) > 0) {
            this.paused = !this.paused;
        }

        float multiplier = this.ui.getTimeMultiplier();
        // Key 107 is checked first and wins when both keys are held. Example: a UI multiplier of 2
        // becomes 20 or -20. The sky gets the result every frame, so releasing the key restores
        // the UI value.
        if (input.isKeyPressed(107) > 0.0f) {
            multiplier *= 10.0f;
        } else if (input.isKeyPressed(109) > 0.0f) {
            multiplier *= -10.0f;
        }
        this.world.getSky().setTimeMultiplier(multiplier);
    }
}
