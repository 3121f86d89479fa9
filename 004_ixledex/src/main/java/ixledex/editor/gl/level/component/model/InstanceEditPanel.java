/*
 * Panel for choosing an instance source: either a model asset or an existing scene node to
 * duplicate. It is loaded from its UI XML with its child widgets bound by name. populate fills the
 * two combo boxes, set loads a state, and update turns the radio and combo selections back into
 * editState. When init has supplied a MessageBox, it runs as a dialog: update only toggles the OK
 * button, and onChoose delivers the result. With no MessageBox it runs as a popup, and update
 * calls validCallback on each valid change once set has finished.
 */
package ixledex.editor.gl.level.component.model;

import app.AppContext;
import app.SceneNode;
import app.Strings;
import app.ModelAsset2;
import app.ValidCallback;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;
import ixledex.editor.gl.level.LevelModeController;
import ixledex.tool.plugin.ui.Hud;
import ixledex.tool.plugin.ui.WidgetLoader;
import ixledex.tool.plugin.ui.popup.MessageBox;

import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.RadioButton;
import com.ixledex.ui.widget.RadioGroup;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.util.function.Predicate;

@WidgetXml("/ixledex/editor/gl/level/component/model/instanceedit-panel.ui.xml")
public class InstanceEditPanel extends Hud.MessageBoxContent
{
    public static void showInPopup(BonzaiEditor bonzaiEditor, SceneNode level, InstanceEditState editState, ValidCallback<InstanceEditState> validCallback)
    {
        AppContext app = bonzaiEditor.getApplication();
        // The panel is installed as the UI popup before editState is loaded into it.
        InstanceEditPanel edit = InstanceEditPanel.create(bonzaiEditor, level, validCallback);
        app.getUi().setPopup(edit);
        edit.set(editState);
    }

    public static InstanceEditPanel create(BonzaiEditor bonzaiEditor, SceneNode level, ValidCallback<InstanceEditState> validCallback)
    {
        final InstanceEditPanel edit = WidgetLoader.loadWidget(bonzaiEditor, InstanceEditPanel.class, true);

        // populate depends on the bound child widgets, so it follows loading.
        edit.populate(bonzaiEditor, level, validCallback);

        return edit;
    }

    private InstanceEditState editState;
    private ValidCallback<InstanceEditState> validCallback;
    private MessageBox messageBox;
    /**
     * false while set is running, so selection changes made by set, which can re-enter update
     * through the listeners, do not reach validCallback.
     */
    private boolean ready;

    @BindToName("instanceedit-model")
    private RadioButton modelRadio;
    @BindToName("instanceedit-models")
    private ComboBox<ModelAsset2> modelCombo;
    @BindToName("instanceedit-duplicate")
    private RadioButton duplicateRadio;
    @BindToName("instanceedit-gameObjects")
    private ComboBox<SceneNode> gameObjectCombo;
    @BindToName("instanceedit-error")
    private Label errorLabel;


    @Override
    public MessageBox.Buttons getMessageType()
    {
        // OK/Cancel
        return MessageBox.Buttons.OkCancel;
    }

    // populate will be shared by dialog and popup version
    private void populate(BonzaiEditor bonzaiEditor, SceneNode level, ValidCallback<InstanceEditState> validCallback)
    {
        // A fresh state gives update something to write into before set is called.
        editState = new InstanceEditState();

        this.validCallback =  validCallback;

        modelCombo.setElements(bonzaiEditor.getModels());

        // find all gameObjects
        Array<SceneNode> gameObjects = new Array<>();
        LevelModeController currentLevel = bonzaiEditor.getCurrentLevel();
        if (currentLevel != null)
        {
            // A null predicate is passed to getNodes; every listed node must have a GameObject,
            // which is dereferenced.
            for (SceneNode entity : currentLevel.getLevel().getNodes((Predicate<SceneNode>) null))
            {
                // Skips the node passed as level and any node whose GameObject has no renderable.
                if (entity != level && entity.getGameObject().renderable!=null)
                {
                    gameObjects.add(entity);
                }
            }
        }
        //  should disable duplicate checkButton if empty list
        duplicateRadio.setEnabled(!gameObjects.isEmpty());
        gameObjectCombo.setElements(gameObjects);
    }

