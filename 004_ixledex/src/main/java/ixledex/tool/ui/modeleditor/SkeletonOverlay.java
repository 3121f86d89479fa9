/*
 * Draws the joints of a model tree as screen points over the scene and picks joints by their
 * distance on screen. The caller sets a target view and instance and a JointSelection. render and
 * the two picking methods share one matrix stack, reset to identity on each call. Each nested
 * model's non-identity transform is pushed onto it while that model's joints and children are
 * visited. Joint positions come from the translations of each model's absolute skeleton matrices,
 * indexed in step with the bind pose joints. Picking writes its result into the selection, and the
 * selected, hovered and assigned states in turn set the size and colour of each drawn point.
 */
package ixledex.tool.ui.modeleditor;

import com.ixledex.camera.View;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Point;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.memory.LocalMemory;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.Skeleton;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.renderer.Renderer;

/**
 * Renders the skeleton of a {@link Model}.
 */
public final class SkeletonOverlay {

    /**
     * Holds the product of the model transforms from the root down to the model being visited;
     * only render, select and preSelect clear it.
     */
    private final MatrixStack matrixStack = new MatrixStack();

    private View view;
    private ModelInstance modelInstance;
    private JointSelection selection;

    public final void setTarget(final View view, final ModelInstance modelInstance) {
        this.modelInstance = modelInstance;
        this.view          = view;
    }

    /**
     * Switching to a different non-null selection clears its selected and hovered joints; setting
     * the same one again, or null, leaves the state untouched.
     */
    public final void setSelection(final JointSelection selection) {
        if (selection != null && this.selection != selection) {
            selection.select(null);
            selection.preSelect(null);
        }

        this.selection = selection;
    }

    public final boolean hasTarget() {
        return this.modelInstance != null && this.selection != null;
    }

    /**
     * Dereferences modelInstance, so hasTarget should hold before calling; a model that is not
     * loaded draws nothing.
     */
    public final void render(final IGLApi api) {
        // Reset matrix stack, make it a view stack
        this.matrixStack.clear();
        this.matrixStack.push(Mat4x4.IDENTITY);

        // Set render states
        final IGL g         = api.getGL();
        final GLc gc        = g.getGLc();

        // Draw always on top (2929 = GL_DEPTH_TEST)
        g.glDisable(2929);
        renderModel(api, this.modelInstance.getModelIfLoaded());

        // Set GL to default
        g.glPointSize(1.0f);
        gc.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        g.glEnable(2929);
    }

    private void renderModel(final IGLApi api, final Model model) {
        // Invisible or culled models are skipped together with all their children.
        if (model == null || !model.isVisibleAndNotCulled()) {
            return;
        }

        final LocalMemory memory = LocalMemory.get();
        final Transform modelTransform = memory.t_1;
        final Mat4x4 matrix            = memory.mtx_1;

        // Get model transform
        model.getTransform(modelTransform);
        // Identity transforms are not pushed; the flag is kept in a local so the pop below matches
        // the push after the children have run.
        final boolean popStack = !modelTransform.isIdentity();

        // Push model transform into matrix stack if needed
        if (popStack) {
            this.matrixStack.push();

            // Multiply model transform
            this.matrixStack.multiply3x4(((modelTransform.getMatrix(matrix))));
        }

        // Render joints
        final Skeleton skeleton;
        final Mat4x4[] skeletonAbsoluteMatrices;
        if ((skeleton = model.skeleton) != null) {
            final JointMotion bindPose = skeleton.getBindPose();
            if ((skeletonAbsoluteMatrices = model.skeletonAbsoluteMatrices) != null) {
                final Joint[] joints = bindPose.joints;
                // Joint i of the bind pose is paired with absolute matrix i, so both arrays must
                // line up.
                for (int i = 0; i < joints.length; i++) {
                    renderJoint(api, joints[i], skeletonAbsoluteMatrices[i]);
                }
            }
        }

        // Children are visited inside this model's pushed transform, so their own transforms
        // compose onto it.
        for (final Model child: model.getChilds()) {
            renderModel(api, child);
        }

        // Pop model transform from matrix stack
        if (popStack) {
            this.matrixStack.pop();
        }
    }

    /**
     * Draws a single joint as a GL point, placed at the translation of its absolute matrix and
     * carried by the stack top through the enclosing model transforms.
     */
    private void renderJoint(final IGLApi api, final Joint joint, final Mat4x4 matrix) {
        // Set render states
        final IGL g         = api.getGL();
        final GLc gc        = g.getGLc();
        final BatchUtil bu = BatchUtil.get();

        // Get center from matrix translation
        matrix.getTranslationWorld(bu.pos);

        // Transform using matrix stack
        this.matrixStack.peek().transform(bu.pos, bu.pos);

        // The three states are tested by joint name, and all of them are false without a
        // selection.
        final boolean isSelected = this.selection != null && joint.getName().equals(this.selection.getSelected());
        final boolean isPreHover = this.selection != null && joint.getName().equals(this.selection.getPreSelected());
        final boolean isAssigned = this.selection != null && this.selection.isAssigned(joint.getName());

        // Calculate point radius
        float pointSize = 5.0f;
        // Selected or hovered joints get size 10, assigned ones 7 and all others 5; a joint that
        // is both hovered and assigned is drawn at size 10 but in the assignment colour.
        if (isSelected || isPreHover) {
            pointSize = 10.0f;
        } else if (isAssigned) {
            pointSize = 7.0f;
        }

        // Set radius
        g.glPointSize(pointSize);
        // Green when selected, blue when assigned, white otherwise; hover alone changes the size
        // but not the colour.
        if (isSelected) {
            gc.setColor(0.0f, 1.0f, 0.0f, 1.0f);
        } else if (isAssigned) {
            gc.setColor(0.0f, 0.25f, 1.0f, 1.0f);
        } else {
            gc.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        }

        // Draw the point using a batch
        final Batch batch;
        (batch = Renderer.get().getBatch()).reserve(1, 1, Batch.PolygonType.POINTS);

        // One vertex and one point index are reserved per joint, so each joint is drawn on its
        // own; the batch is freed whether or not rewind allowed rendering.
        batch.alloc(false, false, false);
        batch.putVertex(bu.pos(bu.pos), null, null, null);
        batch.putPoint(0);

        if (batch.rewind()) {
            batch.render(api, false, false);
        }

        batch.free();
    }

