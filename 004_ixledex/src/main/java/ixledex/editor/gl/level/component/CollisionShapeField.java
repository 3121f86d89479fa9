/*
 * Edits a node's collision setup: the binding's raw value is an array of collider shapes, and its
 * typed value is one physics shape built from them in the current level's physics world. The
 * widget shows a read-only summary beside an edit label that opens the collision dialog. A valid
 * dialog result goes through applyShapes, which stores the array and rebuilds the physics shape
 * through initField, and then the summary is refreshed. The constructor registers the instance
 * with the editor's application.
 */
package ixledex.editor.gl.level.component;

import app.AppContext;
import app.ColliderShape;
import app.Bound;
import app.ProjectPanels;
import app.SceneNode;
import app.ValidCallback;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;
import ixledex.editor.ui.screen.model.collision.CollisionEntry;
import ixledex.tool.plugin.ui.DialogAction;

import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.opengl.IGLApi;
import com.ixledex.physics.CollisionShape;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;

final class CollisionShapeField implements FieldControl {

    final FieldBinding<CollisionShape> binding;
    private TextField textField;

    @Bound
    private BonzaiEditor editorContext;

    @Bound
    private ProjectPanels shapeDialogs;

    @Bound
    AppContext eventBus;

    public CollisionShapeField(FieldBinding<CollisionShape> binding) {
        this.binding = binding;
        binding.getEditor().getApplication().register(this);
    }

    @Override
    public final void initField() {
        // A null array leaves the typed shape as it was, while an empty array gives null from
        // buildShape.
        ColliderShape[] shapes = (ColliderShape[]) binding.getRawValue();
        if (shapes != null) {
            binding.setValue(buildShape(shapes));
        }
    }

    private void applyShapes(ColliderShape[] shapes) {
        ColliderShape[] current = (ColliderShape[]) binding.getRawValue();
        // Arrays are compared by reference, so any array the dialog returns counts as a change
        // even when its contents match.
        if (current != shapes) {
            binding.resetChange();
            binding.beforeChange();
            binding.setRawValue(shapes);
            initField();
            binding.afterChange();
        }
    }

    /**
     * Returns a single built child as is, or several children inside one compound shape. Returns
     * null when the level has no physics world, when the array is empty, or when no collider
     * builds.
     */
    private CollisionShape buildShape(ColliderShape[] shapes) {
        PhysicWorld world = editorContext.getCurrentLevel().getPhysicWorld();
        if (world == null) {
            return null;

        } else {
            SceneNode owner = binding.owner;

            Model model;
            ModelInstance modelInstance = owner.getModelInstance();
            if (modelInstance != null) {
                // The model is null when the node has no model instance or its model is not loaded
                // yet, and locked colliders are then left unfitted.
                model = modelInstance.getInternalModelIfLoaded();

            } else {
                model = null;
            }

            Vec3 scale;
            Transform transform = new Transform();
            owner.getWorldTransform(transform);

            Vec3 currentScale = new Vec3();
            transform.getScale(currentScale);

            // The node's world scale is applied to each collider; when isUnitVector reports true,
            // scale stays null and no scaling is done.
            if (!currentScale.isUnitVector()) {
                scale = currentScale;

            } else {
                scale = null;
            }

            CollisionShape collisionShape = null;

            for (ColliderShape colliderShape : shapes) {
                // Fitting and scaling act on colliderShape.copy(), not on the element of the
                // stored array.
                colliderShape = colliderShape.copy();
                if (colliderShape.isLocked() && model != null) {
                    colliderShape.fitToModel(model);
                }

                if (scale != null) {
                    colliderShape.scaleBy(scale);
                }

                CollisionShape child = CollisionEntry.buildShape(colliderShape, world);
                // A collider that builds no shape is skipped. For example, with three colliders
                // where the middle one fails, the compound ends up with two children.
                if (child != null) {
                    Transform childTransform = new Transform();
                    CollisionEntry.applyTransform(childTransform, colliderShape, model);

                    // A single shape is used directly; several are combined into a compound shape
                    if (shapes.length == 1) {
                        child.setTransform(childTransform);
                        collisionShape = child;

                    } else {
                        if (collisionShape == null) {
                            // The compound is created on the first child that builds, so it stays
                            // null if none of them build.
                            collisionShape = world.createCompoundShape();
                        }

                        collisionShape.addChildShape(childTransform, child);
                    }
                }
            }

            return collisionShape;
        }

    }

    @Override
    public final Widget createWidget() {
        textField = new TextField();
        textField.setEditable(false);
        textField.setText(null);

        Constraint constraint;
        (constraint = textField.getConstraint()).fillWidth = true;
        constraint.fillHeight = true;
        constraint.weightX = 1.0F;
        Label label;
        (label = new Label()).setStyle("labelWithButton-default");
        label.setTextObject(EditorText.edit);

        (constraint = label.getConstraint()).gridX = 1;
        constraint.fillWidth = true;
        constraint.fillHeight = true;

        label.addActionListener(event -> {
            ColliderShape[] shapes = (ColliderShape[]) binding.getRawValue();
            // The dialog gets the owning node and the current array. onValid applies the chosen
            // array and refreshes the summary, while onCancel only shows the abort dialog and
            // leaves the binding as it is.
            shapeDialogs.requestCollision(binding.owner, shapes, new ValidCallback() {
                private void setShapes(ColliderShape[] shapes) {
                    applyShapes(shapes);
                    refreshText();
                }

                @Override
                public final void onCancel() {
                    eventBus.getHud().showDialog(DialogAction.abortDialog);
                }

                @Override
                public final void onValid(Object result) {
                    ColliderShape[] shapes = (ColliderShape[]) result;
                    setShapes(shapes);
                }
            });
        });
        
        Panel fieldWidget;
        (fieldWidget = new Panel()).setInsets(0, 0, 0, 0);
        fieldWidget.setLayout(new GridLayout());
        fieldWidget.add(textField);
        fieldWidget.add(label);

        // Fills the summary now that textField exists, since refreshText writes to it.
        onExternalSet();
        return fieldWidget;
    }

    @Override
    public final void onExternalSet() {
        refreshText();
    }

    final void refreshText() {
        ColliderShape[] shapes = (ColliderShape[]) binding.getRawValue();
        if (shapes != null) {
            String text = describeShapes(shapes);
            textField.setText(text);

        } else {
            textField.setText(null);
        }
    }

    private String describeShapes(ColliderShape[] shapes) {
        if (shapes == null) {
            return null;
        }

        // An empty array shows no text, a single collider shows its type name, and two or more
        // show compound.
        switch (shapes.length) {
            case 0:
                return null;

            case 1:
                return shapes[0].getType().name();

            default:
                return "compound";
        }
    }

    @Override
    public final void destroy(IGLApi api) {

    }
}
