/*
 * Edits a ModelInstance field whose raw value is either a model asset or a scene node. The field
 * value is an existing ModelInstance that is re-instantiated in place, either from the asset's
 * async model or from the node's own model instance. The widget is a read-only text row with two
 * buttons. "..." opens the project model chooser. "+" opens an InstanceEditPanel popup prefilled
 * with the instance's current source. Both paths end in setModel or setGameObject and then
 * refreshText. The constructor registers the object with the application so the @Bound fields are
 * filled; the other methods depend on them.
 */
package ixledex.editor.gl.level.component;

import app.AppContext;
import app.Bound;
import app.ModelAsset2;
import app.ProjectPanels;
import app.SceneNode;
import app.ValidCallback;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.gl.level.component.model.InstanceEditPanel;
import ixledex.editor.gl.level.component.model.InstanceEditState;
import ixledex.tool.plugin.ui.DialogAction;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.model.ModelInstance;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;

final class ModelInstanceField implements FieldControl
{
    private final FieldBinding<ModelInstance> instanceField;

    public ModelInstanceField(FieldBinding<ModelInstance> instanceField)
    {
        this.instanceField = instanceField;
        // Registers with the application so the @Bound fields below get filled; they are null
        // before this returns.
        instanceField.getEditor().getApplication().register(this);
    }

    @Bound
    private BonzaiEditor editor;

    @Bound
    AppContext popupManager;

    @Bound
    private ProjectPanels levelEditor;

    @Override
    public final void initField()
    {
        ModelInstance instance = instanceField.getValue();
        Object rawValue = instanceField.getRawValue();
        // When the raw value is null or any other type, the instance is left as it is.
        if (rawValue instanceof ModelAsset2)
        {
            ModelAsset2 modelItem = (ModelAsset2) rawValue;
            instance.instanciate(modelItem.getAsyncModel());
        }
        else if (rawValue instanceof SceneNode)
        {
            // instance is actually a entity in the scene
            SceneNode sceneNode = (SceneNode) rawValue;
            instance.instanciate(sceneNode.getModelInstance());
        }
    }

    /**
     * safe decides whether beforeChange/afterChange wrap the update; notifyChanged is called
     * either way. Nothing happens when editor.findModel of the instance's source model is already
     * modelItem, compared by reference. A null value throws, because the instance is
     * re-instantiated in place and never replaced.
     */
    final void setModel(ModelAsset2 modelItem, boolean safe)
    {
        ModelInstance instance = instanceField.getValue();
        if (instance == null)
        {
            throw new IllegalStateException("The field of should be final and assigned with default value 'new ModelInstance()'");
        }
        if (editor.findModel(instance.getFromModel()) != modelItem)
        {
            if (safe)
            {
                instanceField.beforeChange();
            }
            instance.instanciate(modelItem.getAsyncModel());
            instanceField.setRawValue(modelItem);
            instanceField.notifyChanged();
            if (safe)
            {
                instanceField.afterChange();
            }
        }
    }

    /**
     * Skips the update when the node's model instance is already, by reference, the one this
     * instance was made from. Otherwise it mirrors setModel, storing the node as the raw value.
     */
    final void setGameObject(SceneNode node, boolean safe)
    {
        final ModelInstance instance = instanceField.getValue();
        ModelInstance otherInstance = node.getModelInstance();
        if (otherInstance != instance.getFromInstance())
        {
            if (safe)
            {
                instanceField.beforeChange();
            }
            instance.instanciate(otherInstance);
            instanceField.setRawValue(node);
            instanceField.notifyChanged();

            if (safe)
            {
                instanceField.afterChange();
            }
        }
    }

    //
    // editor components

    private TextField valueField;

