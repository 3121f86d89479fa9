/*
 * Draws one model instance into a scene view and owns the camera controller that orbits it. attach
 * swaps in a new instance, hands the old one to the GL context for destruction, and points the
 * camera at the new volume. draw then runs once per frame: it updates the camera, lights and
 * animation and renders the model, or shows a loading placeholder while nothing is loaded. The
 * instance field is volatile, and each method reads it once into a local, so a frame or a getter
 * works on one instance even if attach replaces it meanwhile. destroy releases the lights helper
 * and the current instance.
 */
package ixledex.tool.ui.modeleditor;

import app.AppContext;
import app.CameraController;
import app.LightsUpdater;
import app.LoadingIndicator;
import app.Strings;

import com.ixledex.font.IFont;
import com.ixledex.io.log.Check;
import com.ixledex.light.Lights;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.JointNameRenderer;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.widget.Widget;
import com.ixledex.visibility.IBoundable;

/**
 * View for a model instance
 */
final class ModelInstanceView implements IDestroyable {

    private AppContext context;
    private volatile ModelInstance modelInstance;

    private boolean showJointNames;
    private final JointNameRenderer jointNameRenderer = new JointNameRenderer();

    private boolean highlighted;

    private CameraController modelView;

    private CameraInputFilter cameraInputFilter;

    private final LightsUpdater environment = new LightsUpdater();

    private boolean drawPlaceholder = true;
    private boolean frozenTime      = false;

    private boolean updatesEnabled = true;

    /**
     * The label reads as loading once an instance is attached and as no model selected before
     * that; draw only uses the placeholder while the instance is missing or not yet loaded.
     */
    private final LoadingIndicator placeholder = new LoadingIndicator(false) {
        @Override
        public final boolean isActive() {
            return isModelReady();
        }

        @Override
        public final String getLabel() {
            if (hasModel()) {
                return Strings.loading.getText();
            }

            return Strings.noModelSelected.getText();
        }
    };

    public ModelInstanceView() {
    }

    public final void attach(final AppContext context, Widget view, final ModelInstance modelInstance) {
        // An instance may be null, but a non-null one must carry render options, because draw
        // reads its lights from them without a null check.
        Check.checkArgument(modelInstance == null || modelInstance.renderOptions != null);

        this.context = context;

        // The camera controller is built and hooked to the widget's input only on the first
        // attach; later calls reuse it along with the first widget's listeners.
        if (this.modelView == null) {
            this.modelView = new CameraController(context);
            this.modelView.attachListeners(view);
        }

        final ModelInstance oldModelInstance;
        if ((oldModelInstance = this.modelInstance) != null) {
            // The old instance is not destroyed here but passed to context.runInGl, which supplies
            // the GL API its destroy method takes.
            context.runInGl(oldModelInstance::destroy);
        }

        this.modelInstance = modelInstance;

        this.modelView.setVolume(modelInstance);
        this.modelView.setActive(true);

        // A fit is requested only when no instance was attached before; replacing one instance
        // with another does not request it here.
        if (oldModelInstance == null) {
            this.modelView.requestFit();
        }
    }

    /**
     * Must follow an attach, since the camera controller is only created there.
     */
    public final void refreshView() {
        this.modelView.requestRefit();
    }