    @Override
    public void init(MessageBox mb)
    {
        messageBox = mb;
    }

    public final void set(InstanceEditState state)
    {
        ready = false;
        // A copy is stored, so update never modifies the caller's state object.
        this.editState = state.copy();
        // update ui
        modelCombo.setSelectedElement(state.model);

        boolean duplicate = state.gameObject != null;
        // Duplicate mode is selected only when there are candidate nodes to pick from.
        duplicateRadio.setSelected(duplicateRadio.isEnabled() && duplicate);
        gameObjectCombo.setSelectedElement(state.gameObject);

        update();
        ready = true;
    }

    // NOTE: dialog and popup version different, dialog valid later
    private void update()
    {
        // update state
        boolean pick = duplicateRadio.isSelected();
        modelCombo.setEnabled(!pick);
        gameObjectCombo.setEnabled(pick);

        // For example, in model mode with an asset selected, valid is true, model holds the asset,
        // and gameObject is null. In duplicate mode with no node selected, valid is false and the
        // error text is shown.
        boolean valid = false;
        if (pick)
        {
            editState.model = null;
        }
        else
        {
            ModelAsset2 selectedElement = modelCombo.getSelectedElement();
            valid = selectedElement != null;
            editState.model = selectedElement;
        }

        if (pick)
        {
            SceneNode selectedElement = gameObjectCombo.getSelectedElement();
            valid = selectedElement != null;
            editState.gameObject = selectedElement;
        }
        else
        {
            editState.gameObject = null;
        }

        // valid gui
        if (valid)
        {
            errorLabel.setText(null);
        }
        else
        {
            errorLabel.setText(EditorText.fieldNotValid.getText());
        }
        // new edit state is valid only if a model or a game object is set
        valid &= editState.hasValue();

        // In popup mode every valid change is delivered at once, so the field follows each new
        // selection.
        if (messageBox != null)
        {
            // dialog mode deferred ok action when pressed
            messageBox.setValid(valid);
        }
        else if (ready && valid)
        {
            // callback if ready
            validCallback.onValid(editState);
        }
    }

    @Override
    public boolean onChoose(MessageBox.Buttons buttons, MessageBox.Choice answer)
    {
        boolean ok;
        switch(answer)
        {
            // Yes confirms, No cancels, and any other choice throws.
            case Yes:
                ok = true;
                break;
            case No:
                ok = false;
                break;

            default:
                throw new IllegalStateException();
        }
        // Recomputes editState from the widgets, so the callback receives the current selection.
        update();
        if (ok && editState!=null && editState.hasValue())
        {
            validCallback.onValid(editState);
        }
        else
        {
            validCallback.onCancel();
        }
        // OK/Cancel we close dialog/popup
        return true;
    }

    @BindAutoInit
    public final void widgetAutoInit()
    {
        bindTo(this);

        // The group makes the two radios exclusive and starts in model mode.
        RadioGroup modelOrInstanceRadio = new RadioGroup();
        modelOrInstanceRadio.add(modelRadio);
        modelOrInstanceRadio.add(duplicateRadio);
        modelOrInstanceRadio.setSelected(modelRadio);

        modelRadio.setTextObject(Strings.model);
        duplicateRadio.setTextObject(EditorText.duplicateAnim);

        // A single listener on both combos and the radio group re-runs update on any change.
        ChangeListener listener = (ChangeEvent event) -> update();
        modelCombo.addChangeListener(listener);
        modelOrInstanceRadio.addChangeListener(listener);
        gameObjectCombo.addChangeListener(listener);
    }
}