    @Override
    public final Widget createWidget()
    {
        valueField = new TextField();
        // Read-only display; refreshText fills it from the raw value.
        valueField.setEditable(false);
        valueField.setText(null);
        Constraint cons = valueField.getConstraint();
        cons.fillWidth = true;
        cons.fillHeight = true;
        // Only the text field gets a horizontal weight, so it takes the spare width while the
        // buttons sit in grid columns 1 and 2.
        cons.weightX = 1;

        // select model
        Label pickModelButton = new Label();
        pickModelButton.setStyle("labelWithButton-default");
        pickModelButton.setText("...");
        Constraint cons1 = pickModelButton.getConstraint();
        cons1.gridX = 1;
        cons1.fillWidth = true;
        cons1.fillHeight = true;

        pickModelButton.addActionListener((ActionEvent event) ->
        {
            // A cancelled choice shows the abort dialog and leaves the field unchanged. A valid
            // choice is applied with safe set to true and the text is refreshed.
            levelEditor.chooseModel(new ValidCallback<ModelAsset2>()
            {
                private void apply(ModelAsset2 newModelItem)
                {
                    setModel(newModelItem, true);
                    refreshText();
                }

                @Override
                public final void onCancel()
                {
                    popupManager.getHud().showDialog(DialogAction.abortDialog);
                }
                
                @Override
                public final void onValid(ModelAsset2 content)
                {
                    apply(content);
                }
            });
        });

        Label createPopupButton = new Label();
        createPopupButton.setStyle("labelWithButton-default");
        createPopupButton.setText("+");
        Constraint cons2 = createPopupButton.getConstraint();
        cons2.gridX = 2;
        cons2.fillWidth = true;
        cons2.fillHeight = true;

        // edit instance info
        final Panel contentPanel = new Panel();
        contentPanel.setInsets(0, 0, 0, 0);
        contentPanel.setLayout(new GridLayout());
        contentPanel.add(valueField);
        contentPanel.add(pickModelButton);
        contentPanel.add(createPopupButton);

        //
        // instance edit panel
        final InstanceEditPanel instanceEditPanel = InstanceEditPanel.create(editor, instanceField.owner, new ValidCallback<InstanceEditState>()
        {
            private void apply(InstanceEditState editState)
            {
                if (editState.model != null)
                {
                    setModel(editState.model, true);
                    refreshText();
                }
                else if (editState.gameObject != null)
                {
                    setGameObject(editState.gameObject, true);
                    refreshText();
                }
            }

            @Override
            public final void onValid(InstanceEditState content)
            {
                apply(content);
            }
        });
        instanceEditPanel.setStyle("panelWithBorder-default");
        instanceEditPanel.setInsets(0, 0, 0, 0);
        // The popup's top-left corner is anchored to the bottom-left of the content row, so it
        // opens below the row. It stays hidden until "+" is pressed.
        instanceEditPanel.setLocationAnchor(Anchor.TopLeft);
        instanceEditPanel.setLocationRef2(contentPanel);
        instanceEditPanel.setLocationRefAnchor(Anchor.BotLeft);
        instanceEditPanel.setVisible(false);
        contentPanel.setPopup(instanceEditPanel);

        createPopupButton.addActionListener((ActionEvent event) ->
        {
            // Prefills the popup from the instance's source. A model-created instance maps back to
            // its asset. Otherwise the current level is searched for the node whose model is the
            // instance's source instance.
            InstanceEditState editState = new InstanceEditState();
            ModelInstance instance = instanceField.getValue();
            if (instance.isCreatedFromModel())
            {
                ModelAsset2 model = editor.findModel(instance.getFromModel());
                editState.model = model;
            }
            else
            {
                SceneNode entity2 = editor.getCurrentLevel().getLevel().findByModel(instance.getFromInstance());
                editState.gameObject = entity2;
            }

            InstanceEditPanel edit = (InstanceEditPanel) contentPanel.getPopup();
            edit.set(editState);
            // The popup is forced to the content row's viewport width, with 0 passed as the
            // height.
            edit.forceSize(contentPanel.getViewportInternal().width, 0);
            edit.setVisible(true);
        });

        // Shows the current raw value straight away.
        onExternalSet();

        return contentPanel;
    }

    @Override
    public final void onExternalSet()
    {
        refreshText();
    }

    final void refreshText()
    {
        // The text is cleared first, so a null or unrecognised raw value shows an empty field.
        valueField.setText(null);
        Object rawValue = instanceField.getRawValue();
        if (rawValue instanceof ModelAsset2)
        {
            ModelAsset2 modelItem = (ModelAsset2) rawValue;
            valueField.setText(modelItem.getName());
        }
        else if (rawValue instanceof SceneNode)
        {
            SceneNode node = (SceneNode) rawValue;
            // For example, a node whose getName4 returns "Door" shows "GameObject:Door".
            valueField.setText("GameObject:" + node.getName4());
        }
    }

    @Override
    public final void destroy(IGLApi GL)
    {
        // do nothing
    }
}