    /**
     * Picks the joint under the point. A hit clears the hover, and a miss passes null to select;
     * the result is whatever the selection returns. A selection must be set before calling.
     */
    public final boolean select(final Point point) {
        if (this.modelInstance == null) {
            return false;
        }

        // Reset matrix stack, make it a view stack
        this.matrixStack.clear();
        this.matrixStack.push(Mat4x4.IDENTITY);

        final String jointName;
        if ((jointName = pickModel(point, this.view, this.modelInstance.getModelIfLoaded())) != null) {
            // Hide pre-select hover if selection is valid
            this.selection.preSelect(null);
        }

        // Set selection (or null if no selection)
        return this.selection.select(jointName);
    }

    /**
     * Updates the hover from the point; without an instance the hover is cleared when a selection
     * exists, and false is returned.
     */
    public final boolean preSelect(final Point point) {
        if (this.modelInstance == null) {
            if (this.selection != null) {
                this.selection.preSelect(null);
            }

            return false;
        }

        // Reset matrix stack, make it a view stack
        this.matrixStack.clear();
        this.matrixStack.push(Mat4x4.IDENTITY);

        final String jointName = pickModel(point, this.view, this.modelInstance.getModelIfLoaded());

        return this.selection.preSelect(jointName);
    }

    /**
     * Depth-first search that returns the first hit: a model's own joints are tried before its
     * children, and an unloaded model yields null.
     */
    private String pickModel(final Point point, final View view, final Model model) {
        if (model == null) {
            return null;
        }

        if (!model.isVisibleAndNotCulled() && !model.getMeshes(0).isEmpty()) {
            return null;
        }

        final LocalMemory memory = LocalMemory.get();
        final Transform modelTransform = memory.t_1;
        final Mat4x4 matrix            = memory.mtx_1;

        // Get model transform
        model.getTransform(modelTransform);
        final boolean popStack = !modelTransform.isIdentity();

        // Push model transform into matrix stack if needed
        if (popStack) {
            this.matrixStack.push();

            // Multiply model transform
            this.matrixStack.multiply3x4(modelTransform.getMatrix(matrix));
        }

        // Pick joints
        final Skeleton skeleton;
        final Mat4x4[] skeletonAbsoluteMatrices;
        String jointName;
        if ((skeleton = model.skeleton) != null) {
            final JointMotion bindPose = skeleton.getBindPose();
            if ((skeletonAbsoluteMatrices = model.skeletonAbsoluteMatrices) != null) {
                if ((jointName = pickJoint(point, view, bindPose, skeletonAbsoluteMatrices)) != null) {
                    return jointName;
                }
            }
        }

        for (final Model child: model.getChilds()) {
            // Pick in child model
            if ((jointName = pickModel(point, view, child)) != null) {
                return jointName;
            }
        }

        // Pop model transform from matrix stack
        if (popStack) {
            this.matrixStack.pop();
        }

        return null;
    }

    /**
     * Projects every joint to the screen, keeps the one with the smallest squared pixel distance,
     * and returns its name when that distance is at most 8.
     */
    private String pickJoint(final Point point, final View view, final JointMotion bindPose, final Mat4x4[] skeletonAbsoluteMatrices) {
        // Simple screen distance picking
        final LocalMemory memory = LocalMemory.get();

        final int x = point.x;
        final int y = point.y;

        // Find nearest joint
        float distMin = Float.MAX_VALUE;
        // With no joints, distMin stays at Float.MAX_VALUE and null is returned, so the starting
        // index 0 is never used.
        int jointIdx  = 0;

        final Joint[] joints = bindPose.joints;
        for (int i = 0; i < joints.length; i++) {
            // The scratch vector from LocalMemory is overwritten for each joint.
            final Mat4x4 matrix = skeletonAbsoluteMatrices[i];

            // Get joint position
            final Vec3 v3 = memory.vec_1;
            matrix.getTranslationWorld(v3);

            // Transform using matrix stack
            this.matrixStack.peek().transform(v3, v3);

            // Project into screen
            view.project(v3, v3);

            // Get absolute distance
            final int absX = (int) v3.x;
            // Projected coordinates are truncated to whole pixels before the distance is taken.
            final int absY = (int) v3.y;

            // Calculate distance to selected point
            final int dx;
            final int dy;
            final float dist;
            if ((dist = (dx = x - absX) * dx + (dy = y - absY) * dy) < distMin) {
                distMin  = dist;
                jointIdx = i;

                // An exact hit cannot be beaten, so the search stops early.
                if (dist == 0.0f) {
                    break;
                }
            }
        }

        // Accept only joints within a few pixels (squared distance)
        if (distMin <= 8.0f) {
            // Example: a click at (100, 50) and a joint projected to (102, 52) give 4 + 4 = 8,
            // which is accepted; a joint at (103, 50) gives 9 and is rejected, so the pick radius
            // is just under 3 pixels.
            return bindPose.joints[jointIdx].getName();
        }

        return null;
    }
}