    public final void draw(final IGLApi api, final SceneView view) {
        // Nothing is drawn before the first attach supplies the context.
        if (this.context == null) {
            return;
        }

        final ModelInstance modelInstance;
        // Model
        if ((modelInstance = this.modelInstance) != null && modelInstance.isLoaded()) {
            // Suspend the model view if updates are disabled
            if (this.modelView.isActive()) {
                // An inactive camera is left alone; only an active one follows the updatesEnabled
                // flag.
                this.modelView.setSuspended(!this.updatesEnabled);
            }
            this.modelView.update(view, this.context.getTimer().getTimePassedMillis());
            this.modelView.renderView(api, view);

            final Lights lights = modelInstance.renderOptions.getLights();

            // Environment is view relative unless highlighted
            environment.setRelativeToCamera(!this.highlighted);
            environment.updateLights(view, modelView, lights);

            // Frozen time passes zero milliseconds so the animation holds its pose, while the
            // camera update above still uses the real elapsed time.
            final long passedMillis;

            // Advance model
            if (this.frozenTime) {
                passedMillis = 0;
            } else {
                passedMillis = this.context.getTimer().getTimePassedMillis();
            }
            modelInstance.update(passedMillis);

            Renderer.render(api, modelInstance.getModel(), modelInstance.renderOptions);

            final Model internalModel;
            // Joint names need the loaded internal model, and the theme's default font is only
            // taken if it is already loaded.
            if ((internalModel = modelInstance.getInternalModelIfLoaded()) != null) {
                if (this.showJointNames && internalModel != null) {
                    final IFont font = this.context.getUI().getTheme().getFontIfLoaded("default");

                    jointNameRenderer.render(api, font, view, internalModel);
                }
            }
        } else if (this.drawPlaceholder) {
            // Reached while the instance is null or not loaded, which includes a load that failed.
            this.placeholder.update(this.context.getTimer());
            this.placeholder.renderOverlay(api, view.getViewport(), this.context.getUI());
        }
    }

    @Override
    public final void destroy(final IGLApi api) {
        this.environment.destroy(api);

        if (this.modelView != null) {
            // The camera is detached from the instance before that instance is destroyed.
            this.modelView.setVolume((IBoundable) null);
        }

        // Unlike attach, the instance is destroyed at once with the given API and the field is
        // cleared, so hasModel reports false afterwards.
        if (this.modelInstance != null) {
            this.modelInstance.destroy(api);
            this.modelInstance = null;
        }
    }

    /**
     * Resets the camera and re-enables it; does nothing before the first attach.
     */
    public final void activate() {
        if (this.modelView != null) {
            this.modelView.reset();
            this.modelView.setActive(true);
        }
    }

    public final boolean hasModel() {
        return this.modelInstance != null;
    }

    /**
     * True once loading has ended either way, so a failed load also counts as ready.
     */
    public final boolean isModelReady() {
        final ModelInstance modelInstance;
        if ((modelInstance = this.modelInstance) != null && (modelInstance.isLoaded() || modelInstance.isLoadingFailed())) {
            return true;
        }

        return false;
    }

    /**
     * Returns null both when no instance is attached and when its model is not loaded yet.
     */
    public final Model getModel() {
        final ModelInstance modelInstance;
        if ((modelInstance = this.modelInstance) == null) {
            return null;
        }

        return modelInstance.getInternalModelIfLoaded();
    }

    public final RenderOptions getRenderOptions() {
        final ModelInstance modelInstance;
        if ((modelInstance = this.modelInstance) == null) {
            return null;
        }

        return modelInstance.renderOptions;
    }

    public final ModelInstance getModelInstance() {
        return this.modelInstance;
    }

    public final boolean isShowingJointNames() {
        return this.showJointNames;
    }

    public final void setShowJointNames(final boolean showJointNames) {
        this.showJointNames = showJointNames;
    }

    public final boolean isHighlighted() {
        return this.highlighted;
    }

    public final void setHighlighted(final boolean highlighted) {
        this.highlighted = highlighted;
    }

    public final CameraController getModelView() {
        return this.modelView;
    }

    public final CameraInputFilter getCameraInputFilter() {
        return this.cameraInputFilter;
    }

    public final void setCameraInputFilter(final CameraInputFilter cameraInputFilter) {
        this.cameraInputFilter = cameraInputFilter;
    }

    public final boolean isDrawPlaceholder() {
        return this.drawPlaceholder;
    }

    public final void setDrawPlaceholder(final boolean drawPlaceholder) {
        this.drawPlaceholder = drawPlaceholder;
    }

    public final boolean isFrozenTime() {
        return this.frozenTime;
    }

    public final void setFrozenTime(final boolean frozenTime) {
        this.frozenTime = frozenTime;
    }

    @SuppressWarnings("unused")
    private boolean isUpdatesEnabled() {
        return this.updatesEnabled;
    }

    public final void setUpdatesEnabled(final boolean updatesEnabled) {
        this.updatesEnabled = updatesEnabled;
    }
}
